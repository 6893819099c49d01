/*
 * Stand-in weather service, part: launch and account (issue 3). A plain stand-in, not the real
 * service: the app config (help URL) and its help page, a rotating ad and its generated image,
 * and accounts with sessions kept in memory (register, verify login).
 */
package wxstub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;


import wxstub.WxService.Reply;

import static wxstub.WxService.status;

/**
 * Serves the launch and account routes from memory in this process. The help page and config are
 * fixed text. Ads rotate through three canned texts with solid-colour banners. Accounts are kept
 * as SHA-256 hashes of id and password in a static map. Session tokens are 16 random bytes in hex,
 * also held in memory with no expiry or logout, so a restart forgets every account and session.
 */
class Accounts {
    private static final Map<String, String> passwordHashes = new ConcurrentHashMap<>();
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final AtomicInteger adsServed = new AtomicInteger();
    private static final SecureRandom random = new SecureRandom();
    private static final String[] AD_TEXTS = {"Storm season: stay alert", "Plan your weekend with MyWx", "Radar on the go"};

    static void register() {
        WxService.serve("/config_data", (p, ex) -> Reply.json(
                "{\"data\":{\"URL_web_help\":\"" + WxService.base() + "/help?version=" + p.getOrDefault("version", "") + "\"}}"));
        WxService.serve("/help", (p, ex) -> Reply.text("text/html", "<html><body><h2>MyWx help, version "
                + WxService.esc(p.getOrDefault("version", "?")) + "</h2><p>Current: your saved places with their conditions; tap a row for details.</p>"
                + "<p>Menu Find adds a place; long press a row to delete it. Map: layers, loop, zoom.</p>"
                + "<p>Sign in to keep your places on every phone.</p></body></html>"));
        WxService.serve("/android_ads", (p, ex) -> {
            int n = adsServed.getAndIncrement() % AD_TEXTS.length;
            return Reply.text("text/xml", "<ads><ad id=\"" + n + "\"><text>" + AD_TEXTS[n] + "</text><image_url>"
                    + WxService.base() + "/ad_image?ad=" + n + "&amp;width=320&amp;height=50</image_url></ad></ads>");
        });
        WxService.serve("/ad_image", (p, ex) -> png(Integer.parseInt(p.getOrDefault("width", "320")),
                Integer.parseInt(p.getOrDefault("height", "50")), Integer.parseInt(p.getOrDefault("ad", "0"))));
        WxService.serve("/verify_login", (p, ex) -> {
            String id = p.getOrDefault("idtoken", "");
            if (id.isEmpty() || !hash(id, p.getOrDefault("password", "")).equals(passwordHashes.get(id)))
                return status("DB201", "The id or the password is wrong.");
            return session(id);
        });
        WxService.serve("/register", (p, ex) -> {
            String id = p.getOrDefault("idtoken", "").trim();
            String password = p.getOrDefault("password", "");
            if (id.isEmpty() || password.isEmpty()) return status("DB200", "An id and a password are needed.");
            if (passwordHashes.putIfAbsent(id, hash(id, password)) != null)
                return status("DB202", "The id " + id + " is taken; choose another.");
            return session(id);
        });
    }

    /** The account (id) that a session token was handed out to, or null. */
    static String accountOf(String token) {
        return token == null ? null : sessions.get(token);
    }

    private static Reply session(String id) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        sessions.put(token, id);
        return Reply.json("{\"root\":[{\"statusCode\":\"DB100\",\"sessionToken\":\"" + token + "\"}]}");
    }

    private static String hash(String id, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((id + "\n" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain generated banner: one solid colour per ad. */
    private static Reply png(int width, int height, int ad) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Color[] colours = {new Color(0x2a6fdb), new Color(0x2e9e4f), new Color(0xd9822b)};
        int rgb = colours[Math.floorMod(ad, colours.length)].getRGB();
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        return Reply.png(image);
    }
}
