/*
 * Works out why the game failed to start, either from a launcher error string or from the newest
 * crash log, and shows the matching advice as cards in a full-screen overlay. forError and
 * forLastCrash pick a cause id and pass it to build, which fills an Item from the "android"
 * section of the catalog; catalog loads that catalog once, from the site or from the bundled raw
 * resource. forLastCrash also keeps a 24-hour crash count in SharedPreferences and sends a
 * diagnostics report through report. show then draws the cards and polls isFixed on a background
 * thread about every 1.5 s. Fixed cards turn green, then fold away, and the retry button stays
 * disabled until every live-checkable cause is fixed.
 */
package com.telvitro.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start helper: when the game does not start - a launcher error or a fresh crash log - it shows
 * a numbered list of what the cause most likely is and what to do, and live-checks what got fixed.
 *
 * The advice text comes from a catalog fetched from the site, with raw/start_help.json as the
 * built-in copy. What lives here is reading the error string, reading the crash log, and the
 * storage math.
 */
final class StartHelp {

  private static final String TAG = "GameStartHelp";
  private static final String CATALOG_URL = "https://launcher.example/api/launcher/start_help.json";
  private static final String DIAG_URL = "https://launcher.example/api/launcher/guard_diag.php";
  private static final String SUPPORT_URL = "https://launcher.example/support";

  private static final int BACK = Color.rgb(20, 22, 28);
  private static final int CARD = Color.rgb(32, 35, 44);
  private static final int RED = Color.rgb(224, 69, 76);
  static final int GREEN = Color.rgb(60, 200, 110);
  private static final int TEXT = Color.rgb(230, 232, 238);
  private static final int DIM = Color.rgb(160, 166, 180);

  /**
   * Cached for the life of the process after the first call. When neither source yields a usable
   * catalog, an empty object is cached, so build returns null for every id from then on.
   */
  private static JSONObject sCat;

  private StartHelp() {}

  /** The catalog: first a fresh copy from the site, then the bundled one. Never throws - the
   *  worst case is an empty catalog. */
  private static synchronized JSONObject catalog(Context ctx) {
    // The connection and reads below block the calling thread for up to about 3 s each. Any
    // failure lands in the catch and falls through to the bundled copy.
    if (sCat != null) return sCat;
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(CATALOG_URL).openConnection();
      c.setConnectTimeout(3000);
      c.setReadTimeout(3000);
      if (c.getResponseCode() == HttpURLConnection.HTTP_OK) sCat = new JSONObject(read(c.getInputStream()));
    } catch (Throwable t) {
      Log.i(TAG, "catalog from the site failed, using the built-in copy: " + t);
    } finally {
      if (c != null) c.disconnect();
    }
    // A site reply that parses but has no "android" section is dropped in favour of the bundled
    // copy, because build only looks in that section.
    if (sCat == null || sCat.optJSONObject("android") == null) {
      try {
        sCat = new JSONObject(read(ctx.getResources().openRawResource(R.raw.start_help)));
      } catch (Throwable t) {
        sCat = new JSONObject();
      }
    }
    return sCat;
  }

  /**
   * Reads the stream to its end and decodes it as UTF-8. The stream is closed whether or not
   * reading succeeds.
   */
  private static String read(InputStream in) throws java.io.IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    try {
      for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
    } finally {
      in.close();
    }
    return bo.toString("UTF-8");
  }

  /** One cause with its advice; {detail} and {count} in the catalog text are filled in. */
  static final class Item {
    String id = "";
    String title = "";
    String text = "";
    final List<String> steps = new ArrayList<>();
    final List<String[]> links = new ArrayList<>(); // [label, url]
    /**
     * The live check kind: "storage" compares free space with needBytes, "network" probes the
     * site, and any other value means the cause cannot be checked, so show waits on no such card.
     */
    String check = "none";
    /**
     * Set only for storage items, by forError. It holds the free-space target in bytes.
     */
    long needBytes;
    boolean support;
    // runtime state
    View card;
    /**
     * card and dot are assigned by card(), so the poller in show can recolour the dot and remove
     * the card.
     */
    TextView dot;
    boolean fixed;
    /**
     * fixedAt marks when fixed became true; the card is removed once 2000 ms have passed since
     * then.
     */
    long fixedAt;
  }

  private static Item build(Context ctx, String id, String detail, String count) {
    JSONObject items = catalog(ctx).optJSONObject("android");
    JSONObject o = items == null ? null : items.optJSONObject(id);
    // Returns null when the id has no entry, and every caller then shows or reports nothing for
    // that cause.
    if (o == null) return null;
    Item it = new Item();
    it.id = id;
    it.title = fill(o.optString("title"), detail, count);
    it.text = fill(o.optString("text"), detail, count);
    it.check = o.optString("check", "none");
    it.support = o.optBoolean("support", false);
    JSONArray steps = o.optJSONArray("steps");
    // optString turns a missing array slot into an empty string, so an empty numbered step is
    // still added.
    if (steps != null) for (int i = 0; i < steps.length(); i++) it.steps.add(fill(steps.optString(i), detail, count));
    JSONArray links = o.optJSONArray("links");
    if (links != null) for (int i = 0; i < links.length(); i++) {
      JSONObject l = links.optJSONObject(i);
      if (l != null) it.links.add(new String[]{l.optString("label"), l.optString("url")});
    }
    return it;
  }

  private static String fill(String s, String detail, String count) {
    // Null values become empty strings and the result is trimmed. A title of "{detail}" with a
    // null detail therefore ends up as "".
    return s.replace("{detail}", detail == null ? "" : detail).replace("{count}", count == null ? "" : count).trim();
  }

  /** Turn a launcher error string into a card - or null when there is no advice for it. */
  static Item forError(Context ctx, String err, long freeBytes) {
    String e = err == null ? "" : err.toLowerCase(Locale.US);
    // An emulator error returns null, so it gets no advice card, whatever else the message says.
    if (e.contains("emulator") || e.contains("эмулятор") || e.contains("емулатор")) return null;
    // "install" is the default: any error that no branch below matches, including an empty one,
    // gets the install advice.
    String id = "install";
    // Checked first so that an "unable to access" message naming storage still maps to install.
    if (e.contains("unable to access")) id = "install";
    else if (e.contains("space") || e.contains("enospc") || e.contains("storage")) id = "storage";
    else if (e.contains("unable to resolve") || e.contains("unknownhost") || e.contains("timed out")
        || e.contains("timeout") || e.contains("connect") || e.contains("network") || e.contains("socket")
        || e.contains("ssl") || e.contains("download failed")) id = "network";
    else if (e.contains("cancelled")) id = "apk-cancel";
    else if (e.contains("update could not be installed") || e.contains("cannot install apk")) id = "apk-other";
    // The detail shown is the original-case message on one line, with the two retry instructions
    // removed. Those removals are case-sensitive, while the id matching above works on the
    // lower-cased copy.
    Item it = build(ctx, id, err == null ? "" : err.replace("\n", " ").replace("CLOSE THE GAME AND OPEN IT AGAIN TO RETRY", "")
        .replace(" - OPEN THE GAME AGAIN TO CARRY ON", "").trim(), "");
    if (it != null && "storage".equals(id)) {
      // Free-space target: the amount the error names, else current free space plus 512 MiB, min 1 GiB.
      long need = 0;
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+) mb needed").matcher(e);
      // Example: "...1200 MB needed" gives 1200 × 1048576 = 1,258,291,200 bytes.
      if (m.find()) need = Long.parseLong(m.group(1)) * 1048576L;
      // With no number, 200 MiB free gives max(712 MiB, 1 GiB) = 1 GiB. A freeBytes of -1 also
      // ends at 1 GiB.
      it.needBytes = need > 0 ? need : Math.max(freeBytes + (512L << 20), 1024L << 20);
    }
    return it;
  }

  /** Look at the newest crash log and turn it into advice; also files the report. */
  static Item forLastCrash(Context ctx, File log) {
    String c;
    try {
      // A missing, empty or unreadable log returns null before anything is recorded, so it does
      // not count as a crash.
      if (log == null || !log.isFile() || log.length() == 0) return null;
      c = read(new java.io.FileInputStream(log));
    } catch (Throwable t) { return null; }
    String lc = c.toLowerCase(Locale.US);

    SharedPreferences p = ctx.getSharedPreferences("muexp_starthelp", Context.MODE_PRIVATE);
    long now = System.currentTimeMillis();
    StringBuilder kept = new StringBuilder();
    // Starts at 1 for the crash being handled now. Each stored timestamp younger than 24 h adds
    // one, and older or unparsable entries are dropped on rewrite.
    int n = 1;
    for (String s : p.getString("crashes", "").split(",")) {
      try {
        long t = Long.parseLong(s.trim());
        if (now - t < 24 * 3600_000L) { kept.append(t).append(','); n++; }
      } catch (Exception ignore) {}
    }
    // A clean exit logged after the last heartbeat means the game did not die in a crash.
    int lastBeat = lc.lastIndexOf("heartbeat:");
    int lastClean = Math.max(lc.lastIndexOf("shutdownGame".toLowerCase(Locale.US)),
        lc.lastIndexOf("lifecycle: ondestroy"));
    // Index comparison: a shutdown or onDestroy line after the last heartbeat line means a normal
    // exit. The "> 0" also rejects a match at the very start of the log.
    if (lastClean > lastBeat && lastClean > 0) return null;
    // This crash's timestamp is stored only after the clean-exit check above, so a log that ends
    // in a clean exit does not add to the 24-hour count.
    p.edit().putString("crashes", kept.append(now).toString()).apply();

    // The crashing top frames decide the line: GPU driver, memory, or general.
    String top = topFrames(lc, 4);
    // Matches driver library names in the first four stack frames only, so a GPU name found
    // elsewhere in the log does not trigger this branch.
    if (top.contains("libgles") || top.contains("adreno") || top.contains("mali") || top.contains("glnext")
        || top.contains("libgsl") || top.contains("pvr") || top.contains("vulkan") || top.contains("libllvm"))
      return report(ctx, build(ctx, "crash-gpu", "", ""), 951, "crash in GPU driver", firstLine(top));
    // 1,200,000 KB is about 1.14 GiB. It is compared with the largest rss figure anywhere in the
    // log.
    if (lc.contains("onlowmemory") || maxRssKb(lc) >= 1_200_000)
      return report(ctx, build(ctx, "crash-memory", "", ""), 952, "crash, out of memory", "rss " + maxRssKb(lc) + " KB");
    // Example: one stored crash 3 h ago plus this one gives n = 2, which yields code 953 with
    // "{count}" filled as "2".
    if (n >= 2) return report(ctx, build(ctx, "crash-repeat", "", String.valueOf(n)), 953, "crashed " + n + " times in 24 h", "");
    return null;
  }

  /**
   * Collects the first `lines` trimmed lines that start with "#", which are the numbered frames of
   * a native backtrace, each ending in a newline.
   */
  private static String topFrames(String log, int lines) {
    StringBuilder sb = new StringBuilder();
    for (String l : log.split("\n")) {
      l = l.trim();
      if (l.startsWith("#") && lines-- > 0) sb.append(l).append('\n');
    }
    return sb.toString();
  }

  private static String firstLine(String s) {
    int i = s.indexOf('\n');
    // A string that starts with a newline, or has none, is returned whole.
    return i > 0 ? s.substring(0, i) : s;
  }

  private static long maxRssKb(String log) {
    // Runs on the lower-cased log, so it matches "rss=…kb" or "rss …kb". Numbers too long for a
    // long are skipped.
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("rss[= ](\\d+)kb").matcher(log);
    long max = 0;
    while (m.find()) { try { max = Math.max(max, Long.parseLong(m.group(1))); } catch (Exception ignore) {} }
    return max;
  }

  /** Fire-and-forget diagnostics line sent to the site; returns the item unchanged. */
  static Item report(Context ctx, Item it, int code, String msg, String detail) {
    // A null item is passed through and sends nothing, so a cause missing from the catalog is also
    // never reported.
    if (it == null) return null;
    String body;
    try {
      // The form body is built on the caller's thread. An encoding failure returns the item
      // without sending anything.
      body = "code=" + code + "&msg=" + enc(msg) + "&detail=" + enc(detail + " | " + Build.MANUFACTURER + " "
          + Build.MODEL + " | Android " + Build.VERSION.RELEASE) + "&pc=" + enc(Build.MODEL)
          + "&win=" + enc("android-" + Build.VERSION.SDK_INT) + "&ver=" + enc("apk-6404");
    } catch (Exception e) { return it; }
    // The POST runs on its own thread. The response code is read only to complete the request, and
    // every error is ignored.
    new Thread(() -> {
      HttpURLConnection c = null;
      try {
        c = (HttpURLConnection) new URL(DIAG_URL).openConnection();
        c.setConnectTimeout(6000);
        c.setReadTimeout(6000);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (java.io.OutputStream os = c.getOutputStream()) { os.write(body.getBytes("UTF-8")); }
        c.getResponseCode();
      } catch (Throwable ignore) {
      } finally {
        if (c != null) c.disconnect();
      }
    }, "GameStartHelpReport").start();
    return it;
  }

  private static String enc(String s) throws java.io.UnsupportedEncodingException {
    return URLEncoder.encode(s == null ? "" : s, "UTF-8");
  }

  /**
   * Measures the external app files directory, or internal storage when none is mounted. It
   * returns -1 when that fails, and isFixed treats -1 as not known.
   */
  static long freeBytes(Context ctx) {
    try {
      File dir = ctx.getExternalFilesDir(null);
      if (dir == null) dir = ctx.getFilesDir();
      return new android.os.StatFs(dir.getAbsolutePath()).getAvailableBytes();
    } catch (Throwable t) { return -1; }
  }

  private static boolean siteReachable() {
    // A plain TCP connect on port 443 with a 3 s timeout. This blocks, so it is only called from
    // the background check thread.
    try (Socket s = new Socket()) { s.connect(new java.net.InetSocketAddress("launcher.example", 443), 3000); return true; }
    catch (Throwable t) { return false; }
  }

  /** true/false when the cause can be re-checked live, null when only the user knows. */
  static Boolean isFixed(Context ctx, Item it) {
    // needBytes is 0 unless forError set it, so any non-negative free space counts as fixed in
    // that case.
    if ("storage".equals(it.check)) {
      long f = freeBytes(ctx);
      return f < 0 ? null : f >= it.needBytes;
    }
    if ("network".equals(it.check)) return siteReachable();
    return null; // GPU / memory / install causes are not observable - that is the user's call
  }

  static void show(Activity act, List<Item> items, String retryLabel, Runnable onRetry, Runnable onClose) {
    // The caller's list is used directly: the poller removes fixed items from it, so the caller
    // sees it shrink.
    if (act == null || act.isFinishing() || items == null || items.isEmpty()) return;
    ViewGroup root = act.findViewById(android.R.id.content);
    if (root == null) return;
    float dp = act.getResources().getDisplayMetrics().density;

    FrameLayout scrim = new FrameLayout(act);
    scrim.setBackgroundColor(Color.argb(235, 10, 11, 15));
    // Clickable so that touches on the dimmed area are consumed and never reach the game views
    // underneath.
    scrim.setClickable(true);

    LinearLayout box = new LinearLayout(act);
    box.setOrientation(LinearLayout.VERTICAL);
    GradientDrawable gd = new GradientDrawable();
    gd.setColor(BACK);
    gd.setCornerRadius(10 * dp);
    gd.setStroke((int) (1 * dp), Color.rgb(51, 54, 64));
    box.setBackground(gd);
    int pad = (int) (14 * dp);
    box.setPadding(pad, pad, pad, pad);
    // Width is 640 dp or 92% of the screen, whichever is smaller. Height fills the screen apart
    // from the 12 dp margins.
    FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
        (int) Math.min(640 * dp, act.getResources().getDisplayMetrics().widthPixels * 0.92f),
        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    bp.topMargin = bp.bottomMargin = (int) (12 * dp);
    scrim.addView(box, bp);

    // The "Continue" label marks the post-crash case, and that label selects the first heading.
    TextView head = text(act, "Continue".equals(retryLabel) ? "About the last time you played:"
        : "The game could not start. Here is why, and what to do:", 17, TEXT, true);
    box.addView(head);

    ScrollView sv = new ScrollView(act);
    LinearLayout col = new LinearLayout(act);
    col.setOrientation(LinearLayout.VERTICAL);
    sv.addView(col);
    // Zero height with weight 1 lets the scroll area take the space left between the heading and
    // the button row.
    LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
    slp.topMargin = (int) (8 * dp);
    box.addView(sv, slp);

    for (Item it : items) col.addView(card(act, it, dp));

    LinearLayout foot = new LinearLayout(act);
    foot.setOrientation(LinearLayout.HORIZONTAL);
    foot.setPadding(0, (int) (10 * dp), 0, 0);
    TextView btnClose = button(act, "Close", false, dp);
    View spacer = new View(act);
    TextView btnRetry = button(act, retryLabel, true, dp);
    foot.addView(btnClose);
    foot.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
    foot.addView(btnRetry);
    box.addView(foot);

    root.addView(scrim, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Live check: re-evaluate each card's cause; a fixed cause goes green for two seconds,
    // then its card folds away. Advice (GPU, memory, install) stays, because those causes
    // are not observable - that is the user's verdict.
    Handler h = new Handler(Looper.getMainLooper());
    // One-element arrays so the lambdas can share a mutable flag and refer to the runnable that
    // reschedules itself.
    boolean[] gone = {false};
    Runnable[] tick = new Runnable[1];
    // Setting gone and removing pending callbacks stops the poll loop. A check already running in
    // the background is dropped by the gone test when its result is posted.
    Runnable close = () -> { gone[0] = true; h.removeCallbacks(tick[0]); root.removeView(scrim); };
    btnClose.setOnClickListener(v -> { close.run(); if (onClose != null) onClose.run(); });
    btnRetry.setOnClickListener(v -> { if (btnRetry.isEnabled()) { close.run(); if (onRetry != null) onRetry.run(); } });
    tick[0] = new Runnable() {
      @Override public void run() {
        if (gone[0] || act.isFinishing()) return;
        Context app = act.getApplicationContext();
        // isFixed can block on the socket probe, so it runs off the main thread. Items only change
        // on the main thread, inside the post that follows this loop, so the two never overlap.
        new Thread(() -> {
          for (Item it : items) {
            if (it.fixed) continue;
            Boolean ok = isFixed(app, it);
            if (ok != null && ok) { it.fixed = true; it.fixedAt = System.currentTimeMillis(); }
          }
          h.post(() -> {
            if (gone[0]) return;
            boolean waiting = false;
            // Iterates over a copy because fixed items are removed from items inside the loop.
            for (Item it : new ArrayList<>(items)) {
              if (it.fixed) {
                if (it.dot != null) it.dot.setTextColor(GREEN);
                if (System.currentTimeMillis() - it.fixedAt >= 2000 && it.card != null) {
                  col.removeView(it.card);
                  items.remove(it);
                }
              } else if (!"none".equals(it.check)) waiting = true;
            }
            if (items.isEmpty()) head.setText("All done - press " + retryLabel + ".");
            setEnabled(btnRetry, !waiting);
            // The next round is scheduled only after this result has been applied, so checks never
            // overlap.
            h.postDelayed(tick[0], 1500);
          });
        }, "GameStartHelpCheck").start();
      }
    };
    boolean live = false;
    for (Item it : items) if (!"none".equals(it.check)) live = true;
    // Sets the first state before the first tick: disabled when any card has a live check.
    setEnabled(btnRetry, !live);
    h.post(tick[0]);
  }

  private static View card(Activity act, Item it, float dp) {
    LinearLayout row = new LinearLayout(act);
    row.setOrientation(LinearLayout.HORIZONTAL);
    GradientDrawable gd = new GradientDrawable();
    gd.setColor(CARD);
    gd.setCornerRadius(6 * dp);
    row.setBackground(gd);
    int pad = (int) (10 * dp);
    row.setPadding(pad, pad, pad, pad);

    TextView dot = text(act, "\u25cf", 16, RED, false);
    dot.setPadding(0, 0, (int) (8 * dp), 0);
    row.addView(dot);

    LinearLayout col = new LinearLayout(act);
    col.setOrientation(LinearLayout.VERTICAL);
    row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    col.addView(text(act, it.title, 15, TEXT, true));
    // The body line appears only when the catalog text, after filling, is not empty. Steps are
    // numbered from 1 in catalog order.
    if (!it.text.isEmpty()) col.addView(gapTop(text(act, it.text, 13, DIM, false), dp, 4));
    int n = 1;
    for (String s : it.steps)
      col.addView(gapTop(text(act, n++ + ".  " + s, 13, TEXT, false), dp, 3));

    // Help links, plus the support ticket when the catalog asks for it.
    List<String[]> links = new ArrayList<>(it.links);
    if (it.support) links.add(new String[]{"Open a support ticket", SUPPORT_URL});
    for (String[] l : links) {
      // Links with an empty URL are skipped, but their label is not checked.
      if (l[1] == null || l[1].isEmpty()) continue;
      TextView b = button(act, l[0], false, dp);
      b.setOnClickListener(v -> openLink(act, l[1]));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.topMargin = (int) (8 * dp);
      col.addView(b, lp);
    }

    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    clp.bottomMargin = (int) (8 * dp);
    row.setLayoutParams(clp);
    it.card = row;
    it.dot = dot;
    return row;
  }

  private static void openLink(Activity act, String url) {
    try {
      Intent i;
      // "settings:" links are mapped to system settings screens. The per-app unknown-sources page
      // needs API 26, so below that it falls through to the main settings.
      if ("settings:storage".equals(url))
        i = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
      else if ("settings:unknown-sources".equals(url) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            android.net.Uri.parse("package:" + act.getPackageName()));
      else if (url.startsWith("settings:"))
        i = new Intent(Settings.ACTION_SETTINGS);
      else i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
      // NEW_TASK lets the settings or browser screen open in its own task from this activity.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      act.startActivity(i);
    } catch (Throwable t) {
      // The page may not exist on this build - fall back to the main settings.
      try { act.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
      catch (Throwable ignore) {}
    }
  }

  private static TextView text(Context c, String s, float sp, int color, boolean bold) {
    TextView t = new TextView(c);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    return t;
  }

  private static View gapTop(View v, float dp, int dpTop) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p.topMargin = (int) (dpTop * dp);
    v.setLayoutParams(p);
    return v;
  }

  private static TextView button(Context c, String label, boolean primary, float dp) {
    // Always white bold 14 sp text. Primary buttons are filled red, the others use the card
    // colour.
    TextView b = text(c, label, 14, Color.WHITE, true);
    b.setGravity(Gravity.CENTER);
    int px = (int) (16 * dp);
    b.setPadding(px, (int) (9 * dp), px, (int) (9 * dp));
    b.setMinWidth((int) (110 * dp));
    GradientDrawable gd = new GradientDrawable();
    gd.setCornerRadius(6 * dp);
    gd.setColor(primary ? RED : CARD);
    gd.setStroke((int) (1 * dp), primary ? RED : Color.rgb(68, 72, 85));
    b.setBackground(gd);
    b.setTag(primary); // marks the primary button
    return b;
  }

  /** setEnabled() plus a faded look for the disabled state. */
  static void setEnabled(TextView b, boolean on) { b.setEnabled(on); b.setAlpha(on ? 1f : 0.45f); }

}
