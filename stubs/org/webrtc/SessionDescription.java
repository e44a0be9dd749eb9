/* Stand-in for the WebRTC media engine (org.webrtc), which is native and does not run on a JVM: only the members CallEngine calls. */
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
