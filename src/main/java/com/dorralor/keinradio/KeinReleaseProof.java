/*
 * Checks that a release description was signed by one pinned certificate. The certificate bytes
 * must hash to CERT_SHA, the version fields must be well formed, and an RSA SHA-256 signature must
 * verify over the canonical text built by payload. verify throws on any failure and returns
 * normally only on success.
 */
package com.dorralor.keinradio;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Locale;

/** Pure release-proof verifier kept free of Android objects. */
public final class KeinReleaseProof {
    private KeinReleaseProof() {}
    public static final String APP_ID = "com.dorralor.keinradio";
    public static final String CERT_SHA =
            "64a01e60aefeefb1cef43b01c7f485bd4f037975fbd42ee3cfbb26158ec458e3";

    public static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format(Locale.US, "%02x", b & 255));
        return s.toString();
    }

    public static byte[] payload(int code, String name, String sha) {
        // For example, payload(24, "1.1.22", sha) is the header, app id, 24, 1.1.22 and sha, each
        // followed by a newline.
        return ("KEIN-RELEASE-V1\n" + APP_ID + "\n" + code + "\n" + name + "\n" + sha + "\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    public static void verify(byte[] certificate, int code, String name, String sha,
            String signature) throws Exception {
        if (!CERT_SHA.equals(hex(MessageDigest.getInstance("SHA-256").digest(certificate)))) {
            throw new SecurityException("Station signing certificate is invalid");
        }
        // Names need two to four dot-separated groups of one to three digits, so 1.1.22 passes
        // while 1 and 1.2.3.4.5 fail; sha must be 64 lowercase hex digits.
        if (code < 1 || !name.matches("[0-9]{1,3}(\\.[0-9]{1,3}){1,3}") ||
                !sha.matches("[a-f0-9]{64}")) throw new SecurityException("Invalid release identity");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate)));
        verifier.update(payload(code, name, sha));
        if (!verifier.verify(Base64.getDecoder().decode(signature))) {
            throw new SecurityException("Station release signature verification failed");
        }
    }
}
