/*
 * Carries call signalling over an MQTT relay: each instance owns one client, registered under the
 * local number's mailbox, and turns invite, accept, decline, offer, answer and hangup messages
 * into sealed JSON envelopes published at QoS 1. Broker work runs on a single-thread executor, so
 * connect, publish and subscribe tasks run in the order they are submitted, and every listener
 * callback is posted to the main looper. Incoming messages reach the callback cb, which routes
 * them by topic prefix, opens the envelope and dispatches on its "t" field. Publishes and
 * subscribes do nothing until connect has set a connected client.
 */
package app.caltetor.call;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public final class MqttSignal {

    /** The relay; the system property caltetor.broker points it elsewhere (a local broker). */
    public static final String BROKER = System.getProperty("caltetor.broker", "ssl://broker.hivemq.com:8883");

    /**
     * Topic prefixes: call-control messages go to the callee's mailbox plus a call id, SDP and
     * hangup go to a topic per call id, and retained presence sits at each mailbox. messageArrived
     * tells them apart with startsWith, so no prefix may be a prefix of another.
     */
    private static final String T_CALL     = "caltetor/v1/c/";
    private static final String T_SIG      = "caltetor/v1/s/";
    private static final String T_PRESENCE = "caltetor/v1/p/";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Every method runs on the main thread through post, and the callId passed in comes from the
     * message topic, not from the sealed body.
     */
    public interface Listener {
        void onLink(boolean online, String detail);
        void onSignalError(String message);
        void onInvite(String callId, String fromNumber, String name);
        void onAccepted(String callId);
        void onDeclined(String callId);
        void onOffer(String callId, String sdp);
        void onAnswer(String callId, String sdp);
        void onHangup(String callId, String reason);
        void onPresenceBox(String boxHex, boolean online);
    }

    /**
     * Main-thread handler for listener delivery, and one worker thread that runs all broker I/O in
     * order.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private Listener listener;
    /**
     * Written on the worker thread and read from callers and from broker callback threads, which
     * is why both fields are volatile.
     */
    private volatile MqttClient client;
    private volatile boolean online;

    private String myNumber = "";
    private String myName = "";

    /**
     * Call whose signalling topic connectComplete subscribes again after a reconnect; with clean
     * sessions the broker forgets subscriptions, so without this a reconnect during a call would
     * stop offer, answer and hangup delivery.
     */
    private volatile String activeCallId;

    public void setListener(Listener l) {
        listener = l;
    }

    public boolean isOnline() {
        return online;
    }

    public String myNumber() {
        return myNumber;
    }

    private String myMailbox() {
        return SignalCrypto.mailbox(myNumber);
    }

    /**
     * With the same number and a live client only the name is refreshed, and presence is
     * republished if it changed; otherwise the client is rebuilt on the worker. A null or empty
     * number is ignored.
     */
    public synchronized void connect(final String number, final String name) {
        if (number == null || number.isEmpty()) return;
        if (number.equals(myNumber) && client != null && client.isConnected()) {
            if (name != null && !name.equals(myName)) {
                myName = name; publishPresence();
            }
            return;
        }
        myName = name == null ? "" : name;
        io.execute(new Runnable() {
            @Override public void run() {
                try {
                    // The old client goes offline under its own number before the new one is set.
                    stopQuietly();
                    myNumber = number;
                    // The client id is "vx_", the mailbox, "_" and the first six characters of a
                    // random UUID, so two sessions with one number get different ids and the
                    // broker does not drop one for the other.
                    String cid = "vx_" + SignalCrypto.mailbox(number) + "_"
                            + UUID.randomUUID().toString().substring(0, 6);
                    MqttClient c = new MqttClient(BROKER, cid, new MemoryPersistence());
                    MqttConnectOptions o = new MqttConnectOptions();
                    o.setCleanSession(true);
                    o.setAutomaticReconnect(true);
                    o.setKeepAliveInterval(45);
                    o.setConnectionTimeout(15);
                    o.setMaxInflight(60);
                    // The will leaves a retained offline presence on this mailbox, so watchers see
                    // the number go offline even when the link drops without stopQuietly running.
                    o.setWill(T_PRESENCE + SignalCrypto.mailbox(number),
                            presencePayload(false), 1, true);
                    c.setCallback(cb);
                    c.connect(o);
                    // client is set only after connect returns, so tasks queued earlier see null.
                    // The '+' level matches every call id sent to this mailbox.
                    client = c;
                    c.subscribe(new String[] { T_CALL + SignalCrypto.mailbox(number) + "/+" }, new int[] {1});
                    online = true;
                    publishPresence();
                    post(new Runnable() { @Override public void run() { if (listener != null) listener.onLink(true, "relay connected"); } });
                } catch (final Throwable t) {
                    online = false;
                    post(new Runnable() { @Override public void run() { if (listener != null) listener.onLink(false, String.valueOf(t.getMessage())); } });
                }
            }
        });
    }

    public void disconnect() {
        io.execute(new Runnable() { @Override public void run() { stopQuietly(); } });
    }

    /**
     * Offline presence is published first because a deliberate disconnect does not fire the will.
     * Each step has its own try so that a failure in one still lets the rest run and leaves client
     * null.
     */
    private void stopQuietly() {
        try {
            if (client != null && client.isConnected()) {
                client.publish(T_PRESENCE + myMailbox(), presencePayload(false), 1, true);
            }
        } catch (Throwable ignored) {}
        try {
            if (client != null && client.isConnected()) client.disconnectForcibly(500, 500);
        } catch (Throwable ignored) {}
        try { if (client != null) client.close(true); } catch (Throwable ignored) {}
        client = null;
        online = false;
    }

    /**
     * Example: true gives {"v":1,"on":true}.
     */
    private byte[] presencePayload(boolean on) {
        return ("{\"v\":1,\"on\":" + on + "}").getBytes(UTF8);
    }

    private void publishPresence() {
        io.execute(new Runnable() { @Override public void run() {
            try {
                if (client == null || !client.isConnected()) return;
                MqttMessage m = new MqttMessage(presencePayload(true));
                // Retained so that a subscriber who joins later still receives the current state.
                m.setRetained(true); m.setQos(1);
                client.publish(T_PRESENCE + myMailbox(), m);
            } catch (Throwable t) { /* best effort */ }
        }});
    }

    /**
     * Sealing runs on the calling thread and only the publish is queued. The outer envelope is
     * {"v":1,"e":...} around the sealed inner JSON, which also gets v=1. Errors go to
     * onSignalError instead of being thrown, and while offline the message is dropped without a
     * report.
     */
    private void send(final String topic, final String toNumber, final String callId, final JSONObject msg) {
        try {
            msg.put("v", 1);
            final String e = SignalCrypto.seal(toNumber, callId, msg.toString());
            final byte[] env = new JSONObject().put("v", 1).put("e", e).toString().getBytes(UTF8);
            io.execute(new Runnable() { @Override public void run() {
                try {
                    if (client == null || !client.isConnected()) return;
                    MqttMessage m = new MqttMessage(env);
                    m.setQos(1);
                    client.publish(topic, m);
                } catch (Throwable t) { report("publish failed: " + t.getMessage()); }
            }});
        } catch (Throwable t) { report("seal failed: " + t.getMessage()); }
    }

    private void report(final String m) {
        post(new Runnable() { @Override public void run() { if (listener != null) listener.onSignalError(m); } });
    }

    /**
     * Invite, accept and decline go to the peer's mailbox topic with the call id as the last
     * level, which the peer's "/+" subscription matches; a JSONException from put is swallowed.
     */
    public void publishInvite(String toNumber, String callId, String fromName) {
        try { send(T_CALL + SignalCrypto.mailbox(toNumber) + "/" + callId, toNumber, callId,
                new JSONObject().put("t", "invite").put("from", myNumber)
                        .put("name", fromName == null ? "" : fromName)); } catch (Exception e) {}
    }

    public void publishAccepted(String toNumber, String callId) {
        try { send(T_CALL + SignalCrypto.mailbox(toNumber) + "/" + callId, toNumber, callId,
                new JSONObject().put("t", "accept").put("from", myNumber)); } catch (Exception e) {}
    }

    public void publishDeclined(String toNumber, String callId) {
        try { send(T_CALL + SignalCrypto.mailbox(toNumber) + "/" + callId, toNumber, callId,
                new JSONObject().put("t", "decline").put("from", myNumber)); } catch (Exception e) {}
    }

    /**
     * Offer, answer and hangup go to the call's own topic, which each side joins through
     * subscribeCall.
     */
    public void publishOffer(String callId, String toNumber, String sdp) {
        try { send(T_SIG + callId, toNumber, callId,
                new JSONObject().put("t", "offer").put("from", myNumber).put("sdp", sdp)); } catch (Exception e) {}
    }

    public void publishAnswer(String callId, String toNumber, String sdp) {
        try { send(T_SIG + callId, toNumber, callId,
                new JSONObject().put("t", "answer").put("from", myNumber).put("sdp", sdp)); } catch (Exception e) {}
    }

    public void publishHangup(String callId, String toNumber, String reason) {
        try { send(T_SIG + callId, toNumber, callId,
                new JSONObject().put("t", "hangup").put("from", myNumber)
                        .put("reason", reason == null ? "ended" : reason)); } catch (Exception e) {}
    }

    /**
     * activeCallId is set at once, so a reconnect that happens before the queued subscribe runs
     * still restores this call's topic.
     */
    public void subscribeCall(final String callId) {
        activeCallId = callId;
        io.execute(new Runnable() { @Override public void run() {
            try {
                if (client != null && client.isConnected()) client.subscribe(T_SIG + callId, 1);
            } catch (Throwable t) { report("subscribe failed: " + t.getMessage()); }
        }});
    }

    public void unsubscribeCall(final String callId) {
        // activeCallId is cleared only when it names this call, so ending an older call does not
        // drop the resubscription for a newer one.
        if (callId != null && callId.equals(activeCallId)) activeCallId = null;
        io.execute(new Runnable() { @Override public void run() {
            try { if (client != null && client.isConnected()) client.unsubscribe(T_SIG + callId); } catch (Throwable t) {}
        }});
    }

    /**
     * Updates come back through onPresenceBox keyed by mailbox string, not by number.
     */
    public void subscribePresence(final String number) {
        io.execute(new Runnable() { @Override public void run() {
            try {
                if (client != null && client.isConnected())
                    client.subscribe(T_PRESENCE + SignalCrypto.mailbox(number), 1);
            } catch (Throwable t) {}
        }});
    }

    public void unsubscribePresence(final String number) {
        io.execute(new Runnable() { @Override public void run() {
            try {
                if (client != null && client.isConnected())
                    client.unsubscribe(T_PRESENCE + SignalCrypto.mailbox(number));
            } catch (Throwable t) {}
        }});
    }

    private void post(Runnable r) { h.post(r); }

    /**
     * A missing or empty "e" returns null without a report; only an "e" that is present but fails
     * to open or parse is reported.
     */
    private JSONObject openEnvelope(String envelopeJson, String callId) {
        String e = null;
        try {
            e = new JSONObject(envelopeJson).optString("e", "");
            if (e.isEmpty()) return null;
            return new JSONObject(SignalCrypto.open(myNumber, callId, e));
        } catch (Throwable t) {
            if (e != null && !e.isEmpty()) report("could not open a sealed message: " + t.getMessage());
            return null;
        }
    }

    private final MqttCallbackExtended cb = new MqttCallbackExtended() {
        // Runs on a broker thread for the first connect and for each automatic reconnect. On the
        // first connect client may still be null, because connect() assigns it only after
        // c.connect returns, and then connect() does the subscribing itself.
        @Override public void connectComplete(boolean reconnect, String uri) {
            online = true;
            try {
                if (client != null) {
                    String c = activeCallId;
                    if (c != null) {
                        client.subscribe(new String[] {
                                T_CALL + myMailbox() + "/+", T_SIG + c }, new int[] {1, 1});
                    } else {
                        client.subscribe(new String[] { T_CALL + myMailbox() + "/+" }, new int[] {1});
                    }
                }
            } catch (Throwable t) { report("resubscribe failed: " + t.getMessage()); }
            publishPresence();
            post(new Runnable() { @Override public void run() {
                if (listener != null) listener.onLink(true, reconnect ? "relay reconnected" : "relay connected");
            }});
        }

        // Only the link state is reported; the client keeps retrying on its own because automatic
        // reconnect is on.
        @Override public void connectionLost(Throwable cause) {
            online = false;
            post(new Runnable() { @Override public void run() {
                if (listener != null) listener.onLink(false, cause == null ? "connection lost" : String.valueOf(cause.getMessage()));
            }});
        }

        @Override public void messageArrived(String topic, MqttMessage message) {
            try {
                final String raw = new String(message.getPayload(), UTF8);

                // Presence payloads are plain JSON, not sealed, and box is the mailbox part of the
                // topic. Malformed JSON falls to the outer catch and is dropped.
                if (topic.startsWith(T_PRESENCE)) {
                    final String box = topic.substring(T_PRESENCE.length());
                    final boolean on = new JSONObject(raw).optBoolean("on", false);
                    post(new Runnable() { @Override public void run() {
                        if (listener != null) listener.onPresenceBox(box, on);
                    }});
                    return;
                }

                String callId;
                if (topic.startsWith(T_CALL)) {
                    // Example: the topic caltetor/v1/c/BOX/abc gives mail "BOX/abc" and callId
                    // "abc"; without a slash the whole remainder is used.
                    String mail = topic.substring(T_CALL.length());
                    int s = mail.indexOf('/');
                    callId = s >= 0 ? mail.substring(s + 1) : mail;
                } else if (topic.startsWith(T_SIG)) {
                    callId = topic.substring(T_SIG.length());
                } else {
                    return;
                }

                final JSONObject m = openEnvelope(raw, callId);
                if (m == null) return;

                // Unknown types are ignored, and the sender's "from" reaches only onInvite.
                String t = m.optString("t", "");
                final String from = m.optString("from", "");

                if ("invite".equals(t)) {
                    final String name = m.optString("name", "");
                    post(new Runnable() { @Override public void run() {
                        if (listener != null) listener.onInvite(callId, from, name); } });
                } else if ("accept".equals(t)) {
                    post(new Runnable() { @Override public void run() {
                        if (listener != null) listener.onAccepted(callId); } });
                } else if ("decline".equals(t)) {
                    post(new Runnable() { @Override public void run() {
                        if (listener != null) listener.onDeclined(callId); } });
                } else if ("offer".equals(t)) {
                    final String sdp = m.optString("sdp", "");
                    post(new Runnable() { @Override public void run() {
                        if (listener != null) listener.onOffer(callId, sdp); } });
                } else if ("answer".equals(t)) {
                    final String sdp = m.optString("sdp", "");
                    post(new Runnable() { @Override public void run() {
                        if (listener != null) listener.onAnswer(callId, sdp); } });
                } else if ("hangup".equals(t)) {
                    final String reason = m.optString("reason", "ended");
                    post(new Runnable() { @Override public void run() {
                        if (listener != null) listener.onHangup(callId, reason); } });
                }
            } catch (Throwable t) { /* ignore malformed */ }
        }

        @Override public void deliveryComplete(IMqttDeliveryToken token) {}
    };
}
