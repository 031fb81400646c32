/*
 * Taps decoded PCM on its way to an ExoPlayer audio sink, turns it into fingerprint feature
 * frames, and matches recent frames against published caption fingerprints to find the current
 * position in a caption's source. Sink downmixes and decimates the audio and passes a feature
 * every 1600 samples to add, which keeps a contiguous history and calls schedule. schedule
 * snapshots that history and scores each candidate on a single worker thread, storing a Lock only
 * when one candidate clearly wins. Sink position queries feed position, and current() combines the
 * lock with that position to pick a cue and word. A generation counter, bumped on every history
 * reset, invalidates jobs and locks built from older history.
 */
package com.dorralor.keinradio;

import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCaptionSync {
    /**
     * One thread, so match jobs never run concurrently.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * True while a job is queued or running; compareAndSet in schedule allows at most one at a
     * time.
     */
    private static final AtomicBoolean matching = new AtomicBoolean();
    private static final Object guard = new Object();
    /**
     * Guarded by guard; consecutive feature frames, oldest first.
     */
    private static final ArrayDeque<Frame> frames = new ArrayDeque<>();
    private static volatile List<Candidate> candidates = Collections.emptyList();
    private static volatile Lock lock;
    /**
     * Long.MIN_VALUE means no sink position has been reported since the last clear.
     */
    private static volatile long outputUs = Long.MIN_VALUE;
    private static volatile long generation;
    /**
     * elapsedRealtime milliseconds of the last schedule attempt that got past the throttle,
     * limiting attempts to one per 450 ms.
     */
    private static volatile long lastScheduled;

    /**
     * Reads at most the first four entries and keeps only PUBLISHED captions whose fingerprint has
     * 32 to 18,000 frames, each exactly six finite numbers; an entry failing any check is dropped
     * whole.
     */
    static void setCandidates(JSONArray raw) {
        ArrayList<Candidate> parsed = new ArrayList<>();
        if (raw != null) {
            for (int i = 0; i < Math.min(4, raw.length()); i++) {
                JSONObject cap = raw.optJSONObject(i);
                if (cap == null || !"PUBLISHED".equals(cap.optString("status"))) continue;
                JSONObject fp = cap.optJSONObject("fingerprint");
                JSONArray values = fp == null ? null : fp.optJSONArray("frames");
                if (values == null || values.length() < 32 || values.length() > 18_000) continue;
                double[][] ref = new double[values.length()][6];
                boolean ok = true;
                for (int f = 0; f < values.length() && ok; f++) {
                    JSONArray frame = values.optJSONArray(f);
                    if (frame == null || frame.length() != 6) { ok = false; break; }
                    for (int d = 0; d < 6; d++) {
                        // The NaN default makes missing or non-numeric values fail the finite
                        // check.
                        ref[f][d] = frame.optDouble(d, Double.NaN);
                        if (!Double.isFinite(ref[f][d])) ok = false;
                    }
                }
                if (ok) parsed.add(new Candidate(cap, ref));
            }
        }
        candidates = parsed;
        // A lock survives a refresh only if a caption with the same cart_id and played_at identity
        // is still present.
        Lock current = lock;
        if (current != null && parsed.stream().noneMatch(c -> c.identity.equals(current.candidate.identity)))
            lock = null;
        if (!parsed.isEmpty()) schedule();
    }

    /**
     * Bumping generation makes a job already running discard its result, and makes current()
     * reject any lock built earlier.
     */
    static void clear() {
        synchronized (guard) {
            generation++;
            frames.clear();
            lock = null;
            outputUs = Long.MIN_VALUE;
        }
    }

    static void position(long us) { outputUs = us; }

    /**
     * Frames are expected about 100 ms apart; with the last at 1,000,000 µs, a new one at
     * 1,100,000 extends the chain, but one at 1,300,000 is 300,000 apart and restarts it. At most
     * 40 frames, about four seconds, are kept.
     */
    private static void add(double[] vector, long us) {
        synchronized (guard) {
            Frame last = frames.peekLast();
            // A gap or overlap in the frame chain invalidates the current history
            if (last != null && (us - last.us < 70_000L || us - last.us > 140_000L)) {
                generation++;
                frames.clear();
                lock = null;
            }
            frames.addLast(new Frame(vector, us));
            while (frames.size() > 40) frames.removeFirst();
        }
        schedule();
    }

    /**
     * Returns without work when there are no candidates, within 450 ms of the last attempt, or
     * while a job is in flight. With fewer than 32 frames, about 3.2 seconds, the attempt still
     * counts toward the throttle.
     */
    private static void schedule() {
        if (candidates.isEmpty() || SystemClock.elapsedRealtime() - lastScheduled < 450
                || !matching.compareAndSet(false, true)) return;
        lastScheduled = SystemClock.elapsedRealtime();
        List<Candidate> current = candidates;
        Frame[] snapshot;
        long epoch;
        synchronized (guard) { snapshot = frames.toArray(new Frame[0]); epoch = generation; }
        if (snapshot.length < 32) { matching.set(false); return; }
        worker.execute(() -> {
            try {
                double[][] live = new double[snapshot.length][];
                for (int i = 0; i < live.length; i++) live[i] = snapshot[i].bands;
                // second starts at -2, so with only one matching candidate the margin test passes
                // for any score above -1.945.
                Candidate best = null; CaptionFingerprint.Match bestMatch = null; double second = -2;
                for (Candidate candidate : current) {
                    CaptionFingerprint.Match match = CaptionFingerprint.match(candidate.ref, live);
                    if (match == null) continue;
                    // A new best demotes the previous best to runner-up. With scores 0.80 and 0.72
                    // the margin 0.08 exceeds 0.055 and locks; with 0.80 and 0.76 it does not.
                    if (bestMatch == null || match.score > bestMatch.score) {
                        if (bestMatch != null) second = Math.max(second, bestMatch.score);
                        best = candidate; bestMatch = match;
                    } else second = Math.max(second, match.score);
                }
                // Lock only on a clear winner over the runner-up, and only if no reset happened meanwhile
                if (bestMatch != null && bestMatch.score - second > .055 && epoch == generation)
                    lock = new Lock(best, bestMatch.time, snapshot[snapshot.length - 1].us, epoch);
            } finally { matching.set(false); }
        });
    }

    /**
     * Returns null without a lock, with a lock from an older generation, without a sink position,
     * or when the lock is over 2.4 seconds old, so the caption disappears unless matching keeps
     * confirming it.
     */
    static Caption current() {
        Lock active = lock;
        long sinkUs = outputUs;
        if (active == null || active.epoch != generation || sinkUs == Long.MIN_VALUE
                || SystemClock.elapsedRealtime() - active.verified > 2_400)
            return null;
        // Map the sink's output position onto the caption's source timeline
        double t = active.sourceTime + (sinkUs - active.sinkTime) / 1_000_000d;
        // With sourceTime 30.0 s, sinkTime 5,000,000 µs and sinkUs 6,500,000 µs, t is 31.5 s. Up
        // to 0.25 s past the source duration is accepted; a missing duration reads as 0.
        if (t < 0 || t > active.candidate.cap.optInt("source_duration_ms", 0) / 1000d + .25) return null;
        JSONArray cues = active.candidate.cap.optJSONArray("cues");
        if (cues == null) return null;
        for (int i = 0; i < cues.length(); i++) {
            JSONObject cue = cues.optJSONObject(i);
            // Each cue window is widened 80 ms before its start and 250 ms after its end, and the
            // first cue that matches is used.
            if (cue == null || t < cue.optDouble("start") - .08 || t > cue.optDouble("end") + .25) continue;
            JSONArray words = cue.optJSONArray("words");
            if (words == null) return null;
            // Stays -1 when t falls between words; each word's end is exclusive.
            int word = -1;
            for (int w = 0; w < words.length(); w++) {
                JSONObject entry = words.optJSONObject(w);
                if (entry != null && t >= entry.optDouble("start") && t < entry.optDouble("end")) {
                    word = w;
                    break;
                }
            }
            return new Caption(active.candidate.cap.optLong("cart_id"),
                    active.candidate.performer, words, word);
        }
        // Locked but outside every cue gives a caption with cart and performer but no words.
        return new Caption(active.candidate.cap.optLong("cart_id"),
                active.candidate.performer, new JSONArray(), -1);
    }

    /**
     * Passes every call through to the wrapped sink while reading PCM buffers for fingerprints.
     */
    static final class Sink extends ForwardingAudioSink {
        private int rate, channels, encoding;
        private int phase, fill;
        private int accCount;
        private float acc;
        private float[] pcm = new float[1600];
        private long nextUs = Long.MIN_VALUE;
        private ByteBuffer lastBuffer;
        private long frameStart;

        Sink(AudioSink sink) { super(sink); }

        @Override
        public void configure(Format format, int size, int[] channels) throws ConfigurationException {
            super.configure(format, size, channels);
            rate = format.sampleRate;
            this.channels = format.channelCount;
            encoding = format.pcmEncoding;
            resetCapture();
        }

        /**
         * clear() here is the outer static one, so any sink reset also discards shared history and
         * the lock.
         */
        private void resetCapture() {
            accCount = phase = fill = 0;
            acc = 0;
            nextUs = Long.MIN_VALUE;
            lastBuffer = null;
            clear();
        }

        @Override public void flush() { resetCapture(); super.flush(); }
        @Override public void reset() { resetCapture(); super.reset(); }

        @Override public void handleDiscontinuity() {
            resetCapture(); super.handleDiscontinuity();
        }

        /**
         * Each queried playback position is published for current().
         */
        @Override public long getCurrentPositionUs(boolean sourceEnded) {
            long value = super.getCurrentPositionUs(sourceEnded);
            position(value);
            return value;
        }

        @Override
        public boolean handleBuffer(ByteBuffer buffer, long presentationUs, int encodedFrames)
                throws InitializationException, WriteException {
            // A buffer that was only partly written is offered again; analyse it once
            if (lastBuffer != buffer) {
                lastBuffer = buffer;
                // The duplicate is read so the delegate still sees the original position; any
                // runtime failure drops capture state instead of propagating.
                try { consume(buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN), presentationUs); }
                catch (RuntimeException ignored) { resetCapture(); }
            }
            // Once accepted, the next buffer is analysed even if it is the same object.
            boolean consumed = super.handleBuffer(buffer, presentationUs, encodedFrames);
            if (consumed) lastBuffer = null;
            return consumed;
        }

        // Downmixes to mono, decimates to 16 kHz and emits a feature every 1600 samples
        private void consume(ByteBuffer in, long presentationUs) {
            // Audio outside 16–192 kHz, 1–8 channels, or other than 16-bit or float PCM passes
            // through unanalysed.
            if (rate < 16_000 || rate > 192_000 || channels < 1 || channels > 8
                    || presentationUs == C.TIME_UNSET
                    || (encoding != C.ENCODING_PCM_16BIT && encoding != C.ENCODING_PCM_FLOAT)) return;
            int width = encoding == C.ENCODING_PCM_FLOAT ? 4 : 2;
            int frames = in.remaining() / (channels * width);
            if (frames <= 0) return;
            // A timestamp more than 75 ms from where the previous buffer should have ended
            // restarts the partial window and the shared history.
            if (nextUs != Long.MIN_VALUE && Math.abs(presentationUs - nextUs) > 75_000) {
                accCount = phase = fill = 0; acc = 0; clear();
            }
            nextUs = presentationUs + Math.round(frames * 1_000_000d / rate);
            for (int i = 0; i < frames; i++) {
                float mono = 0;
                for (int ch = 0; ch < channels; ch++)
                    mono += width == 4 ? in.getFloat() : in.getShort() / 32768f;
                acc += mono / channels; accCount++;
                // At 48,000 Hz phase reaches the rate every third input frame, emitting the
                // average of those three; at 44,100 Hz groups alternate between two and three
                // frames, averaging 16,000 outputs per second.
                phase += 16_000;
                if (phase < rate) continue;
                phase -= rate;
                long us = presentationUs + Math.round(i * 1_000_000d / rate);
                if (fill == 0) frameStart = us;
                pcm[fill++] = acc / Math.max(1, accCount);
                acc = 0; accCount = 0;
                // 1600 samples at 16 kHz span 100 ms, so adding 50,000 µs stamps the window's
                // centre.
                if (fill == 1600) { add(CaptionFingerprint.feature(pcm), frameStart + 50_000); fill = 0; }
            }
        }
    }

    private static final class Frame {
        final double[] bands; final long us;
        Frame(double[] bands, long us) { this.bands = bands; this.us = us; }
    }

    private static final class Candidate {
        final JSONObject cap; final double[][] ref; final JSONObject performer; final String identity;
        Candidate(JSONObject cap, double[][] ref) {
            this.cap = cap; this.ref = ref; performer = cap.optJSONObject("performer");
            // Identity combines cart_id and played_at so the same cart played at another time
            // counts as a different caption.
            identity = cap.optLong("cart_id") + ":" + cap.optString("played_at");
        }
    }

    private static final class Lock {
        /**
         * verified is the creation time, the base for the 2.4 second expiry in current().
         */
        final Candidate candidate; final double sourceTime; final long sinkTime, epoch, verified;
        Lock(Candidate c, double source, long sink, long epoch) {
            candidate = c; sourceTime = source; sinkTime = sink; this.epoch = epoch;
            verified = SystemClock.elapsedRealtime();
        }
    }

    static final class Caption {
        /**
         * word is -1 when no word is active.
         */
        final long cart; final JSONObject performer; final JSONArray words; final int word;
        Caption(long cart, JSONObject performer, JSONArray words, int word) {
            this.cart = cart; this.performer = performer; this.words = words; this.word = word;
        }
    }
}
