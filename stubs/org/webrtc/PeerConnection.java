/* Stand-in for the WebRTC media engine (org.webrtc), which is native and does not run on a JVM: only the members CallEngine calls. */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the two descriptions: setting the local one completes ICE gathering (one host
 * candidate), and having both reports CONNECTED. Callbacks run on the calling thread.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState st);
        void onIceConnectionChange(IceConnectionState st);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState st);
        void onIceCandidate(IceCandidate c);
        void onIceCandidatesRemoved(IceCandidate[] c);
        void onAddStream(MediaStream s);
        void onRemoveStream(MediaStream s);
        void onDataChannel(DataChannel dc);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver r, MediaStream[] s);
        void onConnectionChange(PeerConnectionState st);
    }

    public static class IceServer {
        public final String uri;

        private IceServer(String uri) { this.uri = uri; }

        public static Builder builder(String uri) { return new Builder(uri); }

        public static class Builder {
            private final String uri;

            private Builder(String uri) { this.uri = uri; }

            public IceServer createIceServer() { return new IceServer(uri); }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private static final String CANDIDATE = "a=candidate:1 1 udp 2122260223 127.0.0.1 9 typ host";

    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private boolean closed;

    PeerConnection(Observer observer) { this.observer = observer; }

    /**
     * The track and stream ids are ignored, so the returned sender holds no track, unlike WebRTC,
     * whose sender carries the added track.
     */
    public RtpSender addTrack(AudioTrack track, List<String> streamIds) {
        RtpSender s = new RtpSender();
        senders.add(s);
        return s;
    }

    public List<RtpSender> getSenders() { return Collections.unmodifiableList(senders); }

    /**
     * The constraints are ignored in this stub, unlike WebRTC, which applies them to the offer it
     * builds; the SDP here is a fixed Opus audio section.
     */
    public void createOffer(SdpObserver o, MediaConstraints c) { create(o, SessionDescription.Type.OFFER); }

    public void createAnswer(SdpObserver o, MediaConstraints c) {
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            o.onCreateFailure("no remote offer");
            return;
        }
        create(o, SessionDescription.Type.ANSWER);
    }

    private void create(SdpObserver o, SessionDescription.Type type) {
        if (closed) { o.onCreateFailure("closed"); return; }
        o.onCreateSuccess(new SessionDescription(type, "v=0\n"
                + "o=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\n"
                + "s=-\nt=0 0\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\n"
                + "c=IN IP4 0.0.0.0\n"
                + "a=mid:0\n" + (senders.isEmpty() ? "a=recvonly\n" : "a=sendrecv\n")
                + "a=rtpmap:111 opus/48000/2\n"
                + "a=fmtp:111 minptime=10;useinbandfec=1\n"));
    }

    public void setLocalDescription(SdpObserver o, SessionDescription d) {
        if (closed || d == null || d.description == null || !d.description.contains("m=audio")) {
            o.onSetFailure("bad local description");
            return;
        }
        local = new SessionDescription(d.type, d.description + CANDIDATE + "\n");
        o.onSetSuccess();
        observer.onSignalingChange(remote == null ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(new IceCandidate());
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        // ICE goes straight to CONNECTED once both descriptions are set, with no CHECKING state
        // and no connectivity checks, unlike WebRTC, which reports CONNECTED only after a
        // candidate pair succeeds.
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver o, SessionDescription d) {
        if (closed || d == null || d.description == null || !d.description.contains("m=audio")) {
            o.onSetFailure("bad remote description");
            return;
        }
        remote = d;
        o.onSetSuccess();
        observer.onSignalingChange(local == null ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        observer.onAddTrack(new RtpReceiver(), new MediaStream[0]);
        connectIfReady();
    }

    private void connectIfReady() {
        if (local == null || remote == null) return;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    public SessionDescription getLocalDescription() { return local; }

    public SessionDescription getRemoteDescription() { return remote; }

    /** Reports the host pair once connected, and the inbound audio stream with nothing lost. */
    public void getStats(RTCStatsCollectorCallback cb) {
        Map<String, RTCStats> all = new HashMap<>();
        if (local != null && remote != null) {
            Map<String, Object> host = new HashMap<>();
            host.put("candidateType", "host");
            all.put("L1", new RTCStats("local-candidate", host));
            all.put("R1", new RTCStats("remote-candidate", host));
            Map<String, Object> pair = new HashMap<>();
            pair.put("nominated", true);
            pair.put("state", "succeeded");
            pair.put("currentRoundTripTime", 0.0);
            pair.put("localCandidateId", "L1");
            pair.put("remoteCandidateId", "R1");
            all.put("P1", new RTCStats("candidate-pair", pair));
            Map<String, Object> in = new HashMap<>();
            in.put("kind", "audio");
            in.put("jitter", 0.0);
            in.put("packetsLost", 0L);
            in.put("packetsReceived", 0L);
            all.put("I1", new RTCStats("inbound-rtp", in));
        }
        cb.onStatsDelivered(new RTCStatsReport(all));
    }

    public void close() {
        if (closed) return;
        closed = true;
        observer.onSignalingChange(SignalingState.CLOSED);
        observer.onConnectionChange(PeerConnectionState.CLOSED);
    }

    public boolean isClosed() { return closed; }

    public void dispose() { close(); }
}
