/*
 * Robolectric tests of private mode. They register with the station through the sign-in dialog's
 * WebView, play the private stream only once a VPN network exists, and stay in public mode when
 * the user cancels or a proof or the station refuses. signIn fetches the dialog's page over a real
 * HTTP connection to the URL the dialog loaded, and hands the bootstrap JSON to the page script.
 * Each test follows signIn with AndroidHost waits before it reads KeinVpn state or the status row.
 */
package com.dorralor.keinradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class PrivateConnectionTest {
    /**
     * Lets a test rewrite the bootstrap JSON before the script receives it, for example to forge
     * the state or swap the key; proof -> proof passes it on unchanged.
     */
    interface Change { JSONObject apply(JSONObject proof) throws Exception; }

    /**
     * Does the browser's part, which Robolectric's WebView leaves out: loads the page, keeps its
     * cookie and answers the script with the bootstrap element's text, after change alters it.
     */
    static void signIn(MainActivity activity, String pageKey, Change change)
            throws Exception {
        MainActivityTest.find(activity.getWindow().getDecorView(), Button.class, "Private").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = MainActivityTest.find(dialog.getWindow().getDecorView(), WebView.class, null);
        // The shadow only records the URL the dialog asked for, so the test reads it back and
        // makes the request itself.
        String url = shadowOf(web).getLastLoadedUrl();
        // With pageKey set, only the first public_key query value is replaced, so the station
        // opens its session for a key other than the one the app holds.
        if (pageKey != null)
            url = url.replaceFirst("public_key=[^&]*", "public_key=" + Uri.encode(pageKey));
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        String html;
        try (InputStream in = page.getInputStream()) { html = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        // The cookie is filed under the exact URL that was fetched, including any replaced key, as
        // a browser would do after loading that page.
        CookieManager.getInstance().setCookie(url, page.getHeaderField("Set-Cookie"));
        // The lazy group takes the text up to the first closing script tag after the bootstrap
        // element; find() failing means the page had no such element.
        Matcher bootstrap = Pattern.compile("id=\"kein-vpn-bootstrap\">(.*?)</script>").matcher(html);
        assertTrue(bootstrap.find());
        // onPageFinished is fired by hand with the originally loaded URL, and only then is the
        // recorded script callback answered, so that callback must have been registered by the
        // client's page-finished handling.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // The value is JSON-quoted because evaluateJavascript hands the script's result back as a
        // JSON value, so a string result arrives as a quoted string.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(
                JSONObject.quote(change.apply(new JSONObject(bootstrap.group(1))).toString()));
        AndroidHost.run(200);
    }

    @Test public void registersThenPlaysThePrivateStreamOnlyOverTheVpn() throws Exception {
        RadioPlaybackService service = AndroidHost.startPlaybackService();
        MainActivity activity = MainActivityTest.open();
        signIn(activity, null, proof -> proof);
        // The wait ends on the condition or on its bound, so the assertion after it checks that
        // private mode was really reached.
        AndroidHost.until(() -> KeinVpn.isPrivate(activity), 10);
        assertTrue(KeinVpn.isPrivate(activity));
        // After registration the stream URL is the private path the station returned, not the
        // public STREAM_URL.
        assertTrue(KeinVpn.streamUrl().startsWith("http://stream.station.example:1310/private/"));

        // With no VPN network yet, Play must fail with the message that asks the user to turn the
        // VPN on.
        MainActivityTest.find(activity.getWindow().getDecorView(), Button.class, "Play").performClick();
        assertEquals("Playback failed: Private connection not connected: turn on the KEIN VPN",
                MainActivityTest.waitFor(activity, "Playback failed", 10));
        // A network with id 99 and a VPN transport is added using the active network's info;
        // playing is then awaited with no second press of Play.
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        Network vpn = ShadowNetwork.newInstance(99);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(manager).addNetwork(vpn, manager.getActiveNetworkInfo());
        shadowOf(manager).setNetworkCapabilities(vpn, caps);
        assertEquals("Playing live · 1310 KEIN", MainActivityTest.waitFor(activity, "Playing", 30));
        // The service's private player field is read by reflection so the test can watch its state
        // and feed it a media item directly.
        Field field = RadioPlaybackService.class.getDeclaredField("player");
        field.setAccessible(true);
        ExoPlayer player = (ExoPlayer) field.get(service);

        // Turning private mode off stops the player, and the row then no longer says that it plays.
        MainActivityTest.find(activity.getWindow().getDecorView(), Button.class, "Private: on").performClick();
        // STATE_IDLE shows the player was stopped; the row is read only after a further run(1000).
        AndroidHost.until(() -> player.getPlaybackState() == Player.STATE_IDLE, 10);
        AndroidHost.run(1000);
        assertFalse(MainActivityTest.statusRow(activity).getText().toString().startsWith("Playing"));
        // Signing in again restores private mode for the route check below.
        signIn(activity, null, proof -> proof);
        AndroidHost.until(() -> KeinVpn.isPrivate(activity), 10);

        // Only the registered private stream may load while private mode is on.
        player.setMediaItem(MediaItem.fromUri(RadioPlaybackService.STREAM_URL));
        player.prepare();
        assertEquals("Playback failed: Private mode forbids public radio routes",
                MainActivityTest.waitFor(activity, "Playback failed", 10));
    }

    @Test public void cancelOrAStationRefusalKeepsPublicMode() throws Exception {
        AndroidHost.startPlaybackService();
        MainActivity activity = MainActivityTest.open();
        // Cancel in the dialog closes it without registering and leaves "Registration cancelled"
        // in the status row.
        MainActivityTest.find(activity.getWindow().getDecorView(), Button.class, "Private").performClick();
        MainActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "Cancel")
                .performClick();
        AndroidHost.run(100);
        assertEquals("Registration cancelled", MainActivityTest.statusRow(activity).getText().toString());

        // Replacing the proof's state with 32 zeros makes the app report "Unexpected enrollment
        // proof" instead of registering.
        signIn(activity, null, proof -> proof.put("state", "0".repeat(32)));
        assertEquals("Unexpected enrollment proof", MainActivityTest.statusRow(activity).getText().toString());

        // The station's session belongs to another key, so it refuses this one.
        signIn(activity, "another-device-key", proof -> proof.put("public_key",
                activity.getSharedPreferences(KeinVpn.PREFS, 0).getString("public_key", "")));
        assertEquals("Enrollment identity mismatch",
                MainActivityTest.waitFor(activity, "Enrollment identity mismatch", 10));
        // After each failure the app stays public: not private, and streaming from STREAM_URL.
        assertFalse(KeinVpn.isPrivate(activity));
        assertEquals(RadioPlaybackService.STREAM_URL, KeinVpn.streamUrl());
    }
}
