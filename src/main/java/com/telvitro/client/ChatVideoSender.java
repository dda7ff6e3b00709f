/*
 * Runs one video send at a time as a state machine whose only output is its volatile fields, which
 * status() reads as JSON. pick() stores the request settings and opens the chooser, and the
 * chooser's result must be passed to onPicked(). onPicked() starts prepare() on a worker thread,
 * which reads metadata, makes a cover JPEG and works out the bitrate and effects. shrink() then
 * encodes on the main thread, and when it completes, upload() runs on another worker thread.
 * cancel() sets a flag that each stage checks before going on, and fail() ends any stage by
 * recording the error and deleting the encoded file.
 */
package com.telvitro.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.FrameDropEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/*
 * Picks a chat video, re-encodes it to fit the size limit and uploads it.
 *
 * Stages:
 *   pick      : ACTION_GET_CONTENT chooser for a video file
 *   shrink    : androidx.media3 Transformer re-encodes to H.264/AAC at a bitrate derived
 *               from the size budget, short edge at most 720, frame rate capped at 60
 *   upload    : chunked; after a failed chunk the server is asked for its current offset
 */
final class ChatVideoSender {
    /**
     * onPicked() expects the chooser result of the request started with this code.
     */
    static final int REQ = 23625;

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String uaKey;

    /**
     * Written from the main and worker threads and read by status() from the caller's thread,
     * hence volatile.
     */
    private volatile String stage = "idle"; // idle pick shrink upload done error cancel
    private volatile String video = "";
    private volatile String error = "";
    private volatile String message = "";
    private volatile int pct = 0;
    /**
     * Checked between stages and inside the upload loop. Each send has its own flag: pick() makes a
     * new one and cancel() sets the current one, so the workers of a cancelled send, which hold the
     * old flag, still stop after a new send has started.
     */
    private volatile AtomicBoolean cancelled = new AtomicBoolean();

    /**
     * Request settings, set in pick() before any worker starts and only read afterwards.
     */
    private String token = "";
    private String api = "";
    private String device = "";
    private int maxSec = 300;
    private int maxMB = 100;

    /**
     * Non-null only while an export runs; the progress poll stops once it turns null.
     */
    private Transformer transformer;
    /**
     * One cache file reused by every export; shrink() deletes it before each attempt, and fail()
     * or a finished upload deletes it afterwards.
     */
    private File out;

    ChatVideoSender(Activity activity, String uaKey) {
        this.activity = activity;
        this.uaKey = uaKey;
    }

    /** Starts a send; a second call while one runs is ignored. */
    synchronized void pick(String token, String api, int maxSec, int maxMB, String device) {
        // Any of the three active stages blocks a new send; idle, done, error and cancel allow
        // one.
        if ("pick".equals(stage) || "shrink".equals(stage) || "upload".equals(stage)) return;
        this.token = token == null ? "" : token;
        // A device id that isn't 4 to 80 letters, digits, underscores or hyphens is dropped, so
        // open() leaves out the X-Device header.
        this.device = (device != null && device.matches("[A-Za-z0-9_-]{4,80}")) ? device : "";
        // An api base outside the launcher prefix is replaced by the default, and the trailing
        // slash lets relative paths such as chatvid.php be appended directly.
        this.api = (api != null && api.startsWith("https://game.example/")) ? api : "https://game.example/api/launcher/";
        if (!this.api.endsWith("/")) this.api += "/";
        // Zero or negative limits fall back to 300 s and 100 MB.
        this.maxSec = maxSec > 0 ? maxSec : 300;
        this.maxMB = maxMB > 0 ? maxMB : 100;
        cancelled = new AtomicBoolean();
        // Clears the previous result so status() shows no stale video or error.
        video = ""; error = ""; message = ""; pct = 0;
        stage = "pick";
        // Posted to the main looper, where the activity call is made; if the chooser can't start,
        // the send ends with error code err.
        main.post(() -> {
            try {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("video/*");
                activity.startActivityForResult(Intent.createChooser(i, "Video"), REQ);
            } catch (Exception e) {
                fail("err", "");
            }
        });
    }

    /** The current state as JSON, polled by the game. */
    String status() {
        try {
            // Each field is read separately, so stage and pct in one snapshot may come from
            // slightly different moments.
            JSONObject j = new JSONObject();
            j.put("stage", stage);
            j.put("pct", pct);
            j.put("video", video);
            j.put("error", error);
            j.put("message", message);
            return j.toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

    void cancel() {
        // The flag is set before the posted Transformer cancel, so worker threads see it even
        // before that runs.
        cancelled.set(true);
        // The Transformer is driven from the main thread, so the cancel is posted there.
        main.post(() -> {
            try {
                Transformer t = transformer;
                if (t != null) t.cancel();
            } catch (Exception ignored) {}
        });
        // Only an active send becomes cancel; a done or error result stays visible.
        if ("pick".equals(stage) || "shrink".equals(stage) || "upload".equals(stage)) stage = "cancel";
    }

    /** Result of the chooser started in pick(). */
    void onPicked(int resultCode, Intent data) {
        // A dismissed chooser or an empty result ends the send as cancel, not error.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            stage = "cancel";
            return;
        }
        Uri uri = data.getData();
        // Metadata reads, frame extraction and JPEG compression run on a new thread, off the main
        // thread.
        AtomicBoolean stop = cancelled;
        new Thread(() -> prepare(uri, stop), "ChatVideo").start();
    }

    // ---- internals -------------------------------------------------------------

    private void fail(String code, String msg) {
        // Shared by every stage: records code and message for status() and removes any partial
        // output.
        error = code;
        message = msg == null ? "" : msg;
        stage = "error";
        cleanup();
    }

    private void cleanup() {
        try { if (out != null) out.delete(); } catch (Exception ignored) {}
    }

    /**
     * Checks the picked clip, builds the cover JPEG and the encoding plan, then hands off to
     * shrink() on the main thread; every early return also releases the retriever.
     */
    private void prepare(Uri uri, AtomicBoolean stop) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        long dur = 0;
        int w = 0, h = 0, rot = 0;
        try {
            mmr.setDataSource(activity, uri);
            // parseL turns a missing or non-numeric value into 0, which the check below treats as
            // an unreadable video; a missing rotation simply means 0.
            dur = parseL(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            w = (int) parseL(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            h = (int) parseL(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rot = (int) parseL(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch (Exception e) {
            fail("bad_video", "");
            try { mmr.release(); } catch (Exception ignored) {}
            return;
        }
        if (dur <= 0 || w <= 0 || h <= 0) {
            fail("bad_video", "");
            try { mmr.release(); } catch (Exception ignored) {}
            return;
        }
        // Duration is in milliseconds with 1 s of slack: with maxSec 300, 301000 ms passes and
        // 301001 fails.
        if (dur > maxSec * 1000L + 1000L) {
            fail("too_long", "Max " + maxSec + " s");
            try { mmr.release(); } catch (Exception ignored) {}
            return;
        }
        // Measure the frame rate from the track, for the 60 fps cap below.
        float fps = 30f;
        MediaExtractor ex = null;
        try {
            ex = new MediaExtractor();
            ex.setDataSource(activity, uri, null);
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/") && f.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    // The rate may be stored as an integer or a float, so getInteger is tried
                    // first and getFloat if it throws; only the first video track counts.
                    try { fps = f.getInteger(MediaFormat.KEY_FRAME_RATE); }
                    catch (Exception e2) { fps = f.getFloat(MediaFormat.KEY_FRAME_RATE); }
                    break;
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Released on every path, so a file the extractor can't open or parse is closed too.
            if (ex != null) ex.release();
        }

        // The cover frame is taken at the middle of the clip, but no later than 1 s in,
        // scaled to at most 640 px on its long edge.
        byte[] thumbData = null;
        try {
            // dur is in ms and getFrameAtTime takes µs, so dur * 500 is half the clip: a 1.2 s
            // clip gives 600000, while a 10 s clip is capped at 1000000.
            long at = Math.min(1_000_000L, dur * 500L);
            Bitmap b = mmr.getFrameAtTime(at, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (b != null) {
                // Never upscales: a 1920x1080 frame scales by 1/3 to 640x360, while a 320x240
                // frame keeps factor 1.
                float scale = Math.min(1f, 640f / Math.max(b.getWidth(), b.getHeight()));
                Bitmap s = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)),
                    Math.max(1, Math.round(b.getHeight() * scale)), true);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                s.compress(Bitmap.CompressFormat.JPEG, 80, bo);
                thumbData = bo.toByteArray();
            }
        } catch (Exception ignored) {}
        try { mmr.release(); } catch (Exception ignored) {}
        // A cancel during the metadata work stops here, before any encoding starts.
        if (stop.get()) return;

        // Video bitrate from the size budget: 85 % of maxMB over the duration, less 128 kbps,
        // at most 2500 kbps.
        int wp = (rot == 90 || rot == 270) ? h : w;
        int hp = (rot == 90 || rot == 270) ? w : h;
        int shortEdge = Math.min(wp, hp);
        double sec = Math.max(1.0, dur / 1000.0);
        // Worked numbers: maxMB 100 over 300 s gives floor(696320 / 300) - 128 = 2193 kbps, while
        // a 60 s clip gives 11477, capped to 2500.
        int kbps = (int) Math.min(2500, Math.floor(maxMB * 0.85 * 8 * 1024 / sec) - 128);
        // Floor for long clips or small budgets: maxMB 10 over 300 s gives 104, raised to 400, so
        // the size check after export can still fail.
        if (kbps < 400) kbps = 400;

        int maxShort = 720;
        List<Effect> effects = new ArrayList<>();
        if (shortEdge > maxShort) {
            double s = (double) maxShort / shortEdge;
            // & ~1 clears the low bit so both sides are even: 1920x1080 becomes 1280x720, and a
            // rotated clip 720x1280.
            int nw = (int) Math.round(wp * s) & ~1;
            int nh = (int) Math.round(hp * s) & ~1;
            effects.add(Presentation.createForWidthAndHeight(nw, nh, Presentation.LAYOUT_SCALE_TO_FIT));
        }
        // The 1 fps margin keeps sources reported just above 60 from being frame-dropped.
        if (fps > 61f)
            effects.add(FrameDropEffect.createDefaultFrameDropEffect(60f));

        final byte[] thumb = thumbData;
        final int kbpsFirst = kbps;
        // Copied to finals for the lambda; this first attempt may be retried once from
        // onCompleted.
        main.post(() -> shrink(uri, effects, kbpsFirst, thumb, true, stop));
    }

    private void shrink(Uri uri, List<Effect> effects, int kbps, byte[] thumb, boolean firstTry, AtomicBoolean stop) {
        if (stop.get()) return;
        stage = "shrink";
        pct = 0;
        // Deleting the old file before every attempt, the retry included, makes out.length()
        // measure only this export.
        out = new File(activity.getCacheDir(), "chatvid_out.mp4");
        try { out.delete(); } catch (Exception ignored) {}

        // With fallback enabled, the factory may adjust the requested settings when the device
        // encoder can't meet them.
        DefaultEncoderFactory enc = new DefaultEncoderFactory.Builder(activity.getApplicationContext())
            .setRequestedVideoEncoderSettings(new VideoEncoderSettings.Builder().setBitrate(kbps * 1000).build())
            .setEnableFallback(true)
            .build();

        transformer = new Transformer.Builder(activity.getApplicationContext())
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .setEncoderFactory(enc)
            .addListener(new Transformer.Listener() {
                @Override public void onCompleted(Composition c, ExportResult r) {
                    // Clearing the field also ends the progress poll.
                    transformer = null;
                    if (stop.get()) { cleanup(); return; }
                    // With maxMB 100 the limit is 104857600 bytes; the retry runs at 70 %, so 2193
                    // kbps becomes 1535, never below 300.
                    if (out.length() > maxMB * 1024L * 1024L) {
                        // Still too big: retry once at 70 %, then give up.
                        if (firstTry) shrink(uri, effects, Math.max(300, kbps * 7 / 10), thumb, false, stop);
                        else fail("too_big", "Max " + maxMB + " MB");
                        return;
                    }
                    // The upload blocks on the network, so it gets its own thread instead of
                    // running in the listener.
                    new Thread(() -> upload(thumb, stop), "ChatVideoUp").start();
                }
                @Override public void onError(Composition c, ExportResult r, ExportException e) {
                    transformer = null;
                    // After a cancel no error is recorded, so the stage stays cancel.
                    if (!stop.get()) fail("bad_video", "");
                }
            })
            .build();

        // The empty list means no audio effects; the video effects are the resize and frame drop
        // planned in prepare().
        EditedMediaItem edit = new EditedMediaItem.Builder(MediaItem.fromUri(uri))
            .setEffects(new Effects(Collections.emptyList(), effects))
            .build();
        try {
            transformer.start(edit, out.getAbsolutePath());
        } catch (Exception e) {
            // A start that throws is reported the same way as an export error.
            transformer = null;
            fail("bad_video", "");
            return;
        }
        // The 0-100 figure is polled every 300 ms while shrinking.
        final ProgressHolder holder = new ProgressHolder();
        // The poll reschedules itself until transformer is cleared or the stage leaves shrink.
        main.postDelayed(new Runnable() {
            @Override public void run() {
                if (transformer == null || !"shrink".equals(stage)) return;
                try {
                    if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE)
                        pct = holder.progress;
                } catch (Exception ignored) {}
                main.postDelayed(this, 300);
            }
        }, 300);
    }

    /**
     * Resumable chunked upload: init returns an id and a chunk size, each chunk is posted with its
     * offset, and the offset the server returns decides where the next read begins.
     */
    private void upload(byte[] thumb, AtomicBoolean stop) {
        stage = "upload";
        pct = 0;
        try {
            long size = out.length();
            JSONObject init = form("action=init&size=" + size);
            if (!init.optBoolean("ok")) { fail(init.optString("error", "err"), init.optString("message")); return; }
            String id = init.getString("id");
            // The server may set the chunk size, otherwise 8 MiB; the buffer is allocated at that
            // full size once.
            int chunk = init.optInt("chunk", 8 * 1024 * 1024);
            byte[] buf = new byte[chunk];
            long off = 0;
            int fails = 0;
            RandomAccessFile raf = new RandomAccessFile(out, "r");
            try {
                while (off < size) {
                    // A cancel returns at once; the finally below still closes the file.
                    if (stop.get()) return;
                    // The last chunk is shorter: a 20 MiB file with 8 MiB chunks sends 8, 8 and 4
                    // MiB.
                    int n = (int) Math.min(chunk, size - off);
                    raf.seek(off);
                    raf.readFully(buf, 0, n);
                    JSONObject r = null;
                    try {
                        r = multipart(new String[] { "action", "chunk", "id", id, "offset", Long.toString(off) },
                            "data", buf, n, "application/octet-stream");
                    } catch (Exception ignored) {}
                    if (r != null) {
                        if (!r.optBoolean("ok")) { fail(r.optString("error", "err"), r.optString("message")); return; }
                        // The server's offset is used, not off + n; if the reply has none, the
                        // same chunk is sent again.
                        off = r.optLong("offset", off);
                        // Progress counts bytes the server confirmed, e.g. 12 of 20 MiB gives 60.
                        pct = (int) (off * 100 / size);
                        fails = 0;
                        continue;
                    }
                    // After a failed chunk, ask the server how much it already has before
                    // sending again.
                    if (++fails > 5) { fail("err", ""); return; }
                    // Waits 2, 4, 6, 8 and 10 s between tries; the sixth failure in a row ends
                    // with err, and any success resets the count.
                    Thread.sleep(2000L * fails);
                    try {
                        // If the status query fails, the old offset stays and the same chunk is
                        // retried.
                        JSONObject st = get("chatvid.php?action=status&id=" + id);
                        if (st.optBoolean("ok")) off = st.optLong("offset", off);
                    } catch (Exception ignored) {}
                }
            } finally {
                raf.close();
            }

            // The done call carries the cover JPEG when one was made; otherwise only the fields
            // are sent.
            JSONObject done = thumb != null
                ? multipart(new String[] { "action", "done", "id", id }, "thumb", thumb, thumb.length, "image/jpeg")
                : multipart(new String[] { "action", "done", "id", id }, null, null, 0, null);
            if (!done.optBoolean("ok")) { fail(done.optString("error", "err"), done.optString("message")); return; }
            video = done.optString("video");
            cleanup();
            stage = "done";
        } catch (Exception e) {
            // Errors after a cancel are not turned into the error stage.
            if (!stop.get()) fail("err", "");
        }
    }

    // ---- http ------------------------------------------------------------------

    private HttpURLConnection open(String rel, String method) throws Exception {
        // Every request carries the bearer token, uaKey in two headers and, when set, the device
        // id; rel is appended to api.
        HttpURLConnection c = (HttpURLConnection) new URL(api + rel).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(20000);
        c.setReadTimeout(120000);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("User-Agent", "MuExpChat/" + uaKey);
        c.setRequestProperty("X-MuExp-BP", uaKey);
        if (!device.isEmpty()) c.setRequestProperty("X-Device", device);
        return c;
    }

    private JSONObject get(String rel) throws Exception {
        return read(open(rel, "GET"));
    }

    private JSONObject form(String body) throws Exception {
        HttpURLConnection c = open("chatvid.php", "POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream os = c.getOutputStream();
        os.write(body.getBytes("UTF-8"));
        return read(c);
    }

    /**
     * fields alternates names and values, and an odd trailing entry is ignored; values are written
     * as given, without escaping.
     */
    private JSONObject multipart(String[] fields, String fileField, byte[] data, int len, String mime) throws Exception {
        String boundary = "----MuExpVid" + System.nanoTime();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            head.write((
                "--" + boundary + "\r\n" +
                "Content-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" +
                fields[i + 1] + "\r\n").getBytes("UTF-8"));
        }
        byte[] fileHead = data == null ? new byte[0] : (
            "--" + boundary + "\r\n" +
            "Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileField + ".bin\"\r\n" +
            "Content-Type: " + mime + "\r\n\r\n").getBytes("UTF-8");
        // Without a file part, the last field already ends in CRLF, so the closing boundary
        // follows directly; with one, a CRLF first ends the file data.
        byte[] tail = ((data == null ? "" : "\r\n") + "--" + boundary + "--\r\n").getBytes("UTF-8");
        // total must equal exactly the bytes written below, because fixed-length streaming rejects
        // any other count; the parts are UTF-8 byte arrays, so their sizes are byte counts.
        long total = head.size() + fileHead.length + (data == null ? 0 : len) + tail.length;

        HttpURLConnection c = open("chatvid.php", "POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Streaming mode, so the connection does not buffer the body again.
        c.setFixedLengthStreamingMode(total);
        DataOutputStream os = new DataOutputStream(c.getOutputStream());
        os.write(head.toByteArray());
        if (data != null) { os.write(fileHead); os.write(data, 0, len); }
        os.write(tail);
        os.flush();
        return read(c);
    }

    private static JSONObject read(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        // Error statuses are read from the error stream, so a JSON error body still reaches the
        // caller, which checks ok.
        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            if (is != null) {
                byte[] b = new byte[8192];
                int n;
                while ((n = is.read(b)) > 0) bo.write(b, 0, n);
                is.close();
            }
        } finally {
            c.disconnect();
        }
        String body = bo.toString("UTF-8");
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            // A body that isn't JSON, empty or otherwise, becomes an exception that carries only
            // the status code.
            throw new Exception("http " + code);
        }
    }

    private static long parseL(String s) {
        if (s == null) return 0;
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }
}
