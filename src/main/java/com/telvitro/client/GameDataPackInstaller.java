/*
 * Downloads a JSON pack manifest, validates every pack entry, then downloads, verifies and unpacks
 * each listed zip into a staging directory named after the manifest's SHA-256, and finally swaps
 * that directory in as the live Data folder. install drives the whole flow, while downloadPack,
 * connect, copy, sha256 and extract do the network, hashing and unpack work. Each of these polls
 * the thread's interrupt flag through checkCancelled, so an interrupt aborts the install with an
 * IOException. A ready-marker file lets a finished staging directory be reused, and .part files
 * let an interrupted download resume with an HTTP Range request.
 */
package com.telvitro.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class GameDataPackInstaller {
    /**
     * Receives a status label and an overall percentage spread across all packs.
     */
    interface Progress { void update(String label, int percent); }
    /**
     * Blocks on network and disk I/O and throws on any validation, network or filesystem failure;
     * the live Data folder is replaced only as the last step.
     */
    static void install(File internalRoot, String manifestUrl, Progress progress) throws Exception {
        URL manifestLocation = new URL(manifestUrl);
        HttpURLConnection manifestConnection = connect(manifestLocation);
        byte[] manifestBytes;
        try {
            try (InputStream in = manifestConnection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // The manifest body is capped at MAX_MANIFEST, so a larger response throws instead
                // of growing the buffer.
                copy(in, out, MAX_MANIFEST, null);
                manifestBytes = out.toByteArray();
            }
        } finally {
            manifestConnection.disconnect();
        }
        JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        if (manifest.getInt("schema") != 1) throw new IOException("Unsupported pack manifest");
        JSONArray packs = manifest.getJSONArray("packs");
        if (packs.length() == 0 || packs.length() > 1024) throw new IOException("Invalid pack count");
        Set<String> names = new HashSet<>();
        long expectedUnpacked = 0;
        for (int i = 0; i < packs.length(); i++) {
            JSONObject p = packs.getJSONObject(i);
            String file = p.getString("file");
            // The name pattern allows no path separators, so joining the name to the cache
            // directory stays inside it; the names set rejects repeats and later drives cleanup.
            if (!file.matches("[A-Za-z0-9_-]+\\.zip") || !names.add(file)) throw new IOException("Invalid/duplicate pack name");
            if (!p.getString("sha256").matches("[a-fA-F0-9]{64}") || p.getLong("bytes") <= 0 || p.getLong("bytes") > MAX_DATA ||
                p.getLong("unpackedBytes") < 0 || p.getLong("unpackedBytes") > MAX_DATA || p.getInt("files") <= 0 || p.getInt("files") > 1_000_000)
                throw new IOException("Invalid pack metadata");
            // The running total is checked after each addition, so all packs together cannot
            // declare more than MAX_DATA; each term is at most MAX_DATA, so the long cannot
            // overflow.
            expectedUnpacked += p.getLong("unpackedBytes");
            if (expectedUnpacked > MAX_DATA) throw new IOException("Data set too large");
        }

        // Any change to the manifest bytes yields a fresh staging directory, while an identical
        // manifest reuses an earlier one.
        String versionKey = hex(MessageDigest.getInstance("SHA-256").digest(manifestBytes));
        File cache = new File(internalRoot, ".cdn-" + versionKey);
        File installed = new File(cache, "Data");
        mkdir(installed);
        File completeMarker = new File(installed, ".cdn-ready");
        // The marker is written only after every pack has been extracted, so a missing marker
        // means staging is incomplete and all packs are extracted again over it.
        if (!completeMarker.isFile()) {
            // Shared across packs, so an output path that appears in two packs throws in extract.
            HashSet<String> extractedFiles = new HashSet<>();
            for (int i = 0; i < packs.length(); i++) {
                checkCancelled();
                JSONObject p = packs.getJSONObject(i);
                String file = p.getString("file");
                File zip = new File(cache, file);
                long expectedBytes = p.getLong("bytes");
                String expectedSha = p.getString("sha256");
                // An existing zip is reused only when both its size and its hash match; otherwise
                // it is fetched again through a .part file.
                if (!zip.isFile() || zip.length() != expectedBytes || !sha256(zip).equalsIgnoreCase(expectedSha)) {
                    File part = new File(cache, file + ".part");
                    // Needs room for the zip, its unpacked content and 32 MiB of headroom; a 100
                    // MiB pack that unpacks to 300 MiB needs 432 MiB free.
                    if (internalRoot.getUsableSpace() < expectedBytes + p.getLong("unpackedBytes") + (32L << 20))
                        throw new IOException("Not enough free storage for " + file);
                    // Pack URLs resolve relative to the manifest URL.
                    downloadPack(new URL(manifestLocation, file), part, expectedBytes, expectedSha, i, packs.length(), progress);
                    // The stale zip is deleted before the rename so that renameTo does not collide
                    // with an existing file.
                    if (zip.exists() && !zip.delete()) throw new IOException("Cannot replace pack");
                    if (!part.renameTo(zip)) throw new IOException("Cannot commit pack download");
                }
                // Downloading fills the first 80% of each pack's share; for pack index 1 of 4 this
                // reports (1.8*100)/4 = 45, and the next update reports 50.
                progress.update("INSTALLING...", (int) (((i + 0.8) * 100) / packs.length()));
                extract(zip, installed, p.getLong("unpackedBytes"), p.getInt("files"), extractedFiles);
                progress.update("INSTALLING...", ((i + 1) * 100) / packs.length());
            }
            try (FileOutputStream marker = new FileOutputStream(completeMarker)) {
                marker.write(versionKey.getBytes(StandardCharsets.US_ASCII));
                // The marker is synced to storage before the folder swap.
                marker.getFD().sync();
            }
        }

        File live = new File(internalRoot, "Data");
        File previous = null;
        if (live.exists()) {
            // The existing Data folder is moved aside under a timestamped name rather than
            // deleted, and it remains there after a successful swap.
            previous = new File(internalRoot, "Data.before-cdn-" + System.currentTimeMillis());
            if (!live.renameTo(previous)) throw new IOException("Cannot preserve existing Data");
        }
        if (!installed.renameTo(live)) {
            // If promotion fails, the old folder is put back; if that also fails, the message
            // gives where it now lives.
            if (previous != null && !previous.renameTo(live)) throw new IOException("Promotion failed; old Data remains at " + previous);
            throw new IOException("Cannot activate downloaded Data");
        }
        // Delete results are ignored; cache.delete only succeeds once the directory is empty.
        for (String file : names) new File(cache, file).delete();
        cache.delete();
    }

    private interface BytesProgress { void update(long bytes); }
    /**
     * Streams in to out and returns the byte count, throwing once more than limit bytes arrive.
     * Progress is reported at most every 150 ms plus a final report. Neither stream is closed
     * here.
     */
    private static long copy(InputStream in, OutputStream out, long limit, BytesProgress progress) throws IOException {
        byte[] buffer = new byte[256 << 10]; long total = 0, lastReport = 0; int read;
        while ((read = in.read(buffer)) != -1) {
            // The limit is checked before the write, so an oversized chunk is never written.
            checkCancelled(); total += read; if (total > limit) throw new IOException("Download/extraction exceeds declared size");
            out.write(buffer, 0, read); long now = System.currentTimeMillis();
            if (progress != null && now - lastReport >= 150) { progress.update(total); lastReport = now; }
        }
        if (progress != null) progress.update(total);
        return total;
    }

    private static void downloadPack(URL url, File part, long expectedBytes, String expectedSha, int packIndex, int packCount, Progress progress) throws Exception {
        IOException lastError = null;
        // Makes up to 12 attempts; the last failure is rethrown.
        for (int attempt = 0; attempt < 12; attempt++) {
            HttpURLConnection connection = null;
            try {
                checkCancelled();
                long existing = part.isFile() ? part.length() : 0;
                // A .part longer than the pack cannot be a prefix of it, so it is discarded.
                if (existing > expectedBytes) {
                    if (!part.delete()) throw new IOException("Cannot reset partial download");
                    existing = 0;
                }
                // A .part that already holds exactly expectedBytes skips the request and goes
                // straight to the hash check.
                if (existing < expectedBytes) {
                    connection = connect(url, existing);
                    // Only a 206 reply appends; a 200 reply carries the whole body, so the file is
                    // rewritten from the start.
                    boolean resume = existing > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                    if (!resume) existing = 0;
                    // For pack 0 of 2 with 50 of 100 bytes present, this reports (0 +
                    // 50*0.8/100)*100/2 = 20.
                    progress.update("DOWNLOADING... " + (packIndex + 1) + "/" + packCount,
                        (int) (((packIndex + existing * 0.8 / expectedBytes) * 100) / packCount));
                    long finalExisting = existing;
                    try (InputStream in = new BufferedInputStream(connection.getInputStream());
                         OutputStream out = new BufferedOutputStream(new FileOutputStream(part, resume))) {
                        // The limit is the remaining byte count, so a server that sends more than
                        // declared causes a throw; finalExisting exists because the lambda needs
                        // an effectively final value.
                        long copied = finalExisting + copy(in, out, expectedBytes - finalExisting, now ->
                            progress.update("DOWNLOADING... " + (packIndex + 1) + "/" + packCount,
                                (int) (((packIndex + (finalExisting + now) * 0.8 / expectedBytes) * 100) / packCount)));
                        if (copied != expectedBytes) throw new IOException("Incomplete pack");
                    }
                }
                // The hash covers the whole file, including any resumed prefix; on a mismatch the
                // .part is deleted so the next attempt starts over.
                if (!sha256(part).equalsIgnoreCase(expectedSha)) {
                    if (!part.delete()) throw new IOException("Cannot reset damaged pack");
                    throw new IOException("Pack integrity check failed");
                }
                return;
            } catch (IOException error) {
                lastError = error;
                // An interrupt seen after a failure ends the retries at once.
                checkCancelled();
                if (attempt == 11) throw lastError;
                progress.update("DOWNLOADING... " + (packIndex + 1) + "/" + packCount,
                    (int) (((packIndex + Math.min(expectedBytes, part.length()) * 0.8 / expectedBytes) * 100) / packCount));
                // Backoff grows by 2 s per attempt up to 15 s: attempt 0 waits 2 s, attempt 6
                // waits 14 s, and attempt 7 onward waits 15 s.
                try { Thread.sleep(Math.min(15_000L, (attempt + 1) * 2_000L)); }
                catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); throw new IOException("Installation cancelled", interrupted); }
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }

    private static HttpURLConnection connect(URL url) throws IOException { return connect(url, 0); }
    private static HttpURLConnection connect(URL url, long offset) throws IOException {
        // Plain HTTP is accepted only for one fixed host with no user info; every other non-HTTPS
        // URL is rejected.
        boolean trustedLan = "http".equalsIgnoreCase(url.getProtocol()) &&
            "192.168.1.111".equals(url.getHost()) && url.getUserInfo() == null;
        if (!"https".equalsIgnoreCase(url.getProtocol()) && !trustedLan) throw new IOException("CDN must use HTTPS (except LAN test 192.168.1.111)");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx reply fails the status check below.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(30_000); c.setReadTimeout(120_000);
        // Identity encoding keeps the byte counts and Range offsets in terms of the raw pack
        // bytes.
        c.setRequestProperty("Accept-Encoding", "identity");
        if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
        try {
            int code = c.getResponseCode();
            // A 200 reply is always accepted, and a 206 reply only when a range was requested.
            if (code != HttpURLConnection.HTTP_OK && !(offset > 0 && code == HttpURLConnection.HTTP_PARTIAL)) throw new IOException("CDN HTTP " + code);
            // String.valueOf turns a missing header into "null", which fails the check; with
            // offset 500 the header must start with "bytes 500-".
            if (code == HttpURLConnection.HTTP_PARTIAL && !String.valueOf(c.getHeaderField("Content-Range")).startsWith("bytes " + offset + "-"))
                throw new IOException("Invalid resume response");
            return c;
        } catch (IOException e) { c.disconnect(); throw e; }
    }

    /**
     * Counts bytes and files against the manifest's declarations and records each output path in
     * writtenFiles, which is shared across packs.
     */
    private static void extract(File zip, File destination, long declaredUnpackedBytes, int declaredFiles, Set<String> writtenFiles) throws IOException {
        // The trailing separator stops a sibling folder whose name merely starts with the same
        // text from passing the prefix check.
        long total = 0; int files = 0; String dest = destination.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                checkCancelled(); String name = entry.getName();
                // Rejects absolute paths, backslashes, colons, any path segment starting with a
                // dot (which also covers ".."), and apk, dex, so and jar entries.
                if (name.startsWith("/") || name.contains("\\") || name.contains(":") ||
                    name.startsWith(".") || name.contains("/.") ||
                    name.toLowerCase(Locale.US).matches(".*\\.(apk|dex|so|jar)$")) throw new IOException("Unsafe pack entry: " + name);
                File out = new File(destination, name);
                if (!out.getCanonicalPath().startsWith(dest)) throw new IOException("Entry escapes Data: " + name);
                if (entry.isDirectory()) { mkdir(out); continue; }
                // Uses the canonical path, so different spellings of the same file count as
                // duplicates.
                if (!writtenFiles.add(out.getCanonicalPath())) throw new IOException("Duplicate data entry: " + name);
                files++; if (files > declaredFiles) throw new IOException("Too many files in pack"); mkdir(out.getParentFile());
                try (OutputStream o = new BufferedOutputStream(new FileOutputStream(out))) {
                    // The remaining budget shrinks with each file, so extraction stops as soon as
                    // the pack exceeds its declared unpacked size.
                    total += copy(zin, o, declaredUnpackedBytes - total, null);
                }
                zin.closeEntry();
            }
        }
        // Requires an exact match, so fewer bytes or files than declared also fail.
        if (total != declaredUnpackedBytes || files != declaredFiles) throw new IOException("Pack contents do not match manifest");
    }

    private static String sha256(File file) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256"); try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            byte[] b = new byte[256 << 10]; int n; while ((n = in.read(b)) != -1) { checkCancelled(); d.update(b, 0, n); }
        }
        return hex(d.digest());
    }
    /**
     * Produces lowercase hex; manifest hashes are compared case-insensitively.
     */
    private static String hex(byte[] bytes) { StringBuilder s = new StringBuilder(); for (byte b : bytes) s.append(String.format(Locale.US, "%02x", b & 255)); return s.toString(); }
    private static void mkdir(File f) throws IOException { if (!f.isDirectory() && !f.mkdirs()) throw new IOException("Cannot create " + f); }
    /**
     * 2 MiB.
     */
    private static final int MAX_MANIFEST = 2 << 20;
    /**
     * 32 GiB.
     */
    private static final long MAX_DATA = 32L << 30;

    /**
     * Checks the interrupt flag without clearing it, so every later check also throws.
     */
    private static void checkCancelled() throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new IOException("Installation cancelled");
    }
}
