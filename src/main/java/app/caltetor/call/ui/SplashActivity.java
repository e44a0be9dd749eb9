/*
 * Shows the version line and fades and scales the logo in. After a fixed delay it sends the user
 * to the main screen or to onboarding, depending on whether the saved preferences report ready,
 * and in the ready case also starts the background service.
 */
package app.caltetor.call.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import app.caltetor.call.AppVersion;
import app.caltetor.call.Prefs;
import app.caltetor.call.R;
import app.caltetor.call.CaltetorService;

public class SplashActivity extends CaltetorActivity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_splash);

        ((TextView) findViewById(R.id.version)).setText(AppVersion.LINE);

        // Minimal brand reveal: the mark fades and settles into place.
        View logo = findViewById(R.id.logo_wrap);
        logo.setAlpha(0f);
        logo.setScaleX(0.88f);
        logo.setScaleY(0.88f);
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(700)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        // The 1150 ms delay outlasts the 700 ms logo animation, so routing happens only after the
        // mark has settled.
        new Handler(Looper.getMainLooper()).postDelayed(this::route, 1150);
    }

    private void route() {
        Prefs prefs = new Prefs(this);
        Intent next = prefs.ready()
                ? new Intent(this, MainActivity.class)
                : new Intent(this, OnboardingActivity.class);
        startActivity(next);
        if (prefs.ready()) {
            try { startService(new Intent(this, CaltetorService.class)); } catch (Throwable ignored) { }
        }
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }
}
