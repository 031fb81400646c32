package com.dorralor.keinradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().startsWith(text)))
            return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidHost.run(1000);
        return activity;
    }

    static TextView statusRow(MainActivity activity) {
        ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (TextView) ((ViewGroup) page.getChildAt(0)).getChildAt(1);
    }

    static String waitFor(MainActivity activity, String text, int seconds) {
        AndroidHost.until(() -> statusRow(activity).getText().toString().startsWith(text), seconds);
        return statusRow(activity).getText().toString();
    }

    @Test public void opensWithTheGeometryOfEachWindow() throws Exception {
        AndroidHost.startPlaybackService();
        int[][] cases = {{360, 640, 0, 360, 165, 76}, {800, 1280, 0, 800, 368, 126},
                {1200, 700, 1, 829, 381, 126}};
        for (int[] c : cases) {
            RuntimeEnvironment.setQualifiers("w" + c[0] + "dp-h" + c[1] + "dp-" + (c[2] == 1 ? "land" : "port"));
            MainActivity activity = open();
            View theater = (View) find(activity.getWindow().getDecorView(), PerformerStage.class, null).getParent();
            assertEquals(c[3], theater.getLayoutParams().width);
            assertEquals(c[4], theater.getLayoutParams().height);
            View cards = (View) ((ViewGroup) statusRow(activity).getParent()).getChildAt(4);
            assertEquals(c[5], cards.getLayoutParams().height);
        }
    }

    /** Records the text and the highlight colours that a view draws. */
    static final class Recorder extends Canvas {
        final StringBuilder text = new StringBuilder();
        boolean highlighted;
        Recorder(View view) { super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)); }
        @Override public void drawText(String s, float x, float y, Paint paint) { text.append(s).append('|'); }
        @Override public void drawText(CharSequence s, int start, int end, float x, float y, Paint paint) {
            text.append(s, start, end).append('|');
        }
        @Override public void drawText(char[] s, int index, int count, float x, float y, Paint paint) {
            text.append(s, index, count).append('|');
        }
        @Override public void drawTextRun(CharSequence s, int start, int end, int cs, int ce,
                float x, float y, boolean rtl, Paint paint) { text.append(s, start, end).append('|'); }
        @Override public void drawTextRun(char[] s, int index, int count, int cs, int cc,
                float x, float y, boolean rtl, Paint paint) { text.append(s, index, count).append('|'); }
        @Override public void drawRect(float l, float t, float r, float b, Paint paint) {
            highlighted |= paint.getColor() == 0xFF981834;
        }
    }

    static Recorder draw(PerformerStage stage) {
        Recorder canvas = new Recorder(stage);
        stage.draw(canvas);
        return canvas;
    }

    @Test public void playsTheStationThenPauseShowsThePromotion() throws Exception {
        AndroidHost.startPlaybackService();
        MainActivity activity = open();
        find(activity.getWindow().getDecorView(), Button.class, "Play").performClick();
        assertEquals("Playing live · 1310 KEIN", waitFor(activity, "Playing", 20));
        find(activity.getWindow().getDecorView(), Button.class, "Pause").performClick();
        assertEquals("Paused", waitFor(activity, "Paused", 5));
        assertTrue(find(activity.getWindow().getDecorView(), PerformerStage.class, null)
                .getContentDescription().toString().startsWith("Today's Comedy promotion"));
    }

    @Test public void stageShowsTheMatchedPerformerWithLiveCaptions() throws Exception {
        AndroidHost.startPlaybackService();
        MainActivity activity = open();
        PerformerStage stage = find(activity.getWindow().getDecorView(), PerformerStage.class, null);
        find(activity.getWindow().getDecorView(), Button.class, "Play").performClick();
        AndroidHost.until(() -> draw(stage).highlighted, 30);
        Recorder canvas = draw(stage);
        assertTrue(canvas.highlighted);
        assertTrue(canvas.text.toString().startsWith("LIVE CAPTIONS · AUTO|"));
        assertTrue(stage.getContentDescription().toString().matches("(Marla Quenby|Dewey Ostrander) on stage.*"));
    }

    @Test public void aFailedCaptionPollKeepsTheCandidatesAndTheScreen() throws Exception {
        AndroidHost.startPlaybackService();
        MainActivity activity = open();
        Field candidates = NativeCaptionSync.class.getDeclaredField("candidates");
        candidates.setAccessible(true);
        AndroidHost.until(() -> getSize(candidates) == 2, 5);
        String shown = statusRow(activity).getText().toString();
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext trustsNobody = SSLContext.getInstance("TLS");
        trustsNobody.init(null, new TrustManager[] {new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                throw new CertificateException("untrusted");
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                throw new CertificateException("untrusted");
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trustsNobody.getSocketFactory());
        try {
            AndroidHost.run(21_000);
            Thread.sleep(500);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
        assertEquals(2, getSize(candidates));
        assertEquals(shown, statusRow(activity).getText().toString());
        find(activity.getWindow().getDecorView(), Button.class, "Play").performClick();
        assertEquals("Playing live · 1310 KEIN", waitFor(activity, "Playing", 20));
    }

    static int getSize(Field list) {
        try { return ((java.util.List<?>) list.get(null)).size(); } catch (Exception e) { throw new AssertionError(e); }
    }
}
