/*
 * Turns the stored location and settings JSON into prayer alarms for the next DAYS_AHEAD local
 * days, and keeps them current with a daily 03:00 refresh alarm. reschedule first cancels whatever
 * the previous run recorded in KEY_SCHEDULED. It then recomputes times with AdhanCalc, registers
 * one AdhanReceiver broadcast per enabled future prayer, records each (prayer, at) pair and arms
 * the refresh alarm. Cancellation rebuilds each request code from a recorded pair, so the stored
 * list and the hash formula must stay in step.
 */
package com.telmetec.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * يحسب أوقات الصلاة محلياً ويُجدوِل منبّهاتها لأسبوعين،
 * ويجدّد الجدولة يومياً عند 03:00 عبر منبّه.
 */
public final class AdhanScheduler {

    /** مفاتيح التخزين المحلي. */
    static final String PREFS = "adhan_store";
    /**
     * JSON holding lat and lng, plus the optional "enabled" and "audio" objects; AdhanReceiver
     * reads "audio" from the same entry.
     */
    static final String KEY_PARAMS = "params_json";
    /**
     * JSON array of {"prayer", "at"} objects, one per alarm set in the last run.
     */
    static final String KEY_SCHEDULED = "scheduled_json";

    /** رمز منبّه التجديد اليومي. */
    static final int REFRESH_REQ = 777000;

    static final String ACTION_REFRESH = "com.telmetec.app.REFRESH";

    /** عدد أيام الجدولة بالأمام. */
    static final int DAYS_AHEAD = 14;

    /** صلاة → اسم للإشعار. */
    private static final String[] KEYS = {"fajr", "dhuhr", "asr", "maghrib", "isha"};
    /**
     * Indexed in parallel with KEYS. Sunrise, sunset and midnight from AdhanCalc are never
     * scheduled.
     */
    private static final String[] NAMES = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};

    private AdhanScheduler() {}

    // ── حفظ المعاملات وإعادة الجدولة ─────────────────────────────────────

    static void saveParamsAndReschedule(Context ctx, String paramsJson) {
        // إلغاء منبّهات المعاملات السابقة قبل حفظ الجديدة
        cancelScheduled(ctx);
        // apply() updates the in-memory preferences at once, so the reschedule call that follows
        // reads the new JSON.
        prefs(ctx).edit().putString(KEY_PARAMS, paramsJson).apply();
        reschedule(ctx);
    }

    static void reschedule(Context ctx) {
        // Clears earlier alarms before anything else, so even if parsing fails below, no stale
        // prayer alarm or refresh alarm remains.
        cancelScheduled(ctx);
        cancelRefresh(ctx);

        String paramsJson = prefs(ctx).getString(KEY_PARAMS, null);
        // With no params, nothing is scheduled and no refresh alarm is armed.
        if (paramsJson == null) return;

        try {
            JSONObject params = new JSONObject(paramsJson);
            // getDouble throws when lat or lng is missing; the catch below then leaves everything
            // cancelled.
            double lat = params.getDouble("lat");
            double lng = params.getDouble("lng");
            JSONObject enabled = params.optJSONObject("enabled");

            AdhanCalc calc = new AdhanCalc(lat, lng);

            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            long now = System.currentTimeMillis();
            JSONArray scheduled = new JSONArray();

            // Uses the device's default zone to pick the calendar dates; AdhanCalc measures each
            // from midnight UTC of that date.
            Calendar day = Calendar.getInstance();
            for (int d = 0; d < DAYS_AHEAD; d++) {
                Map<String, Long> t = calc.times(
                    day.get(Calendar.YEAR),
                    day.get(Calendar.MONTH) + 1,
                    day.get(Calendar.DAY_OF_MONTH));

                for (int i = 0; i < KEYS.length; i++) {
                    // A missing "enabled" object, or a missing key inside it, counts as enabled.
                    if (enabled != null && !enabled.optBoolean(KEYS[i], true)) continue;
                    Long at = t.get(KEYS[i]);
                    // Skips times already passed as well as AdhanCalc's −1 marker for times it
                    // could not compute.
                    if (at == null || at <= now) continue;

                    Intent intent = new Intent(ctx, AdhanReceiver.class)
                        .putExtra("prayer", KEYS[i])
                        .putExtra("name", NAMES[i]);
                    // رمز طلب لكل (صلاة، لحظة)
                    int req = (KEYS[i] + "_" + at).hashCode();
                    PendingIntent pi = PendingIntent.getBroadcast(ctx, req, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // canScheduleExactAlarms exists only from API 31; earlier versions always get
                    // exact alarms.
                    boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
                    // منبّه دقيق مع إذن المنبّهات الدقيقة، وتقريبي بدونه
                    if (exact) {
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                    } else {
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                    }

                    scheduled.put(new JSONObject()
                        .put("prayer", KEYS[i]).put("at", at));
                }
                day.add(Calendar.DAY_OF_MONTH, 1);
            }

            // Saves the list that the next cancelScheduled call uses to find these alarms.
            prefs(ctx).edit().putString(KEY_SCHEDULED, scheduled.toString()).apply();
            scheduleRefresh(ctx);
        } catch (Exception ignored) {
            // معاملات معطوبة
        }
    }

    // ── منبّه التجديد اليومي ──────────────────────────────────────────────

    private static void scheduleRefresh(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Calendar c = Calendar.getInstance();
        // Aims for 03:00 today, or 03:00 tomorrow if that has passed; the alarm is inexact.
        c.set(Calendar.HOUR_OF_DAY, 3);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        if (c.getTimeInMillis() <= System.currentTimeMillis())
            c.add(Calendar.DAY_OF_MONTH, 1);
        PendingIntent pi = refreshIntent(ctx);
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
    }

    private static PendingIntent refreshIntent(Context ctx) {
        Intent i = new Intent(ctx, RefreshReceiver.class).setAction(ACTION_REFRESH);
        // A fixed request code means the same PendingIntent is matched when the refresh alarm is
        // cancelled.
        return PendingIntent.getBroadcast(ctx, REFRESH_REQ, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void cancelRefresh(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(refreshIntent(ctx));
    }

    // ── مساعدات ───────────────────────────────────────────────────────────

    /** يُلغي منبّهات الصلاة المُجدوَلة. */
    static void cancelScheduled(Context ctx) {
        String json = prefs(ctx).getString(KEY_SCHEDULED, null);
        if (json == null) return;
        try {
            JSONArray arr = new JSONArray(json);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                long at = o.optLong("at", 0);
                // PendingIntent matching ignores extras, so this extra-less intent with the
                // rebuilt code and target matches the one scheduled.
                int req = (o.optString("prayer", "") + "_" + at).hashCode();
                Intent intent = new Intent(ctx, AdhanReceiver.class);
                PendingIntent pi = PendingIntent.getBroadcast(ctx, req, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                am.cancel(pi);
            }
        } catch (Exception ignored) {}
        // Removed even if parsing failed, so a corrupt list is not retried.
        prefs(ctx).edit().remove(KEY_SCHEDULED).apply();
    }

    /** يُلغي كل شيء ويحذف المعاملات. */
    static void clear(Context ctx) {
        cancelScheduled(ctx);
        cancelRefresh(ctx);
        prefs(ctx).edit().remove(KEY_PARAMS).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
