/* Stand-in for the WebRTC audio device (org.webrtc.audio), which is native and does not run on a JVM: only the members CallEngine calls. */
package org.webrtc.audio;

public class AudioProcessingState {
    public static class Filter {
        public final boolean isSoftwareActive;
        public final boolean isPlatformActive;

        public Filter(boolean software, boolean platform) {
            isSoftwareActive = software;
            isPlatformActive = platform;
        }
    }

    public final Filter noiseSuppression;
    public final Filter echoCancellation;
    public final Filter autoGainControl;
    public final Filter highPassFilter;

    public AudioProcessingState(Filter ns, Filter aec, Filter agc, Filter hpf) {
        noiseSuppression = ns;
        echoCancellation = aec;
        autoGainControl = agc;
        highPassFilter = hpf;
    }
}
