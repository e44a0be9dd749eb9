/*
 * Opens each screen with a stored name and number and checks that its layout inflates and shows
 * its texts, first in English with the default theme, then with Tamil and theme mode 2 stored in
 * Prefs before the screen is built. Keypad grids are counted rather than read tile by tile.
 */
package app.caltetor.call.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridLayout;
import android.widget.TextView;

import app.caltetor.call.AppVersion;
import app.caltetor.call.Prefs;
import app.caltetor.call.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each screen inflates its layout from res/ and shows its texts, in English and light or in Tamil and dark. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Prefs prefs;

    @Before public void setUp() {
        prefs = new Prefs(RuntimeEnvironment.getApplication());
        prefs.setName("Ana");
        prefs.setNumber("123456");
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test public void everyScreenOpensWithItsTexts() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The header starts with the stored number.
        assertTrue(text(main, R.id.header_status).startsWith("123456"));
        assertEquals("Keypad", text(main, R.id.label_keypad));
        assertEquals(12, ((GridLayout) main.findViewById(R.id.keypad)).getChildCount());

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Ana", text(settings, R.id.name));
        assertEquals(AppVersion.LINE, text(settings, R.id.version_text));
        // "Strong" is the noise label shown when no noise choice has been stored.
        assertEquals("Strong", text(settings, R.id.noise_value));

        Activity lab = Robolectric.buildActivity(VoiceLabActivity.class).setup().get();
        assertEquals("Record raw", text(lab, R.id.btn_record_raw));

        // CallActivity is opened with no call in the manager and still inflates its DTMF pad and
        // End button.
        Activity call = Robolectric.buildActivity(CallActivity.class).setup().get();
        assertEquals(12, ((GridLayout) call.findViewById(R.id.dtmf_pad)).getChildCount());
        assertEquals("End", text(call, R.id.btn_end));
    }

    @Test public void tamilAndDarkReachTheScreens() {
        // Both choices are stored before MainActivity is built, so they apply from its first
        // inflation.
        prefs.setLang("ta");
        prefs.setThemeMode(2);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("விசைப்பலகை", text(main, R.id.label_keypad));
        // With theme mode 2 the surface colour resolves to this value rather than the light one.
        assertEquals(0xFF111614, main.getColor(R.color.surface));
    }
}
