/*
 * Plays a first start from the splash screen without setting a name or number, checks the version
 * line and that the splash hands over to onboarding, then prints every visible text on the
 * onboarding screen. texts walks the view tree depth-first to collect those lines; the printout
 * carries no assertion.
 */
package app.caltetor.call.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.caltetor.call.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


/** Starts the app as the launcher does and prints the screen it reaches and what it shows. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunGoesFromSplashToOnboarding() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals("v1.0.10  \u00b7  on-device isolation",
                ((TextView) splash.get().findViewById(R.id.version)).getText().toString());
        // Advancing the main looper by 1150 ms runs the splash's delayed hand-off.
        ShadowLooper.idleMainLooper(1150, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());

        // Built from the intent the splash started, so onboarding opens as it would after the
        // splash.
        Activity screen = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        StringBuilder shown = new StringBuilder();
        texts(screen.getWindow().getDecorView(), shown);
        System.out.println("Reached " + screen.getClass().getSimpleName() + ", showing:" + shown);
    }

    /**
     * Appends each visible TextView's text, or its hint when the text is empty, as an indented new
     * line; an empty field with hint "Your name" adds "\n  Your name". A view that is not VISIBLE
     * returns at once, so the whole subtree under a hidden group is skipped as well.
     */
    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) out.append("\n  ").append(s);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
