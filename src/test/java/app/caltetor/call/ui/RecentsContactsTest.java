/*
 * Checks that Store's recents and contacts reach the dialer's Recents and Contacts tabs and that
 * edits made there write back to Store. The test's own Store and the MainActivity are made on the
 * same application, so rows added through store before a tab is opened appear in its list. Both
 * tabs fill the one ListView R.id.list, which tab finds again after each switch.
 */
package app.caltetor.call.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.caltetor.call.Prefs;
import app.caltetor.call.R;
import app.caltetor.call.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Recents and Contacts tabs of the dialer, kept by Store. */
@RunWith(RobolectricTestRunner.class)
public class RecentsContactsTest {
    private Store store;
    private MainActivity main;

    @Before public void setUp() {
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        prefs.setName("Ana");
        prefs.setNumber("123456");
        store = new Store(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * populateItems makes the shadow lay out the adapter's rows, so getChildAt returns row views
     * for name and the assertions.
     */
    private ListView tab(int tabId) {
        main.findViewById(tabId).performClick();
        ListView list = main.findViewById(R.id.list);
        shadowOf(list).populateItems();
        return list;
    }

    private static String name(ListView list, int pos) {
        return ((TextView) list.getChildAt(pos).findViewById(R.id.name)).getText().toString();
    }

    @Test public void savedContactShowsUnderContactsAndNamesItsRecent() {
        // The recent is stored with an empty name, so the name shown on its row later can only
        // come from the contact saved next.
        store.addRecent("", "654321", "missed", 0);
        type("654321");
        main.findViewById(R.id.btn_add_contact).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input)).setText("Bala");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the dialog's button run before the lists are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView contacts = tab(R.id.tab_contacts);
        assertEquals(1, contacts.getCount());
        assertEquals("Bala", name(contacts, 0));
        ListView recents = tab(R.id.tab_recents);
        assertEquals("Bala", name(recents, 0));
        // The sub line pairs the number with "Missed" for the stored kind "missed".
        assertEquals("654321  ·  Missed", ((TextView) recents.getChildAt(0).findViewById(R.id.sub)).getText().toString());
    }

    @Test public void longPressDeletesARecentAndRemovesAContact() {
        store.addRecent("Bala", "654321", "out", 75);
        store.addContact("Bala", "654321");
        ListView recents = tab(R.id.tab_recents);
        // The long-press listener is called directly on row 0, which opens the item menu whose
        // entries are picked by index below.
        recents.getOnItemLongClickListener().onItemLongClick(recents, recents.getChildAt(0), 0, 0);
        // Entry 2 of the recent's menu deletes it, leaving the list empty and the empty view
        // shown.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(0, recents.getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());

        ListView contacts = tab(R.id.tab_contacts);
        contacts.getOnItemLongClickListener().onItemLongClick(contacts, contacts.getChildAt(0), 0, 0);
        // Entry 1 of the contact's menu removes it, so its number no longer maps to a name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(0, contacts.getCount());
        assertNull(store.nameFor("654321"));
    }

    @Test public void storeKeepsNewestFirstRenamesAndSurvivesARestart() {
        store.addRecent("A", "111111", "out", 0);
        store.addRecent("B", "222222", "in", 3);
        store.addContact("Old", "222222");
        store.addContact("New", "222222");
        // A second Store on the same application reads what the first one wrote, as it would after
        // a restart.
        Store reopened = new Store(RuntimeEnvironment.getApplication());
        // B was added last and comes first; adding the same number twice keeps one contact, under
        // the later name.
        assertEquals("222222", reopened.recents().get(0).number);
        assertEquals(1, reopened.contacts().size());
        assertEquals("New", reopened.nameFor("222222"));
        assertNull(reopened.nameFor("333333"));
    }

    /** Types digits on the dialer's own keypad tiles. */
    private void type(String digits) {
        ViewGroup pad = main.findViewById(R.id.keypad);
        // Tiles 1 to 9 sit at indexes 0 to 8 and 0 at index 10, so '6' clicks index 5 and '0'
        // clicks index 10.
        for (char c : digits.toCharArray()) pad.getChildAt(c == '0' ? 10 : c - '1').performClick();
    }
}
