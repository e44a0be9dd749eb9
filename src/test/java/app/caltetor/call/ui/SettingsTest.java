/*
 * Opens SettingsActivity, uses its rows, switches and buttons, and checks that each writes its
 * choice to Prefs, updates its value text, or starts the screen or service it names. Choices from
 * list dialogs go through choose, and theme and language changes are read after ctl.recreate, on a
 * rebuilt activity. The reset test follows the confirm dialog through to clearing Prefs, stopping
 * CaltetorService and opening onboarding.
 */
package app.caltetor.call.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import app.caltetor.call.CallManager;
import app.caltetor.call.CaltetorService;
import app.caltetor.call.Prefs;
import app.caltetor.call.R;
import app.caltetor.call.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Each settings row writes its choice to Prefs or opens what it names; reset starts over. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Prefs prefs;

    @Before public void setUp() throws Exception {
        TestSupport.resetCallManager();
        prefs = new Prefs(RuntimeEnvironment.getApplication());
        prefs.setName("Ana");
        prefs.setNumber("123456");
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Clicks an entry of the newest list dialog by index, then idles the main looper so the work
     * it posts runs before the test reads Prefs or views.
     */
    private static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    @Test public void choicesAreKeptAndRowsOpenWhatTheyName() {
        ActivityController<SettingsActivity> ctl = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity set = ctl.get();
        assertEquals("123456", text(set, R.id.number_text));
        // The service is not started in this test, and presence reads Offline.
        assertEquals("Offline", text(set, R.id.presence_text));

        set.findViewById(R.id.row_noise).performClick();
        // Noise entry 1 stores mode 1, shown as "Standard".
        choose(1);
        assertEquals(1, prefs.noiseMode());
        assertEquals("Standard", text(set, R.id.noise_value));

        ((Switch) set.findViewById(R.id.sw_speaker)).setChecked(true);
        assertTrue(prefs.speaker());

        set.findViewById(R.id.row_theme).performClick();
        choose(2);
        assertEquals(2, prefs.themeMode());
        // Theme entry 2 stores mode 2, and the rebuilt activity names it "Dark".
        set = ctl.recreate().get();
        assertEquals("Dark", text(set, R.id.theme_value));

        set.findViewById(R.id.lang_ta).performClick();
        assertEquals("ta", prefs.lang());
        // After the language changes to "ta", the rebuilt activity shows the same dark theme value
        // in Tamil.
        set = ctl.recreate().get();
        assertEquals("இருண்ட", text(set, R.id.theme_value));

        set.findViewById(R.id.row_lab).performClick();
        assertEquals(VoiceLabActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        set.findViewById(R.id.row_diag).performClick();
        AlertDialog diag = ShadowAlertDialog.getLatestAlertDialog();
        // The diagnostics dialog shows exactly the manager's log text.
        assertEquals(CallManager.get(set).logs(), shadowOf(diag).getMessage().toString());
    }

    @Test public void resetClearsStopsTheServiceAndReturnsToOnboarding() {
        SettingsActivity set = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        set.findViewById(R.id.btn_reset).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Erase your name and number and start again?", shadowOf(confirm).getMessage().toString());
        // Confirming and then idling the looper lets the reset finish before its effects are
        // checked.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // ready turns false once the name and number are erased.
        assertFalse(prefs.ready());
        // The service is sent a "stop" intent rather than being left running.
        Intent stop = shadowOf(set).getNextStartedService();
        assertEquals(CaltetorService.class.getName(), stop.getComponent().getClassName());
        assertEquals("stop", stop.getAction());
        assertEquals(OnboardingActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        assertTrue(set.isFinishing());
    }
}
