package app.caltetor.call;

import static app.caltetor.call.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.caltetor.call.ui.SettingsActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The update check against a manifest and a file served here (caltetor.updates). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The manifest points at this address on the same local server.
     */
    private static final String APK = "http://127.0.0.1:8765/caltetor.apk";
    private HttpServer server;
    /**
     * Written on the test thread and read on the server's handler threads, so volatile makes each
     * new value visible.
     */
    private volatile String manifest;
    private volatile byte[] apk;
    private SettingsActivity set;

    @Before public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        // Handlers read the fields at request time, so publishing between checks changes what the
        // next check gets.
        server.createContext("/latest.json", x -> send(x, manifest.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/caltetor.apk", x -> send(x, apk));
        server.start();
        // The singleton is dropped before SettingsActivity is built, so the screen gets a fresh
        // manager.
        TestSupport.resetCallManager();
        set = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Stopping with no delay frees the port for the next test's setUp.
     */
    @After public void tearDown() { server.stop(0); }

    private static void send(com.sun.net.httpserver.HttpExchange x, byte[] body) throws java.io.IOException {
        // The exact length is sent; every body these tests serve is non-empty.
        x.sendResponseHeaders(200, body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    private static String sha(byte[] b) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff turns each byte into 0..255, giving two lowercase hex digits per byte
        // and 64 in all. For example, byte -1 becomes "ff".
        for (byte v : MessageDigest.getInstance("SHA-256").digest(b)) hex.append(String.format("%02x", v & 0xff));
        return hex.toString();
    }

    private void publish(int code, long size, String hash) {
        // The name and notes are fixed, so the offer dialog always reads "1.0.11\n\nFixes".
        manifest = "{\"versionCode\": " + code + ", \"versionName\": \"1.0.11\", \"notes\": \"Fixes\", \"url\": \""
                + APK + "\", \"size\": " + size + ", \"sha256\": \"" + hash + "\"}";
    }

    private AlertDialog checkAndOffer() {
        // Clearing the shadow first means the dialog found afterwards is the one this click
        // opened.
        ShadowAlertDialog.reset();
        set.findViewById(R.id.btn_check_updates).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1.0.11\n\nFixes", shadowOf(offer).getMessage().toString());
        return offer;
    }

    private String updateNow() {
        ShadowToast.reset();
        checkAndOffer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Stops on a second toast, or once the newest dialog's positive button reads as the
        // app-settings prompt. The caller then reads the latest toast.
        until(() -> ShadowToast.shownToastCount() > 1 || ShadowAlertDialog.getLatestAlertDialog().getButton(
                DialogInterface.BUTTON_POSITIVE).getText().toString().equals(set.getString(R.string.open_app_settings)));
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The path where the test expects the download, named after the offered version code.
     */
    private static File download() {
        return new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates"),
                "caltetor-" + (AppVersion.CODE + 1) + ".apk");
    }

    @Test public void newerVersionIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        // The body opens with the zip signature "PK\3\4"; the HTML body in the refusal test does
        // not.
        apk = "PK\3\4 the new app".getBytes(StandardCharsets.UTF_8);
        // An uppercase hash checks that the match ignores case.
        publish(AppVersion.CODE + 1, apk.length, sha(apk).toUpperCase());
        // Installs from this app start out disallowed, so the first tap must detour to settings.
        shadowOf(set.getPackageManager()).setCanRequestPackageInstalls(false);

        updateNow();
        AlertDialog allow = ShadowAlertDialog.getLatestAlertDialog();
        allow.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent detour = shadowOf(set).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, detour.getAction());
        assertEquals("package:app.caltetor.call", detour.getData().toString());

        // While installs are still disallowed, a retry starts nothing.
        UpdateChecker.retryPendingIfAny(set);
        assertNull(shadowOf(set).getNextStartedActivity());
        shadowOf(set.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateChecker.retryPendingIfAny(set);
        Intent install = shadowOf(set).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer can read the file only through this grant on the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        assertEquals(UpdateFileProvider.uriFor(download()), uri);

        // Registers the provider with Robolectric so the resolver can reach it.
        Robolectric.setupContentProvider(UpdateFileProvider.class, UpdateFileProvider.AUTHORITY);
        try (InputStream in = set.getContentResolver().openInputStream(uri)) {
            assertEquals(new String(apk, StandardCharsets.UTF_8), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try {
            // The last segment decodes to "../shared_prefs", which the provider refuses.
            set.getContentResolver().openInputStream(Uri.parse("content://" + UpdateFileProvider.AUTHORITY + "/..%2Fshared_prefs"));
            fail("only the updates folder is served");
        } catch (java.io.FileNotFoundException expected) {}
    }

    @Test public void anApkThatArrivesAfterTheScreenClosedIsParkedWithoutADialog() throws Exception {
        apk = "PK\3\4 the new app".getBytes(StandardCharsets.UTF_8);
        publish(AppVersion.CODE + 1, apk.length, sha(apk));
        shadowOf(set.getPackageManager()).setCanRequestPackageInstalls(false);
        AlertDialog offer = checkAndOffer();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen closes before the download ends. The test waits for the static pendingApk
        // slot to fill, and the latest dialog is still the offer, so no new dialog appeared.
        set.finish();
        Field pending = UpdateChecker.class.getDeclaredField("pendingApk");
        pending.setAccessible(true);
        until(() -> {
            try { return pending.get(null) != null; } catch (IllegalAccessException e) { throw new AssertionError(e); }
        });
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(set.getPackageManager()).setCanRequestPackageInstalls(true);
        // A fresh screen picks up the parked file once installs are allowed.
        SettingsActivity back = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        UpdateChecker.retryPendingIfAny(back);
        assertEquals(Intent.ACTION_VIEW, shadowOf(back).getNextStartedActivity().getAction());
    }

    @Test public void refusedDownloadsGiveTheirToast() throws Exception {
        apk = "PK\3\4 the new app".getBytes(StandardCharsets.UTF_8);
        // Hashing other bytes must give the bad-hash toast and leave no file behind.
        publish(AppVersion.CODE + 1, apk.length, sha("another".getBytes(StandardCharsets.UTF_8)));
        assertEquals(set.getString(R.string.update_bad_hash), updateNow());
        assertFalse(download().exists());

        // Declaring one byte more than the server sends must give the missing-file toast.
        publish(AppVersion.CODE + 1, apk.length + 1, sha(apk));
        assertEquals(set.getString(R.string.update_file_missing), updateNow());

        // An HTML body with a matching size and hash must still be refused as a bad file.
        apk = "<html>not found</html>".getBytes(StandardCharsets.UTF_8);
        publish(AppVersion.CODE + 1, apk.length, sha(apk));
        assertEquals(set.getString(R.string.update_bad_file), updateNow());
        assertFalse(download().exists());
    }

    @Test public void sameOrOlderVersionSaysUpToDate() {
        // The same version code as the app counts as current: one toast, and no dialog.
        publish(AppVersion.CODE, 0, "");
        ShadowToast.reset();
        set.findViewById(R.id.btn_check_updates).performClick();
        until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(set.getString(R.string.update_current), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void manifestNeedsCodeAndUrlAndMatchesOnlyItsOwnHash() throws Exception {
        // Missing code, missing url and non-JSON text must each throw JSONException.
        for (String bad : new String[] {"{\"url\": \"" + APK + "\"}", "{\"versionCode\": 13}", "<html>"}) {
            try {
                UpdateManifest.parse(bad);
                fail(bad);
            } catch (JSONException expected) {}
        }
        UpdateManifest m = UpdateManifest.parse("{\"versionCode\": 13, \"url\": \"" + APK + "\", \"sha256\": \"AB12\"}");
        // With no versionName, the code stands in as the name.
        assertEquals("13", m.versionName);
        assertTrue(m.isNewerThan(12));
        assertFalse(m.isNewerThan(13));
        assertTrue(m.hashMatches("ab12"));
        assertFalse(m.hashMatches("ab13"));
        // A manifest without a hash matches nothing, not even an empty string.
        assertFalse(UpdateManifest.parse("{\"versionCode\": 13, \"url\": \"" + APK + "\"}").hashMatches(""));
    }
}
