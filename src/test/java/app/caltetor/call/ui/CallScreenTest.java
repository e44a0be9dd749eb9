/*
 * Drives one CallManager instance through a call's life and checks what CallActivity and
 * CaltetorService show at each step. Each test feeds events straight into the manager (onInvite,
 * onOffer) or clicks the activity's buttons, then reads back the views or the manager's state. The
 * manager fetched in setUp is the one the activity, the service and the assertions all read, and
 * tearDown takes it offline after every test. Status texts that change after a click are checked
 * through until with a condition rather than asserted at once.
 */
package app.caltetor.call.ui;

import static app.caltetor.call.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import app.caltetor.call.CallManager;
import app.caltetor.call.CaltetorService;
import app.caltetor.call.Prefs;
import app.caltetor.call.R;
import app.caltetor.call.TestSupport;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The in-call screen and the background service, driven by the call the manager holds. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    private CallManager cm;

    /**
     * Name and number are stored before the manager is fetched, and the service test later expects
     * that number in its ongoing notification.
     */
    @Before public void setUp() throws Exception {
        TestSupport.resetCallManager();
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        prefs.setName("Ana");
        prefs.setNumber("123456");
        cm = CallManager.get(RuntimeEnvironment.getApplication());
    }

    @After public void tearDown() { cm.stopOnline(); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static int shown(Activity a, int id) { return a.findViewById(id).getVisibility(); }

    @Test public void answeredCallConnectsTogglesAndBackHangsUp() {
        // The invite arrives before the activity is built, so the screen opens already showing the
        // incoming call, with answer buttons and no call controls.
        cm.onInvite("c1", "654321", "Bala");
        CallActivity call = Robolectric.buildActivity(CallActivity.class).setup().get();
        assertEquals("Incoming call", text(call, R.id.call_status));
        assertEquals("Bala", text(call, R.id.call_name));
        assertEquals(View.VISIBLE, shown(call, R.id.incoming_actions));
        assertEquals(View.GONE, shown(call, R.id.controls));

        // Granting the microphone first lets the accept click go on to connecting, without the
        // permission request the next test follows.
        shadowOf(call.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call.findViewById(R.id.btn_accept).performClick();
        until(() -> "Connecting…".equals(text(call, R.id.call_status)));
        assertEquals(View.VISIBLE, shown(call, R.id.controls));
        assertEquals(View.GONE, shown(call, R.id.call_timer));

        // A minimal SDP offer with one opus audio line; once the manager takes it for call c1, the
        // screen turns to Connected and shows the timer.
        cm.onOffer("c1", "v=0\nm=audio 9 UDP/TLS/RTP/SAVPF 111\na=rtpmap:111 opus/48000/2\n");
        until(() -> "Connected".equals(text(call, R.id.call_status)));
        assertEquals(View.VISIBLE, shown(call, R.id.call_timer));

        call.findViewById(R.id.btn_mute).performClick();
        until(() -> "Unmute".equals(text(call, R.id.label_mute)));
        // The speaker value is read first, so the check holds whichever way it starts.
        boolean speaker = cm.speaker();
        call.findViewById(R.id.btn_speaker).performClick();
        assertEquals(!speaker, cm.speaker());
        // Opening the keypad shows the DTMF pad in place of the avatar area.
        call.findViewById(R.id.btn_keypad).performClick();
        assertEquals(View.VISIBLE, shown(call, R.id.dtmf_pad));
        assertEquals(View.GONE, shown(call, R.id.avatar_area));

        // Back hangs up rather than only leaving: the status, the end reason "ended" and the
        // hidden controls all follow from it.
        call.onBackPressed();
        until(() -> "Call ended".equals(text(call, R.id.call_status)));
        assertEquals("ended", cm.endReason());
        assertEquals(View.GONE, shown(call, R.id.controls));
        // Advancing the main looper by 1500 ms runs the delayed work that finishes the ended call
        // screen.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(call.isFinishing());
    }

    @Test public void answeringWithoutTheMicrophoneDeclines() {
        cm.onInvite("c2", "654321", "Bala");
        CallActivity call = Robolectric.buildActivity(CallActivity.class).setup().get();
        // With the microphone denied, the accept click asks for RECORD_AUDIO instead of answering.
        shadowOf(call.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        call.findViewById(R.id.btn_accept).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(call).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the request without answering it, so the denial is delivered by hand
        // with request code 31.
        call.onRequestPermissionsResult(31, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Calls need the microphone", ShadowToast.getTextOfLatestToast());
        until(() -> "Call declined".equals(text(call, R.id.call_status)));
        assertEquals(View.GONE, shown(call, R.id.incoming_actions));
    }

    @Test public void serviceShowsTheNumberRingsDeclinesAndStops() {
        // Started with no intent and start id 1; later commands reuse the same controller with
        // start ids 2 and 3.
        ServiceController<CaltetorService> svc = Robolectric.buildService(CaltetorService.class).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Notification 41 carries the stored number and a Stop action.
        Notification ongoing = shadowOf(nm).getNotification(41);
        assertEquals("Reachable on 123456", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Stop", ongoing.actions[0].title.toString());

        cm.onInvite("c3", "654321", "Bala");
        // The invite alone posts notification 42, with a full-screen intent and Decline as its
        // first action.
        Notification ring = shadowOf(nm).getNotification(42);
        assertNotNull(ring.fullScreenIntent);
        assertEquals("Decline", ring.actions[0].title.toString());

        // A "decline" intent ends the call and removes notification 42.
        svc.withIntent(new Intent("decline")).startCommand(0, 2);
        assertEquals(CallManager.ENDED, cm.state());
        assertNull(shadowOf(nm).getNotification(42));

        // A "stop" intent makes the service stop itself and takes the relay offline.
        svc.withIntent(new Intent("stop")).startCommand(0, 3);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertTrue(!cm.relayOnline());
    }
}
