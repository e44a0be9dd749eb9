/*
 * Keeps the call log (recents, newest first) and the saved contacts in one private
 * SharedPreferences file, each list as a JSON array, so both survive a restart of the app.
 */
package app.caltetor.call;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Recents and contacts on the device. */
public final class Store {

    /**
     * One call-log row as read back. `time` is the wall-clock millisecond stamped by addRecent,
     * and removeRecent uses it as the row's key.
     */
    public static final class Recent {
        public final String name, number, dir;
        public final int seconds;
        public final long time;

        /**
         * Only code in this package can build a row; recents() builds one from each stored object.
         */
        Recent(String name, String number, String dir, int seconds, long time) {
            this.name = name; this.number = number; this.dir = dir; this.seconds = seconds; this.time = time;
        }
    }

    public static final class Contact {
        public final String name, number;

        Contact(String name, String number) { this.name = name; this.number = number; }
    }

    /**
     * Every read and write goes through the "recents" and "contacts" keys of this one file, and
     * each key holds a whole JSON array as a string.
     */
    private final SharedPreferences sp;

    public Store(Context c) {
        // Taking the application context keeps the store from holding on to the caller's activity.
        // Two stores built on the same app share the same file.
        sp = c.getApplicationContext().getSharedPreferences("caltetor_store", Context.MODE_PRIVATE);
    }

    /** dir is "out", "in" or "missed"; the new row goes first. */
    public synchronized void addRecent(String name, String number, String dir, int seconds) {
        // JSONArray has no insert-at-front, so the new row goes into an empty array and the old
        // rows are copied after it. For example, old [r1, r2] becomes [new, r1, r2].
        JSONArray old = array("recents"), out = new JSONArray();
        try {
            // A null name is stored as "". The time comes from the clock here, not from the
            // caller.
            out.put(new JSONObject().put("name", name == null ? "" : name).put("number", number)
                    .put("dir", dir).put("seconds", seconds).put("time", System.currentTimeMillis()));
        } catch (JSONException ignored) { }
        for (int i = 0; i < old.length(); i++) out.put(old.opt(i));
        // apply() writes to disk later, but it updates the in-memory values at once, so a
        // recents() call right after sees the row. The method lock makes each read-modify-write
        // whole, but only for this Store instance.
        sp.edit().putString("recents", out.toString()).apply();
    }

    /**
     * Re-parses the whole array on every call. Missing fields read back as "" or 0.
     */
    public synchronized List<Recent> recents() {
        JSONArray a = array("recents");
        List<Recent> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            l.add(new Recent(o.optString("name"), o.optString("number"), o.optString("dir"),
                    o.optInt("seconds"), o.optLong("time")));
        }
        return l;
    }

    /**
     * Drops every row whose time equals the given one, so two rows stamped in the same millisecond
     * go together.
     */
    public synchronized void removeRecent(long time) {
        JSONArray a = array("recents"), out = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            if (a.optJSONObject(i).optLong("time") != time) out.put(a.opt(i));
        }
        sp.edit().putString("recents", out.toString()).apply();
    }

    /** Saving a number that is already a contact renames it. */
    public synchronized void addContact(String name, String number) {
        // Drops any entry with this exact number, then appends the new one. This keeps one entry
        // per number and moves a renamed contact to the end: [(A,1),(B,2)] plus ("C","1") gives
        // [(B,2),(C,1)].
        JSONArray a = withoutContact(number);
        try {
            // The name is trimmed; a null name becomes "".
            a.put(new JSONObject().put("name", name == null ? "" : name.trim()).put("number", number));
        } catch (JSONException ignored) { }
        sp.edit().putString("contacts", a.toString()).apply();
    }

    public synchronized List<Contact> contacts() {
        JSONArray a = array("contacts");
        List<Contact> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            l.add(new Contact(o.optString("name"), o.optString("number")));
        }
        return l;
    }

    /**
     * Removing a number that isn't saved rewrites the list unchanged.
     */
    public synchronized void removeContact(String number) {
        sp.edit().putString("contacts", withoutContact(number).toString()).apply();
    }

    /** The saved contact name for this number, or null if it is not a contact. */
    public synchronized String nameFor(String number) {
        // Stored numbers always read back as strings, so a null argument matches nothing and
        // returns null. The match is exact: "+1 555" and "1555" are different contacts.
        for (Contact c : contacts()) if (c.number.equals(number)) return c.name;
        return null;
    }

    private JSONArray withoutContact(String number) {
        JSONArray a = array("contacts"), out = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            if (!a.optJSONObject(i).optString("number").equals(number)) out.put(a.opt(i));
        }
        return out;
    }

    /**
     * A missing key falls back to "[]", so the list is empty. Text that won't parse also gives an
     * empty array, and the next write then replaces it.
     */
    private JSONArray array(String key) {
        try {
            return new JSONArray(sp.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
