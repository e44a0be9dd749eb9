/* Stand-in for the WebRTC media engine (org.webrtc), which is native and does not run on a JVM: only the members CallEngine calls. */
package org.webrtc;

public class DtmfSender {
    private final StringBuilder tones = new StringBuilder();

    public boolean canInsertDtmf() { return true; }

    /** Accepts the digits of the DTMF alphabet and queues them. */
    public boolean insertDtmf(String digits, int duration, int interToneGap) {
        if (digits == null || !digits.matches("[0-9A-Da-d*#,]*")) return false;
        tones.append(digits);
        return true;
    }

    public String tones() { return tones.toString(); }
}
