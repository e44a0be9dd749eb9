/* Stand-in for the WebRTC media engine (org.webrtc), which is native and does not run on a JVM: only the members CallEngine calls. */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription d);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
