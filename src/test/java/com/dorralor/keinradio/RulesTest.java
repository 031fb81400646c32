/*
 * Robolectric tests of rules without screens: the layout thresholds and sizes of
 * ResponsiveLayoutPolicy and StageGeometry, fingerprint matching in CaptionFingerprint, and
 * caption locking in NativeCaptionSync. frames builds reproducible fingerprint frames from seeded
 * random tones, and cart wraps them in the JSON entry shape that setCandidates takes. hear feeds
 * frames to NativeCaptionSync's private add method by reflection while it advances Robolectric's
 * clock. AndroidHost.freshProcess runs before each test because NativeCaptionSync is driven
 * through static calls whose candidates and lock persist between calls.
 */
package com.dorralor.keinradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void layoutThresholds() {
        // The cases sit one dp on either side of two thresholds: 600 against 599 in the third
        // argument with false, and 430 against 429 in the second with true.
        assertFalse(ResponsiveLayoutPolicy.expanded(479, 800, 479, true));
        assertFalse(ResponsiveLayoutPolicy.expanded(800, 359, 359, true));
        assertTrue(ResponsiveLayoutPolicy.expanded(600, 800, 600, false));
        assertFalse(ResponsiveLayoutPolicy.expanded(700, 800, 599, false));
        assertTrue(ResponsiveLayoutPolicy.expanded(480, 430, 480, true));
        assertFalse(ResponsiveLayoutPolicy.expanded(480, 429, 480, true));

        // At 1024 x 768 the stage and console sit side by side, and 760 + 264 = 1024 dp, so the
        // two widths fill the given width.
        StageGeometry side = StageGeometry.forScreen(1024, 768, 768, false);
        assertTrue(side.sideBySide);
        assertEquals(List.of(760, 264, 349, 142), List.of(side.stageWidthDp, side.consoleWidthDp,
                side.stageHeightDp, side.cardsHeightDp));
        // At 600 dp wide the parts stack, and both take the full 600 dp.
        StageGeometry stacked = StageGeometry.forScreen(600, 900, 600, false);
        assertFalse(stacked.sideBySide);
        assertEquals(List.of(600, 600, 276, 126), List.of(stacked.stageWidthDp,
                stacked.consoleWidthDp, stacked.stageHeightDp, stacked.cardsHeightDp));
        // forScreen throws for the 479-wide case that expanded also rejects, rather than returning
        // a geometry.
        assertThrows(IllegalArgumentException.class, () -> StageGeometry.forScreen(479, 800, 479, false));

        // fitLandscape splits the 1200 dp width as 829 + 371.
        StageGeometry fit = StageGeometry.fitLandscape(1200, 700, 700);
        assertEquals(List.of(829, 371, 381, 126), List.of(fit.stageWidthDp, fit.consoleWidthDp,
                fit.stageHeightDp, fit.cardsHeightDp));
        // A height of only 300 dp still yields a 110 dp stage and 76 dp cards.
        StageGeometry floor = StageGeometry.fitLandscape(1200, 300, 300);
        assertEquals(List.of(110, 76), List.of(floor.stageHeightDp, floor.cardsHeightDp));
        // An 800 x 500 landscape does not get the side-by-side split.
        assertFalse(StageGeometry.fitLandscape(800, 500, 500).sideBySide);
    }

    /** 100 ms frames of tones that change every frame, the shape the station fingerprints. */
    static double[][] frames(long seed, int count, int shift) {
        Random random = new Random(seed);
        // One extra 1600-sample frame is generated, so a shift of up to 1600 samples still leaves
        // count whole frames to copy.
        float[] pcm = new float[(count + 1) * 1600];
        double f = 0;
        for (int i = 0; i < pcm.length; i++) {
            // A new frequency between 150 and 6150 Hz is drawn at each frame start; the sine uses
            // the absolute index at 16000 Hz, so one frame is 100 ms.
            if (i % 1600 == 0) f = 150 + random.nextDouble() * 6000;
            pcm[i] = (float) (.4 * Math.sin(2 * Math.PI * f * i / 16000) + .01 * random.nextGaussian());
        }
        double[][] out = new double[count][];
        float[] frame = new float[1600];
        for (int i = 0; i < count; i++) {
            // The same seed gives the same signal, so frames(7, 120, 400) is the seed-7 audio
            // started 400 samples, 25 ms, late.
            System.arraycopy(pcm, shift + i * 1600, frame, 0, 1600);
            out[i] = CaptionFingerprint.feature(frame);
        }
        return out;
    }

    @Test public void fingerprintFindsShiftedCopyAndRefusesFlatOrAmbiguous() {
        double[][] cart = frames(7, 120, 0);
        // The excerpt holds frames 30 to 69 of the shifted audio: 40 frames, or 4 s.
        double[][] excerpt = java.util.Arrays.copyOfRange(frames(7, 120, 400), 30, 70);
        CaptionFingerprint.Match match = CaptionFingerprint.match(cart, excerpt);
        assertNotNull(match);
        // match.time is expected near 6.95 s, within 0.11 s, on the cart's timeline.
        assertEquals(6.95, match.time, .11);
        // Audio from another seed gives no match.
        assertNull(CaptionFingerprint.match(frames(8, 120, 0), excerpt));
        // An excerpt cut to 31 frames, 3.1 s, is refused even though it is an exact piece of the
        // cart.
        assertNull(CaptionFingerprint.match(cart, java.util.Arrays.copyOf(excerpt, 31)));
        // Forty copies of one frame have no change over time and must not match.
        double[][] flat = new double[40][];
        java.util.Arrays.fill(flat, excerpt[0]);
        assertNull(CaptionFingerprint.match(cart, flat));
        // A cart that holds the excerpt twice matches equally at two places, and that ambiguous
        // case is refused.
        double[][] twice = new double[80][];
        System.arraycopy(excerpt, 0, twice, 0, 40);
        System.arraycopy(excerpt, 0, twice, 40, 40);
        assertNull(CaptionFingerprint.match(twice, excerpt));
    }

    /**
     * One feed entry with words "first" at 0 to 6 and "second" at 6 to 12 and a 12000 ms duration,
     * which fits 120 frames of 100 ms.
     */
    static JSONObject cart(long id, double[][] frames, String status) throws Exception {
        JSONArray words = new JSONArray()
                .put(new JSONObject().put("text", "first").put("start", 0).put("end", 6))
                .put(new JSONObject().put("text", "second").put("start", 6).put("end", 12));
        return new JSONObject().put("cart_id", id).put("played_at", "2026-12-16T20:00:00Z")
                .put("status", status).put("source_duration_ms", 12000)
                .put("fingerprint", new JSONObject().put("frames", new JSONArray(frames)))
                .put("cues", new JSONArray().put(new JSONObject().put("start", 0).put("end", 12)
                        .put("words", words)))
                .put("performer", new JSONObject().put("id", "p" + id).put("cart_id", id));
    }

    /**
     * Reflected handle to NativeCaptionSync's private static add(double[], long), looked up again
     * before each test.
     */
    private Method add;

    @Before public void fresh() throws Exception {
        add = NativeCaptionSync.class.getDeclaredMethod("add", double[].class, long.class);
        add.setAccessible(true);
        AndroidHost.freshProcess();
    }

    /**
     * Frames are stamped 100000 µs apart while the clock moves 100 ms per frame, with real 5 ms
     * sleeps as well; current() is then polled up to 100 times at 20 ms, 2 s in all, as the
     * caption may not be ready at once.
     */
    private NativeCaptionSync.Caption hear(double[][] live, long firstUs) throws Exception {
        for (int i = 0; i < live.length; i++) {
            add.invoke(null, live[i], firstUs + i * 100_000L);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // For 40 frames from 1000000 µs, the last frame is at 1000000 + 39 × 100000 = 4900000 µs.
        NativeCaptionSync.position(firstUs + (live.length - 1) * 100_000L);
        for (int i = 0; i < 100 && NativeCaptionSync.current() == null; i++) Thread.sleep(20);
        return NativeCaptionSync.current();
    }

    @Test public void captionSyncKeepsOnlyUsableCandidates() throws Exception {
        double[][] audio = frames(7, 120, 0);
        double[][] live = java.util.Arrays.copyOfRange(audio, 30, 70);
        // The entries fall short in different ways: cart 1 is DRAFT, cart 2 has a 3-value frame at
        // index 3, cart 3 has only 31 frames and the fourth entry has just a status; cart 5
        // carries the same audio in full.
        double[][] broken = audio.clone();
        broken[3] = new double[] {1, 2, 3};
        JSONArray feed = new JSONArray().put(cart(1, audio, "DRAFT")).put(cart(2, broken, "PUBLISHED"))
                .put(cart(3, java.util.Arrays.copyOf(audio, 31), "PUBLISHED"))
                .put(new JSONObject().put("status", "PUBLISHED"))
                .put(cart(5, audio, "PUBLISHED"));
        NativeCaptionSync.setCandidates(feed);
        assertNull(hear(live, 1_000_000));
    }

    @Test public void captionSyncLocksFollowsTheSinkAndExpires() throws Exception {
        double[][] audio = frames(7, 120, 0);
        NativeCaptionSync.setCandidates(new JSONArray().put(cart(4, audio, "PUBLISHED"))
                .put(cart(6, frames(9, 120, 0), "PUBLISHED")));
        // Cart 4's audio is heard from frame 30, so the excerpt ends near 7 s in the cart, inside
        // word 1, "second" (6 to 12 s); cart 6 is unrelated seed-9 audio.
        NativeCaptionSync.Caption caption = hear(java.util.Arrays.copyOfRange(audio, 30, 70), 1_000_000);
        assertNotNull(caption);
        assertEquals(4, caption.cart);
        assertEquals(1, caption.word);
        // The sink moves to -500000 µs, 5.4 s before the last heard frame, which puts the cart
        // near 1.5 s, inside word 0 (0 to 6 s).
        NativeCaptionSync.position(1_000_000L - 1_500_000L);
        assertEquals(0, NativeCaptionSync.current().word);

        // After 2.5 s of clock with nothing new heard, the lock has lapsed.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2_500));
        assertNull(NativeCaptionSync.current());
    }

    @Test public void captionLockEndsWhenItsCartLeavesTheFeed() throws Exception {
        double[][] audio = frames(7, 120, 0);
        NativeCaptionSync.setCandidates(new JSONArray().put(cart(4, audio, "PUBLISHED")));
        assertNotNull(hear(java.util.Arrays.copyOfRange(audio, 30, 70), 1_000_000));
        // A feed that no longer holds cart 4 ends the lock at once, with no clock advance.
        NativeCaptionSync.setCandidates(new JSONArray().put(cart(6, frames(9, 120, 0), "PUBLISHED")));
        assertNull(NativeCaptionSync.current());
    }
}
