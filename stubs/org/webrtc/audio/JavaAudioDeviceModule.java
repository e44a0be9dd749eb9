/* Stand-in for the WebRTC audio device (org.webrtc.audio), which is native and does not run on a JVM: only the members CallEngine calls. */
package org.webrtc.audio;

import android.content.Context;

import java.nio.ByteBuffer;

/** Holds the capture settings; no audio is captured, so the buffer callback is never fed. */
public class JavaAudioDeviceModule {
    public interface AudioBufferCallback {
        long onBuffer(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate,
                      int bytesRead, long captureTimeNs);
    }

    public static Builder builder(Context ctx) { return new Builder(); }

    public static class Builder {
        private boolean hardwareAec;
        private boolean hardwareNs;
        private AudioBufferCallback callback;

        public Builder setUseHardwareAcousticEchoCanceler(boolean on) { hardwareAec = on; return this; }

        public Builder setUseHardwareNoiseSuppressor(boolean on) { hardwareNs = on; return this; }

        /**
         * The capture source is ignored in this stub, unlike WebRTC, which records from the source
         * given.
         */
        public Builder setAudioSource(int source) { return this; }

        public Builder setAudioBufferCallback(AudioBufferCallback cb) { callback = cb; return this; }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(hardwareAec, hardwareNs, callback);
        }
    }

    private final boolean hardwareAec;
    private final boolean hardwareNs;
    public final AudioBufferCallback callback;
    private boolean softwareNs = true;

    private JavaAudioDeviceModule(boolean aec, boolean ns, AudioBufferCallback cb) {
        hardwareAec = aec;
        hardwareNs = ns;
        callback = cb;
    }

    public boolean setNoiseSuppressorEnabled(boolean on) {
        softwareNs = on;
        return true;
    }

    public AudioProcessingState processingState() {
        return new AudioProcessingState(
                new AudioProcessingState.Filter(softwareNs, hardwareNs),
                new AudioProcessingState.Filter(!hardwareAec, hardwareAec),
                new AudioProcessingState.Filter(true, false),
                new AudioProcessingState.Filter(true, false));
    }

    /**
     * Empty in this stub, unlike WebRTC, which stops audio and frees its native resources here.
     */
    public void release() {}
}
