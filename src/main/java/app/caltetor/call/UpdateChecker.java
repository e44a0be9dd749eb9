/*
 * Checks a remote manifest on a worker thread, throttled to one silent check every five minutes,
 * and offers any version whose code exceeds AppVersion.CODE in a dialog. Accepting downloads the
 * APK on a second thread, then verifies the hash and size on the UI thread before launching the
 * system installer. On API 26+ without install permission, the file is parked in the static
 * pendingApk until retryPendingIfAny finds the permission granted. The static busy flag stops a
 * second check from starting while one is running.
 */
package app.caltetor.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;

/**
 * Sideload update flow: fetches a small manifest, offers a newer version in a
 * dialog, downloads the APK only after the user taps "Update now", and hands it
 * to the package installer only once its hash matches the manifest.
 */
public final class UpdateChecker {

    private UpdateChecker() {}

    /** The system property caltetor.updates points it elsewhere (a local server). */
    public static final String MANIFEST_URL = System.getProperty("caltetor.updates", "https://updates.example/latest.json");

    /** Minimum gap between silent checks. */
    private static final long MIN_GAP_MS = 5 * 60_000L;

    private static volatile boolean busy;
    /**
     * Static so a parked APK is still held after the user leaves for the settings screen and comes
     * back.
     */
    private static volatile File pendingApk;

    /** Silent background check, only ever on an unmetered link. */
    public static void checkIfUnmetered(Activity a) {
        if (a == null) return;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = cm == null ? null : cm.getActiveNetworkInfo();
            // Any failure while reading connectivity simply skips the check.
            if (net == null || !net.isConnected()) return;
            if (cm.isActiveNetworkMetered()) return;
        } catch (Throwable ignored) {
            return;
        }
        // Passes user=false, so the five-minute throttle still applies.
        check(a, false);
    }

    /**
     * Fetches the manifest. user=true skips the throttle and also says
     * "up to date" with a toast.
     */
    public static void check(Activity a, boolean user) {
        if (a == null || a.isFinishing() || busy) return;
        final Prefs p = new Prefs(a);
        // Example: last check at 100,000 ms and now at 300,000 ms gives a 200,000 ms gap, below
        // 300,000, so a silent call returns here.
        if (!user && System.currentTimeMillis() - p.lastUpdateCheck() < MIN_GAP_MS) return;
        busy = true;
        new Thread(() -> {
            UpdateManifest m = null;
            try {
                // The manifest URL has no '?', so "?t=<now>" is appended.
                String url = MANIFEST_URL + (MANIFEST_URL.contains("?") ? "&" : "?")
                        + "t=" + System.currentTimeMillis(); // cache-buster
                // Any exception, including a parse failure, leaves m null.
                m = UpdateManifest.parse(UpdateDownload.fetchText(url, 65536, 20000));
            } catch (Throwable ignored) {
                // Network failures are not reported here.
            }
            final UpdateManifest manifest = m;
            // Cleared before any UI work is posted, so a new check can start while the dialog is
            // showing.
            busy = false;
            // The time is recorded only after a successful parse, so a failed check can be retried
            // at once.
            if (manifest != null) p.setLastUpdateCheck(System.currentTimeMillis());
            // A failed fetch shows nothing, even when the user started the check.
            if (manifest != null && manifest.isNewerThan(AppVersion.CODE)) {
                a.runOnUiThread(() -> offer(a, manifest));
            } else if (user && manifest != null) {
                a.runOnUiThread(() -> Toast.makeText(a, R.string.update_current,
                        Toast.LENGTH_SHORT).show());
            }
        }, "caltetor-update-check").start();
    }

    private static void offer(Activity a, UpdateManifest m) {
        // The dialog is posted from the worker thread, so the Activity may have finished by the
        // time it runs.
        if (a.isFinishing()) return;
        String body = m.versionName;
        if (!m.notes.isEmpty()) body += "\n\n" + m.notes;
        new AlertDialog.Builder(a)
                .setTitle(R.string.update_available)
                .setMessage(body)
                .setPositiveButton(R.string.update_now, (d, w) -> download(a, m))
                .setNegativeButton(R.string.update_later, null)
                .show();
    }

    private static void download(Activity a, UpdateManifest m) {
        File dir = new File(a.getCacheDir(), "updates");
        if (!dir.exists() && !dir.mkdirs()) {
            Toast.makeText(a, R.string.update_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // Naming the file by version code means a retry for the same version reuses the same path.
        final File out = new File(dir, "caltetor-" + m.versionCode + ".apk");
        Toast.makeText(a, R.string.update_downloading, Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String sha = null;
            boolean bad = false;
            String err = null;
            try {
                sha = UpdateDownload.fetchApk(m.url, out, 20000);
            } catch (UpdateDownload.NotAnApk e) {
                bad = true;
                err = e.getMessage();
            } catch (Throwable t) {
                // String.valueOf keeps err non-null even when the message is null; without it, the
                // failure would fall through to the hash check.
                err = String.valueOf(t.getMessage());
            }
            // A failed download leaves no partial file behind.
            if (err != null) out.delete();
            final String fErr = err, fSha = sha;
            final boolean fBad = bad;
            a.runOnUiThread(() -> {
                if (fErr != null) {
                    Toast.makeText(a, fBad ? R.string.update_bad_file : R.string.update_failed,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // A hash mismatch also deletes the file, so it is never handed to the installer.
                if (!m.hashMatches(fSha)) {
                    out.delete();
                    Toast.makeText(a, R.string.update_bad_hash, Toast.LENGTH_LONG).show();
                    return;
                }
                install(a, out, m.size);
            });
        }, "caltetor-update-download").start();
    }

    private static void install(Activity a, File apk, long size) {
        if (!usable(apk, size)) {
            Toast.makeText(a, R.string.update_file_missing, Toast.LENGTH_LONG).show();
            return;
        }
        // On API 26 and above, the app needs the per-app "install unknown apps" permission before
        // it can start the installer.
        if (Build.VERSION.SDK_INT >= 26
                && !a.getPackageManager().canRequestPackageInstalls()) {
            pendingApk = apk; // resume via retryPendingIfAny() once the toggle is back
            // A screen closed during the download can't show the dialog; the APK stays parked.
            if (a.isFinishing()) return;
            new AlertDialog.Builder(a)
                    .setTitle(R.string.update_allow)
                    .setMessage(R.string.update_allow_hint)
                    .setPositiveButton(R.string.open_app_settings, (d, w) -> {
                        try {
                            a.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.fromParts("package", a.getPackageName(), null)));
                        } catch (Throwable t) {
                            Toast.makeText(a, R.string.update_install_blocked,
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }
        launchInstaller(a, apk);
    }

    /**
     * If the unknown-sources detour ended with the permission granted, hands
     * the pending APK to the package installer.
     */
    public static void retryPendingIfAny(Activity a) {
        // The volatile field is read once into a local so the checks and the launch all use the
        // same file.
        File apk = pendingApk;
        if (apk == null || a == null || a.isFinishing()) return;
        // If the permission is still missing, pendingApk stays set so a later call can try again.
        if (Build.VERSION.SDK_INT >= 26
                && !a.getPackageManager().canRequestPackageInstalls()) return;
        // Cleared before launching so the same APK is not offered twice.
        pendingApk = null;
        launchInstaller(a, apk);
    }

    /**
     * True when the file exists, is non-empty and, if expectedSize is positive,
     * has exactly that many bytes.
     */
    private static boolean usable(File file, long expectedSize) {
        if (file == null || !file.isFile() || file.length() == 0) return false;
        // Example: expectedSize 0 or -1 skips the size match, while 4,096 requires exactly 4,096
        // bytes.
        return expectedSize <= 0 || file.length() == expectedSize;
    }

    private static void launchInstaller(Activity a, File apk) {
        // Passing -1 means only existence and a non-zero length are checked, since the hash and
        // size were already verified.
        if (!usable(apk, -1)) {
            Toast.makeText(a, R.string.update_file_missing, Toast.LENGTH_LONG).show();
            return;
        }
        // The file is served through UpdateFileProvider's URI with a read grant so the installer
        // can open a file in the app's private cache.
        Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(UpdateFileProvider.uriFor(apk),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            a.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(a, R.string.update_no_installer, Toast.LENGTH_LONG).show();
        } catch (SecurityException e) {
            Toast.makeText(a, R.string.update_install_blocked, Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            Toast.makeText(a, R.string.update_failed, Toast.LENGTH_LONG).show();
        }
    }
}
