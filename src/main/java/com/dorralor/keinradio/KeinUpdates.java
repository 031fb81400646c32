package com.dorralor.keinradio;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/** The station's signed release manifest, and the install of a verified release. */
final class KeinUpdates {
    static final String RELEASE = "https://radio-station.example:10880/wp-json/kein/v1/release";

    private KeinUpdates() {}

    static final class Available {
        final int versionCode; final String versionName, sha256, apkUrl;
        Available(int versionCode, String versionName, String sha256, String apkUrl) {
            this.versionCode = versionCode; this.versionName = versionName;
            this.sha256 = sha256; this.apkUrl = apkUrl;
        }
    }

    /** Returns the release only once KeinReleaseProof accepts it; otherwise this throws. */
    static Available check(Context context) throws Exception {
        JSONObject release = new JSONObject(new String(fetch(RELEASE, 65536), StandardCharsets.UTF_8));
        byte[] certificate;
        try (InputStream in = context.getResources().openRawResource(R.raw.kein_release_cert)) {
            certificate = in.readAllBytes();
        }
        Available update = new Available(release.getInt("version_code"),
                release.getString("version_name"), release.getString("sha256"),
                release.getString("apk_url"));
        KeinReleaseProof.verify(certificate, update.versionCode, update.versionName, update.sha256,
                release.getString("signature"));
        return update;
    }

    static boolean newer(Context context, Available update) {
        return update != null && update.versionCode > BuildConfig.VERSION_CODE;
    }

    /**
     * Downloads the verified APK, checks it against the verified sha and commits it to a
     * PackageInstaller session whose statuses go to KeinInstallReceiver.
     */
    static void install(Context context, Available update) throws Exception {
        byte[] apk = fetch(update.apkUrl, 200 << 20);
        if (!update.sha256.equals(KeinReleaseProof.hex(
                MessageDigest.getInstance("SHA-256").digest(apk))))
            throw new SecurityException("Downloaded update does not match the verified release");
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(KeinReleaseProof.APP_ID);
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (OutputStream out = session.openWrite("kein-radio.apk", 0, apk.length)) {
                out.write(apk);
                session.fsync(out);
            }
            // Mutable, so that the installer can add its status extras.
            session.commit(PendingIntent.getBroadcast(context, id,
                    new Intent(context, KeinInstallReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }

    /** GETs url and returns its body, refusing a non-200 answer or one over limit bytes. */
    static byte[] fetch(String url, int limit) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(12000); c.setReadTimeout(30000);
            if (c.getResponseCode() != 200) throw new IOException("Station HTTP " + c.getResponseCode());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) != -1) {
                    if (body.size() + n > limit) throw new IOException("Station response too large");
                    body.write(buf, 0, n);
                }
            }
            return body.toByteArray();
        } finally { c.disconnect(); }
    }
}
