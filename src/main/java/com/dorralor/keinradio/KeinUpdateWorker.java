/*
 * Runs as a WorkManager task that asks KeinUpdates for the available release. If KeinUpdates.newer
 * accepts it, the task posts a notification that opens MainActivity with the SHOW_UPDATE action.
 * Every path returns success, including exceptions and a missing notification permission, so
 * WorkManager never retries a failed check.
 */
package com.dorralor.keinradio;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Background check that notifies only when a newer update exists. */
public final class KeinUpdateWorker extends Worker {
    private static final String CHANNEL = "kein_app_updates";

    public KeinUpdateWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override public Result doWork() {
        Context context = getApplicationContext();
        try {
            KeinUpdates.Available update = KeinUpdates.check(context);
            if (!KeinUpdates.newer(context, update)) return Result.success();
            if (Build.VERSION.SDK_INT >= 33 &&
                    ContextCompat.checkSelfPermission(context,
                            Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED) return Result.success();
            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not reset the user's settings for it.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    "KEIN Radio updates", NotificationManager.IMPORTANCE_DEFAULT));
            Intent open = new Intent(context, MainActivity.class);
            open.setAction("com.dorralor.keinradio.SHOW_UPDATE");
            // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity at the top
            // of the task instead of stacking a new one.
            open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pending = PendingIntent.getActivity(context, 112, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The fixed id 112 means a later notice replaces the earlier one instead of adding
            // another.
            manager.notify(112, new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.kein_logo)
                    .setContentTitle("1310 KEIN Radio update available")
                    .setContentText("Version " + update.versionName +
                            " — tap to review and install")
                    .setContentIntent(pending).setAutoCancel(true).build());
            return Result.success();
        } catch (Exception ignored) {
            // Failures are swallowed and reported as success, so that run shows no notification.
            return Result.success();
        }
    }
}
