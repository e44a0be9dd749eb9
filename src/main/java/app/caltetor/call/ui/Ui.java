/*
 * Static helpers shared by the screens: density conversion, avatar initials, call-timer and
 * timestamp formatting, and building a twelve-key dial pad whose presses are reported through the
 * OnKey callback. The class holds no state beyond the fixed key table and cannot be instantiated.
 */
package app.caltetor.call.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.caltetor.call.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Shared presentation helpers: pixels, the dial-pad keys, call-time maths. */
public final class Ui {

    private Ui() { }

    /** The twelve keys with their letter sets. */
    private static final String[][] KEYS = {
            {"1", ""}, {"2", "ABC"}, {"3", "DEF"},
            {"4", "GHI"}, {"5", "JKL"}, {"6", "MNO"},
            {"7", "PQRS"}, {"8", "TUV"}, {"9", "WXYZ"},
            {"*", ""}, {"0", "+"}, {"#", "" },
    };

    public interface OnKey {
        void onKey(String symbol);
    }

    /**
     * Converts density-independent pixels to pixels and truncates toward zero, e.g. 7 dp at a
     * density of 2.625 gives 18.375, returned as 18.
     */
    public static int dp(Context c, float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, c.getResources().getDisplayMetrics());
    }

    /** Single uppercase initial for an avatar, never empty. */
    public static String initial(String name) {
        // Null, empty or whitespace-only names fall back to "#"; otherwise leading spaces are
        // dropped first, so "  ana" yields "A".
        if (name == null || name.trim().isEmpty()) return "#";
        return name.trim().substring(0, 1).toUpperCase(Locale.US);
    }

    /**
     * Minutes are not wrapped into hours: 125 s gives "02:05" and 6000 s gives "100:00".
     */
    public static String clock(int seconds) {
        int m = seconds / 60;
        int s = seconds % 60;
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    public static String when(long millis) {
        // A non-positive timestamp means no time is known and produces an empty string.
        if (millis <= 0) return "";
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        Calendar now = Calendar.getInstance();
        // Comparing year and day of year in the default time zone decides between a time-of-day
        // label and a day-and-month label.
        boolean sameDay = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        SimpleDateFormat fmt = sameDay
                ? new SimpleDateFormat("HH:mm", Locale.US)
                : new SimpleDateFormat("dd MMM", Locale.US);
        return fmt.format(new Date(millis));
    }

    /** Populate the dial pad with consistent key tiles. */
    public static void buildDialPad(Context c, GridLayout pad, int sizeDp,
                                    boolean dark, OnKey sink) {
        // Clearing first lets the pad be rebuilt, for example with another size or theme, without
        // duplicating tiles.
        pad.removeAllViews();
        int size = dp(c, sizeDp);
        // A 7 dp margin on every side leaves 14 dp between neighbouring tiles.
        int half = dp(c, 7);

        for (String[] key : KEYS) {
            LinearLayout tile = new LinearLayout(c);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER);
            tile.setBackgroundResource(R.drawable.bg_dialkey);

            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size; lp.height = size;
            lp.setMargins(half, half, half, half);
            tile.setLayoutParams(lp);
            tile.setClickable(true); tile.setFocusable(true);

            // Only the 0 key gets a long-press, and returning true consumes it so the ordinary
            // click for "0" does not also fire.
            if ("0".equals(key[0])) {
                // Long-press 0 types the dialling plus.
                tile.setLongClickable(true);
                tile.setOnLongClickListener(v -> { sink.onKey("+"); return true; });
            }

            TextView digit = new TextView(c);
            digit.setText(key[0]);
            digit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    c.getResources().getDimensionPixelSize(R.dimen.t_display));
            digit.setGravity(Gravity.CENTER);
            digit.setTypeface(digit.getTypeface(), Typeface.NORMAL);
            // The dark flag picks the colour pair for both the digit and its caption.
            digit.setTextColor(c.getColor(
                    dark ? R.color.ink_on_accent : R.color.ink));
            digit.setIncludeFontPadding(false);

            TextView letters = new TextView(c);
            letters.setText(key[1]);
            letters.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    c.getResources().getDimensionPixelSize(R.dimen.t_caption));
            letters.setGravity(Gravity.CENTER);
            letters.setLetterSpacing(0.14f);
            letters.setTextColor(c.getColor(
                    dark ? R.color.ink_faint : R.color.ink_muted));
            letters.setIncludeFontPadding(false);

            tile.addView(digit);
            tile.addView(letters);

            tile.setOnClickListener(v -> sink.onKey(key[0]));
            pad.addView(tile);
        }
    }
}
