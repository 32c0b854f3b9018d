package com.telmetec.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Thin native shell: loads the bundled web app and bridges what a web page cannot do —
 * Adhān and Adhkār scheduling, background audio playback, offline downloads and the compass.
 */
public class MainActivity extends Activity {
    /**
     * Request code that routes onActivityResult to the page's owner-auth callback.
     */
    private static final int REQ_OWNER = 42;
    private WebView webView;

    /** Tell the web app the owner-auth result so it can proceed or stay locked. */
    private void notifyOwnerAuth(final String result) {
        // evaluateJavascript has to be called on the UI thread, so this is posted there from
        // whichever thread reports the result.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (webView != null) {
                    // Callers pass only "ok" or "cancel", which need no escaping inside this
                    // single-quoted literal.
                    webView.evaluateJavascript(
                            "window.__ownerAuth&&window.__ownerAuth('" + result + "')", null);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // Results for any other request code are ignored here.
        if (req == REQ_OWNER) {
            notifyOwnerAuth(result == RESULT_OK ? "ok" : "cancel");
        }
    }

    /** Copy the bundled adhan sound into app-private storage once, as a real file, so the
     *  scheduled alarms can always play it offline. */
    private static void ensureAdhanAsset(Context ctx) {
        try {
            java.io.File dir = new java.io.File(ctx.getFilesDir(), "adhan");
            java.io.File out = new java.io.File(dir, "adhan.mp3");
            // Already a real (non-empty) copy? done. Otherwise (re)copy.
            if (out.exists() && out.length() > 0) return;
            // If the directory cannot be created the copy is skipped silently, and later launches
            // retry it.
            if (!dir.exists() && !dir.mkdirs()) return;
            try (java.io.InputStream in = ctx.getResources().openRawResource(R.raw.adhan);
                 java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            } catch (java.io.IOException e) {
                out.delete();   // a partial copy would pass the length check above on later launches
            }
        } catch (Exception ignored) { /* best-effort */ }
    }

    // ── Compass: azimuth straight from the OS rotation sensor (no web API) ──
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    /**
     * Written by the sensor callback and read from the JS bridge thread, hence volatile. Any value
     * below -400 means no reading yet.
     */
    private volatile float azimuthDeg = -999f;   // magnetic bearing 0–360, -999 = unknown
    private boolean compassRegistered = false;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        private final float[] rot = new float[9];
        private final float[] remapped = new float[9];
        private final float[] ori = new float[3];
        @Override public void onSensorChanged(android.hardware.SensorEvent e) {
            // Only rotation-vector events feed the heading; anything else is dropped.
            if (e.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) return;
            SensorManager.getRotationMatrixFromVector(rot, e.values);
            // Remap for the current display rotation.
            int r = getWindowManager().getDefaultDisplay().getRotation();
            float[] use = rot;
            // In landscape the X and Y axes are swapped so the heading follows the screen's top edge.
            // ROTATION_0 and ROTATION_180 use the matrix unchanged.
            if (r == android.view.Surface.ROTATION_90) {
                SensorManager.remapCoordinateSystem(rot, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remapped);
                use = remapped;
            } else if (r == android.view.Surface.ROTATION_270) {
                SensorManager.remapCoordinateSystem(rot, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remapped);
                use = remapped;
            }
            SensorManager.getOrientation(use, ori);
            float az = (float) Math.toDegrees(ori[0]);   // radians → degrees, 0 = magnetic North
            // getOrientation gives -180..180; for example, -90 becomes 270 so the bearing stays in
            // 0–360.
            if (az < 0) az += 360f;
            azimuthDeg = az;
        }
        @Override public void onAccuracyChanged(Sensor s, int a) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Persist the bundled reference audio to app storage (once) so the alarm can always
        // play the adhan — even fully offline — and pre-create the notification channels.
        ensureAdhanAsset(this);
        // Channels exist before any alarm receiver or service can post to them.
        AdhanReceiver.ensureChannel(this);
        AdhkarReceiver.ensureChannel(this);
        AudioService.ensureChannel(this);

        // Compass sensor (offline; declination is applied in Bridge.getAzimuth).
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        // Page state persists in localStorage, so the page keeps its settings across launches.
        s.setDomStorageEnabled(true);          // localStorage → the app's settings/state

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A new document starts without the CSS vars, so the cached insets are pushed
                // again after every load.
                applyInsetsToPage();           // safe-area offsets as real px (names match the page)
            }
        });

        // ── Edge-to-edge safe-area insets: read the system-bar insets and expose them as the
        //    --sat/--sab CSS vars the page uses, converted to CSS px.
        webView.setOnApplyWindowInsetsListener(new android.view.View.OnApplyWindowInsetsListener() {
            @Override public android.view.WindowInsets onApplyWindowInsets(android.view.View v,
                                                                           android.view.WindowInsets insets) {
                insetTopPx = insets.getSystemWindowInsetTop();
                insetBottomPx = insets.getSystemWindowInsetBottom();
                applyInsetsToPage();
                // Insets are returned unconsumed, so normal inset dispatch still applies.
                return insets;
            }
        });

        // The page calls window.Telmetec, so renaming this breaks every bridge call.
        webView.addJavascriptInterface(new Bridge(), "Telmetec");  // JS: window.Telmetec.*
        AudioDownloader.attach(webView);
        setContentView(webView);

        // On recreation the WebView's own saved history is restored instead of reloading the start
        // page.
        if (savedInstanceState == null) {
            webView.loadUrl("file:///android_asset/www/index.html");
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    // Cached system-bar insets (px), updated from setOnApplyWindowInsetsListener.
    private int insetTopPx = 0, insetBottomPx = 0;

    /** Push the current safe-area insets into the page as CSS px on :root (--sat / --sab). */
    private void applyInsetsToPage() {
        if (webView == null) return;
        float d = getResources().getDisplayMetrics().density;
        // Converts device px to CSS px. For example, 72 px at density 3.0 becomes 24px.
        int top = Math.round(insetTopPx / d), bot = Math.round(insetBottomPx / d);
        webView.evaluateJavascript(
                "document.documentElement.style.setProperty('--sat','" + top + "px');"
              + "document.documentElement.style.setProperty('--sab','" + bot + "px');", null);
    }

    /** Ask the web app first — then system default (exit). */
    @Override
    public void onBackPressed() {
        if (webView == null) { super.onBackPressed(); return; }
        webView.evaluateJavascript(
                "(window.__telmetecBack && window.__telmetecBack()) ? 'handled' : 'exit'",
                new ValueCallback<String>() {
                    @Override public void onReceiveValue(String value) {
                        // The callback receives the result JSON-encoded, quotes included. Any
                        // other value, including null when the page has no handler, falls back to
                        // the default back action.
                        if (!"\"handled\"".equals(value)) MainActivity.super.onBackPressed();
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The compass stops while the app is hidden; the page's next getAzimuth poll registers it again.
        if (sensorManager != null && compassRegistered) {
            sensorManager.unregisterListener(sensorListener);
            compassRegistered = false;
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is only registered once getAzimuth has been polled, so unregister only in
        // that case.
        if (sensorManager != null && compassRegistered) {
            sensorManager.unregisterListener(sensorListener);
            compassRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) webView.saveState(outState);
    }

    /** JS ⇄ native bridge. */
    private final class Bridge {
        @JavascriptInterface
        public void scheduleAdhan(String paramsJson) {
            AdhanScheduler.saveParamsAndReschedule(MainActivity.this, paramsJson);
        }

        @JavascriptInterface
        public void cancelAdhanAll() {
            AdhanScheduler.clear(MainActivity.this);
        }

        @JavascriptInterface
        public void scheduleAdhkar(String paramsJson) {
            AdhkarScheduler.saveParamsAndReschedule(MainActivity.this, paramsJson);
        }

        @JavascriptInterface
        public void cancelAdhkar() {
            AdhkarScheduler.clear(MainActivity.this);
        }

        /** Open the system share sheet. */
        @JavascriptInterface
        public void shareText(final String text) {
            // Bridge methods run off the main thread, so the chooser is started from the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(Intent.createChooser(send, "مشاركة من طريقي إلى الله"));
                }
            });
        }

        // ── Media playback through AudioService. ──
        @JavascriptInterface   // real local/URL media source
        public void audioPlay(String src, String title) {
            Intent i = new Intent(MainActivity.this, AudioService.class)
                    .setAction(AudioService.ACTION_PLAY)
                    .putExtra("src", src).putExtra("title", title).putExtra("kind", "recitation");
            // From API 26 the service must be started as a foreground service, and it has to call
            // startForeground soon after or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i); else startService(i);
        }
        @JavascriptInterface public void audioPause() {
            startService(new Intent(MainActivity.this, AudioService.class).setAction(AudioService.ACTION_PAUSE));
        }
        @JavascriptInterface public void audioResume() {
            startService(new Intent(MainActivity.this, AudioService.class).setAction(AudioService.ACTION_RESUME));
        }
        @JavascriptInterface public void audioStop() {
            startService(new Intent(MainActivity.this, AudioService.class).setAction(AudioService.ACTION_STOP));
        }
        @JavascriptInterface public void audioSeek(int sec) {
            startService(new Intent(MainActivity.this, AudioService.class)
                    .setAction(AudioService.ACTION_SEEK).putExtra("sec", sec));
        }
        /** JSON state the page polls to draw ONE seekbar for native-service playback. */
        @JavascriptInterface
        public String audioState() {
            // The JSON is built by hand. Double quotes are stripped from the title so it cannot
            // end the string early.
            return "{\"playing\":" + AudioService.playing + ",\"prepared\":" + AudioService.prepared
                    + ",\"pos\":" + AudioService.positionSec() + ",\"dur\":" + AudioService.durationSec
                    + ",\"title\":\"" + AudioService.currentTitle.replace("\"", "") + "\""
                    + ",\"kind\":\"" + AudioService.currentKind + "\"}";
        }

        // ── Offline audio downloads (native file storage) ──
        /** Start downloading {id,url} into app-private storage. */
        @JavascriptInterface public void dlStart(String id, String url) {
            AudioDownloader.start(getApplicationContext(), id, url);
        }
        @JavascriptInterface public void dlCancel(String id) { AudioDownloader.cancel(id); }
        @JavascriptInterface public boolean dlDelete(String id) {
            return AudioDownloader.delete(getApplicationContext(), id);
        }
        /** {downloaded:bool, bytes:int, running:bool} for one track id. */
        @JavascriptInterface public String dlState(String id) {
            return "{\"downloaded\":" + AudioDownloader.isDownloaded(getApplicationContext(), id)
                    + ",\"bytes\":" + AudioDownloader.sizeOf(getApplicationContext(), id)
                    + ",\"running\":" + AudioDownloader.isRunning(id) + "}";
        }
        /** Absolute local path of a downloaded track, or "". */
        @JavascriptInterface public String dlPath(String id) {
            // Returns an empty string when the track is not fully downloaded, so the page can test
            // for that.
            return AudioDownloader.isDownloaded(getApplicationContext(), id)
                    ? AudioDownloader.target(getApplicationContext(), id).getAbsolutePath() : "";
        }

        /** Open a link in the system browser. */
        @JavascriptInterface
        public void openUrl(String url) {
            // If no activity can handle the link, the exception is swallowed and nothing opens.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
        }

        // ── Adhan sound test (plays the stored reference adhan). ──
        @JavascriptInterface public boolean adhanAudioAvailable() {
            return AudioService.adhanFile(getApplicationContext()) != null;
        }
        @JavascriptInterface public boolean testAdhan() {
            java.io.File f = AudioService.adhanFile(getApplicationContext());
            // Returns false when no stored adhan file exists, so the page can report that the test
            // is unavailable.
            if (f == null) return false;
            Intent play = new Intent(MainActivity.this, AudioService.class)
                    .setAction(AudioService.ACTION_PLAY)
                    .putExtra("src", f.getAbsolutePath()).putExtra("title", "تجربة صوت الأذان")
                    .putExtra("kind", "adhan");
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(play); else startService(play);
                return true;
            } catch (Exception e) { return false; }
        }
        @JavascriptInterface public void testAdhanStop() {
            try { startService(new Intent(MainActivity.this, AudioService.class).setAction(AudioService.ACTION_STOP)); } catch (Exception ignored) {}
        }

        // Always reports disabled, so the settings page never shows a lock prompt.
        @JavascriptInterface public boolean adminEnabled() { return false; }

        // Owner auth is not required; always reports false.
        @JavascriptInterface public boolean requireOwnerAuth() {
            return false;
        }

        // ── Notification permission (Android 13+) ────────────────────────
        @JavascriptInterface public boolean canNotify() {
            NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Also reflects the user turning notifications off in system settings, not only the
            // runtime permission.
            return n != null && n.areNotificationsEnabled();
        }
        @JavascriptInterface public void requestNotificationPermission() {
            // Below API 33 posting notifications needs no runtime permission, so nothing is
            // requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 41);
            }
        }

        // ── Exact alarms (Android 12+) ───────────────────────────────────
        @JavascriptInterface public boolean canScheduleExactAlarms() {
            // Before API 31 exact alarms need no user grant.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            return am != null && am.canScheduleExactAlarms();
        }
        @JavascriptInterface public void openExactAlarmSettings() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    // The package: URI opens this app's own exact-alarm toggle directly.
                    startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception ignored) {}
            }
        }

        // ── Digital compass (no network): true-north azimuth + device sensor support ──
        /** Does this device have a rotation-vector (compass) sensor at all? */
        @JavascriptInterface public boolean hasCompass() { return rotationSensor != null; }

        /**
         * Current TRUE-north heading (0–360°) of the device at (lat,lng). Returns -999 when the
         * compass isn't ready yet. Combines the live magnetic azimuth with the WMM declination
         * model (works fully offline) so the page can rotate the needle truly north-up.
         */
        @JavascriptInterface public float getAzimuth(double lat, double lng) {
            // The first poll registers the listener lazily. The flag stops repeat registrations on
            // later polls.
            if (rotationSensor != null && !compassRegistered) {
                compassRegistered = true;
                sensorManager.registerListener(sensorListener, rotationSensor,
                        SensorManager.SENSOR_DELAY_GAME);
            }
            float mag = azimuthDeg;
            if (mag < -400f) return -999f;
            float decl = 0f;
            try {
                // Uses sea-level altitude and the current time. If this throws, decl stays 0 and
                // the magnetic bearing is returned unchanged.
                GeomagneticField gf = new GeomagneticField((float) lat, (float) lng,
                        0f, System.currentTimeMillis());
                decl = gf.getDeclination();     // EAST positive: true = magnetic + declination
            } catch (Exception ignored) {}
            // Java's % keeps the sign of the dividend, so the value is wrapped twice. For example,
            // 350 + 15 gives 5, and 2 - 5 gives -3, which becomes 357.
            return ((mag + decl) % 360f + 360f) % 360f;
        }
    }
}
