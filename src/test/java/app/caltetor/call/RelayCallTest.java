package app.caltetor.call;

import static app.caltetor.call.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.widget.TextView;

import app.caltetor.call.ui.MainActivity;
import app.caltetor.call.ui.SettingsActivity;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.AudioTrack;
import org.webrtc.PeerConnection;

/** Calls between two numbers through the local relay (caltetor.broker, mosquitto on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class RelayCallTest {
    /**
     * `a` is the singleton that activities reach through CallManager.get. `b` is a second instance
     * built directly, which get never returns.
     */
    private CallManager a, b;
    private String numberA, numberB;

    /** A second phone: the same app with its own preference files. */
    private static final class OtherPhone extends ContextWrapper {
        /**
         * Returning itself as the application context makes code that calls getApplicationContext,
         * such as Store's constructor, keep the prefixed preference names.
         */
        OtherPhone(Context base) { super(base); }
        @Override public Context getApplicationContext() { return this; }
        @Override public SharedPreferences getSharedPreferences(String name, int mode) {
            // The "other_" prefix gives the second phone's Prefs and Store their own files, so the
            // two numbers and their call logs stay apart.
            return getBaseContext().getSharedPreferences("other_" + name, mode);
        }
    }

    /** Starts Debian's mosquitto on 127.0.0.1:1883 when no relay listens there yet. */
    @BeforeClass public static void relay() throws Exception {
        // A successful connect means a broker already listens there, so nothing is started.
        try (Socket s = new Socket("127.0.0.1", 1883)) {
            return;
        } catch (IOException down) {
            // With -d the broker runs in the background, so waitFor returns soon. The sleep gives
            // it time to bind the port.
            new ProcessBuilder("mosquitto", "-d", "-p", "1883").inheritIO().start().waitFor();
            Thread.sleep(500);
        }
    }

    @Before public void setUp() throws Exception {
        TestSupport.resetCallManager();
        Application app = RuntimeEnvironment.getApplication();
        // Random numbers keep one run from meeting presence left on the broker by an earlier run.
        numberA = freshNumber();
        numberB = freshNumber();
        Prefs prefsA = new Prefs(app);
        prefsA.setName("Ana");
        prefsA.setNumber(numberA);
        a = CallManager.get(app);
        Context other = new OtherPhone(app);
        Prefs prefsB = new Prefs(other);
        prefsB.setName("Bala");
        prefsB.setNumber(numberB);
        // The constructor isn't public, so it is opened through reflection.
        Constructor<CallManager> c = CallManager.class.getDeclaredConstructor(Context.class);
        c.setAccessible(true);
        b = c.newInstance(other);
        a.startOnline();
        b.startOnline();
        // No test starts until both sides report the relay online.
        until(() -> a.relayOnline() && b.relayOnline());
    }

    @After public void tearDown() {
        // Stopping both phones lets the next setUp bring up fresh instances.
        a.stopOnline();
        b.stopOnline();
    }

    @Test public void callIsAcceptedConnectsAndHangupReachesThePeer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity uses the singleton, so its header shows A's number and presence.
        assertEquals(numberA + "  ·  Online", ((TextView) main.findViewById(R.id.header_status)).getText().toString());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Online", ((TextView) settings.findViewById(R.id.presence_text)).getText().toString());

        // The test expects an empty string when a call is placed.
        assertEquals("", a.placeCall(numberB));
        // Mute tapped while it rings.
        a.toggleMute();
        until(() -> b.state() == CallManager.IN_RINGING);
        assertEquals("Ana", b.peerName());
        b.accept();
        until(() -> a.state() == CallManager.ACTIVE && b.state() == CallManager.ACTIVE);
        // Strong, the default, can't load its models here and falls back to Standard, saying why.
        assertTrue(a.logs(), a.logs().contains("[engine] noise: mode=Standard engine=fallback: webRTC suppressor"
                + " webrtcNS=true [strong engine failed (java.io.FileNotFoundException: model_quant_1.tflite"));
        // Both log lines are checked, so the fallback to Standard is seen in the engine setup as
        // well as in the mode.
        assertTrue(a.logs().contains("[engine] noise: webrtc suppressor=true, accepted=true"));

        // The engine carries the tuned offer across, and takes the mute from ringing, unmute, speaker and DTMF.
        AudioManager am = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        Object engineA = field(a, "engine");
        // The private peer connections are read through reflection to inspect the negotiated
        // sessions.
        PeerConnection pcA = (PeerConnection) field(engineA, "pc"), pcB = (PeerConnection) field(field(b, "engine"), "pc");
        // The Opus payload parameters the offer is expected to carry: mono, in-band FEC, DTX, 24
        // kbps average, 16 kHz playback and 10 ms frames.
        String fmtp = "a=fmtp:111 stereo=0;sprop-stereo=0;useinbandfec=1;usedtx=1;maxaveragebitrate=24000;"
                + "maxplaybackrate=16000;minptime=10";
        assertTrue(pcA.getLocalDescription().description.contains(fmtp));
        assertTrue(pcB.getLocalDescription().description.contains(fmtp));
        // B's remote description equals A's local one, so the offer crosses the relay unchanged.
        assertEquals(pcA.getLocalDescription().description, pcB.getRemoteDescription().description);
        assertFalse(((AudioTrack) field(engineA, "track")).enabled());
        a.toggleMute();
        assertTrue(((AudioTrack) field(engineA, "track")).enabled());
        a.toggleSpeaker();
        assertTrue(am.isSpeakerphoneOn());
        a.sendDtmf("5");
        // tones() reports the tone queued on the first sender.
        assertEquals("5", pcA.getSenders().get(0).dtmf().tones());

        a.hangup();
        // Waits until B sees the hangup. A's end reason is then checked as "ended" and B's as
        // "peerended".
        until(() -> b.state() == CallManager.ENDED);
        assertTrue(pcA.isClosed() && pcB.isClosed());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        assertEquals("ended", a.endReason());
        assertEquals("peerended", b.endReason());
        // Index 0 is the newest row, since Store puts new rows first.
        assertEquals("out", a.store().recents().get(0).dir);
        assertEquals("in", b.store().recents().get(0).dir);
    }

    @Test public void callToANumberThatIsNotOnlineEndsOffline() {
        // Nobody has this fresh number. Idling the main looper over three seconds of scheduled
        // time runs the tasks posted within that window before the state is checked.
        assertEquals("", a.placeCall(freshNumber()));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(CallManager.ENDED, a.state());
        assertEquals("offline", a.endReason());
    }

    @Test public void callToANumberThatStoppedEndsOffline() {
        // B goes offline first. A's log mentioning B's presence marks the point at which the ended
        // state is checked.
        b.stopOnline();
        until(() -> !b.relayOnline());
        assertEquals("", a.placeCall(numberB));
        until(() -> a.logs().contains("presence: " + numberB));
        assertEquals(CallManager.ENDED, a.state());
        assertEquals("offline", a.endReason());
    }

    @Test public void declinedCallEndsDeclinedOnBothSides() {
        assertEquals("", a.placeCall(numberB));
        until(() -> b.state() == CallManager.IN_RINGING);
        b.decline();
        until(() -> a.state() == CallManager.ENDED);
        assertEquals("declined", a.endReason());
        assertEquals("declined", b.endReason());
        // A declined incoming call lands in B's log as missed.
        assertEquals("missed", b.store().recents().get(0).dir);
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // Looks only at fields declared on the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String freshNumber() {
        // 100000 plus a value in [0, 900000) always gives six digits, from 100000 to 999999.
        return String.valueOf(100000 + new Random().nextInt(900000));
    }
}
