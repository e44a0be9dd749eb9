/*
 * Settings: profile, relay presence, call audio (noise mode, speaker default), look (theme and
 * language), tools (Voice Lab, diagnostics log, notice), updates, version, about and reset. Each
 * row writes straight to Prefs; theme and language recreate the screen so they show at once.
 */
package app.caltetor.call.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import app.caltetor.call.AppVersion;
import app.caltetor.call.CallManager;
import app.caltetor.call.CaltetorService;
import app.caltetor.call.Prefs;
import app.caltetor.call.R;
import app.caltetor.call.UpdateChecker;

/**
 * Every control writes to Prefs as soon as it changes; there is no save step.
 */
public class SettingsActivity extends CaltetorActivity {
    /** Indexed by Prefs noise mode and theme mode. */
    private static final int[] NOISE = {R.string.noise_off, R.string.noise_standard, R.string.noise_strong};
    /**
     * The stored noise and theme modes index these arrays directly, so those prefs must stay
     * within 0..2.
     */
    private static final int[] THEME = {R.string.theme_system, R.string.theme_light, R.string.theme_dark};

    private Prefs prefs;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_settings);
        prefs = new Prefs(this);
        // The shared call manager supplies the relay presence shown here and the diagnostics log.
        CallManager cm = CallManager.get(this);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.name)).setText(prefs.name());
        ((TextView) findViewById(R.id.number_text)).setText(prefs.number());
        ((TextView) findViewById(R.id.presence_text)).setText(cm.relayOnline() ? R.string.online : R.string.offline);

        ((TextView) findViewById(R.id.noise_value)).setText(NOISE[prefs.noiseMode()]);
        // The dialog opens on the stored mode. A pick is saved and the label updated in place,
        // with no recreate.
        findViewById(R.id.row_noise).setOnClickListener(v -> pick(R.string.noise_pick, NOISE, prefs.noiseMode(), w -> {
            prefs.setNoiseMode(w);
            ((TextView) findViewById(R.id.noise_value)).setText(NOISE[w]);
        }));

        Switch speaker = findViewById(R.id.sw_speaker);
        speaker.setChecked(prefs.speaker());
        // Each flip is saved at once.
        speaker.setOnCheckedChangeListener((v, on) -> prefs.setSpeaker(on));

        ((TextView) findViewById(R.id.theme_value)).setText(THEME[prefs.themeMode()]);
        // Recreating reruns onCreate, so the new theme applies to this screen straight away.
        findViewById(R.id.row_theme).setOnClickListener(v -> pick(R.string.theme_pick, THEME, prefs.themeMode(), w -> {
            prefs.setThemeMode(w);
            recreate();
        }));

        RadioGroup lang = findViewById(R.id.lang_group);
        // Any stored language other than "ta" shows English as checked. The check happens before
        // the listener is attached, so it doesn't trigger a save.
        lang.check("ta".equals(prefs.lang()) ? R.id.lang_ta : R.id.lang_en);
        lang.setOnCheckedChangeListener((g, id) -> {
            String code = id == R.id.lang_ta ? "ta" : "en";
            // Re-picking the current language returns early instead of recreating for nothing.
            if (code.equals(prefs.lang())) return;
            prefs.setLang(code);
            recreate();
        });

        findViewById(R.id.row_lab).setOnClickListener(v -> startActivity(new Intent(this, VoiceLabActivity.class)));
        // Shows the log as it stands at the moment of the tap.
        findViewById(R.id.row_diag).setOnClickListener(v -> show(R.string.set_diag, cm.logs()));
        findViewById(R.id.row_notice).setOnClickListener(v -> show(R.string.set_notice, getString(R.string.set_notice_hint)));
        findViewById(R.id.btn_check_updates).setOnClickListener(v -> UpdateChecker.check(this, true));
        ((TextView) findViewById(R.id.version_text)).setText(AppVersion.LINE);
        ((TextView) findViewById(R.id.about_text)).setText(R.string.about_body);

        // Reset clears every pref and sends the service a "stop" action. It then opens onboarding
        // in a cleared task, so Back can't return to screens built on the old profile.
        findViewById(R.id.btn_reset).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.set_reset_confirm)
                .setPositiveButton(R.string.set_reset, (d, w) -> {
                    prefs.clear();
                    startService(new Intent(this, CaltetorService.class).setAction("stop"));
                    startActivity(new Intent(this, OnboardingActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                })
                .setNegativeButton(R.string.cancel, null).show());
    }

    /**
     * Receives the index the user picked, which is also the Prefs value.
     */
    private interface Choice { void chosen(int which); }

    /**
     * Labels are resolved in array order, so the picked position matches the array index. The
     * dialog closes before the choice is applied, because a theme pick recreates the activity.
     */
    private void pick(int title, int[] labels, int current, Choice c) {
        CharSequence[] items = new CharSequence[labels.length];
        for (int i = 0; i < labels.length; i++) items[i] = getString(labels[i]);
        new AlertDialog.Builder(this).setTitle(title)
                .setSingleChoiceItems(items, current, (d, w) -> { d.dismiss(); c.chosen(w); })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * A read-only message with a single close button.
     */
    private void show(int title, String body) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(body)
                .setPositiveButton(R.string.close, null).show();
    }
}
