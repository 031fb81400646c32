/*
 * Robolectric tests of the update path: the periodic WorkManager check, the SHOW_UPDATE screen,
 * version comparison, and KeinInstallReceiver's handling of PackageInstaller results. Each test
 * starts with notifications permitted and the playback service started. KeinUpdates.check refuses
 * here with a SecurityException about the station signing certificate, so no update is offered.
 * The receiver stores install statuses as install_status in the kein_update preferences, and a
 * newly opened main screen shows the last one in its status row.
 */
package com.dorralor.keinradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private Application app;

    @Before public void allowNotifications() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With POST_NOTIFICATIONS granted, the receiver's notifications can be posted and then
        // read back through the shadow NotificationManager.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AndroidHost.startPlaybackService();
    }

    @Test public void scheduledCheckRunsAndTheUnpinnedReleaseNotifiesNothing() throws Exception {
        MainActivityTest.open();
        // Opening MainActivity has enqueued unique work named kein_update_check, and the test
        // takes its first WorkInfo.
        WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("kein_update_check").get().get(0);
        // The test driver marks the constraints and the period delay as met, which lets the worker
        // run.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(work.getId());
        long due = work.getNextScheduleTimeMillis();
        work = WorkManager.getInstance(app).getWorkInfoById(work.getId()).get();
        // A finished period moves the next run 12 h on; a retry would count an attempt.
        assertTrue(work.getNextScheduleTimeMillis() - due > 11 * 3600_000L);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        // Zero attempts and no notifications show the check finished without a retry and posted
        // nothing.
        assertEquals(0, work.getRunAttemptCount());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        // Calling check directly shows why nothing was offered: the station signing certificate is
        // refused.
        SecurityException refused = assertThrows(SecurityException.class, () -> KeinUpdates.check(app));
        assertEquals("Station signing certificate is invalid", refused.getMessage());
    }

    @Test public void showUpdateSaysNoVerifiedUpdateExists() {
        // The SHOW_UPDATE intent opens MainActivity on the update prompt, which reports that same
        // refusal.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(MainActivity.SHOW_UPDATE).setClass(app, MainActivity.class)).setup().get();
        assertEquals("No verified update available: Station signing certificate is invalid",
                MainActivityTest.waitFor(activity, "No verified", 10));
    }

    @Test public void onlyAHigherVersionCodeIsNewer() {
        // A null release is not newer, version code 24 is not newer, and 25 is; the empty strings
        // only fill the other fields.
        assertFalse(KeinUpdates.newer(app, null));
        assertFalse(KeinUpdates.newer(app, new KeinUpdates.Available(24, "1.1.22", "", "")));
        assertTrue(KeinUpdates.newer(app, new KeinUpdates.Available(25, "1.1.23", "", "")));
    }

    /**
     * Builds the result intent with EXTRA_STATUS and an optional message and confirmation intent,
     * hands it straight to a new receiver, then calls AndroidHost.run(100) before the checks.
     */
    private void deliver(int status, String message, Intent confirm) {
        Intent raw = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (message != null) raw.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        if (confirm != null) raw.putExtra(Intent.EXTRA_INTENT, confirm);
        new KeinInstallReceiver().onReceive(app, raw);
        AndroidHost.run(100);
    }

    /**
     * The last status text the receiver stored, or null when it has stored none.
     */
    private String installStatus() {
        return app.getSharedPreferences("kein_update", 0).getString("install_status", null);
    }

    @Test public void installerStatusesReachTheUserAndTheMainScreen() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // PENDING_USER_ACTION starts the given confirmation intent, the same instance, and also
        // posts a tap-to-approve notification.
        deliver(PackageInstaller.STATUS_PENDING_USER_ACTION, null, confirm);
        assertEquals("Android approval required", installStatus());
        assertSame(confirm, shadowOf(app).getNextStartedActivity());
        assertEquals("Tap to approve KEIN update", shadowOf(notifications.getActiveNotifications()[0]
                .getNotification()).getContentText());

        // SUCCESS shows a toast and leaves no active notification.
        deliver(PackageInstaller.STATUS_SUCCESS, null, null);
        assertEquals("Update installed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, notifications.getActiveNotifications().length);

        // A failure keeps its status code, 1 for STATUS_FAILURE, with the installer's message, and
        // its notification opens MainActivity.
        deliver(PackageInstaller.STATUS_FAILURE, "Storage full", null);
        assertEquals("Installation failed (1): Storage full", installStatus());
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(notifications.getActiveNotifications()[0]
                .getNotification().contentIntent).getSavedIntent()).getIntentClass().getName());
        // With no message, STATUS_FAILURE_ABORTED (3) falls back to "Android rejected the update",
        // and no activity is started.
        deliver(PackageInstaller.STATUS_FAILURE_ABORTED, null, null);
        assertEquals("Installation failed (3): Android rejected the update", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A main screen opened afterwards shows the last stored status.
        MainActivity activity = MainActivityTest.open();
        assertEquals("Installation failed (3): Android rejected the update",
                MainActivityTest.statusRow(activity).getText().toString());
    }
}
