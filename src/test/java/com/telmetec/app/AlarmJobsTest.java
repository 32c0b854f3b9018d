/*
 * Tests the prayer-time calculation and the alarm jobs that the page arms through the bridge.
 * Robolectric's shadow AlarmManager serves as the record of what is armed. setUp fixes the clock
 * and place and records local midnight before it launches MainActivity, and tearDown puts the
 * earlier zone back. Tests call bridge methods with LaunchTest.call and read the armed alarms back
 * for each receiver with alarmsFor. They deliver alarms with fire, which also drains the main
 * looper, so whatever a receiver posted has run before the assertions.
 */
package com.telmetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The alarm jobs, driven through window.Telmetec. The default zone is set so that it is 10:00
 * local time now, and the place sits on that zone's meridian: today's fajr has passed, dhuhr not.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    /**
     * HOUR and DAY in milliseconds; every expected trigger time below is built from these and
     * midnight.
     */
    static final long HOUR = 3600000L, DAY = 24 * HOUR;

    /**
     * Captured when the test instance is created, before setUp replaces the default zone, so
     * tearDown can restore it for later tests.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's AlarmManager; every alarm the app arms through that service
     * shows up in its getScheduledAlarms.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private MainActivity activity;
    private String place;
    private long midnight;

    @Before
    public void setUp() {
        // The offset is 10h minus the UTC time of day, folded into [-12h, 12h) by adding half a
        // day, taking floorMod and subtracting half a day again, then cut to whole minutes.
        // Example: at 14:00 UTC, 10h − 14h = −4h; −4h + 12h = 8h, floorMod keeps 8h, and 8h − 12h
        // = −4h, so local time reads 10:00. Cutting to minutes leaves local time within one minute
        // of 10:00.
        long offset = (Math.floorMod(10 * HOUR - System.currentTimeMillis() % DAY + DAY / 2, DAY) - DAY / 2) / 60000 * 60000;
        // A SimpleTimeZone with only a raw offset has no daylight saving, so the offset holds
        // across the whole fourteen days of alarms.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "TEST"));
        // JSON fragment without braces, spliced into each scheduleAdhan argument; the longitude is
        // 15° per hour of offset, so an offset of −4h gives −60°.
        place = "\"lat\":30,\"lng\":" + offset * 15.0 / HOUR;
        Calendar c = Calendar.getInstance();
        // Zero every field below the day so midnight is exactly 00:00:00.000 local; the adhkar
        // test compares trigger times with no tolerance.
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        midnight = c.getTimeInMillis();
        // Exact alarms are allowed by default; the adhan test later denies them to see the
        // scheduler fall back to inexact windows.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        activity = LaunchTest.launch();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    private void call(String method, Object... args) throws Exception {
        LaunchTest.call(activity, method, args);
    }

    /**
     * Keeps the alarms whose PendingIntent targets the given receiver and sorts them in
     * ScheduledAlarm's natural order, earliest trigger first, so index 0 is the next to go off.
     */
    private List<ScheduledAlarm> alarmsFor(Class<?> receiver) {
        List<ScheduledAlarm> out = new ArrayList<>();
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (intentOf(a).getComponent().getClassName().equals(receiver.getName())) out.add(a);
        }
        out.sort(null);
        return out;
    }

    private static Intent intentOf(ScheduledAlarm a) {
        // The Intent wrapped in the alarm's PendingIntent; it carries the receiver component and
        // extras such as prayer and name.
        return shadowOf(a.operation).getSavedIntent();
    }

    /** Delivers the alarm as AlarmManager does: the PendingIntent's broadcast reaches its receiver. */
    private void fire(ScheduledAlarm a) {
        alarms.fireAlarm(a);
        // Runs the broadcast and anything the receiver posted to the main thread before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void prayerTimesForCairoComeOutAtTheMinute() {
        Map<String, Long> t = new AdhanCalc(30.0444, 31.2357).times(2026, 1, 15);
        SimpleDateFormat f = new SimpleDateFormat("HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("Africa/Cairo"));
        StringBuilder got = new StringBuilder();
        for (String k : new String[]{"fajr", "dhuhr", "asr", "maghrib", "isha"}) {
            got.append(k).append('=').append(f.format(t.get(k))).append(' ');
        }
        // Expected Cairo local times in the order of the key array; each entry ends with the space
        // appended in the loop.
        assertEquals("fajr=05:21 dhuhr=12:04 asr=14:58 maghrib=17:18 isha=18:39 ", got.toString());
        // Every returned value, sunrise and sunset included, must fall on a whole minute.
        for (long v : t.values()) assertEquals(0, v % 60000);
    }

    @Test
    public void farNorthInSummerCapsFajrAndIshaAtHalfTheNight() {
        Map<String, Long> t = new AdhanCalc(60, 10.75).times(2026, 6, 21);
        // Night length from today's sunset to the next sunrise, which is taken as today's sunrise
        // plus a day.
        long night = t.get("sunrise") + DAY - t.get("sunset");
        // At latitude 60 near the solstice, fajr must sit half a night before sunrise and isha
        // half a night after sunset, within a minute, so the two meet at the middle of the night.
        assertEquals(t.get("sunrise") - night / 2, t.get("fajr"), 60000);
        assertEquals(t.get("sunset") + night / 2, t.get("isha"), 60000);
    }

    @Test
    public void scheduleAdhanArmsEveryFuturePrayerForTwoWeeksAndReplacesTheEarlierSet() throws Exception {
        call("scheduleAdhan", "{" + place + "}");
        // 4 + 13 * 5 = 69: dhuhr to isha today, then five prayers on each of the next 13 days,
        // covering 14 days in all.
        List<ScheduledAlarm> adhan = alarmsFor(AdhanReceiver.class);
        assertEquals(4 + 13 * 5, adhan.size());          // today's fajr has passed
        Intent first = intentOf(adhan.get(0));
        // The earliest alarm is today's dhuhr, with its key and Arabic display name as extras.
        assertEquals("dhuhr", first.getStringExtra("prayer"));
        assertEquals("الظهر", first.getStringExtra("name"));
        for (ScheduledAlarm a : adhan) {
            assertEquals(AlarmManager.RTC_WAKEUP, a.type);
            assertEquals(ShadowAlarmManager.WINDOW_EXACT, a.getWindowLengthMs());
            // Each trigger lies after now and before local midnight fourteen days on.
            assertTrue(a.triggerAtTime > System.currentTimeMillis() && a.triggerAtTime < midnight + 14 * DAY);
        }
        List<ScheduledAlarm> refresh = alarmsFor(RefreshReceiver.class);
        assertEquals(1, refresh.size());
        // Exactly one refresh alarm, due at 03:00 local tomorrow, within a second.
        assertEquals(midnight + DAY + 3 * HOUR, refresh.get(0).triggerAtTime, 1000);

        // With exact alarms denied and fajr off, the second call must replace the first set: 4 +
        // 13 * 4 = 56 adhan alarms with heuristic windows, and still a single refresh alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        call("scheduleAdhan", "{" + place + ",\"enabled\":{\"fajr\":false}}");
        adhan = alarmsFor(AdhanReceiver.class);
        assertEquals(4 + 13 * 4, adhan.size());
        for (ScheduledAlarm a : adhan) {
            assertFalse("fajr".equals(intentOf(a).getStringExtra("prayer")));
            assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, a.getWindowLengthMs());
        }
        assertEquals(1, alarmsFor(RefreshReceiver.class).size());
    }

    @Test
    public void paramsWithoutLatAndCancelAllLeaveNothingArmed() throws Exception {
        call("scheduleAdhan", "{" + place + "}");
        // Params with lng but no lat clear the earlier alarms, the refresh alarm included, and arm
        // nothing.
        call("scheduleAdhan", "{\"lng\":31}");
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        call("scheduleAdhan", "{" + place + "}");
        // cancelAdhanAll also drops the stored params, so a later refresh has nothing to re-arm.
        call("cancelAdhanAll");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(app.getSharedPreferences(AdhanScheduler.PREFS, 0).contains(AdhanScheduler.KEY_PARAMS));
    }

    @Test
    public void adhanAlarmNotifiesOrPlaysTheAdhanAsTheSettingsAndRingerAllow() throws Exception {
        call("scheduleAdhan", "{" + place + "}");
        // With no audio setting, the next alarm (today's dhuhr) posts one notification on the
        // adhan_v1 channel.
        fire(alarmsFor(AdhanReceiver.class).get(0));
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("adhan_v1", n.getChannelId());
        assertEquals("حان الآن وقت الصلاة", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("صلاة الظهر", n.extras.getString(Notification.EXTRA_TEXT));

        // With audio on for dhuhr, firing starts AudioService with the stored adhan file, and the
        // notification count stays at one.
        call("scheduleAdhan", "{" + place + ",\"audio\":{\"dhuhr\":true}}");
        fire(alarmsFor(AdhanReceiver.class).get(0));
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("com.telmetec.app.AUDIO_PLAY", play.getAction());
        assertEquals(AudioService.adhanFile(app).getAbsolutePath(), play.getStringExtra("src"));
        assertEquals("adhan", play.getStringExtra("kind"));
        assertEquals(1, notifications().size());

        // In silent ringer mode the same alarm starts no service and posts a notification instead,
        // making two.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        fire(alarmsFor(AdhanReceiver.class).get(0));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2, notifications().size());
    }

    @Test
    public void adhkarArmsTheNextTimeOfEachSlotAndReArmsWhenItFires() throws Exception {
        // At about 10:00 the 17:00 slot still falls today and 06:30 has passed, so masaa is index
        // 0 (today) and sabah is index 1 (tomorrow).
        call("scheduleAdhkar", "{\"sabah\":{\"on\":true,\"time\":\"06:30\"},\"masaa\":{\"on\":true,\"time\":\"17:00\"}}");
        List<ScheduledAlarm> adhkar = alarmsFor(AdhkarReceiver.class);
        assertEquals(2, adhkar.size());
        assertEquals(midnight + 17 * HOUR, adhkar.get(0).triggerAtTime);
        assertEquals(midnight + DAY + 6 * HOUR + HOUR / 2, adhkar.get(1).triggerAtTime);

        // Firing sabah notifies and arms the slot again; the test clock has not moved, so the next
        // 06:30 is still tomorrow's and the trigger is unchanged.
        fire(adhkar.get(1));
        Notification n = notifications().get(0);
        assertEquals("adhkar_v1", n.getChannelId());
        assertEquals("حان وقت أذكار الصباح", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, alarmsFor(AdhkarReceiver.class).size());
        assertEquals(adhkar.get(1).triggerAtTime, alarmsFor(AdhkarReceiver.class).get(1).triggerAtTime);

        call("scheduleAdhkar", "{\"sabah\":{\"on\":false,\"time\":\"06:30\"},\"masaa\":{\"on\":true,\"time\":\"17:00\"}}");
        assertEquals(1, alarmsFor(AdhkarReceiver.class).size());
        // A time without a colon leaves masaa unarmed while sabah stays armed as before.
        call("scheduleAdhkar", "{\"sabah\":{\"on\":true,\"time\":\"06:30\"},\"masaa\":{\"on\":true,\"time\":\"1700\"}}");
        assertEquals(midnight + DAY + 6 * HOUR + HOUR / 2, alarmsFor(AdhkarReceiver.class).get(0).triggerAtTime);
        assertEquals(1, alarmsFor(AdhkarReceiver.class).size());
        // No adhan was scheduled in this test, so cancelAdhkar leaves the AlarmManager empty.
        call("cancelAdhkar");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void dailyRefreshReArmsTheStoredAlarmsAndIgnoresOtherActions() throws Exception {
        call("scheduleAdhan", "{" + place + "}");
        call("scheduleAdhkar", "{\"sabah\":{\"on\":true,\"time\":\"06:30\"}}");
        ScheduledAlarm refresh = alarmsFor(RefreshReceiver.class).get(0);
        // A copy of the refresh Intent that differs only in its action.
        Intent other = new Intent(intentOf(refresh)).setAction("com.telmetec.app.OTHER");
        // Clears every alarm, so anything armed afterwards comes from the receiver.
        app.getSystemService(AlarmManager.class).cancelAll();
        new RefreshReceiver().onReceive(app, other);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The real refresh intent re-arms from the stored settings: the full adhan set, the one
        // sabah slot and the next refresh alarm.
        new RefreshReceiver().onReceive(app, intentOf(refresh));
        assertEquals(4 + 13 * 5, alarmsFor(AdhanReceiver.class).size());
        assertEquals(1, alarmsFor(AdhkarReceiver.class).size());
        assertEquals(1, alarmsFor(RefreshReceiver.class).size());
    }
}
