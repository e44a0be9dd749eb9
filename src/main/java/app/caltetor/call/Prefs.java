/*
 * Wraps one private SharedPreferences file holding the user's name and six-character number, theme
 * and noise modes, speaker choice, language and the time of the last update check. Each setter
 * writes with apply(), so the write is queued asynchronously, and each getter supplies its own
 * default when the key is missing.
 */
package app.caltetor.call;

import android.content.Context;
import android.content.SharedPreferences;

import app.caltetor.call.dsp.NoiseEngine;

/** Tiny persisted store: identity (name + 6-digit number), theme, audio. */
public final class Prefs {
    private final SharedPreferences sp;

    public Prefs(Context c) {
        // The application context is used so the store does not keep an Activity alive.
        sp = c.getApplicationContext().getSharedPreferences("caltetor", Context.MODE_PRIVATE);
    }

    public String name() { return sp.getString("name", ""); }
    /**
     * Null is stored as an empty string, and other values are trimmed, so ready() sees a blank
     * name as missing.
     */
    public void setName(String v) { sp.edit().putString("name", v == null ? "" : v.trim()).apply(); }

    /** The shareable 6-digit address. Empty until onboarding mints it. */
    public String number() { return sp.getString("number", ""); }
    public void setNumber(String v) { sp.edit().putString("number", v).apply(); }

    /**
     * Only the length is checked, so any six-character string counts as a valid number here.
     */
    public boolean ready() { return !name().isEmpty() && number().length() == 6; }

    /** Theme mode; defaults to 0. */
    public int themeMode() { return sp.getInt("theme_mode", 0); }
    public void setThemeMode(int v) { sp.edit().putInt("theme_mode", v).apply(); }

    /**
     * On-device noise reduction level: 0 = Off, otherwise on. Default 2.
     */
    public int noiseMode() { return sp.getInt("noise_mode", NoiseEngine.STRONG); }
    public void setNoiseMode(int v) { sp.edit().putInt("noise_mode", v).apply(); }

    /** Convenience for callers that only care whether cleanup is enabled. */
    public boolean isolation() { return noiseMode() != NoiseEngine.OFF; }
    /**
     * Turning it on always writes level 2, so a different nonzero level chosen earlier is
     * replaced.
     */
    public void setIsolation(boolean v) { setNoiseMode(v ? NoiseEngine.STRONG : NoiseEngine.OFF); }

    public boolean speaker() { return sp.getBoolean("speaker", false); }
    public void setSpeaker(boolean v) { sp.edit().putBoolean("speaker", v).apply(); }

    /** UI language code; defaults to "en". */
    public String lang() { return sp.getString("lang", "en"); }
    public void setLang(String v) { sp.edit().putString("lang", v).apply(); }

    /** ms of the last update check — throttles the silent check (≥5 min). */
    public long lastUpdateCheck() { return sp.getLong("update_check", 0); }
    public void setLastUpdateCheck(long v) { sp.edit().putLong("update_check", v).apply(); }

    /**
     * This also erases the update-check time, so the next silent check is not throttled.
     */
    public void clear() { sp.edit().clear().apply(); }
}
