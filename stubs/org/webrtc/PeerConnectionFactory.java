/* Stand-in for the WebRTC media engine (org.webrtc), which is native and does not run on a JVM: only the members CallEngine calls. */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioProcessingState;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        private InitializationOptions() {}

        public static Builder builder(Context ctx) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static void initialize(InitializationOptions options) {}

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private JavaAudioDeviceModule adm;

        public Builder setAudioDeviceModule(JavaAudioDeviceModule adm) {
            this.adm = adm;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(adm); }
    }

    private final JavaAudioDeviceModule adm;

    private PeerConnectionFactory(JavaAudioDeviceModule adm) { this.adm = adm; }

    public AudioProcessingState getAudioProcessingState() {
        return adm == null ? null : adm.processingState();
    }

    /**
     * The configuration is ignored in this stub, so its ICE servers, SDP semantics and gathering
     * policy have no effect, unlike WebRTC, which applies them.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration cfg, PeerConnection.Observer o) {
        return new PeerConnection(o);
    }

    public AudioSource createAudioSource(MediaConstraints c) { return new AudioSource(); }

    /**
     * The id and source are ignored in this stub, unlike WebRTC, whose track reports the given id.
     */
    public AudioTrack createAudioTrack(String id, AudioSource src) { return new AudioTrack(); }

    public void dispose() {}
}
