/*
 * Rewrites an SDP so that the first Opus payload type carries a fixed fmtp parameter set: mono,
 * in-band FEC, DTX, an average bitrate cap of MAX_AVERAGE_BITRATE and 16 kHz playback. An existing
 * fmtp line for that type is replaced whole; if there is none, one is inserted right after the
 * matching rtpmap line.
 */
package app.caltetor.call;

public final class OpusTuning {

    public static final int MAX_AVERAGE_BITRATE = 24000;

    private static final String OPUS_PARAMS =
            "stereo=0;sprop-stereo=0;useinbandfec=1;usedtx=1;maxaveragebitrate=" + MAX_AVERAGE_BITRATE + ";" +
            "maxplaybackrate=16000;minptime=10";

    private OpusTuning() {}

    public static String apply(String sdp) {
        if (sdp == null || sdp.isEmpty()) return sdp;
        String pt = findOpusPayloadType(sdp);
        if (pt == null) return sdp;
        String fmtpLine = "a=fmtp:" + pt;

        // Limit -1 keeps trailing empty strings so a final line break survives; lines are joined
        // back with "\n", so CRLF input comes out with LF endings.
        String[] lines = sdp.split("\r\n|\n", -1);
        StringBuilder out = new StringBuilder(sdp.length() + OPUS_PARAMS.length() + 16);
        boolean replaced = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith(fmtpLine)) {
                out.append(fmtpLine).append(' ').append(OPUS_PARAMS);
                replaced = true;
            } else {
                out.append(line);
            }
            if (i < lines.length - 1) out.append('\n');
        }
        if (!replaced) {
            String text = out.toString();
            // If no rtpmap line with lowercase "opus/48000" is found here, the original SDP is
            // returned unchanged.
            int rat = text.indexOf("a=rtpmap:" + pt + " opus/48000");
            if (rat < 0) return sdp;
            int eol = text.indexOf('\n', rat);
            if (eol < 0) {
                // Example: text ending in "a=rtpmap:111 opus/48000/2" with no newline gets
                // "\na=fmtp:111 " plus the parameters and "\n" appended.
                return text + "\n" + fmtpLine + " " + OPUS_PARAMS + "\n";
            }
            return text.substring(0, eol + 1) + fmtpLine + " " + OPUS_PARAMS + "\n"
                    + text.substring(eol + 1);
        }
        return out.toString();
    }

    // Only the first Opus rtpmap line is considered.
    private static String findOpusPayloadType(String sdp) {
        String[] lines = sdp.split("\r\n|\n", -1);
        for (String line : lines) {
            if (!line.startsWith("a=rtpmap:")) continue;
            if (!line.toLowerCase().contains("opus/48000")) continue;
            int start = "a=rtpmap:".length();
            int sp = line.indexOf(' ', start);
            // Example: "a=rtpmap:111 opus/48000/2" yields "111"; a matching line with no space
            // after the type yields null instead of checking later lines.
            if (sp > start) return line.substring(start, sp).trim();
            return null;
        }
        return null;
    }
}
