/*
 * Holds the helpers the other tests share: launch, webView and call. It also checks what a launch
 * sets up: the adhan copied from the raw resource, three notification channels, and the asset page
 * loaded with window.Telmetec registered. call reaches the registered bridge object through the
 * shadow WebView and invokes a method by name and argument count. The first test also prints a
 * summary of the launch.
 */
package com.telmetec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Launches MainActivity as the launcher does and prints what the launch did (the README's start). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Starts MainActivity the way the launcher does. */
    static MainActivity launch() {
        // setup runs create, start and resume, then makes the activity visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity a) {
        // The WebView is taken as the first child of the content view.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls a window.Telmetec method by reflection, as the WebView does. */
    static Object call(MainActivity a, String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView(a)).getJavascriptInterface("Telmetec");
        for (Method m : bridge.getClass().getMethods()) {
            // Matches only on name and argument count, so the first public method with that arity
            // is used, and the arguments must already have types it accepts.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // Lets invoke reach a public method even when the bridge's class itself is not
                // public.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void launchCopiesAdhanCreatesChannelsAndLoadsThePage() throws Exception {
        MainActivity a = launch();
        Context ctx = RuntimeEnvironment.getApplication();
        File adhan = new File(ctx.getFilesDir(), "adhan/adhan.mp3");
        byte[] raw;
        try (InputStream in = ctx.getResources().openRawResource(R.raw.adhan)) { raw = in.readAllBytes(); }
        // The copy must match the raw resource byte for byte.
        assertArrayEquals(raw, Files.readAllBytes(adhan.toPath()));

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        StringBuilder channels = new StringBuilder();
        for (String id : new String[]{"adhan_v1", "adhkar_v1", "audio_playback_v1"}) {
            NotificationChannel ch = nm.getNotificationChannel(id);
            assertNotNull(id, ch);
            channels.append(' ').append(id).append(" (").append(ch.getName()).append(')');
        }
        String url = shadowOf(webView(a)).getLastLoadedUrl();
        assertEquals("file:///android_asset/www/index.html", url);
        // The copy also makes the bridge report adhan audio as available.
        assertEquals(true, call(a, "adhanAudioAvailable"));
        try (InputStream page = ctx.getAssets().open("www/index.html")) {
            System.out.println("loaded " + url + " (" + page.readAllBytes().length + " bytes in the apk)");
        }
        System.out.println("window.Telmetec registered: "
                + shadowOf(webView(a)).getJavascriptInterface("Telmetec").getClass().getName());
        System.out.println("adhan copied to " + adhan + " (" + adhan.length() + " bytes)");
        System.out.println("notification channels:" + channels);
    }

    @Test
    public void secondLaunchRecopiesAnEmptyAdhan() throws Exception {
        launch();
        File adhan = new File(RuntimeEnvironment.getApplication().getFilesDir(), "adhan/adhan.mp3");
        long size = adhan.length();
        // Truncates the copy to zero bytes; the next launch must restore it to its earlier size.
        new java.io.FileOutputStream(adhan).close();
        launch();
        assertEquals(size, adhan.length());
    }
}
