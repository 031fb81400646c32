// Stand-in for the KEIN radio station, which cannot be had here: our own small replacement written
// from the app's callers. Serves the station WordPress over HTTPS on loopback port 10880 and the
// stream over HTTP on loopback port 1310; carts, fingerprints, images and the APK are made here.
package com.dorralor.keinradio;

import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.security.*;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class KeinStation {
    static final String SITE = "https://radio-station.example:10880", UP = "/wp-content/uploads/kein/",
            APK = UP + "kein-radio-1.1.23.apk";
    static final int RATE = 16000;
    static final SecureRandom RNG = new SecureRandom();
    static final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final AtomicInteger host = new AtomicInteger(2);
    static final Map<String, byte[]> files = new HashMap<>();
    // id, name, routine, biography, cues split by '|', figure and headshot colours
    static final String[][] PERFORMERS = {
        {"marla-quenby", "Marla Quenby", "Laundry Day Diplomacy", "Marla Quenby is a fictional "
            + "stand-up who turns household chores into courtroom drama.",
            "My washing machine and I have an understanding.|It eats one sock a week and I stop asking questions.|"
            + "Last Tuesday it ate a whole sweater, so I called a lawyer.|He said the machine has rights too.",
            "B8323F", "E6A23C"},
        {"dewey-ostrander", "Dewey Ostrander", "Tiny Apartment Blues", "Dewey Ostrander is a fictional "
            + "comic whose houseplant is his opening act.",
            "My apartment is so small the mice walk in single file.|I bought a plant to brighten the place up.|"
            + "Now the plant pays half the rent,|and honestly it's the better roommate.",
            "2E6FB8", "3CB878"}};

    static final class Cart { byte[] pcm; double[][] frames; String json; }

    static final List<Cart> carts = new ArrayList<>();
    static String captions, release;
    static byte[] wavHeader = new byte[44];
    static long data;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance(new File(args[0]), pw);
        makeCarts(Instant.ofEpochMilli(System.currentTimeMillis()));
        for (String[] p : PERFORMERS) {
            files.put(UP + p[0] + "-figure.png", png(120, 300, p[5]));
            files.put(UP + p[0] + "-headshot.png", png(160, 160, p[6]));
        }
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(apk)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("stand-in release 1.1.23 (25) made by the local station\n".getBytes(UTF_8));
        }
        files.put(APK, apk.toByteArray());
        String sha = KeinReleaseProof.hex(MessageDigest.getInstance("SHA-256").digest(files.get(APK)));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign((PrivateKey) ks.getKey("station", pw));
        signer.update(KeinReleaseProof.payload(25, "1.1.23", sha));
        release = obj("version_code", 25, "version_name", "1.1.23", "sha256", sha,
                "signature", Base64.getEncoder().encodeToString(signer.sign()), "apk_url", SITE + APK);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer site = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 10880), 0);
        site.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer stream = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1310), 0);
        site.createContext("/", guard(KeinStation::site));
        stream.createContext("/", guard(KeinStation::stream));
        for (HttpServer s : new HttpServer[] {site, stream}) {
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("KeinStation ready");
    }

    // The carts air back to back from start; the stream repeats the pair to about ten minutes.
    static void makeCarts(Instant start) {
        StringJoiner all = new StringJoiner(",", "[", "]");
        long samples = 0;
        for (int p = 0; p < PERFORMERS.length; p++) {
            Cart c = cart(131001 + p, start.plusMillis(samples / 16), PERFORMERS[p]);
            carts.add(c);
            all.add(c.json);
            samples += c.pcm.length / 2;
        }
        captions = all.toString();
        data = (long) Math.ceil(600.0 * RATE / samples) * samples * 2;
        ByteBuffer.wrap(wavHeader).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes(UTF_8))
                .putInt((int) (36 + data)).put("WAVEfmt ".getBytes(UTF_8)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(UTF_8)).putInt((int) data);
    }

    // Each word is 2-3 gliding tones seeded from the word and its place, with a 20 ms fade and a
    // little noise; gaps keep a faint noise floor. All lengths are whole milliseconds.
    static Cart cart(int id, Instant played, String[] p) {
        Random noise = new Random(id);
        float[] s = new float[RATE * 40];
        int n = quiet(s, 0, 200, noise), index = 0;
        StringJoiner cues = new StringJoiner(",", "[", "]");
        for (String line : p[4].split("\\|")) {
            StringJoiner words = new StringJoiner(",", "[", "]");
            int cueStart = n, end = n;
            for (String w : line.split(" ")) {
                Random r = new Random(w.hashCode() * 7919L + id * 104729L + index++);
                int len = 16 * (300 + Math.min(240, 28 * w.length()) + r.nextInt(60));
                double[][] tones = new double[2 + r.nextInt(2)][];  // start Hz, end Hz, level, phase
                for (int t = 0; t < tones.length; t++) {
                    double f = 150 * Math.pow(6500 / 150.0, r.nextDouble());
                    tones[t] = new double[] {f, Math.min(6500, f * (0.75 + 0.5 * r.nextDouble())),
                            0.06 + 0.18 * r.nextDouble(), 0};
                }
                for (int i = 0; i < len; i++) {
                    double v = 0;
                    for (double[] t : tones)
                        v += t[2] * Math.sin(t[3] += 2 * Math.PI * (t[0] + (t[1] - t[0]) * i / len) / RATE);
                    s[n + i] = (float) (Math.min(1, Math.min(i, len - i) / 320.0) * v
                            + 0.004 * (noise.nextDouble() - 0.5));
                }
                words.add(obj("text", w, "start", n / 16e3, "end", (n + len) / 16e3));
                n = quiet(s, end = n + len, 60 + r.nextInt(100), noise);
            }
            cues.add(obj("start", cueStart / 16e3, "end", end / 16e3, "words", words));
            n = quiet(s, n, 250, noise);
        }
        n = quiet(s, n, (1600 - n % 1600) % 1600 / 16, noise);
        Cart c = new Cart();
        ByteBuffer pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) {
            short v = (short) Math.round(Math.max(-1, Math.min(1, s[i])) * 32767);
            pcm.putShort(v);
            s[i] = v / 32768f;
        }
        c.pcm = pcm.array();
        // The fingerprint is taken from the very samples streamed, one frame per 100 ms.
        c.frames = new double[n / 1600][];
        for (int f = 0; f < c.frames.length; f++) {
            c.frames[f] = CaptionFingerprint.feature(Arrays.copyOfRange(s, f * 1600, f * 1600 + 1600));
            for (int b = 0; b < 6; b++) c.frames[f][b] = Math.round(c.frames[f][b] * 1e3) / 1e3;
        }
        Object frames = new StringBuilder(Arrays.deepToString(c.frames).replace(" ", ""));
        String img = SITE + UP + p[0];
        c.json = obj("cart_id", id, "played_at", played.toString(), "status", "PUBLISHED",
                "source_duration_ms", n / 16, "fingerprint", new StringBuilder(obj("frames", frames)), "cues", cues,
                "performer", new StringBuilder(obj("id", p[0], "status", "READY", "canonical_name", p[1],
                "routine_title", p[2], "stage_framing", "full-standing", "biography", p[3],
                "official_website", "https://comedy-station.example/comedians/" + p[0], "cart_id", id,
                "image_url", img + "-figure.png", "headshot_url", img + "-headshot.png")));
        return c;
    }

    static int quiet(float[] s, int n, int ms, Random noise) {
        for (int i = 0; i < ms * 16; i++) s[n + i] = (float) (0.002 * (noise.nextDouble() - 0.5));
        return n + ms * 16;
    }

    static byte[] png(int w, int h, String rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        var g = img.createGraphics();
        g.setColor(new java.awt.Color(Integer.parseInt(rgb, 16)));
        g.fillOval(8, 8, w - 16, h - 16);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // Malformed form encoding answers 400; a client hanging up mid-stream just ends the exchange.
    static HttpHandler guard(HttpHandler h) {
        return x -> {
            try { h.handle(x); }
            catch (IllegalArgumentException e) { error(x, 400, "Bad request"); }
            catch (IOException gone) { }
            finally { x.close(); }
        };
    }

    static void site(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getRawPath();
        boolean get = "GET".equals(x.getRequestMethod());
        if (path.equals("/wp-admin/admin-post.php")) adminPost(x, x.getRequestMethod());
        else if (get && path.equals("/wp-json/kein/v1/captions")) send(x, 200, null, captions);
        else if (get && path.equals("/wp-json/kein/v1/release")) send(x, 200, null, release);
        else if (get && files.containsKey(path)) send(x, 200, path.endsWith(".apk")
                ? "application/vnd.android.package-archive" : "image/png", files.get(path));
        else error(x, 404, "Not found");
    }

    static void adminPost(HttpExchange x, String method) throws IOException {
        Map<String, String> f = new HashMap<>();
        String form = method.equals("POST") ? new String(x.getRequestBody().readAllBytes(), UTF_8) : x.getRequestURI().getRawQuery();
        for (String kv : String.valueOf(form).split("&")) {
            String[] pair = kv.split("=", 2);
            if (pair.length == 2) f.putIfAbsent(URLDecoder.decode(pair[0], UTF_8), URLDecoder.decode(pair[1], UTF_8));
        }
        String call = method + " " + f.get("action"), key = f.get("public_key"), state = f.get("state"),
                nonce = f.get("nonce");
        if (call.equals("GET kein_vpn_auto_prepare")) {
            if (empty(key) || empty(state)) { error(x, 400, "Missing public_key or state"); return; }
            String session = random(24);
            sessions.put(session, new String[] {key, state, nonce = random(12)});
            x.getResponseHeaders().add("Set-Cookie", "wordpress_kein_session=" + session + "; Path=/; Secure; HttpOnly");
            send(x, 200, "text/html; charset=utf-8", "<!DOCTYPE html><title>KEIN private connection</title>"
                    + "<script type=\"application/json\" id=\"kein-vpn-bootstrap\">"
                    + obj("public_key", key, "state", state, "nonce", nonce) + "</script>");
        } else if (call.equals("POST kein_vpn_auto_register")) {
            if (empty(key) || empty(state) || empty(nonce)) { error(x, 400, "Missing registration fields"); return; }
            String[] s = null;
            for (String c : String.join(";", x.getRequestHeaders().getOrDefault("Cookie", List.of())).split(";")) {
                c = c.trim();
                if (s == null && c.startsWith("wordpress_kein_session=")) s = sessions.remove(c.substring(23));
            }
            // The session is spent by this attempt whatever its outcome.
            if (s == null) error(x, 403, "Station session unavailable");
            else if (!MessageDigest.isEqual(s[2].getBytes(UTF_8), nonce.getBytes(UTF_8)))
                error(x, 403, "Invalid nonce");
            else if (!s[0].equals(key) || !s[1].equals(state)) error(x, 403, "Enrollment identity mismatch");
            else {
                String token = random(16);
                tokens.add(token);
                send(x, 200, null, obj("public_key", key, "state", state,
                        "address", "10.13.10." + host.getAndIncrement() + "/32",
                        "stream_url", "http://stream.station.example:1310/private/" + token));
            }
        } else error(x, 400, "Unknown action");
    }

    static void stream(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getRawPath();
        boolean open = path.equals("/stream"), secret = path.startsWith("/private/");
        if (!"GET".equals(x.getRequestMethod()) || !open && !secret) { error(x, 404, "Not found"); return; }
        if (secret && !tokens.contains(path.substring(9))) { error(x, 403, "Unknown stream token"); return; }
        x.getResponseHeaders().set("Content-Type", "audio/wav");
        x.sendResponseHeaders(200, 44 + data);
        OutputStream out = x.getResponseBody();
        out.write(wavHeader);
        for (long left = data; left > 0; ) for (Cart c : carts) { out.write(c.pcm); left -= c.pcm.length; }
        out.close();
    }

    static boolean empty(String s) { return s == null || s.isEmpty(); }

    static String random(int n) { byte[] b = new byte[n]; RNG.nextBytes(b); return KeinReleaseProof.hex(b); }

    // JSON object from name/value pairs; strings are escaped, numbers and JSON builders go in as is.
    static String obj(Object... kv) {
        StringJoiner o = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2)
            o.add(q(kv[i]) + ":" + (kv[i + 1] instanceof String ? q(kv[i + 1]) : kv[i + 1]));
        return o.toString();
    }

    static String q(Object s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toString().toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 32 || "<>&\u2028\u2029".indexOf(c) >= 0) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static void error(HttpExchange x, int code, String message) throws IOException {
        send(x, code, null, obj("error", message));
    }

    static void send(HttpExchange x, int code, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", type == null ? "application/json" : type);
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }
}
