/*
 * Fetches updater resources over HTTP using only java classes. fetchText reads a 200 response of
 * at most maxBytes into a UTF-8 string. fetchApk streams a 200 response into dest, hashing every
 * byte and keeping the first four, then checks those against the zip signature and returns the
 * digest as hex. Both methods follow redirects, send no-cache headers, and disconnect in finally
 * whether they return or throw.
 */
package app.caltetor.call;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Network fetches for the in-app updater. Pure java, no android imports.
 */
public final class UpdateDownload {
    private UpdateDownload() {}

    /** GET a small text resource. Throws on anything but a small 200. */
    public static String fetchText(String url, int maxBytes, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
        c.setRequestProperty("Pragma", "no-cache");
        try {
            if (c.getResponseCode() != 200) throw new IOException("http " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int total = 0;
                // read returns -1 at end of stream, which ends the loop. total is checked before
                // the chunk is written, so with maxBytes 4096 a 4097-byte body throws on the chunk
                // that crosses the limit.
                for (int n; (n = in.read(buf)) > 0; ) {
                    total += n;
                    if (total > maxBytes) throw new IOException("response too large");
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Extends IOException so callers can tell a bad status or non-zip body apart from other I/O
     * failures and still catch both as IOException.
     */
    public static final class NotAnApk extends IOException {
        public NotAnApk(String m) { super(m); }
    }

    /**
     * Stream the APK into dest. Returns its SHA-256 (lowercase hex). Throws
     * NotAnApk if the response is not a 200 or the body is not a zip.
     */
    public static String fetchApk(String url, File dest, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
        c.setRequestProperty("Pragma", "no-cache");
        MessageDigest md;
        try { md = MessageDigest.getInstance("SHA-256"); }
        catch (Exception e) { throw new IOException("no sha-256"); }
        byte[] head = new byte[4];
        int seen = 0;
        try {
            if (c.getResponseCode() != 200) throw new NotAnApk("http " + c.getResponseCode());
            try (InputStream in = c.getInputStream();
                 FileOutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) {
                    // Only the first four body bytes go into head, and a short first read is
                    // completed by later ones. For example, reads of 2 and then 16384 bytes copy 2
                    // bytes and then 2 more.
                    if (seen < 4) {
                        int k = Math.min(4 - seen, n);
                        System.arraycopy(buf, 0, head, seen, k);
                        seen += k;
                    }
                    md.update(buf, 0, n);
                    out.write(buf, 0, n);
                }
            }
        } finally {
            c.disconnect();
        }
        // This runs after the whole body is written, so dest already holds the downloaded bytes
        // when it throws. P, K, 3, 4 is the zip local file header signature, and a body shorter
        // than four bytes fails through seen.
        if (seen < 4 || head[0] != 'P' || head[1] != 'K' || head[2] != 3 || head[3] != 4)
            throw new NotAnApk("body is not an apk");
        StringBuilder hex = new StringBuilder(64);
        // b & 0xff drops sign extension, so byte -1 prints as ff. The 32 digest bytes give 64
        // lowercase hex characters.
        for (byte b : md.digest()) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
