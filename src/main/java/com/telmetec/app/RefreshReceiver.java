package com.telmetec.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On the refresh broadcast, re-registers the whole adhan + adhkar alarm set.
 */
public class RefreshReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // A null intent or any other action is ignored, so only the refresh broadcast reschedules.
        if (intent == null || !AdhanScheduler.ACTION_REFRESH.equals(intent.getAction())) return;
        AdhanScheduler.reschedule(ctx);
        AdhkarScheduler.reschedule(ctx);
    }
}
