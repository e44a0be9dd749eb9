/*
 * Holds the build's integer version code, which the update check compares, and its display
 * strings.
 */
package app.caltetor.call;

/**
 * Single source of the version a user sees.
 */
public final class AppVersion {
    private AppVersion() {}
    public static final int CODE = 12;
    public static final String NAME = "1.0.10";
    public static final String LINE = "v1.0.10  \u00b7  on-device isolation";
}
