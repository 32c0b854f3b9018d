/*
 * Posts the morning or evening adhkar reminder when its daily alarm fires, then calls
 * AdhkarScheduler.reschedule to arm the next day's alarm. That call runs even when notifications
 * are disabled or posting fails.
 */
package com.telmetec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * منبّه أذكار الصباح/المساء → إشعار محلي يفتح التطبيق عند لمسه،
 * ثم إعادة جدولة التذكير.
 */
public class AdhkarReceiver extends BroadcastReceiver {

    /**
     * Default importance, unlike the adhan channel's high importance; the id is checked before
     * creation.
     */
    static final String CHANNEL = "adhkar_v1";

    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "تذكير الأذكار", NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("تذكير يومي بأذكار الصباح والمساء في الوقت الذي تختاره");
                nm.createNotificationChannel(ch);
            }
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String label = intent.getStringExtra("label");
        // A missing or empty label falls back to a generic name used in the notification text.
        if (label == null || label.isEmpty()) label = "الأذكار";

        ensureChannel(ctx);
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && nm.areNotificationsEnabled()) {
            Intent open = new Intent(ctx, MainActivity.class);
            // Request code 1 keeps this PendingIntent separate from the adhan notification's code
            // 0, though both open MainActivity.
            PendingIntent pi = PendingIntent.getActivity(ctx, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
            b.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("تذكير الأذكار")
                .setContentText("حان وقت " + label)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER);
            try {
                // The id depends only on the label, so a new morning reminder replaces
                // yesterday's, while morning and evening stay separate.
                nm.notify(("adhkar_" + label).hashCode(), b.build());
            } catch (SecurityException ignored) {
                // لا إذن إشعارات
            }
        }
        // إعادة الجدولة لليوم التالي
        AdhkarScheduler.reschedule(ctx);
    }
}
