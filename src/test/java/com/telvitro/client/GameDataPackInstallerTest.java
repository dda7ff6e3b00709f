/*
 * Runs GameDataPackInstaller.install against a local HTTPS CDN server that serves a manifest and
 * zip packs from a temporary folder. Each test writes the packs and the manifest, installs into
 * the app's files folder, and then checks the Data tree, the progress, the Range headers the
 * server saw and the cache left behind. The default SSL socket factory applies to the whole
 * process. It is therefore swapped for one that trusts the test server, and the original is put
 * back after each test.
 */
package com.telvitro.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import cdn.CdnServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class GameDataPackInstallerTest {
    @Rule public TemporaryFolder cdnFolder = new TemporaryFolder();
    private Path site;
    private CdnServer cdn;
    private File filesDir;
    private final SSLSocketFactory systemSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
    private int percent;

    @Before
    public void startTheCdn() throws Exception {
        site = cdnFolder.getRoot().toPath();
        cdn = new CdnServer(site);
        HttpsURLConnection.setDefaultSSLSocketFactory(CdnServer.trustingClient());
        filesDir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void stopTheCdn() {
        cdn.close();
        HttpsURLConnection.setDefaultSSLSocketFactory(systemSockets);
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Formats the digest as lowercase hex padded with zeros to 64 digits, so a digest with
        // leading zero bytes keeps its full length. The same string is the manifest's sha256 and
        // part of the cache folder's name.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }

    /** Puts a zip of the given name/content pairs on the CDN and gives its manifest entry. */
    private JSONObject pack(String file, String... entries) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        long unpacked = 0;
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The entries alternate name and content, so the loop steps by 2. The unpacked total
            // adds String lengths, which equal the written UTF-8 bytes only for single-byte text
            // like the text used here.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(UTF_8));
                unpacked += entries[i + 1].length();
            }
        }
        Files.write(site.resolve(file), zip.toByteArray());
        // Builds the pack's manifest entry: zip name, hash and size, total unpacked bytes, and
        // file count. For example, base.zip gives files 2 and unpackedBytes 4+6=10.
        return new JSONObject().put("file", file).put("sha256", sha256(zip.toByteArray()))
            .put("bytes", zip.size()).put("unpackedBytes", unpacked).put("files", entries.length / 2);
    }

    private byte[] manifest(JSONObject... packs) throws Exception {
        byte[] manifest = new JSONObject().put("schema", 1).put("packs", new JSONArray(Arrays.asList(packs)))
            .toString().getBytes(UTF_8);
        Files.write(site.resolve("manifest.json"), manifest);
        return manifest;
    }

    private void install() throws Exception {
        GameDataPackInstaller.install(filesDir, cdn.url("manifest.json").toString(), (label, p) -> percent = p);
    }

    @Test
    public void installsThePacksIntoData() throws Exception {
        JSONObject base = pack("base.zip", "Local/Text.bmd", "text", "Player/Player.bmd", "player");
        JSONObject maps = pack("maps.zip", "World1/Terrain1.map", "terrain");
        // The installer keeps its downloads in .cdn- plus the manifest's hash. A 40-byte
        // maps.zip.part placed there should make it resume maps.zip from byte 40.
        File cache = new File(filesDir, ".cdn-" + sha256(manifest(base, maps)));
        // An earlier run fetched part of maps.zip: the install resumes it.
        byte[] mapsZip = Files.readAllBytes(site.resolve("maps.zip"));
        cache.mkdirs();
        Files.write(new File(cache, "maps.zip.part").toPath(), Arrays.copyOf(mapsZip, 40));

        install();

        assertEquals("text", Files.readString(new File(filesDir, "Data/Local/Text.bmd").toPath()));
        assertEquals("player", Files.readString(new File(filesDir, "Data/Player/Player.bmd").toPath()));
        assertEquals("terrain", Files.readString(new File(filesDir, "Data/World1/Terrain1.map").toPath()));
        assertEquals(100, percent);
        // The only Range header the server saw is the resume of maps.zip, so base.zip was fetched
        // without one. A finished install also removes the cache folder.
        assertEquals(List.of("bytes=40-"), cdn.ranges);
        assertFalse(cache.exists());
    }

    @Test
    public void anUnsafeEntryOrAWrongPackCountKeepsTheOldData() throws Exception {
        File old = new File(filesDir, "Data/Local/Text.bmd");
        old.getParentFile().mkdirs();
        Files.writeString(old.toPath(), "old");

        // An entry path that climbs out of Data is refused, and so is a manifest with no packs.
        // Both times the old Text.bmd is left unchanged.
        manifest(pack("evil.zip", "../x", "x"));
        assertEquals("Unsafe pack entry: ../x", assertThrows(IOException.class, this::install).getMessage());
        manifest();
        assertEquals("Invalid pack count", assertThrows(IOException.class, this::install).getMessage());
        assertEquals("old", Files.readString(old.toPath()));
    }
}
