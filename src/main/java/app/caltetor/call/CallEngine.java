/*
 * Runs one audio-only WebRTC call and reports to its caller only through Listener callbacks.
 * open() sets the phone to communication mode, picks a noise engine, builds the audio device
 * module and factory, and adds one local audio track. The caller then calls createOffer() or
 * acceptOffer() on one side, and acceptAnswer() on the offering side with the SDP the peer sent
 * back. The local SDP is handed out once by emit(), either when ICE gathering completes or 7 s
 * after negotiation starts. Reaching CONNECTED starts a 3 s stats poll, and close() tears
 * everything down and restores the saved audio settings.
 */
package app.caltetor.call;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import app.caltetor.call.dsp.EngineChoice;
import app.caltetor.call.dsp.NoiseEngine;
import app.caltetor.call.dsp.Suppressor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DtmfSender;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Thin facade over the org.webrtc PeerConnection for a single audio call. Communicates
 * outward through Listener callbacks. One instance per call.
 */
public final class CallEngine {

    /**
     * Every callback except onLog is invoked from the main-looper handler or from an SDP observer,
     * so an implementation should not assume it is on any one thread.
     */
    public interface Listener {
        /** @param state one of ST_* below. */
        void onState(int state);

        /** @param kind "offer" or "answer"; @param sdp the local SDP with gathered candidates. */
        void onLocalSdp(String kind, String sdp);

        /** @param msg diagnostic log line. */
        void onLog(String msg);

        /** Live link quality from WebRTC stats; called ~every 3 s once connected.
         *  @param route  candidate types of the nominated pair, local -> remote
         *  @param rttMs  current round-trip time on the nominated path
         *  @param jitterMs jitter of the inbound audio
         *  @param lossPct cumulative packet-loss % of the inbound audio */
        void onQuality(String route, int rttMs, float jitterMs, int lossPct);
    }

    /**
     * State codes passed to Listener.onState; open() reports CONNECTING once the track is added,
     * and FAILED on any setup or negotiation error.
     */
    public static final int ST_CONNECTING = 1;
    public static final int ST_CONNECTED = 2;
    public static final int ST_FAILED = 3;
    public static final int ST_DISCONNECTED = 4;

    /**
     * Process-wide flag, so PeerConnectionFactory.initialize runs only on the first open() across
     * all instances.
     */
    private static boolean inited;

    private final Context ctx;
    private final int noiseMode;
    private final Listener listener;
    /**
     * Bound to the main looper; the emit timers, the stats poll and the connection-state reports
     * all run through it, and close() clears it in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PeerConnectionFactory factory;
    private PeerConnection pc;
    private AudioSource src;
    private AudioTrack track;
    /**
     * Read on the audio capture thread by MicTap and set to null there if processing throws, so
     * each buffer copies it to a local before use.
     */
    private Suppressor suppressor;
    private AudioManager am;
    private JavaAudioDeviceModule adm;
    /**
     * Audio mode and speaker state saved in open() before they are changed, and put back by
     * close().
     */
    private int oldMode;
    private boolean oldSpeaker;
    /**
     * Set once the local SDP has been passed to the listener, so the timer and the
     * gathering-complete post cannot both send it.
     */
    private boolean emitted;
    private Runnable statsTick;
    /**
     * Once true, emit and the stats tick do nothing and a second close() returns at once.
     */
    private boolean closed;

    /**
     * Taps the captured microphone buffer and runs our suppressor on it in place before
     * WebRTC encodes the audio.
     */
    private final class MicTap implements JavaAudioDeviceModule.AudioBufferCallback {
        /**
         * Grows to fit larger buffers and never shrinks; 8192 shorts covers any capture buffer up
         * to 16384 bytes without reallocating.
         */
        private short[] pcm = new short[8192];
        /**
         * Raises the capture thread to urgent-audio priority on the first buffer that is actually
         * processed, not on every call.
         */
        private boolean prioritySet;
        private boolean stereoLogged;

        @Override
        public long onBuffer(ByteBuffer buf, int audioFormat, int channelCount, int sampleRate,
                             int bytesRead, long captureTimeNs) {
            Suppressor s = suppressor;
            // The capture timestamp is always returned unchanged, so every early exit passes the
            // raw microphone audio through as captured.
            if (s == null || bytesRead <= 0 || buf == null) return captureTimeNs;
            if (audioFormat != android.media.AudioFormat.ENCODING_PCM_16BIT) return captureTimeNs;
            if (channelCount != 1) {
                // The suppressor works on mono only; multi-channel buffers pass through unchanged.
                if (!stereoLogged) {
                    stereoLogged = true;
                    log("noise: " + channelCount + " channel capture, buffer processing skipped");
                }
                return captureTimeNs;
            }
            if (!prioritySet) {
                prioritySet = true;
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            }
            // Sixteen-bit samples, so the sample count is half the byte count; for example
            // bytesRead 960 gives n = 480.
            int n = bytesRead / 2;
            if (pcm.length < n) pcm = new short[n];
            // private duplicate: never moves the caller's own position, but shares the
            // byte content, so get() copies out and put() copies back
            ByteBuffer rd = buf.duplicate();
            // The device module fills the buffer in native byte order, so the short view must use
            // the same order or every sample would be byte-swapped.
            rd.order(ByteOrder.nativeOrder());
            rd.position(0);
            rd.limit(bytesRead);
            ShortBuffer sb = rd.asShortBuffer();
            sb.get(pcm, 0, n);
            try {
                s.process(pcm, n);
            } catch (Throwable t) {
                // one bad buffer must not propagate up the pipeline; fall back to raw mic
                log("noise: buffer processing failed (" + t + "), suppression off for this call");
                // Clearing the shared field makes every later buffer take the early exit, so
                // suppression stays off for the rest of the call.
                suppressor = null;
                return captureTimeNs;
            }
            // Writes the processed samples back over the same bytes they were read from, which is
            // what WebRTC then encodes.
            sb.put(pcm, 0, n);
            return captureTimeNs;
        }
    }

    public CallEngine(Context ctx, int noiseMode, Listener listener) {
        // Keeps the application context so the engine does not hold on to an Activity for the life
        // of the call.
        this.ctx = ctx.getApplicationContext();
        this.noiseMode = noiseMode;
        this.listener = listener;
    }

    public void open() {
        try {
            if (!inited) {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                        .builder(ctx).createInitializationOptions());
                inited = true;
            }
            am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // Saved before the change below so close() can restore the user's previous audio
                // routing.
                oldMode = am.getMode();
                oldSpeaker = am.isSpeakerphoneOn();
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.setSpeakerphoneOn(false);
            }

            StringBuilder noiseLog = new StringBuilder();
            // Decides the mode, the Suppressor, and whether WebRTC's own noise suppressor should
            // run; notes from that choice come back in noiseLog.
            EngineChoice choice = NoiseEngine.create(ctx, noiseMode, noiseLog);
            suppressor = choice.suppressor;
            log("noise: mode=" + NoiseEngine.name(choice.mode)
                    + " engine=" + choice.detail
                    + " webrtcNS=" + choice.apmNoiseSuppression
                    + (noiseLog.length() > 0 ? " [" + noiseLog + "]" : ""));

            // VOICE_COMMUNICATION capture with hardware AEC on and hardware NS off.
            JavaAudioDeviceModule.Builder adb = JavaAudioDeviceModule.builder(ctx)
                    .setUseHardwareAcousticEchoCanceler(true)
                    .setUseHardwareNoiseSuppressor(false)
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            // The tap is only installed for an active suppressor, so with none the capture path
            // has no per-buffer copy at all.
            if (suppressor.active()) {
                // Our noise path runs as an AudioBufferCallback on the captured audio.
                adb.setAudioBufferCallback(new MicTap());
            }
            adm = adb.createAudioDeviceModule();
            try {
                // WebRTC's own suppressor follows the engine choice.
                boolean accepted = adm.setNoiseSuppressorEnabled(choice.apmNoiseSuppression);
                log("noise: webrtc suppressor=" + choice.apmNoiseSuppression
                        + ", accepted=" + accepted);
            } catch (Throwable t) {
                // call still works; just no APM suppression involved
                log("noise: suppressor call not supported (" + t + ")");
            }
            factory = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(adm)
                    .createPeerConnectionFactory();

            try {
                // Logs whether each APM filter is active (software / platform).
                org.webrtc.audio.AudioProcessingState a = factory.getAudioProcessingState();
                if (a != null) {
                    log("noise: apm ns active=" + a.noiseSuppression.isSoftwareActive
                            + "/" + a.noiseSuppression.isPlatformActive
                            + " aec active=" + a.echoCancellation.isSoftwareActive
                            + "/" + a.echoCancellation.isPlatformActive
                            + " agc active=" + a.autoGainControl.isSoftwareActive
                            + "/" + a.autoGainControl.isPlatformActive
                            + " hpf active=" + a.highPassFilter.isSoftwareActive
                            + "/" + a.highPassFilter.isPlatformActive);
                }
            } catch (Throwable t) {
                log("noise: audio processing state unavailable (" + t + ")");
            }

            // Public STUN servers only let each side discover its server-reflexive address; peers
            // with no direct path end in FAILED.
            List<PeerConnection.IceServer> ice = new ArrayList<>();
            ice.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
            ice.add(PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer());
            // STUN only, no TURN relay.
            PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(ice);
            cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            // Single gathering pass; the local SDP is sent once with the gathered candidates.
            cfg.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;

            // Obs receives signaling, ICE and connection changes; gathering COMPLETE triggers emit
            // and CONNECTED starts the stats poll.
            pc = factory.createPeerConnection(cfg, new Obs());
            // Returning here leaves the audio mode already switched, so the caller still needs
            // close() to restore it.
            if (pc == null) {
                log("peer connection could not be created");
                listener.onState(ST_FAILED);
                return;
            }

            // The noise-suppression constraint mirrors the engine choice, so the APM filter and
            // the device-module setting above agree.
            MediaConstraints ac = new MediaConstraints();
            ac.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            ac.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
            ac.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression",
                    choice.apmNoiseSuppression ? "true" : "false"));
            ac.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
            src = factory.createAudioSource(ac);
            track = factory.createAudioTrack("caltetor_audio", src);
            // Adds the single outgoing audio track in one stream; the m-line for it is part of
            // every offer and answer this side creates.
            pc.addTrack(track, Collections.singletonList("caltetor_stream"));

            // CONNECTING is reported only after every setup step has succeeded; any exception
            // above reports FAILED instead.
            listener.onState(ST_CONNECTING);
            log("engine open, noise=" + NoiseEngine.name(choice.mode));
        } catch (Throwable t) {
            log("open failed: " + t);
            listener.onState(ST_FAILED);
        }
    }

    public void createOffer() {
        if (pc == null) return;
        // The local description is set from the SDP after OpusTuning rewrites it, so the text
        // emitted later carries that tuning.
        pc.createOffer(new Sdp() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                pc.setLocalDescription(new Sdp() {
                    @Override
                    public void onSetFailure(String e) {
                        log("setLocal failed: " + e);
                        listener.onState(ST_FAILED);
                    }
                }, new SessionDescription(sdp.type, OpusTuning.apply(sdp.description)));
            }

            @Override
            public void onCreateFailure(String e) {
                log("createOffer failed: " + e);
                listener.onState(ST_FAILED);
            }
        }, new MediaConstraints());
        // Fallback if gathering never reports COMPLETE: after 7 s whatever candidates are in the
        // local description are sent. If it is still null then, this call does nothing.
        handler.postDelayed(this::emit, 7000);
    }

    public void acceptOffer(String sdp) {
        if (pc == null) return;
        // The answer is only created after the remote offer has been applied, so the two steps are
        // chained inside the success callback.
        pc.setRemoteDescription(new Sdp() {
            @Override
            public void onSetSuccess() {
                pc.createAnswer(new Sdp() {
                    @Override
                    public void onCreateSuccess(SessionDescription ans) {
                        pc.setLocalDescription(new Sdp() {
                            @Override
                            public void onSetFailure(String e) {
                                log("setLocal failed: " + e);
                                listener.onState(ST_FAILED);
                            }
                        }, new SessionDescription(ans.type, OpusTuning.apply(ans.description)));
                    }

                    @Override
                    public void onCreateFailure(String e) {
                        log("createAnswer failed: " + e);
                        listener.onState(ST_FAILED);
                    }
                }, new MediaConstraints());
            }

            @Override
            public void onSetFailure(String e) {
                log("setRemote(offer) failed: " + e);
                listener.onState(ST_FAILED);
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
        // Same 7 s fallback as on the offering side, since the answer is also only sent once with
        // its candidates.
        handler.postDelayed(this::emit, 7000);
    }

    /**
     * Only applies the peer's answer; no timer is needed because this side's offer has already
     * been emitted.
     */
    public void acceptAnswer(String sdp) {
        if (pc == null) return;
        pc.setRemoteDescription(new Sdp() {
            @Override
            public void onSetSuccess() {
                log("answer applied");
            }

            @Override
            public void onSetFailure(String e) {
                log("setRemote(answer) failed: " + e);
                listener.onState(ST_FAILED);
            }
        }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    private void emit() {
        // Runs at most once per call whichever trigger arrives first, and never after close().
        if (emitted || closed || pc == null) return;
        SessionDescription ld = pc.getLocalDescription();
        if (ld == null) return;
        // Set only after a description exists, so an early timer with no description leaves the
        // later gathering-complete post free to send it.
        emitted = true;
        // candidate count is a key signal: 0 srflx = STUN blocked / no network
        int host = 0, srflx = 0, relay = 0;
        // Each candidate line is counted once, checked against host, then srflx, then relay; for
        // example two host lines and one srflx line log host=2 srflx=1 relay=0.
        for (String line : ld.description.split("\n")) {
            if (line.contains(" typ host")) host++;
            else if (line.contains(" typ srflx")) srflx++;
            else if (line.contains(" typ relay")) relay++;
        }
        log("local sdp ready (" + ld.type + ") candidates host=" + host
                + " srflx=" + srflx + " relay=" + relay);
        // The type is read from the local description itself, so the offerer sends "offer" and the
        // answerer sends "answer".
        listener.onLocalSdp(ld.type == SessionDescription.Type.OFFER ? "offer" : "answer",
                ld.description);
    }

    public void setMuted(boolean muted) {
        // Muting only disables the outgoing track; capture and the suppressor keep running.
        if (track != null) track.setEnabled(!muted);
        log("muted=" + muted);
    }

    public void setSpeaker(boolean on) {
        // Uses the AudioManager saved in open(); before open() it only logs.
        if (am != null) am.setSpeakerphoneOn(on);
        log("speaker=" + on);
    }

    /**
     * Queues DTMF tones on the first sender that can insert them: 160 ms per tone,
     * 90 ms gap between tones.
     */
    public boolean sendDtmf(String digit) {
        if (pc == null) return false;
        try {
            // Uses the first sender whose DTMF sender reports it can insert, and returns that
            // queue result; no such sender, or an exception, returns false.
            for (RtpSender sender : pc.getSenders()) {
                DtmfSender dtmf = sender.dtmf();
                if (dtmf != null && dtmf.canInsertDtmf()) {
                    boolean queued = dtmf.insertDtmf(digit, 160, 90);
                    log("dtmf " + digit + " queued=" + queued);
                    return queued;
                }
            }
        } catch (Throwable t) {
            log("dtmf failed: " + t);
        }
        return false;
    }

    /** Polls getStats every 3 s: nominated candidate pair (route + RTT) and inbound audio jitter/loss. */
    private void startStats() {
        // Reschedules itself after each getStats request, so polls keep coming every 3 s until
        // close() removes it or closed is set.
        statsTick = new Runnable() {
            @Override
            public void run() {
                // Stops the chain without rescheduling once the call is closed.
                if (closed || pc == null) return;
                pc.getStats(new org.webrtc.RTCStatsCollectorCallback() {
                    @Override
                    public void onStatsDelivered(org.webrtc.RTCStatsReport report) {
                        try {
                            java.util.Map<String, org.webrtc.RTCStats> all = report.getStatsMap();
                            int rtt = -1;
                            String route = "?";
                            float jitter = -1;
                            int lossPct = -1;
                            // -1 and "?" stay as the reported values when no matching stat is
                            // found, so the listener can tell "unknown" from zero.
                            for (org.webrtc.RTCStats st : all.values()) {
                                java.util.Map<String, Object> m = st.getMembers();
                                // Only the nominated pair in the succeeded state is used; its two
                                // candidate ids are looked up in the same report to get the route
                                // types.
                                if ("candidate-pair".equals(st.getType())
                                        && Boolean.TRUE.equals(m.get("nominated"))
                                        && "succeeded".equals(String.valueOf(m.get("state")))) {
                                    Object r = m.get("currentRoundTripTime");
                                    // WebRTC reports seconds; for example 0.0425 s becomes 42.5
                                    // and rounds to 43 ms.
                                    if (r instanceof Number) rtt = (int) Math.round(((Number) r).doubleValue() * 1000.0);
                                    org.webrtc.RTCStats lc = all.get(String.valueOf(m.get("localCandidateId")));
                                    org.webrtc.RTCStats rc = all.get(String.valueOf(m.get("remoteCandidateId")));
                                    String lt = lc == null ? "?" : String.valueOf(lc.getMembers().get("candidateType"));
                                    String rt = rc == null ? "?" : String.valueOf(rc.getMembers().get("candidateType"));
                                    route = lt + "->" + rt;
                                }
                                // If several inbound audio entries exist, the last one iterated
                                // sets jitter and loss.
                                if ("inbound-rtp".equals(st.getType()) && "audio".equals(String.valueOf(m.get("kind")))) {
                                    Object j = m.get("jitter");
                                    if (j instanceof Number) jitter = ((Number) j).floatValue() * 1000f;
                                    long lost = m.get("packetsLost") instanceof Number ? ((Number) m.get("packetsLost")).longValue() : 0;
                                    long recv = m.get("packetsReceived") instanceof Number ? ((Number) m.get("packetsReceived")).longValue() : 0;
                                    // Cumulative loss over all expected packets; for example 5
                                    // lost and 95 received gives 5 * 100 / 100 = 5 %. With no
                                    // packets at all it stays -1.
                                    if (recv + lost > 0) lossPct = (int) Math.round(lost * 100.0 / (recv + lost));
                                }
                            }
                            // Reported on the thread that delivers the stats, not through the main
                            // handler.
                            listener.onQuality(route, rtt, jitter, lossPct);
                        } catch (Throwable t) {
                            log("stats parse failed: " + t);
                        }
                    }
                });
                handler.postDelayed(this, 3000);
            }
        };
        // The first poll comes 1.5 s after connecting, and the rest 3 s apart.
        handler.postDelayed(statsTick, 1500);
    }

    public void close() {
        // Idempotent; closed is set before any teardown so a concurrent timer or stats tick sees
        // it and stops.
        if (closed) return;
        closed = true;
        try {
            // Drops pending emit timers and the stats tick first, so none of them touch the
            // connection while it is being disposed.
            handler.removeCallbacksAndMessages(null);
            if (pc != null) {
                // The connection is closed and disposed before the track, source and factory it
                // was built from.
                pc.close();
                pc.dispose();
                pc = null;
            }
            if (track != null) {
                track.dispose();
                track = null;
            }
            if (src != null) {
                src.dispose();
                src = null;
            }
            if (factory != null) {
                factory.dispose();
                factory = null;
            }
            // The device module is released after the factory that used it, and the suppressor
            // after capture can no longer call into it.
            if (adm != null) { adm.release(); adm = null; }
            if (suppressor != null) {
                suppressor.close();
                suppressor = null;
            }
            // Restores the speaker and mode saved in open(), speaker first and then mode.
            if (am != null) {
                am.setSpeakerphoneOn(oldSpeaker);
                am.setMode(oldMode);
            }
        } catch (Throwable t) {
            log("close failed: " + t);
        }
        log("engine closed");
    }

    private void log(String s) {
        // Every engine log line gets a fixed "[engine] " prefix, formatted with Locale.US so the
        // output does not depend on the device language.
        listener.onLog(String.format(Locale.US, "[engine] %s", s));
    }

    /** Convenience base that ignores the callbacks a given operation doesn't need. */
    private static class Sdp implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription d) {}

        @Override
        public void onSetSuccess() {}

        @Override
        public void onCreateFailure(String s) {}

        @Override
        public void onSetFailure(String s) {}
    }

    /**
     * Only gathering and connection changes drive the call; the other events are logged or
     * ignored.
     */
    private class Obs implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState st) {
            log("signaling " + st);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState st) {
            log("ice " + st);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean r) {}

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState st) {
            log("gathering " + st);
            // Emit is posted to the main handler so it runs on the same thread as the 7 s timer
            // and the emitted flag is read there.
            if (st == PeerConnection.IceGatheringState.COMPLETE) {
                handler.post(CallEngine.this::emit);
            }
        }

        @Override
        public void onIceCandidate(IceCandidate c) {}

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] c) {}

        @Override
        public void onAddStream(MediaStream s) {}

        @Override
        public void onRemoveStream(MediaStream s) {}

        @Override
        public void onDataChannel(DataChannel dc) {}

        @Override
        public void onRenegotiationNeeded() {}

        @Override
        public void onAddTrack(RtpReceiver r, MediaStream[] s) {
            log("remote audio track received");
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState st) {
            log("connection " + st);
            // Listener state calls are made on the main thread; states other than the three
            // handled here are only logged.
            handler.post(() -> {
                if (st == PeerConnection.PeerConnectionState.CONNECTED) {
                    listener.onState(ST_CONNECTED);
                    // Starts polling on every CONNECTED report.
                    startStats();
                } else if (st == PeerConnection.PeerConnectionState.FAILED) {
                    log("connection failed: no direct path between the two networks (STUN only, no relay)");
                    listener.onState(ST_FAILED);
                }
                else if (st == PeerConnection.PeerConnectionState.DISCONNECTED) listener.onState(ST_DISCONNECTED);
            });
        }
    }
}
