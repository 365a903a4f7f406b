/*
 * Dismisses a notification when a broadcast arrives, cancelling the one whose id is in the
 * intent's "id" extra.
 */
package com.daldavo.kusatma;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Decline extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            // Without an "id" extra, the id defaults to 0 and notification 0 is cancelled.
            notificationManager.cancel(intent.getIntExtra("id", 0));
        }
    }
}
