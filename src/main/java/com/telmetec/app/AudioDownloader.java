/*
 * Fetches audio by id from a URL into app-private storage on one background thread per id, tracked
 * in a shared map that suppresses duplicate starts, answers status queries and carries
 * cancellation. Each attempt streams into a .part file and renames it to the .mp3 target only
 * after the whole body has been read, retrying once after 30 seconds on network or HTTP failure.
 * Progress and result codes reach JavaScript in the attached WebView, posted to the main thread.
 */
package com.telmetec.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads audio files on demand.
 * Streams GET url -> .part -> rename to files/audio/<id>.mp3 with a 64KB buffer,
 * emits progress via window.__telmetecDl(id,pct), honors cancel via
 * Thread.interrupt(), retries once after 30s on failure, never retries on
 * cancel or insufficient free space.
 */
public final class AudioDownloader {
  private AudioDownloader() {
  }

  /**
   * Maps each id to its download thread; an entry is added before the thread starts and removed by
   * that thread on exit, so presence means a download is queued, waiting or transferring.
   */
  private static final Map<String, Thread> running = new ConcurrentHashMap<>();
  /**
   * Only the WebView set most recently by attach receives events; while it is null, every emit is
   * dropped.
   */
  private static volatile WebView sink = null;

  static void attach(WebView webView) {
    sink = webView;
  }

  static File dir(Context ctx) {
    File d = new File(ctx.getFilesDir(), "audio");
    // Creates the folder on first use so the FileOutputStream for the .part file and the StatFs
    // lookup both have an existing path.
    if (!d.exists()) d.mkdirs();
    return d;
  }

  static File target(Context ctx, String id) {
    return new File(dir(ctx), safe(id) + ".mp3");
  }

  private static String safe(String id) {
    // Every character outside letters, digits, dot, underscore and hyphen becomes an underscore,
    // so "a/b c" maps to a_b_c. Distinct ids can therefore share one file name.
    return id.replaceAll("[^A-Za-z0-9._-]", "_");
  }

  static boolean isDownloaded(Context ctx, String id) {
    File f = target(ctx, id);
    // A zero-length file counts as not downloaded, while sizeOf still reports it as 0.
    return f.exists() && f.length() > 0;
  }

  static long sizeOf(Context ctx, String id) {
    File f = target(ctx, id);
    return f.exists() ? f.length() : 0;
  }

  static boolean isRunning(String id) {
    return running.containsKey(id);
  }

  static boolean delete(Context ctx, String id) {
    cancel(id);
    File f = target(ctx, id);
    // Reports success when the file is already absent. The cancel only interrupts the thread and
    // does not wait for it to finish.
    return !f.exists() || f.delete();
  }

  static void cancel(String id) {
    Thread t = running.get(id);
    // The worker notices this either while sleeping before its retry or at its next read loop
    // check in downloadOnce.
    if (t != null) t.interrupt();
  }

  /** result codes emitted to JS: pct>=0, -1 network/fail, -2 cancelled, -3 insufficient space */
  static void start(final Context ctx, final String id, final String url) {
    // A second start for an id already in the map is ignored, including while the first is waiting
    // out its 30-second retry delay.
    if (running.containsKey(id)) return;
    Thread t = new Thread(new Runnable() {
      @Override public void run() {
        int attempts = 0;
        int r = -1;
        while (attempts < 2) {
          if (attempts > 0) {
            // A cancel during the wait ends the job at once with -2, without a second attempt.
            try { Thread.sleep(30000); } catch (InterruptedException e) { emit(id, -2); running.remove(id); return; }
          }
          r = downloadOnce(ctx, id, url);
          if (r == 0 || r == -2 || r == -3) break; // done / cancelled / no-space — never retry these
          attempts++;
        }
        // Success already reported 100 inside downloadOnce; a cancel mid-transfer reports -2 here.
        if (r != 0) emit(id, r);
        running.remove(id);
      }
    }, "dl-" + id);
    // Registering before start() matters: the thread removes its own entry when it finishes, which
    // must not happen before the put.
    running.put(id, t);
    t.start();
  }

  private static int downloadOnce(Context ctx, String id, String url) {
    // Both files sit in the same folder, so the final renameTo stays on one filesystem.
    File tmp = new File(dir(ctx), safe(id) + ".part");
    File out = target(ctx, id);
    HttpURLConnection conn = null;
    InputStream in = null;
    FileOutputStream fos = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(30000);
      conn.setRequestProperty("User-Agent", "TelmetecApp/0.8");
      conn.connect();
      int http = conn.getResponseCode();
      if (http == 429) return -1; // rate-limited -> one retry after 30s
      if (http != 200) return -1;
      // This is -1 when the server sends no length, which skips both the space check and
      // percentage events, so the only progress is the final 100.
      long total = conn.getContentLengthLong();
      if (total > 0) {
        StatFs st = new StatFs(dir(ctx).getAbsolutePath());
        long avail = st.getAvailableBytes();
        // For example, a 50 MB body needs at least 60 MB free or the attempt returns -3 and start
        // does not retry.
        if (avail < total + (10L * 1024 * 1024)) return -3; // keep a 10MB margin; refuse instead of filling the disk
      }
      in = conn.getInputStream();
      fos = new FileOutputStream(tmp);
      byte[] buf = new byte[65536];
      long got = 0;
      int n, lastPct = -1;
      while ((n = in.read(buf)) != -1) {
        // Turns a cancel into the InterruptedException branch, which deletes the partial file and
        // returns -2.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        fos.write(buf, 0, n);
        got += n;
        if (total > 0) {
          // Multiplies before dividing to keep precision: 65,536 of 1,000,000 bytes gives
          // 6,553,600 / 1,000,000 = 6, and a value is emitted only when it changes from the
          // previous one.
          int pct = (int) ((got * 100) / total);
          if (pct != lastPct) { lastPct = pct; emit(id, pct); }
        }
      }
      fos.flush(); fos.close(); in.close();
      // The stream is closed first so every byte is on disk before the .part file takes the final
      // name; if renaming fails the result is -1 and the attempt may be retried.
      if (!tmp.renameTo(out)) return -1;
      emit(id, 100);
      return 0;
    } catch (InterruptedException e) {
      // The .part file is removed on cancel and on any other failure, so no attempt leaves a
      // partial file behind.
      tmp.delete();
      return -2;
    } catch (Exception e) {
      tmp.delete();
      return -1;
    } finally {
      // The second close after the success path is harmless, and these closes also run when an
      // exception skipped the earlier ones.
      if (fos != null) try { fos.close(); } catch (Exception ignored) { }
      if (in != null) try { in.close(); } catch (Exception ignored) { }
      if (conn != null) conn.disconnect();
    }
  }

  private static void emit(final String id, final int pct) {
    // The field is copied to a local variable so the posted task uses the WebView that was
    // attached at the time of this call.
    final WebView w = sink;
    if (w == null) return;
    // WebView calls must run on the UI thread, while emit is called from download threads.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        w.evaluateJavascript("window.__telmetecDl && window.__telmetecDl(" + jsq(id) + "," + pct + ")", null);
      }
    });
  }

  private static String jsq(String s) {
    // Backslashes are escaped before quotes; in the other order the backslash added for a quote
    // would be doubled. For example, it's becomes 'it\'s'.
    return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
  }
}
