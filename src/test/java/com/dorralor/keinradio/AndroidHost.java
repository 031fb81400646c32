package com.dorralor.keinradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media3.session.MediaSessionService;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Plays the parts of Android that Robolectric leaves out: binding the service, WorkManager's start. */
final class AndroidHost {
    private static ServiceController<RadioPlaybackService> running;

    private AndroidHost() {}

    /**
     * Robolectric restarts the clock for each test but keeps static state, so caption sync gets
     * the throttle and history a new process would have.
     */
    static void freshProcess() throws Exception {
        Field scheduled = NativeCaptionSync.class.getDeclaredField("lastScheduled");
        scheduled.setAccessible(true);
        scheduled.set(null, -1_000_000L);
        NativeCaptionSync.clear();
        NativeCaptionSync.setCandidates(null);
    }

    static RadioPlaybackService startPlaybackService() throws Exception {
        freshProcess();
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

    /** Runs the looper until done holds, for at most three times seconds of its clock: slow machines. */
    static void until(BooleanSupplier done, int seconds) {
        for (int i = 0; i < seconds * 30 && !done.getAsBoolean(); i++) {
            run(100);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static <T> T await(Future<T> future) throws Exception {
        until(future::isDone, 20);
        return future.get();
    }
}
