/*
 * Uses onboarding, the splash routing, the dialer keypad and Voice Lab the way a user would, by
 * clicking their views and reading back texts, Prefs and the activities or services they start.
 * setUp resets the call manager and opens Prefs without a name or number, so each test begins as a
 * first run unless it stores them itself. Permission results are delivered by hand through
 * onRequestPermissionsResult after Robolectric records the request. The Voice Lab test installs an
 * audio source that tearDown clears after every test.
 */
package app.caltetor.call.ui;

import static app.caltetor.call.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Onboarding, splash routing, the dialer keypad and Voice Lab, used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    private Prefs prefs;

    @Before public void setUp() throws Exception {
        TestSupport.resetCallManager();
        prefs = new Prefs(RuntimeEnvironment.getApplication());
    }

    @After public void tearDown() { ShadowAudioRecord.clearSource(); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test public void onboardingGivesAKeptNumberSharesItAndContinues() {
        OnboardingActivity onb = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // With no name typed, creating is refused with a toast and no name is stored.
        onb.findViewById(R.id.btn_create).performClick();
        assertEquals("Your name", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.name());

        ((TextView) onb.findViewById(R.id.name_input)).setText("Ana");
        // Once a name is typed, a six-digit number without a leading zero is made and the create
        // button is hidden.
        onb.findViewById(R.id.btn_create).performClick();
        String number = text(onb, R.id.number_text);
        assertTrue(number.matches("[1-9][0-9]{5}"));
        assertEquals(View.GONE, onb.findViewById(R.id.btn_create).getVisibility());
        // A second click on the hidden button still leaves the number as shown, and that number is
        // the one saved in Prefs.
        onb.findViewById(R.id.btn_create).performClick();
        assertEquals(number, prefs.number());

        // Sharing opens a chooser whose wrapped intent carries the number in its text.
        onb.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(onb).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My Caltetor number: " + number, send.getStringExtra(Intent.EXTRA_TEXT));

        // Continue opens the dialer and finishes onboarding.
        onb.findViewById(R.id.btn_continue).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(onb).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onb.isFinishing());
    }

    @Test public void laterRunsGoFromSplashToTheDialerAndStartTheService() {
        // With a name and number stored, the splash goes to the dialer instead of onboarding and
        // also starts the service.
        prefs.setName("Ana");
        prefs.setNumber("123456");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1150 ms on the main looper runs the splash's delayed routing.
        ShadowLooper.idleMainLooper(1150, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(CaltetorService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test public void keypadTakesSixDigitsAndCallsOnceTheMicrophoneIsGranted() {
        prefs.setName("Ana");
        prefs.setNumber("123456");
        // Granted beforehand, so the start's own notification request does not hold the one request Android allows at a time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup pad = main.findViewById(R.id.keypad);
        View back = main.findViewById(R.id.btn_back);
        // Seven digits are typed but the display keeps six, so the trailing 0 is dropped; '0' is
        // tile 10 and '1' to '9' are tiles 0 to 8.
        for (char c : "6543210".toCharArray()) pad.getChildAt(c == '0' ? 10 : c - '1').performClick();
        assertEquals("654321", text(main, R.id.dial_number));
        // Back removes one digit, and calling with the five left is refused with a toast.
        back.performClick();
        assertEquals("65432", text(main, R.id.dial_number));
        main.findViewById(R.id.btn_call).performClick();
        assertEquals("Numbers have six digits", ShadowToast.getTextOfLatestToast());
        // A long press on back clears the whole number and brings the hint back.
        back.performLongClick();
        assertEquals("", text(main, R.id.dial_number));
        assertEquals(View.VISIBLE, main.findViewById(R.id.dial_hint).getVisibility());

        // This number has no zero, so c - '1' alone gives each tile index.
        for (char c : "654321".toCharArray()) pad.getChildAt(c - '1').performClick();
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Without the microphone, the call button asks for it and no call starts, so the manager
        // stays IDLE.
        main.findViewById(R.id.btn_call).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(CallManager.IDLE, CallManager.get(main).state());
        // Clearing the started activities makes the next check see only what the granted result
        // starts.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Request code 11, granted, places the call: CallActivity opens and the manager rings out
        // to 654321.
        main.onRequestPermissionsResult(11, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(CallActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(CallManager.OUT_RINGING, CallManager.get(main).state());
        assertEquals("654321", CallManager.get(main).peerNumber());
        // Ends the outgoing call this test placed.
        CallManager.get(main).hangup();
    }

    @Test public void voiceLabRecordsBothTakesShowsMetricsAndAsksForTheMicrophone() {
        VoiceLabActivity lab = Robolectric.buildActivity(VoiceLabActivity.class).setup().get();
        // No microphone has been granted yet, so recording raw asks for it; the denial is then
        // delivered with request code 21.
        lab.findViewById(R.id.btn_record_raw).performClick();
        lab.onRequestPermissionsResult(21, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Calls need the microphone", text(lab, R.id.lab_status));

        shadowOf(lab.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each read fills the buffer from a running counter n, giving a repeatable waveform: n = 0
        // gives -300, and n = 1 gives 7919 % 601 = 106, less 300, so -194.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int n;
            @Override public int readInShortArray(short[] data, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++) data[off + i] = (short) (((n * 7919) % 601) - 300);
                return size;
            }
        });
        lab.findViewById(R.id.btn_record_raw).performClick();
        // While the raw take records, the clean take cannot start.
        assertFalse(lab.findViewById(R.id.btn_record_clean).isEnabled());
        until(() -> lab.findViewById(R.id.btn_play_raw).isEnabled());
        // Clean is recorded only once the raw take is ready to play.
        lab.findViewById(R.id.btn_record_clean).performClick();
        until(() -> lab.findViewById(R.id.btn_play_clean).isEnabled());

        // The metric texts are checked for their units only, not their values.
        assertTrue(text(lab, R.id.val_raw_floor).endsWith(" dBFS"));
        assertTrue(text(lab, R.id.val_reduction).endsWith(" dB"));
        assertTrue(text(lab, R.id.val_peak).contains(" dBFS  /  "));
        assertTrue(text(lab, R.id.lab_status).startsWith("Clean floor: "));
        // Playing the clean take leaves raw recording available.
        lab.findViewById(R.id.btn_play_clean).performClick();
        assertTrue(lab.findViewById(R.id.btn_record_raw).isEnabled());
    }
}
