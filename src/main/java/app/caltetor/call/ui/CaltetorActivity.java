/*
 * Base for the app's screens that rewrites the configuration before the activity's context is
 * attached, so resources resolve with the saved language and day/night choice.
 */
package app.caltetor.call.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import app.caltetor.call.Prefs;

import java.util.Locale;

/**
 * Base activity - applies the user's chosen locale and theme mode before any
 * string is inflated. English is the default.
 */
public abstract class CaltetorActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        String lang = new Prefs(base).lang();
        // A saved "ta" selects Tamil (India); any other value, including none, selects English
        // (India).
        Locale locale = "ta".equals(lang) ? new Locale("ta", "IN") : new Locale("en", "IN");
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.setLocale(locale);
        int mode = new Prefs(base).themeMode();
        // Mode 1 forces day and mode 2 forces night by replacing only the night bits, and other
        // values keep the system's setting.
        if (mode == 1) {
            cfg.uiMode = (cfg.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                    | Configuration.UI_MODE_NIGHT_NO;
        } else if (mode == 2) {
            cfg.uiMode = (cfg.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                    | Configuration.UI_MODE_NIGHT_YES;
        }
        super.attachBaseContext(base.createConfigurationContext(cfg));
    }
}
