package com.dorralor.keinradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media3.session.MediaSessionService;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.time.Duration;
import java.util.concurrent.Future;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Plays the parts of Android that Robolectric leaves out: binding the service, WorkManager's start. */
final class AndroidHost {
    private static ServiceController<RadioPlaybackService> running;

    private AndroidHost() {}

    static RadioPlaybackService startPlaybackService() {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new androidx.work.Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // A session id stays taken until its service is destroyed, as on a device.
        if (running != null) running.destroy();
        running = Robolectric.buildService(RadioPlaybackService.class).create();
        RadioPlaybackService service = running.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioPlaybackService.class),
                service.onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        return service;
    }

    /** Runs the main looper for ms of its clock, letting the player's threads keep pace. */
    static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static <T> T await(Future<T> future) throws Exception {
        for (int i = 0; i < 400 && !future.isDone(); i++) run(50);
        return future.get();
    }
}
