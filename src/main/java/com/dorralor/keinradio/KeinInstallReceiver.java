/*
 * Handles installer status broadcasts. A pending user approval is passed on to the user, while a
 * final result is recorded, shown as a toast and, on failure, posted as a notification. Each
 * branch that gets a confirmation intent or a final result writes a status line to the kein_update
 * preferences under install_status. All notifications share id 121, so each new one replaces the
 * previous one and a success clears it.
 */
package com.dorralor.keinradio;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

/** Reports the package-installer status for every MANAGE_APP_UPDATES request. */
public final class KeinInstallReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "kein_install";

    @Override public void onReceive(Context context, Intent intent) {
        // A missing status is treated as STATUS_FAILURE.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) return;
            // The confirmation is started from a receiver rather than an activity, so it needs a
            // new task.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getSharedPreferences("kein_update", Context.MODE_PRIVATE).edit()
                    .putString("install_status", "Android approval required").apply();
            // The notification is posted before the direct launch, so approval stays reachable if
            // startActivity throws; that exception is ignored.
            notify(context, "Tap to approve KEIN update", confirm);
            try { context.startActivity(confirm); } catch (Exception ignored) { }
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            context.getSystemService(NotificationManager.class).cancel(121);
        }
        // For example, STATUS_FAILURE with no message gives "Installation failed (1): Android
        // rejected the update".
        String text = status == PackageInstaller.STATUS_SUCCESS ? "Update installed"
                : "Installation failed (" + status + "): " +
                (message == null ? "Android rejected the update" : message);
        context.getSharedPreferences("kein_update", Context.MODE_PRIVATE).edit()
                .putString("install_status", text).apply();
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        if (status != PackageInstaller.STATUS_SUCCESS) {
            notify(context, text, new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private void notify(Context context, String text, Intent intent) {
        // On API 33 and later the notification is skipped without the runtime permission; the
        // stored status still records the outcome.
        if (Build.VERSION.SDK_INT >= 33 &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                "KEIN installation", NotificationManager.IMPORTANCE_HIGH));
        // Request code 121 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // intent; the mutability flag is required on current Android.
        PendingIntent action = PendingIntent.getActivity(context, 121, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(121, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.kein_logo).setContentTitle("KEIN Radio update")
                .setContentText(text).setContentIntent(action).setAutoCancel(true).build());
    }
}
