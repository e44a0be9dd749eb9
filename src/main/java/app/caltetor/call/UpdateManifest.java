/*
 * The update server's JSON manifest: {"versionCode": 13, "versionName": "1.0.11", "notes": "...",
 * "url": "https://.../caltetor-13.apk", "size": 123456, "sha256": "<64 hex digits>"}.
 */
package app.caltetor.call;

import org.json.JSONException;
import org.json.JSONObject;

/** One published version, as the update check reads it. */
public final class UpdateManifest {
    public final int versionCode;
    public final String versionName, notes, url, sha256;
    /** Bytes of the file; 0 when the manifest gives none. */
    public final long size;

    private UpdateManifest(JSONObject o) throws JSONException {
        versionCode = o.getInt("versionCode");
        url = o.getString("url");
        versionName = o.optString("versionName", String.valueOf(versionCode));
        notes = o.optString("notes", "");
        size = o.optLong("size", 0);
        sha256 = o.optString("sha256", "");
    }

    /** Throws on text that is not JSON or lacks the version code or the url. */
    public static UpdateManifest parse(String text) throws JSONException {
        return new UpdateManifest(new JSONObject(text));
    }

    public boolean isNewerThan(int code) { return versionCode > code; }

    /** True only for the manifest's own hash, in either case. */
    public boolean hashMatches(String sha) {
        return sha != null && !sha256.isEmpty() && sha256.equalsIgnoreCase(sha);
    }
}
