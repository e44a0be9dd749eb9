/*
 * Drives one voice call at a time through six integer states by combining relay signalling
 * callbacks (presence, invite, accept, decline, offer, answer, hangup) with media-engine callbacks
 * (local SDP, connection state, link quality). An outgoing call goes to OUT_RINGING, waits for the
 * peer's presence, publishes an invite, and on acceptance opens the engine and creates the offer.
 * An incoming call goes to IN_RINGING, then to CONNECTING on accept, where it waits for the offer.
 * Every ending goes through finish, which removes subscriptions, the engine, the ring and the
 * timers, records a recent entry, and drops back to IDLE after a short ENDED pause. Timers run on
 * a main-looper handler, and listeners are told after each change; the state fields have no
 * locking, and only the log buffer is synchronized.
 */
package app.caltetor.call;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * The whole call brain. This is the single source of truth for "is there a
 * call, and how is it going" — the screens only render what it says.
 */
public final class CallManager implements MqttSignal.Listener, CallEngine.Listener {

    /**
     * ENDED is held for 1.6 s by finish before it reverts to IDLE, so screens can still show
     * endReason.
     */
    public static final int IDLE = 0, OUT_RINGING = 1, IN_RINGING = 2,
                            CONNECTING = 3, ACTIVE = 4, ENDED = 5;

    /**
     * The manager registers itself as this client's listener in the constructor, so relay
     * callbacks arrive from the first connect onward.
     */
    private final MqttSignal mq = new MqttSignal();
    private final Prefs prefs;
    private final Store store;
    private final Context ctx;
    /**
     * Every timeout is posted here, and cancel removes it by Runnable identity, so a pending timer
     * can only be cancelled while its field still holds it.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets a listener add or remove itself inside onCallChanged without breaking the
     * iteration in notifyChanged.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Every read and write of the log buffer synchronizes on the deque itself, and log keeps it at
     * 300 lines or fewer.
     */
    private final ArrayDeque<String> logLines = new ArrayDeque<>();

    private static CallManager inst;

    // ---- state ----
    private int state = IDLE;
    /**
     * callId becomes null only when the ENDED reset runs; an empty peerName makes peerName() fall
     * back to the number.
     */
    private String callId, peerNumber = "", peerName = "", endReason = "";
    private boolean outgoing, muted, speakerOn;
    /**
     * Wall-clock millis of the first connected report; 0 means never connected, which finish uses
     * to tell an answered incoming call from a missed one.
     */
    private long connectedAt;
    private CallEngine engine;
    /**
     * Pending handler callbacks, each cancelled and nulled by finish.
     */
    private Runnable ticker, noAnswer, presenceTimer;
    /**
     * Set by the first matching presence message of an outgoing call; onLink and both presence
     * timers check it so they do nothing once presence has arrived.
     */
    private boolean presenceSeen;
    private Quality quality;

    // ---- ringtone ----
    private Ringtone ringtone;
    private Vibrator vibrator;

    // ---- connection-setup watchdog ----
    private Runnable connectTimer;

    /**
     * Immutable snapshot of link stats; onQuality replaces the whole object on every report.
     */
    public static final class Quality {
        public final String path;
        public final int rttMs, lossPct;
        public final float jitterMs;
        Quality(String p, int r, float j, int l) { path = p; rttMs = r; jitterMs = j; lossPct = l; }
    }

    public interface Listener { void onCallChanged(); }

    /**
     * Created from the application context so the singleton does not hold an Activity;
     * synchronized so concurrent first calls still build one instance.
     */
    public static synchronized CallManager get(Context c) {
        if (inst == null) inst = new CallManager(c.getApplicationContext());
        return inst;
    }

    public static synchronized void init(Context c) { get(c); }

    private CallManager(Context c) {
        ctx = c;
        prefs = new Prefs(c);
        store = new Store(c);
        mq.setListener(this);
    }

    // =========================================================== listeners ==/

    public void addListener(Listener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    /**
     * Exceptions from each listener are swallowed so one failing screen neither stops the others
     * nor interrupts the transition that triggered the notification.
     */
    private void notifyChanged() {
        for (Listener l : listeners) {
            try { l.onCallChanged(); } catch (Throwable ignored) {}
        }
    }

    // ===================================================== read-only state ==/

    public int state() { return state; }
    public boolean outgoing() { return outgoing; }
    public boolean muted() { return muted; }
    public boolean speaker() { return speakerOn; }
    public boolean isolation() { return prefs.isolation(); }
    public String peerNumber() { return peerNumber; }
    /**
     * Before a name is known the number doubles as the display name.
     */
    public String peerName() { return peerName == null || peerName.isEmpty() ? peerNumber : peerName; }
    public String endReason() { return endReason; }
    public Quality quality() { return quality; }
    public boolean relayOnline() { return mq.isOnline(); }
    public String myNumber() { return prefs.number(); }
    public String myName() { return prefs.name(); }
    public Store store() { return store; }

    /** Elapsed talk time, computed live so the screen never has to keep its own. */
    public int seconds() {
        // Integer division truncates, so 61 999 ms after connecting gives 61; the value is 0
        // before connection and after finish clears connectedAt.
        return connectedAt == 0 ? 0 : (int) ((System.currentTimeMillis() - connectedAt) / 1000);
    }

    // ============================================================= logging ==/

    /* In-memory log, the last 300 lines, each stamped with the time of day. */
    public String logs() {
        StringBuilder sb = new StringBuilder();
        // Lines are copied under the lock so a concurrent log call cannot modify the deque
        // mid-iteration.
        synchronized (logLines) {
            for (String l : logLines) sb.append(l).append('\n');
        }
        return sb.toString();
    }

    private void log(String line) {
        // SimpleDateFormat is not thread-safe, so a fresh instance is built for each line instead
        // of being shared.
        String stamped = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + "  " + line;
        // Eviction happens after the append, so the 301st line pushes out the oldest one.
        synchronized (logLines) {
            logLines.addLast(stamped);
            while (logLines.size() > 300) logLines.removeFirst();
        }
    }

    // ===================================================== MQTT lifecycle ==/

    /** Bring the relay link up, once our own number is set. */
    public void startOnline() {
        // Without our own number there is nothing to register with the relay, so this does
        // nothing.
        if (!prefs.ready()) return;
        mq.connect(prefs.number(), prefs.name());
    }

    public void stopOnline() { mq.disconnect(); }

    /** Reconnect to the relay to refresh our own presence. */
    public void refreshPresence() {
        if (!prefs.ready()) return;
        mq.connect(prefs.number(), prefs.name());
    }

    // ====================================================== MQTT callbacks ==/

    @Override
    public void onLink(boolean up, String why) {
        log("relay " + (up ? "up" : "down") + ": " + why);
        /* If the relay comes back while we are mid-dial, resume the dial. */
        if (up && state == OUT_RINGING && !presenceSeen) {
            mq.subscribeCall(callId);           // re-arm the answer/decline topic
            mq.subscribePresence(peerNumber);   // and presence
            startPresenceWait();
        }
        notifyChanged();
    }

    @Override
    public void onPresenceBox(String box, boolean online) {
        // Presence is acted on only while dialing, only once, and only when the box equals the
        // mailbox derived from the current peer number.
        if (box == null) return;
        if (state != OUT_RINGING || presenceSeen) return;
        if (!box.equals(SignalCrypto.mailbox(peerNumber))) return;
        presenceSeen = true;
        // Stops the presence timer so it cannot end a call whose peer has already reported.
        cancel(presenceTimer); presenceTimer = null;
        if (!online) {
            log("presence: " + peerNumber + " offline");
            finish("offline");
            return;
        }
        log("presence: " + peerNumber + " online");
        // The invite is sent only after the peer reports online, and the 45 s no-answer timer
        // starts from that point.
        mq.publishInvite(peerNumber, callId, myName());
        noAnswer = () -> { if (state == OUT_RINGING) finish("noanswer"); };
        h.postDelayed(noAnswer, 45_000);
        notifyChanged();
    }

    @Override
    public void onInvite(String id, String from, String caller) {
        log("invite from " + from + " (" + id + ")");
        // Any state other than IDLE, ENDED included, counts as busy; the new caller is declined
        // and the current call is left as it is.
        if (state != IDLE) {
            // Busy. Tell them no.
            mq.publishDeclined(from, id);
            log("busy: declined " + from);
            return;
        }
        // Resets the per-call fields for a fresh incoming call; presenceSeen is only consulted on
        // the dialing side.
        callId = id;
        peerNumber = from == null ? "" : from;
        /* Prefer the contact we already know over the name in the invite. */
        String known = store.nameFor(peerNumber);
        peerName = known != null ? known : (caller == null ? "" : caller);
        outgoing = false;
        muted = false;
        connectedAt = 0;
        endReason = "";
        quality = null;
        mq.subscribeCall(callId);
        state = IN_RINGING;
        startRing();
        notifyChanged();
        /* Unanswered after 45 s counts as missed — only for this same call. */
        final String ringingId = callId;
        h.postDelayed(() -> { if (state == IN_RINGING && Objects.equals(ringingId, callId)) finish("missed"); }, 45_000);
    }

    @Override
    public void onAccepted(String id) {
        // Only a caller in OUT_RINGING reacts; a different id is ignored, while a null callId lets
        // any id through.
        if (state != OUT_RINGING || !outgoing) return;
        if (callId != null && !callId.equals(id)) return;
        log("callee accepted, starting audio");
        cancel(noAnswer); noAnswer = null;
        state = CONNECTING;
        // The engine exists only after acceptance; the offer it creates comes back through
        // onLocalSdp to be published.
        engine = new CallEngine(ctx, prefs.noiseMode(), this);
        engine.open();
        // A mute tapped while ringing carries over to the new engine.
        engine.setMuted(muted);
        engine.createOffer();     // we are the caller, we send the offer
        // The 30 s setup watchdog is cleared when the engine reports connected.
        startConnectTimer();
        speakerOn = prefs.speaker();
        engine.setSpeaker(speakerOn);
        notifyChanged();
    }

    @Override
    public void onDeclined(String id) {
        // A decline still counts after acceptance, while the call is CONNECTING.
        if (state != OUT_RINGING && state != CONNECTING) return;
        log("callee declined");
        finish("declined");
    }

    @Override
    public void onOffer(String id, String sdp) {
        // Only the callee, whose engine accept already opened, takes an offer; its answer leaves
        // through onLocalSdp.
        if (state != CONNECTING || outgoing || engine == null) return;
        if (callId != null && !callId.equals(id)) return;
        log("offer received (" + (sdp == null ? 0 : sdp.length()) + " chars)");
        engine.acceptOffer(sdp);    // we are the receiver
        speakerOn = prefs.speaker();
        engine.setSpeaker(speakerOn);
        notifyChanged();
    }

    @Override
    public void onAnswer(String id, String sdp) {
        // The caller's counterpart of onOffer; an answer arriving in any other state or for
        // another id is dropped.
        if (state != CONNECTING || !outgoing || engine == null) return;
        if (callId != null && !callId.equals(id)) return;
        log("answer received (" + (sdp == null ? 0 : sdp.length()) + " chars)");
        engine.acceptAnswer(sdp);
    }

    @Override
    public void onHangup(String id, String reason) {
        // A late hangup for an old id, or one arriving after the end, is ignored so it cannot
        // overwrite endReason.
        if (callId == null || !callId.equals(id)) return;
        if (state == IDLE || state == ENDED) return;
        log("peer hung up (" + reason + ")");
        finish("peerended");
    }

    // ============================================================ actions ==/

    /**
     * Start a call. Returns "" on success, otherwise a short code the UI turns
     * into a toast.
     */
    public String placeCall(String num) {
        // Checks run in order busy, notready, length, self; for example " 12345 " trims to five
        // characters and returns "length".
        num = num == null ? "" : num.trim();
        if (state != IDLE && state != ENDED) return "busy";
        if (!prefs.ready()) return "notready";
        if (num.length() != 6) return "length";
        if (num.equals(prefs.number())) return "self";

        // Dashes are removed and the first 16 of the 32 hex characters kept as the call id.
        callId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        peerNumber = num;
        String known = store.nameFor(num);
        peerName = known != null ? known : num;
        outgoing = true;
        muted = false;
        connectedAt = 0;
        endReason = "";
        quality = null;
        presenceSeen = false;
        state = OUT_RINGING;
        log("calling " + num + " (" + callId + ")");

        // Subscriptions are made before any presence wait so that early replies are not missed.
        mq.subscribeCall(callId);
        mq.subscribePresence(num);

        if (!mq.isOnline()) {
            log("relay offline, waiting for it to come up");
            startOnline();     // kick a connect now
            /* Give the relay 12 s to come up; onLink starts the presence wait. */
            cancel(presenceTimer);
            // If onLink fires first, startPresenceWait cancels this 12 s timer and arms the
            // shorter one.
            presenceTimer = () -> { if (state == OUT_RINGING && !presenceSeen) {
                log("relay never came up");
                finish("offline");
            } };
            h.postDelayed(presenceTimer, 12_000);
            notifyChanged();
            return "";
        }
        startPresenceWait();
        notifyChanged();
        return "";
    }

    /*
     * No presence message for the peer within 3 s means the call ends as
     * "offline".
     */
    private void startPresenceWait() {
        // Cancelling first keeps at most one presence timer pending.
        cancel(presenceTimer);
        presenceTimer = () -> { if (state == OUT_RINGING && !presenceSeen) {
            log("presence: no answer from " + peerNumber);
            finish("offline");
        } };
        h.postDelayed(presenceTimer, 3_000);
    }

    /*
     * Session setup gets 30 s; a call still connecting after that ends as
     * "failed".
     */
    private void startConnectTimer() {
        cancel(connectTimer);
        // State is checked again when the timer fires, because the call may already be active or
        // ended by then.
        connectTimer = () -> { if (state == CONNECTING) {
            log("setup timed out after 30 s with no offer/answer");
            finish("failed");
        } };
        h.postDelayed(connectTimer, 30_000);
    }

    public void accept() {
        if (state != IN_RINGING) return;
        // The ring is stopped before the acceptance goes out.
        stopRing();
        state = CONNECTING;
        log("accepted, waiting for offer");
        mq.publishAccepted(peerNumber, callId);
        startConnectTimer();
        engine = new CallEngine(ctx, prefs.noiseMode(), this);
        // No offer is created on this side; setup continues in onOffer.
        engine.open();                 // caller sends the offer, we wait
        speakerOn = prefs.speaker();
        engine.setSpeaker(speakerOn);
        notifyChanged();
    }

    public void decline() {
        if (state != IN_RINGING) return;
        stopRing();
        // The explicit decline is followed by finish, which also publishes a hangup with reason
        // "declined".
        mq.publishDeclined(peerNumber, callId);
        finish("declined");
    }

    public void hangup() {
        if (state == IDLE || state == ENDED) return;
        finish("ended");
    }

    public void toggleMute() {
        // The flag flips even without an engine; it is only pushed to an engine that already
        // exists.
        muted = !muted;
        if (engine != null) engine.setMuted(muted);
        notifyChanged();
    }

    public void toggleSpeaker() {
        speakerOn = !speakerOn;
        if (engine != null) engine.setSpeaker(speakerOn);
        notifyChanged();
    }

    public void sendDtmf(String t) {
        if (engine != null) engine.sendDtmf(t);
    }

    private void finish(String reason) {
        if (state == IDLE) return;
        // Values are captured before teardown because connectedAt and the other fields are reset
        // below; the name is read again from the store so a contact saved during the call is used.
        boolean connected = connectedAt > 0;
        int talked = seconds();
        String num = peerNumber;
        String nm = store.nameFor(num) != null ? store.nameFor(num) : peerName;
        boolean out = outgoing;
        log("call ended: " + reason + " after " + talked + "s");

        // A hangup is published for every ending that has a call id, whatever the reason.
        if (callId != null) {
            mq.publishHangup(callId, peerNumber, reason);
            mq.unsubscribeCall(callId);
        }
        if (num != null && !num.isEmpty()) mq.unsubscribePresence(num);

        if (engine != null) { engine.close(); engine = null; }
        stopRing();
        cancel(ticker); ticker = null;
        cancel(noAnswer); noAnswer = null;
        cancel(presenceTimer); presenceTimer = null;
        cancel(connectTimer); connectTimer = null;

        if (num != null && !num.isEmpty() && !"self".equals(reason) && !"length".equals(reason)) {
            // Any outgoing call is "out"; an incoming call is "in" once connected and "missed"
            // otherwise, so an incoming call declined while ringing is logged as missed.
            String dir = out ? "out" : connected ? "in" : "missed";
            store.addRecent(nm, num, dir, talked);
        }

        endReason = reason;
        connectedAt = 0;
        state = ENDED;
        notifyChanged();
        // The reset fires after 1600 ms only if still ENDED; a call placed within that window,
        // which placeCall allows, keeps its state and callId.
        h.postDelayed(() -> {
            if (state == ENDED) {
                state = IDLE;
                callId = null;
                notifyChanged();
            }
        }, 1600);
    }

    private void cancel(Runnable r) { if (r != null) h.removeCallbacks(r); }

    // ===================================================== engine callbacks ==/

    @Override
    public void onLocalSdp(String type, String sdp) {
        // The caller offers, the callee answers.
        if (callId == null) return;
        if ("offer".equals(type)) mq.publishOffer(callId, peerNumber, sdp);
        else mq.publishAnswer(callId, peerNumber, sdp);
    }

    @Override
    public void onState(int s) {
        log("engine state " + s);
        if (s == CallEngine.ST_CONNECTED) {
            cancel(connectTimer); connectTimer = null;
            // A repeated connected report keeps the first timestamp, so the talk time does not
            // restart.
            if (connectedAt == 0) connectedAt = System.currentTimeMillis();
            state = ACTIVE;
            startTicker();
            notifyChanged();
        } else if (s == CallEngine.ST_FAILED) {
            finish("failed");
        }
    }

    @Override
    public void onQuality(String path, int rtt, float jitter, int loss) {
        quality = new Quality(path, rtt, jitter, loss);
        notifyChanged();
    }

    @Override
    public void onSignalError(String msg) { log("relay error: " + msg); }

    @Override public void onLog(String msg) { log(msg); }

    private void startTicker() {
        cancel(ticker);
        // An anonymous class is used so the runnable can repost itself through this; it stops once
        // the state leaves ACTIVE, and finish also cancels it.
        ticker = new Runnable() {
            @Override public void run() {
                if (state != ACTIVE) return;
                notifyChanged();
                h.postDelayed(this, 1000);
            }
        };
        h.postDelayed(ticker, 1000);
    }

    // ================================================================ ring ==/

    private void startRing() {
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(ctx, uri);
            if (ringtone != null) {
                // Looping is set only on API 28 and up; on older devices the ringtone plays once.
                if (Build.VERSION.SDK_INT >= 28) ringtone.setLooping(true);
                ringtone.play();
            }
        } catch (Throwable t) { log("ringtone failed: " + t); }
        try {
            vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Zero delay, 700 ms on, 500 ms off; a repeat index of 0 loops the pattern from
                // its start until cancel.
                long[] pattern = {0, 700, 500};
                if (Build.VERSION.SDK_INT >= 26)
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                else vibrator.vibrate(pattern, 0);
            }
        } catch (Throwable ignored) {}
    }

    private void stopRing() {
        // Each step is guarded on its own so a failing ringtone stop still cancels the vibration;
        // nulling both fields makes a second call a no-op.
        try { if (ringtone != null && ringtone.isPlaying()) ringtone.stop(); } catch (Throwable ignored) {}
        ringtone = null;
        try { if (vibrator != null) vibrator.cancel(); } catch (Throwable ignored) {}
        vibrator = null;
    }
}
