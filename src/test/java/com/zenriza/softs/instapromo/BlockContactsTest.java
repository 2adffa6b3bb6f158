/*
 * Drives the block-list screen of a registered app against contacts installed before each test,
 * and checks that the shown list and the WHITELIST table of the IPDB database agree. One test
 * picks contacts through the UriSelector screen the app starts for a result, hands that result
 * back to the main activity and removes one entry with a long press. The other taps block-all
 * twice to show that a repeat adds no rows. Both read the screen through blocked() and the stored
 * rows by counting WHITELIST.
 */
package com.zenriza.softs.instapromo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Job 6: the block list, filled from the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class BlockContactsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void openBlockContacts() {
        // Contacts must be in place before the activity starts, because the assertions below
        // expect exactly four of them, two of which share one name.
        PhoneContacts.install();
        activity = AppDriver.registered().get();
        AppDriver.open(activity, R.id.Block_Contacts);
    }

    /**
     * Copies the adapter's items in order, so the result's toString can be compared with a
     * bracketed list; an empty adapter gives "[]".
     */
    private ArrayList<String> blocked() {
        ListView list = activity.findViewById(R.id.ContactsListView);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    @Test
    public void pickedContactsAreBlockedAndOneCanBeRemoved() {
        AppDriver.tap(activity, R.id.ContactsBtn);
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // A pick started in a new task would get an immediate cancel instead of the selector's
        // result, so this flag must be clear.
        assertEquals(0, pick.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<UriSelector> selector = Robolectric.buildActivity(UriSelector.class, pick).setup();
        ListView contacts = selector.get().findViewById(R.id.SelectContacts);
        assertEquals(4, contacts.getCount());
        // Typing filters the same ListView in place: the search text keeps three of the four
        // contacts, with the first of the two same-named ones at position 1.
        AppDriver.type(selector.get(), R.id.SearchText, "ravi");
        assertEquals(3, contacts.getCount());
        assertEquals("Ravi Kumar", contacts.getItemAtPosition(1));
        // the second of two contacts with one name brings its own number
        contacts.setItemChecked(1, true);
        contacts.setItemChecked(2, true);
        AppDriver.tap(selector.get(), R.id.SelectContactsButton);
        assertEquals(Activity.RESULT_OK, shadowOf(selector.get()).getResultCode());
        Intent picked = shadowOf(selector.get()).getResultIntent();
        assertEquals("[9822044444, 9822033333]", picked.getStringArrayListExtra("WhitelistNumbers").toString());

        // Passing the intent that started the pick lets the shadow find its request code, so the
        // main activity handles this as the answer to its own request.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        AppDriver.idle();
        assertEquals("[Ravi Kumar, Ravindra Patil]", blocked().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The listener is called directly with a null view; position 0 is the first entry, so the
        // entry left afterwards is the other one.
        ListView list = activity.findViewById(R.id.ContactsListView);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("[Ravindra Patil]", blocked().toString());
        // A single WHITELIST row shows the removal reached the database and not only the adapter.
        assertEquals(1, DatabaseUtils.queryNumEntries(new DatabaseHelper(app, "IPDB").getReadableDatabase(), "WHITELIST"));
    }

    @Test
    public void blockAllBlocksEveryContactOnce() {
        AppDriver.tap(activity, R.id.BlockAllBtn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The first pass lists all four contacts, both same-named entries included, because each
        // brings its own number.
        assertEquals("[Meera Shah, Ravi Kumar, Ravi Kumar, Ravindra Patil]", blocked().toString());
        AppDriver.tap(activity, R.id.BlockAllBtn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // After a second pass the table still holds four rows, so numbers already blocked are not
        // added again.
        assertEquals(4, DatabaseUtils.queryNumEntries(new DatabaseHelper(app, "IPDB").getReadableDatabase(), "WHITELIST"));
    }
}
