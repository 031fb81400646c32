package com.dorralor.keinradio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.function.Consumer;

/**
 * Private mode: the station registers this device's public key and assigns it an address and a
 * private stream. The VPN tunnel itself belongs to the device.
 */
public final class KeinVpn {
    static final String PREFS = "kein_private_vpn";
    private static Context app;

    private KeinVpn() {}

    static void init(Context context) { app = context.getApplicationContext(); }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean isPrivate(Context context) {
        return prefs(context).getBoolean("private_enabled", false);
    }

    /** The private stream address that the station's registration gave, in private mode. */
    static String streamUrl() {
        return isPrivate(app) ? prefs(app).getString("stream_url", "") : RadioPlaybackService.STREAM_URL;
    }

    static void requireConnected(Context context) throws IOException {
        if (!isPrivate(context)) return;
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities caps = manager.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return;
        }
        throw new IOException("Private connection not connected: turn on the KEIN VPN");
    }

    /**
     * Off clears the flag. On registers the device key, made once and kept, with the station;
     * done gets null on success or KeinEnrollment's message, and public mode stays on an error.
     */
    static void setPrivate(Activity activity, boolean on, Consumer<String> done) {
        SharedPreferences p = prefs(activity);
        if (!on) { p.edit().putBoolean("private_enabled", false).apply(); done.accept(null); return; }
        String publicKey = p.getString("public_key", null);
        if (publicKey == null) {
            try {
                KeyPair pair = KeyPairGenerator.getInstance("EC").generateKeyPair();
                publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
                p.edit().putString("public_key", publicKey).putString("private_key",
                        Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP)).apply();
            } catch (Exception ex) { done.accept(ex.getMessage()); return; }
        }
        KeinEnrollment.begin(activity, publicKey, (response, error) -> {
            if (error == null) p.edit().putString("address", response.optString("address"))
                    .putString("stream_url", response.optString("stream_url"))
                    .putBoolean("private_enabled", true).apply();
            done.accept(error);
        });
    }
}
