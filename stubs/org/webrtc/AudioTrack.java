/* Stand-in for the WebRTC media engine (org.webrtc), which is native and does not run on a JVM: only the members CallEngine calls. */
package org.webrtc;

public class AudioTrack {
    private boolean enabled = true;
    private boolean disposed;

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return !disposed;
    }

    public boolean enabled() { return enabled; }

    public void dispose() { disposed = true; }
}
