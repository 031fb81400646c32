/*
 * Runs a two-step device enrollment against one fixed HTTPS station origin. begin opens a dialog
 * whose WebView loads the prepare action with the caller's public key and a fresh random state.
 * When the signed-in session reaches that page with the same state, a JSON proof is read from the
 * page. Its nonce, plus the WebView's session cookie, is then posted off the UI thread to the
 * register action. Every outcome, including cancel and TLS failure, goes through one finish
 * callback that tears the dialog down and reports to Result once.
 */
package com.dorralor.keinradio;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Starts the trusted station-side WordPress enrollment transaction. */
final class KeinEnrollment {
    private static final String ORIGIN = "https://radio-station.example:10880";
    private static final String PREP = "/wp-admin/admin-post.php";

    /**
     * On success response carries the station's JSON and error is null; on any failure response is
     * null.
     */
    interface Result { void finish(JSONObject response, String error); }

    /**
     * Accepts only https on the station host at port 10880 with no user-info part; path and query
     * are not checked here.
     */
    private static boolean trusted(Uri uri) {
        return "https".equals(uri.getScheme()) &&
                "radio-station.example".equals(uri.getHost()) &&
                uri.getPort() == 10880 && uri.getUserInfo() == null;
    }

    static void begin(Activity activity, String publicKey, Result onDone) {
        // 128 random bits become 32 lowercase hex characters. The state must come back unchanged
        // in the page URL, the proof and the final response.
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        StringBuilder hex = new StringBuilder();
        for (byte b : raw) hex.append(String.format(Locale.US, "%02x", b & 255));
        String state = hex.toString();
        String entry = ORIGIN + PREP + "?action=kein_vpn_auto_prepare&public_key=" +
                Uri.encode(publicKey) + "&state=" + state;
        Dialog dialog = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xffffffff);
        TextView title = new TextView(activity);
        title.setText("Sign in to KEIN · automatic private connection");
        title.setTextColor(0xff000000);
        title.setTextSize(16);
        title.setPadding(20, 18, 20, 12);
        root.addView(title, new LinearLayout.LayoutParams(-1, -2));
        WebView web = new WebView(activity);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(web, false);
        // Height 0 with weight 1 gives the WebView all the space between the title and the Cancel
        // button.
        root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        Button cancel = new Button(activity); cancel.setText("Cancel");
        root.addView(cancel, new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(root); dialog.setCancelable(true);
        AtomicBoolean sent = new AtomicBoolean(false);
        AtomicBoolean finished = new AtomicBoolean(false);
        // finished makes teardown one-shot: whichever of cancel, TLS error, failure or success
        // arrives first wins, and later calls return. The hop to the UI thread lets the worker
        // thread call it too.
        BiConsumer<JSONObject, String> finish = (response, error) -> activity.runOnUiThread(() -> {
            if (!finished.compareAndSet(false, true)) return;
            web.stopLoading(); dialog.dismiss(); web.destroy(); onDone.finish(response, error);
        });
        cancel.setOnClickListener(v -> finish.accept(null, "Registration cancelled"));
        dialog.setOnCancelListener(d -> finish.accept(null, "Registration cancelled"));
        web.setWebViewClient(new WebViewClient() {
            // Returning true blocks the navigation, so the WebView can move within the trusted
            // origin but never leave it.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !trusted(request.getUrl());
            }
            // Any certificate error cancels the load and ends enrollment instead of proceeding.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); finish.accept(null, "Station TLS verification failed");
            }
            @Override public void onPageFinished(WebView view, String loaded) {
                Uri uri = Uri.parse(loaded);
                // Runs only on the prepare page carrying this call's action and state, and only
                // until a proof has been sent.
                if (!trusted(uri) || !PREP.equals(uri.getPath()) ||
                        !"kein_vpn_auto_prepare".equals(uri.getQueryParameter("action")) ||
                        !state.equals(uri.getQueryParameter("state")) || sent.get() ||
                        finished.get()) return;
                // evaluateJavascript yields its result JSON-encoded. A missing element arrives as
                // the text null, and found text arrives as a quoted string literal.
                view.evaluateJavascript("(function(){var e=document.getElementById('kein-vpn-bootstrap');" +
                        "return e?e.textContent:null;})()", raw -> {
                    if (raw == null || "null".equals(raw) || finished.get()) return;
                    try {
                        // nextValue decodes that string literal, and its content is then parsed as
                        // the proof object.
                        JSONObject proof = new JSONObject(String.valueOf(new JSONTokener(raw).nextValue()));
                        if (!publicKey.equals(proof.optString("public_key")) ||
                                !state.equals(proof.optString("state")) ||
                                proof.optString("nonce").isEmpty()) {
                            throw new SecurityException("Unexpected enrollment proof");
                        }
                        // Checked after validation, so a rejected proof does not use up the single
                        // registration attempt; a later page load cannot send again.
                        if (!sent.compareAndSet(false, true)) return;
                        // HttpURLConnection does not share the WebView cookie store, so the
                        // station session cookie is copied onto the POST by hand.
                        String cookie = CookieManager.getInstance().getCookie(ORIGIN + PREP);
                        if (cookie == null || cookie.isEmpty()) {
                            throw new SecurityException("Station session unavailable");
                        }
                        // This callback runs on the UI thread, so the title can be changed here
                        // before the network work moves to its own thread.
                        title.setText("Registering your device and assigning its IP…");
                        new Thread(() -> {
                            HttpURLConnection c = null;
                            try {
                                c = (HttpURLConnection) new URL(ORIGIN + PREP).openConnection();
                                c.setConnectTimeout(12000); c.setReadTimeout(40000);
                                // Redirects are not followed, so a 3xx arrives as its own code and
                                // ends as a failure.
                                c.setInstanceFollowRedirects(false);
                                c.setRequestMethod("POST"); c.setDoOutput(true);
                                c.setRequestProperty("Cookie", cookie);
                                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                String label = Build.MANUFACTURER + " " + Build.MODEL;
                                byte[] payload = ("action=kein_vpn_auto_register&public_key=" +
                                        Uri.encode(publicKey) + "&state=" + state + "&nonce=" +
                                        Uri.encode(proof.getString("nonce")) + "&label=" +
                                        Uri.encode(label)).getBytes(StandardCharsets.UTF_8);
                                c.setFixedLengthStreamingMode(payload.length);
                                try (OutputStream out = c.getOutputStream()) { out.write(payload); }
                                int code = c.getResponseCode();
                                ByteArrayOutputStream body = new ByteArrayOutputStream();
                                // Non-200 bodies are read from the error stream so the station's
                                // JSON error text can be shown; a null stream fails with the bare
                                // HTTP code.
                                try (InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream()) {
                                    if (in == null) throw new IOException("Station HTTP " + code);
                                    byte[] buf = new byte[1024]; int n;
                                    while ((n = in.read(buf)) != -1) {
                                        // The body is capped at 8192 bytes; any byte beyond that
                                        // aborts with an IOException.
                                        if (body.size() + n > 8192) throw new IOException("Invalid enrollment response");
                                        body.write(buf, 0, n);
                                    }
                                }
                                JSONObject response = new JSONObject(body.toString("UTF-8"));
                                if (code != 200) throw new IOException(response.optString("error",
                                        "Station enrollment failed (HTTP " + code + ")"));
                                // The response must echo this call's key and state, which ties it
                                // to this request.
                                if (!publicKey.equals(response.optString("public_key")) ||
                                        !state.equals(response.optString("state"))) {
                                    throw new SecurityException("Enrollment identity mismatch");
                                }
                                finish.accept(response, null);
                            } catch (Exception ex) {
                                // A null exception message is replaced, so this path always
                                // reports text.
                                finish.accept(null, ex.getMessage() == null ? "Enrollment failed" : ex.getMessage());
                            } finally {
                                if (c != null) c.disconnect();
                            }
                        }, "KEIN-enrollment").start();
                    } catch (Exception ex) { finish.accept(null, ex.getMessage()); }
                });
            }
        });
        dialog.show();
        // Sized after show() to full width and 88% of screen height, for example 2112 px on a 2400
        // px display.
        dialog.getWindow().setLayout(-1, (int) (activity.getResources()
                .getDisplayMetrics().heightPixels * .88));
        web.loadUrl(entry);
    }
}
