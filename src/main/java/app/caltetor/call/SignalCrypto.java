/*
 * Derives short hashed mailbox ids from numbers, and seals and opens JSON text with AES-GCM under
 * a key hashed from two strings and SALT. seal emits base64url of the nonce followed by the
 * ciphertext and tag, and open splits that layout back apart. Both sides must pass a and b in the
 * same order to get the same key. Mailbox ids are memoized in a shared concurrent map.
 */
package app.caltetor.call;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SignalCrypto {

    private SignalCrypto() {}

    // Shared prefix for mailbox and key derivation
    private static final String SALT = "REPLACE_WITH_RELAY_SALT";
    /**
     * An uncached mailbox call costs 60001 SHA-256 digests: one over the salted string, then 60000
     * rounds over the previous digest.
     */
    private static final int MAILBOX_ROUNDS = 60000;
    private static final char[] B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
    /**
     * Caches results so the rounds run once per distinct number; two threads racing on a new
     * number may both compute it and put the same value.
     */
    private static final ConcurrentHashMap<String, String> MAILBOX_CACHE =
            new ConcurrentHashMap<>();

    public static String mailbox(String number) {
        // Null or empty input returns "" without hashing or caching.
        if (number == null || number.isEmpty()) return "";
        String cached = MAILBOX_CACHE.get(number);
        if (cached != null) return cached;
        byte[] h = sha256(SALT + "|mb|" + number);
        for (int i = 0; i < MAILBOX_ROUNDS; i++) h = sha256(h);
        // Keeps the first 10 digest bytes, giving a 20-character lowercase hex id.
        String out = hex(h, 10);
        MAILBOX_CACHE.put(number, out);
        return out;
    }

    private static byte[] sha256(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] key(String a, String b) {
        // Order matters: key("x","y") hashes "...|k|x|y", which differs from key("y","x"); the
        // 32-byte digest yields an AES-256 key.
        return sha256(SALT + "|k|" + a + "|" + b);
    }

    public static String seal(String a, String b, String json) throws Exception {
        // A fresh random 12-byte nonce per call is stored in front of the ciphertext so open can
        // recover it.
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(a, b), "AES"),
                new GCMParameterSpec(128, nonce));
        // doFinal appends the 128-bit tag, so 20 bytes of JSON become 12 + 20 + 16 = 48 bytes
        // before encoding.
        byte[] ct = c.doFinal(json.getBytes("UTF-8"));
        byte[] out = new byte[nonce.length + ct.length];
        System.arraycopy(nonce, 0, out, 0, nonce.length);
        System.arraycopy(ct, 0, out, nonce.length, ct.length);
        return b64(out);
    }

    public static String open(String a, String b, String blob) throws Exception {
        byte[] data = unb64(blob);
        if (data.length < 13) throw new IllegalArgumentException("short payload");
        byte[] nonce = new byte[12];
        System.arraycopy(data, 0, nonce, 0, 12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(a, b), "AES"),
                new GCMParameterSpec(128, nonce));
        // doFinal checks the tag over everything after the nonce and throws if a, b or the data do
        // not match.
        byte[] pt = c.doFinal(data, 12, data.length - 12);
        return new String(pt, "UTF-8");
    }

    static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n && i < b.length; i++) s.append(String.format("%02x", b[i] & 0xff));
        return s.toString();
    }

    // ── Tiny, dependency-free base64url ─────────────────────────
    public static String b64(byte[] d) {
        StringBuilder s = new StringBuilder();
        int i = 0;
        // Each 3 bytes pack into 24 bits and become 4 characters; no '=' padding is written.
        for (; i + 2 < d.length; i += 3) {
            int n = ((d[i] & 0xff) << 16) | ((d[i + 1] & 0xff) << 8) | (d[i + 2] & 0xff);
            s.append(B64[(n >> 18) & 63]).append(B64[(n >> 12) & 63])
                    .append(B64[(n >> 6) & 63]).append(B64[n & 63]);
        }
        // One leftover byte adds 2 characters and two add 3, so 49 bytes give 64 + 2 = 66
        // characters.
        int rem = d.length - i;
        if (rem == 1) {
            int n = (d[i] & 0xff) << 16;
            s.append(B64[(n >> 18) & 63]).append(B64[(n >> 12) & 63]);
        } else if (rem == 2) {
            int n = ((d[i] & 0xff) << 16) | ((d[i + 1] & 0xff) << 8);
            s.append(B64[(n >> 18) & 63]).append(B64[(n >> 12) & 63]).append(B64[(n >> 6) & 63]);
        }
        return s.toString();
    }

    public static byte[] unb64(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '=') end--;
        // Six bits per character, rounded down: 66 characters give 49 bytes.
        byte[] out = new byte[end * 3 / 4];
        int oi = 0, buf = 0, bits = 0;
        for (int i = 0; i < end; i++) {
            int v = idx(s.charAt(i));
            if (v < 0) throw new IllegalArgumentException("bad base64");
            buf = (buf << 6) | v;
            bits += 6;
            // A byte is emitted once 8 bits are buffered; fewer than 8 leftover bits at the end
            // are dropped.
            if (bits >= 8) {
                bits -= 8;
                out[oi++] = (byte) ((buf >> bits) & 0xff);
            }
        }
        if (oi == out.length) return out;
        byte[] trimmed = new byte[oi];
        System.arraycopy(out, 0, trimmed, 0, oi);
        return trimmed;
    }

    private static int idx(char c) {
        // Accepts the base64url table plus '+' and '/', so standard base64 also decodes; any other
        // character returns -1.
        for (int i = 0; i < B64.length; i++) if (B64[i] == c) return i;
        if (c == '+') return 62;
        if (c == '/') return 63;
        return -1;
    }
}
