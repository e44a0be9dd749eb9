/*
 * Runs the dialer screen, swapping three views built once (keypad, recents list, contacts list)
 * into a single FrameLayout as tabs are selected. Every call path, whether from the keypad, a list
 * row, a row button or a dialog, ends in placeCall. placeCall first secures the microphone
 * permission, keeping the number in pendingCall until the permission result arrives, then hands it
 * to the shared CallManager and turns its error codes into toasts or the call screen. Store
 * supplies recents and contacts, and refreshLists reloads both adapters and the header from it.
 * The activity listens to CallManager only between onResume and onPause and handles its change
 * callbacks on the UI thread.
 */
package app.caltetor.call.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.caltetor.call.CallManager;
import app.caltetor.call.Prefs;
import app.caltetor.call.R;
import app.caltetor.call.Store;
import app.caltetor.call.UpdateChecker;
import app.caltetor.call.CaltetorService;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialer — three tabs (Keypad / Recents / Contacts).
 */
public class MainActivity extends CaltetorActivity implements CallManager.Listener {

    /**
     * Request codes that let onRequestPermissionsResult tell the microphone prompt apart from the
     * notification prompt.
     */
    private static final int REQ_MIC = 11;
    private static final int REQ_NOTIF = 12;

    private CallManager cm;
    private Prefs prefs;
    private Store store;
    private FrameLayout content;
    private TextView headerStatus;

    private TextView dialNumber, dialHint;
    private ListView recentsList, contactsList;
    private TextView recentsEmpty, contactsEmpty;
    private RecentAdapter recentAdapter;
    private ContactAdapter contactAdapter;
    private View keypadView, recentsView, contactsView;
    /**
     * Selected tab index as passed to selectTab: 0 keypad, 1 recents, any other value contacts.
     */
    private int tab = 0;
    /**
     * Number waiting for the microphone grant; set in placeCall and consumed or cleared in
     * onRequestPermissionsResult.
     */
    private String pendingCall;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        cm = CallManager.get(this);
        prefs = new Prefs(this);
        store = new Store(this);
        // Without finished setup the user is sent to onboarding, and this activity returns before
        // any view is built.
        if (!prefs.ready()) { startActivity(new Intent(this, OnboardingActivity.class)); finish(); return; }
        setContentView(R.layout.activity_main);
        content = findViewById(R.id.content);
        headerStatus = findViewById(R.id.header_status);

        // All three tab views are inflated here and kept, so switching tabs keeps the typed digits
        // and each list's adapter.
        buildKeypad();
        buildRecents();
        buildContacts();

        selectTab(0);

        findViewById(R.id.btn_settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.tab_keypad).setOnClickListener(v -> selectTab(0));
        findViewById(R.id.tab_recents).setOnClickListener(v -> selectTab(1));
        findViewById(R.id.tab_contacts).setOnClickListener(v -> selectTab(2));
        askNotificationPermission();
    }

    // ---- Keypad ----
    private void buildKeypad() {
        LayoutInflater inf = LayoutInflater.from(this);
        // Inflated with the container only for layout params and not attached; selectTab does the
        // attaching.
        keypadView = inf.inflate(R.layout.view_keypad, content, false);
        dialNumber = keypadView.findViewById(R.id.dial_number);
        dialHint = keypadView.findViewById(R.id.dial_hint);
        GridLayout grid = keypadView.findViewById(R.id.keypad);
        // A digit is appended only while fewer than six are shown, so the field never passes six
        // characters: with "12345" a tap on 6 gives "123456", and later taps are ignored.
        Ui.buildDialPad(this, grid, 66, false, digit -> {
            if (dialed().length() < 6) { dialNumber.setText(dialed() + digit); dialHint.setVisibility(View.GONE); }
        });
        ImageButton back = keypadView.findViewById(R.id.btn_back);
        // Backspace drops the last character and shows the hint again once the field is empty; a
        // long press clears everything in one step.
        back.setOnClickListener(v -> { String s = dialed(); if (s.isEmpty()) return; dialNumber.setText(s.substring(0, s.length() - 1));
            if (dialNumber.getText().length() == 0) dialHint.setVisibility(View.VISIBLE); });
        back.setOnLongClickListener(v -> { dialNumber.setText(""); dialHint.setVisibility(View.VISIBLE); return true; });
        keypadView.findViewById(R.id.btn_call).setOnClickListener(v -> {
            String n = dialed();
            // Calling and saving both need exactly six digits; with fewer, only the length toast
            // appears.
            if (n.length() != 6) { Toast.makeText(this, R.string.number_len, Toast.LENGTH_SHORT).show(); return; }
            placeCall(n);
        });
        keypadView.findViewById(R.id.btn_add_contact).setOnClickListener(v -> {
            String n = dialed();
            if (n.length() != 6) { Toast.makeText(this, R.string.number_len, Toast.LENGTH_SHORT).show(); return; }
            askSaveContact(n);
        });
    }

    /**
     * Returns an empty string while the keypad views do not exist yet, instead of failing on the
     * null field.
     */
    private String dialed() { return dialNumber == null ? "" : dialNumber.getText().toString(); }

    private void placeCall(String number) {
        // Ask for the microphone first; the call is retried once it is granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            pendingCall = number;
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        // Each known error code from CallManager maps to a toast, except "busy", which opens the
        // call screen. Any other result, including null, also opens CallActivity.
        String err = cm.placeCall(number);
        if ("self".equals(err)) { Toast.makeText(this, R.string.self_call, Toast.LENGTH_SHORT).show(); return; }
        if ("length".equals(err)) { Toast.makeText(this, R.string.number_len, Toast.LENGTH_SHORT).show(); return; }
        if ("busy".equals(err)) { startActivity(new Intent(this, CallActivity.class)); return; }
        if ("notready".equals(err)) { Toast.makeText(this, R.string.dial_first, Toast.LENGTH_SHORT).show(); return; }
        startActivity(new Intent(this, CallActivity.class));
    }

    // ---- Recents ----
    private void buildRecents() {
        LayoutInflater inf = LayoutInflater.from(this);
        recentsView = inf.inflate(R.layout.view_list, content, false);
        recentsList = recentsView.findViewById(R.id.list);
        recentsEmpty = recentsView.findViewById(R.id.empty);
        recentsEmpty.setText(R.string.recents_empty);
        recentAdapter = new RecentAdapter();
        recentsList.setAdapter(recentAdapter);
        recentsList.setOnItemClickListener((p, v, pos, id) -> {
            Store.Recent r = recentAdapter.items.get(pos);
            // Only rows holding a six-character number are dialed on tap; other rows do nothing.
            if (r.number != null && r.number.length() == 6) placeCall(r.number);
        });
        recentsList.setOnItemLongClickListener((p, v, pos, id) -> {
            Store.Recent r = recentAdapter.items.get(pos);
            // The dialog title falls back to the number when the stored name is null or empty.
            // Choice index 0 calls, 1 saves and 2 deletes.
            new AlertDialog.Builder(this)
                    .setTitle((r.name != null && !r.name.isEmpty()) ? r.name : r.number)
                    .setItems(new CharSequence[]{getString(R.string.call), getString(R.string.save), getString(R.string.delete)},
                            (d, which) -> {
                                if (which == 0) placeCall(r.number);
                                else if (which == 1) askSaveContact(r.number);
                                else { store.removeRecent(r.time); refreshLists(); Toast.makeText(this, R.string.deleted, Toast.LENGTH_SHORT).show(); }
                            }).show();
            // Returning true consumes the long press, so the row's normal click does not also
            // fire.
            return true;
        });
    }

    // ---- Contacts ----
    private void buildContacts() {
        LayoutInflater inf = LayoutInflater.from(this);
        contactsView = inf.inflate(R.layout.view_list, content, false);
        contactsList = contactsView.findViewById(R.id.list);
        contactsEmpty = contactsView.findViewById(R.id.empty);
        contactsEmpty.setText(R.string.contacts_empty);
        contactAdapter = new ContactAdapter();
        contactsList.setAdapter(contactAdapter);
        // Contact rows are dialed without the six-digit check that recents use; placeCall and
        // CallManager's "length" code cover a bad number.
        contactsList.setOnItemClickListener((p, v, pos, id) -> { Store.Contact c = contactAdapter.items.get(pos); placeCall(c.number); });
        contactsList.setOnItemLongClickListener((p, v, pos, id) -> {
            Store.Contact c = contactAdapter.items.get(pos);
            new AlertDialog.Builder(this).setTitle(c.name)
                    .setItems(new CharSequence[]{getString(R.string.call), getString(R.string.remove)}, (d, which) -> {
                        if (which == 0) placeCall(c.number);
                        else { store.removeContact(c.number); refreshLists(); Toast.makeText(this, R.string.deleted, Toast.LENGTH_SHORT).show(); }
                    }).show();
            return true;
        });
    }

    /**
     * The name field is prefilled with the name already stored for this number, if there is one,
     * so saving again edits that name.
     */
    private void askSaveContact(final String number) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_text, null, false);
        EditText inp = v.findViewById(R.id.input);
        String existing = store.nameFor(number);
        inp.setText(existing == null ? "" : existing);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.save_contact_title) + "  " + number)
                .setView(v)
                .setPositiveButton(R.string.save, (d, w) -> {
                    store.addContact(inp.getText().toString(), number);
                    refreshLists(); Toast.makeText(this, R.string.contact_saved, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    // ---- Tabs ----
    private void selectTab(int t) {
        // Only the chosen view stays attached to the container; switching to recents or contacts
        // reloads the lists. The tab icons and labels are then dimmed or highlighted to match.
        tab = t;
        content.removeAllViews();
        if (t == 0) content.addView(keypadView);
        else if (t == 1) { content.addView(recentsView); refreshLists(); }
        else { content.addView(contactsView); refreshLists(); }
        findViewById(R.id.icon_keypad).setAlpha(t == 0 ? 1f : 0.4f);
        findViewById(R.id.icon_recents).setAlpha(t == 1 ? 1f : 0.4f);
        findViewById(R.id.icon_contacts).setAlpha(t == 2 ? 1f : 0.4f);
        ((TextView) findViewById(R.id.label_keypad)).setTextColor(t == 0 ? 0xFF0E2E23 : 0xFF9AA5A0);
        ((TextView) findViewById(R.id.label_recents)).setTextColor(t == 1 ? 0xFF0E2E23 : 0xFF9AA5A0);
        ((TextView) findViewById(R.id.label_contacts)).setTextColor(t == 2 ? 0xFF0E2E23 : 0xFF9AA5A0);
    }

    /**
     * Null checks on the adapters guard calls made before the lists are built. Each empty-state
     * text is shown only when its list is empty.
     */
    private void refreshLists() {
        if (recentAdapter != null) { List<Store.Recent> r = store.recents(); recentAdapter.set(r); recentsEmpty.setVisibility(r.isEmpty() ? View.VISIBLE : View.GONE); }
        if (contactAdapter != null) { List<Store.Contact> c = store.contacts(); contactAdapter.set(c); contactsEmpty.setVisibility(c.isEmpty() ? View.VISIBLE : View.GONE); }
        updateHeader();
    }

    /**
     * The header shows the user's own number and whether CallManager reports the relay online.
     */
    private void updateHeader() {
        if (headerStatus == null) return;
        String relay = getString(cm.relayOnline() ? R.string.online : R.string.offline);
        headerStatus.setText(prefs.number() + "  ·  " + relay);
    }

    @Override protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so callbacks reach only a resumed activity.
        cm.addListener(this);
        refreshLists();
        // Any failure to start the service is swallowed so that resuming the screen does not
        // crash.
        if (prefs.ready()) try { startService(new Intent(this, CaltetorService.class)); } catch (Throwable ignored) {}
        // When CallManager reports IN_RINGING the call screen is brought forward; in IDLE the
        // update check runs instead.
        if (cm.state() == CallManager.IN_RINGING) startActivity(new Intent(this, CallActivity.class));
        if (cm.state() == CallManager.IDLE) UpdateChecker.checkIfUnmetered(this);
        UpdateChecker.retryPendingIfAny(this);
    }
    @Override protected void onPause() { super.onPause(); cm.removeListener(this); }

    @Override public void onCallChanged() {
        // The body runs on the UI thread because it starts activities and updates views.
        runOnUiThread(() -> {
            updateHeader();
            int state = cm.state();
            if (state == CallManager.IN_RINGING) startActivity(new Intent(this, CallActivity.class));
            if (state == CallManager.IDLE) refreshLists();
        });
    }

    // ---- Permissions ----
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        if (code == REQ_NOTIF) {
            // A refused notification permission only shows a warning; nothing is retried.
            if (grants.length == 0 || grants[0] != PackageManager.PERMISSION_GRANTED)
                Toast.makeText(this, R.string.perm_notif, Toast.LENGTH_LONG).show();
            return;
        }
        if (code != REQ_MIC) return;
        boolean granted = grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            // pendingCall is cleared before the retry, so a later grant cannot redial it; the
            // retried placeCall now passes its permission check.
            if (pendingCall != null) { String n = pendingCall; pendingCall = null; placeCall(n); }
        } else {
            // On denial the queued number is dropped and the user is pointed to the system
            // settings page.
            pendingCall = null;
            micDeniedHelp();
        }
    }

    // Android 13+ asks for notification permission at runtime.
    private void askNotificationPermission() {
        // Runtime notification permission exists only from API level 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT < 33) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
    }

    // Points the user to the app's system settings page to grant the microphone.
    private void micDeniedHelp() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.perm_mic)
                .setPositiveButton(R.string.open_app_settings, (d, w) ->
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null))))
                .setNegativeButton(R.string.cancel, null).show();
    }

    // ---- Adapters ----
    private class RecentAdapter extends BaseAdapter {
        /**
         * set replaces the whole list. The click listeners look up rows by position in this same
         * list, so it must match what is displayed.
         */
        List<Store.Recent> items = new ArrayList<>();
        void set(List<Store.Recent> l) { items = l; notifyDataSetChanged(); }
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int i) { return items.get(i); }
        /**
         * The item id is just the position; rows have no stable ids.
         */
        @Override public long getItemId(int i) { return i; }
        @Override public View getView(int pos, View cv, ViewGroup parent) {
            // A recycled row view is reused when one is given, and every field below is reset on
            // each bind.
            if (cv == null) cv = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_recent, parent, false);
            Store.Recent r = items.get(pos);
            TextView name = cv.findViewById(R.id.name), sub = cv.findViewById(R.id.sub), time = cv.findViewById(R.id.time);
            ImageView dirIcon = cv.findViewById(R.id.dir_icon);
            // The shown name is chosen in order: a saved contact name for the number, then the
            // name on the record, then the number itself.
            String shown = store.nameFor(r.number);
            if (shown == null || shown.isEmpty()) shown = (r.name != null && !r.name.isEmpty()) ? r.name : r.number;
            name.setText(shown);
            String detail;
            // The detail line prefers "missed", then the call length when seconds is above zero,
            // else the outgoing label; for example a record with 75 seconds shows Ui.clock(75).
            if ("missed".equals(r.dir)) detail = getString(R.string.missed);
            else if (r.seconds > 0) detail = Ui.clock(r.seconds);
            else detail = getString(R.string.outgoing);
            sub.setText(r.number + "  ·  " + detail);
            time.setText(Ui.when(r.time));
            // Incoming and missed calls flip the direction icon; missed calls are also dimmed.
            if ("in".equals(r.dir)) { dirIcon.setRotation(180f); dirIcon.setAlpha(1f); }
            else if ("missed".equals(r.dir)) { dirIcon.setRotation(180f); dirIcon.setAlpha(0.45f); }
            else { dirIcon.setRotation(0f); dirIcon.setAlpha(1f); }
            return cv;
        }
    }

    private class ContactAdapter extends BaseAdapter {
        List<Store.Contact> items = new ArrayList<>();
        void set(List<Store.Contact> l) { items = l; notifyDataSetChanged(); }
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int i) { return items.get(i); }
        @Override public long getItemId(int i) { return i; }
        @Override public View getView(int pos, View cv, ViewGroup parent) {
            if (cv == null) cv = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_contact, parent, false);
            Store.Contact c = items.get(pos);
            ((TextView) cv.findViewById(R.id.initial)).setText(Ui.initial(c.name));
            ((TextView) cv.findViewById(R.id.name)).setText(c.name);
            ((TextView) cv.findViewById(R.id.sub)).setText(c.number);
            // The row's call button is rebound on every bind because recycled views would
            // otherwise keep an earlier contact's number.
            cv.findViewById(R.id.btn_row_call).setOnClickListener(v -> placeCall(c.number));
            return cv;
        }
    }
}
