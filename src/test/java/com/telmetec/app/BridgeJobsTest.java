/*
 * Tests the bridge methods that the page calls on window.Telmetec and the callbacks Android makes
 * on MainActivity, using Robolectric shadows and a local HTTP server. The audio calls only start
 * AudioService, so deliver passes the started intent to one ServiceController and state reads the
 * resulting audioState JSON. Downloads run on a background thread against the loopback server that
 * serve starts. awaitDownload waits for that thread, then replays the main-looper tasks it posted
 * to collect the progress values sent to the page. The compass, back, owner-auth and inset tests
 * drive sensor events, activity results and window insets, then check the JavaScript the WebView
 * last evaluated.
 */
package com.telmetec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Insets;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowInsets;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/** The jobs the page reaches through window.Telmetec, and those Android calls on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    /**
     * Path registered with ShadowMediaPlayer in setUp, so a player given it can prepare in the
     * test.
     */
    private static final String TRACK = "/sdcard/mulk.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer created during a test, in creation order, so the last entry is the player
     * a stop should have released.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private MainActivity activity;
    /**
     * Built on the first deliver; tests set it back to null after a service has stopped itself, so
     * the next deliver creates a fresh AudioService.
     */
    private ServiceController<AudioService> service;
    private HttpServer server;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Duration 185400 ms with no preparation delay, so the track prepares at once and
        // audioState reports 185 whole seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(185400, 0));
        activity = LaunchTest.launch();
    }

    @After
    public void tearDown() {
        // Frees the port; only the download tests start a server.
        if (server != null) server.stop(0);
    }

    private Object call(String method, Object... args) throws Exception {
        return LaunchTest.call(activity, method, args);
    }

    private JSONObject state() throws Exception {
        return new JSONObject((String) call("audioState"));
    }

    private WebView webView() {
        return LaunchTest.webView(activity);
    }

    /** Hands the intent the bridge started to AudioService, as Android does. */
    private Intent deliver() {
        Intent i = shadowOf(app).getNextStartedService();
        // Create the service once, then feed each later intent to that same instance through
        // startCommand.
        if (service == null) service = Robolectric.buildService(AudioService.class, i).create();
        service.withIntent(i).startCommand(0, 1);
        return i;
    }

    private Notification playingNotification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AudioService.NOTIF_ID);
    }

    @Test
    public void recitationPlaysPausesResumesSeeksAndStops() throws Exception {
        // The foreground notification keeps the quoted title as given, while audioState reports it
        // with the quotes removed.
        call("audioPlay", TRACK, "سورة \"الملك\"");
        deliver();
        Notification fg = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("audio_playback_v1", fg.getChannelId());
        assertEquals("سورة \"الملك\"", fg.extras.getString(Notification.EXTRA_TITLE));
        JSONObject s = state();
        assertTrue(s.getBoolean("playing"));
        assertEquals(185, s.getInt("dur"));
        assertEquals("سورة الملك", s.getString("title"));
        assertEquals("recitation", s.getString("kind"));

        // While paused, the notification's first action is resume; after resuming it is pause
        // again.
        call("audioPause");
        deliver();
        assertFalse(state().getBoolean("playing"));
        assertEquals("com.telmetec.app.AUDIO_RESUME",
                shadowOf(playingNotification().actions[0].actionIntent).getSavedIntent().getAction());
        call("audioResume");
        deliver();
        assertTrue(state().getBoolean("playing"));
        assertEquals("com.telmetec.app.AUDIO_PAUSE",
                shadowOf(playingNotification().actions[0].actionIntent).getSavedIntent().getAction());

        call("audioPause");
        deliver();
        // Seek takes seconds; audioState then reports pos 60.
        call("audioSeek", 60);
        deliver();
        assertEquals(60, state().getInt("pos"));

        call("audioStop");
        deliver();
        assertEnded();
    }

    /**
     * The state every ending path must leave: not playing, not prepared, the newest MediaPlayer
     * released to END, and the service stopped by its own call.
     */
    private void assertEnded() throws Exception {
        JSONObject s = state();
        assertFalse(s.getBoolean("playing"));
        assertFalse(s.getBoolean("prepared"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void completionErrorAndMissingSourceEachEndPlayback() throws Exception {
        call("audioPlay", TRACK, "أ");
        deliver();
        // Completion reported by the player ends playback as a stop does.
        shadowOf(players.get(0)).invokeCompletionListener();
        assertEnded();

        // The previous service stopped itself, so drop its controller and let the next play build
        // a new one.
        service = null;
        call("audioPlay", TRACK, "ب");
        deliver();
        // An error reported by the second player ends playback the same way.
        shadowOf(players.get(1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEnded();

        service = null;
        // An empty source makes the service stop at once, without going foreground and without
        // creating a third player.
        call("audioPlay", "", "ج");
        deliver();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(2, players.size());
    }

    @Test
    public void focusLossStopsAndTransientLossPausesUntilRegained() throws Exception {
        call("audioPlay", TRACK, "أ");
        deliver();
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // Transient loss pauses and a later gain resumes; only a full loss ends playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(state().getBoolean("playing"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(state().getBoolean("playing"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEnded();
    }

    @Test
    public void adhanTestPlaysTheStoredAdhanUnlessItIsMissing() throws Exception {
        File adhan = AudioService.adhanFile(app);
        // Lets the copied adhan file prepare under the shadow player: 1500 ms long, no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(adhan.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1500, 0));
        assertEquals(true, call("testAdhan"));
        Intent play = deliver();
        assertEquals(adhan.getAbsolutePath(), play.getStringExtra("src"));
        assertEquals("adhan", state().getString("kind"));
        call("testAdhanStop");
        assertEquals("com.telmetec.app.AUDIO_STOP", deliver().getAction());

        // With the file deleted, availability reports false and testAdhan answers false without
        // starting the service.
        assertTrue(adhan.delete());
        assertEquals(false, call("adhanAudioAvailable"));
        assertEquals(false, call("testAdhan"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    // ── downloads ──

    private final AtomicInteger hits = new AtomicInteger();

    private String serve(int status, byte[] body, CountDownLatch gate) throws Exception {
        // Port 0 takes a free port on loopback; the returned URL reads the port back from the
        // bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Counts requests, so tests can show that a repeated start or a cancel during the
            // retry wait sends no second request.
            hits.incrementAndGet();
            // Holds the response until the test counts the gate down, which lets a test inspect a
            // download mid-request; a latch of 0 answers at once.
            try { gate.await(); } catch (InterruptedException ignored) { }
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
    }

    /** Waits for the download thread to end, then runs what it posted; returns the pct values sent to the page. */
    private List<Integer> awaitDownload(String id, long maxMs) throws Exception {
        // Deadline in nanoseconds, maxMs from now.
        long end = System.nanoTime() + maxMs * 1000000;
        while (AudioDownloader.isRunning(id) && System.nanoTime() < end) Thread.sleep(20);
        assertFalse("still running", AudioDownloader.isRunning(id));
        List<Integer> pct = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String prefix = "window.__telmetecDl && window.__telmetecDl('" + id + "',";
        // Runs posted tasks one at a time and reads the last evaluated script after each; the
        // shadow WebView keeps only the latest script, so idling all at once would lose every
        // value but the last.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String js = shadowOf(webView()).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                // The value sits between the prefix and the closing parenthesis: for id big,
                // "window.__telmetecDl && window.__telmetecDl('big',-3)" yields -3.
                pct.add(Integer.parseInt(js.substring(prefix.length(), js.length() - 1)));
            }
        }
        return pct;
    }

    @Test
    public void downloadSavesTheServedBytesUnderASafeNameWithRisingProgress() throws Exception {
        // Reports plenty of free space for the 400000-byte body; the minus-three test registers
        // only 2000 free blocks.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        byte[] body = new byte[400000];
        // Seeded random bytes, so the byte comparison catches any dropped or reordered chunk.
        new java.util.Random(7).nextBytes(body);
        CountDownLatch gate = new CountDownLatch(1);
        String url = serve(200, body, gate);
        // An id with a space and a slash; the saved name replaces both, giving juz_1_a.mp3.
        String id = "juz 1/a";
        assertEquals("", call("dlPath", id));
        call("dlStart", id, url);
        // A second start while the first is held at the gate; the single hit checked below shows
        // it sent no request.
        call("dlStart", id, url);
        // The server is still holding its response, so the download reports running.
        assertTrue(new JSONObject((String) call("dlState", id)).getBoolean("running"));
        gate.countDown();
        List<Integer> pct = awaitDownload(id, 10000);
        assertEquals(1, hits.get());
        // More than two progress values, never falling and ending at 100.
        assertTrue(pct.toString(), pct.size() > 2);
        for (int i = 1; i < pct.size(); i++) assertTrue(pct.toString(), pct.get(i) >= pct.get(i - 1));
        assertEquals(100, (int) pct.get(pct.size() - 1));

        File saved = new File(app.getFilesDir(), "audio/juz_1_a.mp3");
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        JSONObject st = new JSONObject((String) call("dlState", id));
        assertTrue(st.getBoolean("downloaded"));
        assertEquals(body.length, st.getInt("bytes"));
        assertFalse(st.getBoolean("running"));
        assertEquals(saved.getAbsolutePath(), call("dlPath", id));
        // dlDelete answers true and removes the file.
        assertEquals(true, call("dlDelete", id));
        assertFalse(saved.exists());
    }

    @Test
    public void downloadLargerThanTheFreeSpaceAnswersMinusThreeAndWritesNothing() throws Exception {
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 2000, 2000);
        call("dlStart", "big", serve(200, new byte[400000], new CountDownLatch(0)));
        assertEquals(List.of(-3), awaitDownload("big", 10000));
        // The audio directory exists but holds neither the mp3 nor a partial file.
        assertEquals(0, new File(app.getFilesDir(), "audio").list().length);
    }

    @Test
    public void failedDownloadLeavesNoPartAndCancelDuringTheRetryWaitAnswersMinusTwo() throws Exception {
        // A 404 answer; the downloader keeps running in a retry wait instead of finishing.
        call("dlStart", "gone", serve(404, new byte[0], new CountDownLatch(0)));
        while (hits.get() == 0) Thread.sleep(20);
        // Gives the thread time after the first request to reach its wait.
        Thread.sleep(300);
        assertTrue(AudioDownloader.isRunning("gone"));
        // The failed attempt leaves no .part file behind.
        assertFalse(new File(app.getFilesDir(), "audio/gone.part").exists());
        call("dlCancel", "gone");
        // A cancel during the wait ends the download with -2, and the single hit shows no retry
        // request was made.
        assertEquals(List.of(-2), awaitDownload("gone", 3000));
        assertEquals(1, hits.get());
    }

    // ── share, links, permissions ──

    @Test
    public void shareAndLinksStartTheSystemActivities() throws Exception {
        call("shareText", "سبحان الله");
        // shareText opens a chooser that wraps a text/plain ACTION_SEND carrying the text.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("سبحان الله", send.getStringExtra(Intent.EXTRA_TEXT));

        call("openUrl", "https://example.org/page");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/page", view.getDataString());

        // With activity checking on, a start that resolves to no activity throws
        // ActivityNotFoundException; openUrl must not pass it on, and nothing is started.
        shadowOf(app).checkActivities(true);
        call("openUrl", "https://example.org/page");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void permissionsFollowTheSystemAndOpenItsRequests() throws Exception {
        assertEquals(true, call("canNotify"));
        // canNotify follows whether the NotificationManager reports notifications as enabled.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(false, call("canNotify"));
        call("requestNotificationPermission");
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals(false, call("canScheduleExactAlarms"));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals(true, call("canScheduleExactAlarms"));
        // The exact-alarm settings screen opens for this app's package URI.
        call("openExactAlarmSettings");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals("package:com.telmetec.app", settings.getDataString());
    }

    // ── compass ──

    @Test
    public void compassAddsTheDeclinationToTheMagneticBearingWithinACircle() throws Exception {
        // With no rotation vector sensor, hasCompass is false and getAzimuth answers the -999
        // sentinel.
        assertEquals(false, call("hasCompass"));
        assertEquals(-999f, (float) call("getAzimuth", 45.0, -70.0), 0);

        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).addSensor(rotation);
        // A fresh activity, built after the sensor was added, reports a compass and registers one
        // listener.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertEquals(true, call("hasCompass"));
        // Still -999 until the first sensor event arrives.
        assertEquals(-999f, (float) call("getAzimuth", 45.0, -70.0), 0);
        assertEquals(1, shadowOf(sm).getListeners().size());

        // Device turned 5° clockwise from magnetic north: a rotation of -5° about the z axis.
        double half = Math.toRadians(-5) / 2;
        // Rotation vector values in x, y, z, w order: (0, 0, sin h, cos h), where h is half the
        // turn angle.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)})
                .setTimestamp(1).build());
        // True bearing is the magnetic bearing plus the declination. At 45N 70W the declination is
        // west and below -5, so 5 + decl is negative and wraps by adding 360; for example, decl
        // -15 gives 350.
        float decl = new GeomagneticField(45f, -70f, 0f, System.currentTimeMillis()).getDeclination();
        assertTrue("west declination expected", decl < -5);
        assertEquals(5 + decl + 360, (float) call("getAzimuth", 45.0, -70.0), 0.5);

        // Destroying the activity must unregister its listener.
        controller.destroy();
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void compassInLandscapeFollowsTheScreensTopEdge() throws Exception {
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).addSensor(rotation);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        call("getAzimuth", 0.0, 0.0);
        float decl = new GeomagneticField(0f, 0f, 0f, System.currentTimeMillis()).getDeclination();
        // Phone almost flat, its top edge 5° low and pointing 30° east of magnetic north: turned 60° (+x up
        // the screen) or -120° (-x up the screen) about z, then 5° about y.
        for (int r : new int[]{Surface.ROTATION_90, Surface.ROTATION_270}) {
            // The same device pose seen with the screen turned either way; s flips the sign of the
            // tilt.
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(r);
            int s = r == Surface.ROTATION_90 ? 1 : -1;
            // Half angles: a is half of 60° or of −120°, and b is half of ±5°. The four values
            // below are the product of a z-axis quaternion for a and a y-axis quaternion for b.
            double a = Math.toRadians(r == Surface.ROTATION_90 ? 30 : -60), b = Math.toRadians(s * 2.5);
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                    .setValues(new float[]{(float) (-Math.sin(a) * Math.sin(b)), (float) (Math.cos(a) * Math.sin(b)),
                            (float) (Math.sin(a) * Math.cos(b)), (float) (Math.cos(a) * Math.cos(b))})
                    .setTimestamp(r).build());
            // Both rotations must report the bearing of the screen's top edge, 30° plus the
            // declination, within half a degree.
            assertEquals("rotation " + r, 30 + decl, (float) call("getAzimuth", 0.0, 0.0), 0.5);
        }
    }

    // ── back, owner auth, insets ──

    @Test
    public void backAsksThePageAndExitsUnlessItHandledIt() {
        // Back is passed to the page's __telmetecBack; the callback value arrives as a JSON-quoted
        // string.
        activity.onBackPressed();
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("window.__telmetecBack()"));
        // "handled" keeps the activity open, and "exit" finishes it.
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ownerAuthResultReachesThePageOnlyForItsRequest() {
        // Request code 42 maps RESULT_OK to 'ok' and any other result to 'cancel'.
        shadowOf(activity).callOnActivityResult(42, Activity.RESULT_OK, null);
        assertEquals("window.__ownerAuth&&window.__ownerAuth('ok')", shadowOf(webView()).getLastEvaluatedJavascript());
        shadowOf(activity).callOnActivityResult(42, Activity.RESULT_CANCELED, null);
        assertEquals("window.__ownerAuth&&window.__ownerAuth('cancel')", shadowOf(webView()).getLastEvaluatedJavascript());
        // An OK result for another request code sends no 'ok'; the last script is still the
        // earlier 'cancel'.
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null);
        assertEquals("window.__ownerAuth&&window.__ownerAuth('cancel')", shadowOf(webView()).getLastEvaluatedJavascript());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void safeAreaInsetsReachThePageAsCssPixelsAfterEveryLoad() {
        String css = "document.documentElement.style.setProperty('--sat','24px');"
                + "document.documentElement.style.setProperty('--sab','16px');";
        webView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 72, 0, 48)).build());
        assertEquals(css, shadowOf(webView()).getLastEvaluatedJavascript());
        // Back evaluates a different script first, so the next assertion shows that onPageFinished
        // itself sends the insets again.
        activity.onBackPressed();
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "file:///android_asset/www/index.html");
        assertEquals(css, shadowOf(webView()).getLastEvaluatedJavascript());
    }
}
