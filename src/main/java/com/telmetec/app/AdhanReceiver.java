/*
 * Handles a prayer alarm broadcast by reading the display name and prayer key from its extras. It
 * then either starts AudioService to play the full adhan or posts a high-priority notification
 * that opens MainActivity. Audio is chosen only when the stored scheduler JSON marks this prayer
 * true under "audio", the ringer mode and interruption filter allow sound, and AudioService
 * reports an adhan file. If starting the service throws, the notification path runs instead.
 */
package com.telmetec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import java.io.File;

import org.json.JSONObject;

/**
 * يستقبل منبّهات مواقيت الصلاة المُجدوَلة من [AdhanScheduler].
 * إن كان الصوت مُفعَّلاً لهذه الصلاة ويسمح وضع الجهاز بالصوت يُشغَّل
 * [AudioService] بالأذان كاملاً؛ وإلا يُظهِر إشعاراً.
 */
public class AdhanReceiver extends BroadcastReceiver {

    /**
     * Channel id that ensureChannel checks before creating; Android fixes a channel's settings
     * once it exists.
     */
    static final String CHANNEL = "adhan_v1";

    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creates the channel only when it is absent, so repeated calls keep any changes the
            // user made to it.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "تنبيهات الصلاة", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("تنبيه عند دخول وقت كل صلاة فعّلتَها");
                nm.createNotificationChannel(ch);
            }
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String name = intent.getStringExtra("name");
        if (name == null || name.isEmpty()) name = "الصلاة";
        String key = intent.getStringExtra("prayer");
        // A missing key becomes an empty key, which wantsAudio then looks up as an ordinary name.
        if (key == null) key = "";

        // يُشغَّل الأذان كاملاً فقط إن فُعّل صوته لهذه الصلاة وكان وضع الرنين عادياً
        boolean playAudio = wantsAudio(ctx, key);
        // Short-circuit: the ringer and interruption checks run only when audio is wanted for this
        // prayer.
        if (playAudio && soundAllowedNow(ctx)) {
            File adhan = AudioService.adhanFile(ctx);
            if (adhan != null) {
                Intent play = new Intent(ctx, AudioService.class)
                    .setAction(AudioService.ACTION_PLAY)
                    .putExtra("src", adhan.getAbsolutePath())
                    .putExtra("title", "الأذان — صلاة " + name)
                    .putExtra("kind", "adhan");
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(play);
                    else ctx.startService(play);
                    // A successful service start replaces the notification entirely.
                    return;   // الصوت هو التنبيه
                } catch (Exception ignored) {
                    // إن تعذّر التشغيل نُسقط إلى الإشعار
                }
            }
        }

        // لا صوت للأذان → إشعار
        ensureChannel(ctx);
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications blocked and no audio, the alarm produces no visible or audible alert.
        if (nm == null || !nm.areNotificationsEnabled()) return;

        Intent open = new Intent(ctx, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means all adhan notifications share one
        // PendingIntent that opens the app.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("حان الآن وقت الصلاة")
            .setContentText("صلاة " + name)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(Notification.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setDefaults(Notification.DEFAULT_ALL);
        try {
            // The id hashes the name with the current time, so each alert becomes a separate
            // notification instead of replacing the previous one.
            nm.notify(("adhan_" + name + "_" + System.currentTimeMillis()).hashCode(), b.build());
        } catch (SecurityException ignored) {
            // لا إذن إشعارات
        }
    }

    /** هل يسمح ضبط الجهاز بصوت للتنبيه الآن؟ (وضع الرنين العادي فقط) */
    private static boolean soundAllowedNow(Context ctx) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // Silent and vibrate ringer modes both yield false.
            if (am != null && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                // لو فلتر "لا تُزعج" مفعّل تُمنَع الأصوات أيضاً
                NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // A null NotificationManager counts as allowed; any other filter, such as
                // priority-only, blocks sound.
                return nm == null
                    || nm.getCurrentInterruptionFilter()
                        == NotificationManager.INTERRUPTION_FILTER_ALL;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Reads AdhanScheduler's stored params. For example, {"audio":{"fajr":true}} enables audio for
     * fajr, while missing, malformed or absent entries all give false.
     */
    private static boolean wantsAudio(Context ctx, String prayerKey) {
        try {
            String json = ctx.getSharedPreferences(AdhanScheduler.PREFS, Context.MODE_PRIVATE)
                .getString(AdhanScheduler.KEY_PARAMS, null);
            if (json == null) return false;
            JSONObject a = new JSONObject(json).optJSONObject("audio");
            return a != null && a.optBoolean(prayerKey, false);
        } catch (Exception e) {
            return false;
        }
    }
}
