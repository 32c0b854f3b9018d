/*
 * Keeps at most two daily alarms, morning and evening, each under its own fixed request code,
 * driven by a stored JSON of on flags and "HH:mm" times. reschedule always cancels both slots
 * before reading the params, so turning a slot off removes its alarm. Each alarm fires once, and
 * AdhkarReceiver calls reschedule again to arm the next occurrence.
 */
package com.telmetec.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * يُجدوِل تذكير أذكار الصباح/المساء اليومي في الوقت الذي يختاره المستخدم.
 * منبّه واحد لكل فترة؛ بعد كل إطلاق يُعيد AdhkarReceiver الجدولة لليوم التالي.
 * الأخطاء تُبتَلع بصمت.
 */
public final class AdhkarScheduler {

    static final String PREFS = "adhkar_store";
    static final String KEY_PARAMS = "params_json"; // {"sabah":{"on":bool,"time":"HH:mm"},"masaa":{...}}

    /**
     * Fixed codes identify each slot's PendingIntent, so cancelSlot can find it again without
     * knowing the label.
     */
    static final int REQ_SABAH = 881001;
    static final int REQ_MASAA = 881002;

    private AdhkarScheduler() {}

    static void saveParamsAndReschedule(Context ctx, String paramsJson) {
        prefs(ctx).edit().putString(KEY_PARAMS, paramsJson).apply();
        reschedule(ctx);
    }

    static void reschedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager, nothing is cancelled or scheduled.
        if (am == null) return;
        cancelSlot(ctx, am, REQ_SABAH);
        cancelSlot(ctx, am, REQ_MASAA);

        String paramsJson = prefs(ctx).getString(KEY_PARAMS, null);
        // With no params, both slots end up cancelled and nothing is armed.
        if (paramsJson == null) return;
        try {
            JSONObject p = new JSONObject(paramsJson);
            scheduleSlot(ctx, am, p.optJSONObject("sabah"), "sabah", "أذكار الصباح", REQ_SABAH);
            scheduleSlot(ctx, am, p.optJSONObject("masaa"), "masaa", "أذكار المساء", REQ_MASAA);
        } catch (Exception ignored) {}
    }

    private static void scheduleSlot(Context ctx, AlarmManager am, JSONObject slot,
                                     String key, String label, int req) {
        try {
            if (slot == null || !slot.optBoolean("on", false)) return;
            // "06:30" yields hh 6 and mm 30. A value without a colon makes hm[1] throw, and the
            // catch skips only this slot.
            String[] hm = slot.optString("time", "sabah".equals(key) ? "07:00" : "17:00")
                .split(":");
            int hh = Integer.parseInt(hm[0]);
            int mm = Integer.parseInt(hm[1]);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, hh);
            c.set(Calendar.MINUTE, mm);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // A time at or before now moves to tomorrow. For example, 17:00 saved at 18:10 fires
            // tomorrow at 17:00.
            if (c.getTimeInMillis() <= System.currentTimeMillis())
                c.add(Calendar.DAY_OF_MONTH, 1);

            PendingIntent pi = intent(ctx, key, label, req);
            boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
            if (exact) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
            }
        } catch (Exception ignored) {}
    }

    private static void cancelSlot(Context ctx, AlarmManager am, int req) {
        // Extras are ignored when PendingIntents are matched, so empty key and label still find
        // the alarm set under this code.
        am.cancel(intent(ctx, "", "", req));
    }

    private static PendingIntent intent(Context ctx, String key, String label, int req) {
        Intent i = new Intent(ctx, AdhkarReceiver.class)
            .putExtra("slot", key)
            .putExtra("label", label);
        // FLAG_UPDATE_CURRENT replaces the extras on an existing PendingIntent with this code, so
        // the latest label is delivered.
        return PendingIntent.getBroadcast(ctx, req, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void clear(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            cancelSlot(ctx, am, REQ_SABAH);
            cancelSlot(ctx, am, REQ_MASAA);
        }
        // Removing the params means a later reschedule, including one from AdhkarReceiver, arms
        // nothing.
        prefs(ctx).edit().remove(KEY_PARAMS).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
