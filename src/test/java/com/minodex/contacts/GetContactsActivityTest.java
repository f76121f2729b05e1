/*
 * Robolectric tests of the recipient picker that the send screen opens. Each test signs a user in,
 * builds friends and recents on the server through Fixtures, starts SendWhichitActivity, taps
 * "Choose recipients" and starts GetContactsActivity with the intent that tap produced. The
 * helpers find a tab's list by its fragment index, read the FullName of each Contact row, and
 * click rows by position. Selection lives in statics on SendWhichitActivity and
 * ContactUsersFragment, so setUp resets them before every test. The picker's result is handed back
 * to the send screen by hand with receiveResult.
 */
package com.minodex.contacts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Send.InputFrame;
import com.minodex.Server.SendRecieve.FrameData;
import com.minodex.Server.SendRecieve.ProfileHolderUpload;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.Server.ServerAPI;
import com.minodex.StandIns;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.activities.SendWhichitActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CT1: picking recipients from the server's friends and recents and the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class GetContactsActivityTest {

    /**
     * Indexes into the picker's fragments list for each tab, as the helpers use them.
     */
    private static final int SELECTED = 0, RECENT = 1, FRIENDS = 2, PHONE = 3;

    /**
     * Starts the screens under test; a picker is closed through it once its result has been taken.
     */
    @Rule
    public final Fixtures.Screens screens = new Fixtures.Screens();
    private UserHolder me;

    @BeforeClass
    public static void server() {
        // Runs once for the class, before any test registers users or sends whichits.
        StandIns.start();
    }

    @Before
    public void setUp() {
        // The signed-in user whose follows and sent whichits fill the friends and recent tabs.
        me = Fixtures.signIn("Carla Contacts", "female");
        // a fresh process: the screen's statics as they start
        SendWhichitActivity.restoreContacts = false;
        SendWhichitActivity.num_contects_selected = 0;
        ContactUsersFragment.all_selected = false;
        SendWhichitActivity.imagesStack.clear();
        // The phone tab reads this provider; the tests expect its only contact to be "Paula
        // Phone".
        Robolectric.setupContentProvider(Fixtures.PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /**
     * Checks that the tap targets the picker, then starts it with that same intent so extras such
     * as IS_RESTORE reach it.
     */
    private GetContactsActivity openContacts(SendWhichitActivity screen) {
        Fixtures.tap(screen, "Choose recipients");
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(GetContactsActivity.class.getName(), started.getComponent().getClassName());
        return screens.start(GetContactsActivity.class, started);
    }

    private static ListView list(GetContactsActivity activity, int tab) {
        View view = activity.fragments.get(tab).getView();
        // The recent and friends tabs list into lv_contacts; the selected and phone tabs list into
        // lv_contacts_phone.
        return view.findViewById(tab == RECENT || tab == FRIENDS ? R.id.lv_contacts : R.id.lv_contacts_phone);
    }

    /** The names a tab lists, the select-all header left out. */
    private static String names(GetContactsActivity activity, int tab) {
        // A tab whose adapter is still null gives "". Rows that are not Contact, such as the
        // select-all header, are skipped, so [header, Ann Friend, Bob Friend] gives "Ann
        // Friend|Bob Friend|".
        ListAdapter adapter = list(activity, tab).getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Contact) names.append(((Contact) adapter.getItem(i)).FullName).append('|');
        }
        return names.toString();
    }

    private static void tap(GetContactsActivity activity, int tab, int position) {
        ListView list = list(activity, tab);
        // Position counts every adapter row: on the friends tab, 0 is the select-all row and the
        // first friend is 1. No row view is passed.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    @Test
    public void pickedFriendsRecentsAndPhoneContactsAreCountedAndBackRestoresThem() {
        // Three follows fill the friends tab, which lists them in this order.
        Fixtures.follow(me, Fixtures.register("Ann Friend", "female"));
        Fixtures.follow(me, Fixtures.register("Bob Friend", "male"));
        Fixtures.follow(me, Fixtures.register("Dan Other", "male"));
        // a whichit sent to Rita makes her a recent contact
        Fixtures.sendWhichit(me, "Which?", 2, Fixtures.register("Rita Recent", "female"));

        SendWhichitActivity screen = screens.start(SendWhichitActivity.class, null);
        GetContactsActivity picker = openContacts(screen);
        // The server tabs load asynchronously and are polled. The phone tab is read at once, so it
        // must already be filled when the picker starts.
        assertTrue(StandIns.waitFor(() -> names(picker, FRIENDS).equals("Ann Friend|Bob Friend|Dan Other|")));
        assertTrue(StandIns.waitFor(() -> names(picker, RECENT).equals("Rita Recent|")));
        assertEquals("Paula Phone|", names(picker, PHONE));
        // Confirm stays disabled while nothing is picked.
        assertFalse(picker.findViewById(R.id.ib_contacts_confirm).isEnabled());

        // the search box filters the friends by name
        EditText search = picker.fragments.get(FRIENDS).getView().findViewById(R.id.search_box);
        assertEquals(View.VISIBLE, search.getVisibility());
        // "ANN" still matches "Ann Friend", so the filter ignores case. Ann is then the only
        // friend, at position 1 after the header.
        search.setText("ANN");
        assertTrue(StandIns.waitFor(() -> names(picker, FRIENDS).equals("Ann Friend|")));
        tap(picker, FRIENDS, 1);
        assertEquals("Ann Friend|", names(picker, SELECTED));
        // Clearing the search lists all three friends again, while Ann stays in the selected tab.
        search.setText("");
        assertTrue(StandIns.waitFor(() -> names(picker, FRIENDS).equals("Ann Friend|Bob Friend|Dan Other|")));

        // Select-all adds Bob and Dan. Ann was already picked and is listed only once, so five
        // names are selected in the order they were picked.
        tap(picker, FRIENDS, 0);   // select all
        tap(picker, RECENT, 0);
        tap(picker, PHONE, 0);
        assertEquals("Ann Friend|Bob Friend|Dan Other|Rita Recent|Paula Phone|", names(picker, SELECTED));
        assertTrue(picker.findViewById(R.id.ib_contacts_confirm).isEnabled());

        // Confirm finishes the picker, and its result is passed to the send screen by hand, which
        // counts five recipients.
        picker.findViewById(R.id.ib_contacts_confirm).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(screen).receiveResult(new Intent(screen, GetContactsActivity.class), Activity.RESULT_OK,
                shadowOf(picker).getResultIntent());
        assertEquals(5, SendWhichitActivity.num_contects_selected);
        screens.close(picker);

        // the second visit shows the earlier lists and selection; dropping one and going back keeps it
        GetContactsActivity again = openContacts(screen);
        // The send screen now holds a selection, so it opens the picker in restore mode.
        assertTrue(again.getIntent().getBooleanExtra("IS_RESTORE", false));
        // After StandIns.run the lists are read directly, with no waitFor, so the restored lists
        // must already be in place.
        StandIns.run(200);
        assertEquals("Ann Friend|Bob Friend|Dan Other|", names(again, FRIENDS));
        assertEquals("Ann Friend|Bob Friend|Dan Other|Rita Recent|Paula Phone|", names(again, SELECTED));
        // The selected tab has no header: position 0 is Ann, and tapping her drops her.
        tap(again, SELECTED, 0);
        assertEquals("Bob Friend|Dan Other|Rita Recent|Paula Phone|", names(again, SELECTED));
        // Back cancels, so the stored selection keeps all five and not the four left on screen.
        again.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertEquals(5, ((ApplicationHolder) again.getApplicationContext()).appData.selectedContacts.size());
    }

    @Test
    public void pickedFriendsAndPhoneContactsReceiveTheWhichit() {
        // Paula is never followed; she can only receive the whichit through the phone-book match
        // on her number.
        UserHolder ann = Fixtures.register("Ann Friend", "female"), paula = Fixtures.register("Paula Phone", "female");
        Fixtures.follow(me, ann);
        // Paula is in the phone book under the number she gave the server
        ProfileHolderUpload profile = new ProfileHolderUpload();
        profile.UserID = paula.UserID;
        profile.Token = paula.Token;
        // Must equal the number the Fixtures.PhoneBook contact carries, so the phone contact
        // resolves to her account.
        profile.PhoneNumber = "555 0101";
        ServerAPI.getInstance().uploadEditProfile(profile);
        // Two pictures become the frames that the send screen posts.
        for (Bitmap picture : Fixtures.pictures(2, 300)) {
            SendWhichitActivity.imagesStack.add(new InputFrame(picture, new FrameData()));
        }

        SendWhichitActivity screen = screens.start(SendWhichitActivity.class, null);
        GetContactsActivity picker = openContacts(screen);
        assertTrue(StandIns.waitFor(() -> names(picker, FRIENDS).equals("Ann Friend|")));
        // Position 1 is Ann, after the friends header; position 0 on the phone tab is Paula.
        tap(picker, FRIENDS, 1);
        tap(picker, PHONE, 0);
        picker.findViewById(R.id.ib_contacts_confirm).performClick();
        shadowOf(screen).receiveResult(new Intent(screen, GetContactsActivity.class), Activity.RESULT_OK,
                shadowOf(picker).getResultIntent());
        screens.close(picker);
        Fixtures.caption(screen, "For you two?");
        screen.findViewById(R.id.send_messenger).performClick();
        // The send screen finishes once the whichit has gone out.
        assertTrue(StandIns.waitFor(screen::isFinishing));

        assertEquals("For you two?", Fixtures.receivedBy(ann)[0].Caption);
        assertEquals("For you two?", Fixtures.receivedBy(paula)[0].Caption);
    }

    @Test
    public void withoutFriendsTheFriendsTabSaysSo() {
        // This user follows nobody, so the friends tab has no rows.
        GetContactsActivity picker = openContacts(screens.start(SendWhichitActivity.class, null));
        TextView empty = picker.fragments.get(FRIENDS).getView().findViewById(R.id.tv_empty_state);
        assertTrue(StandIns.waitFor(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_friends_contacts), empty.getText().toString());
        // With no friends, both the list and its search box are hidden and only the empty-state
        // text is shown.
        assertEquals(View.GONE, list(picker, FRIENDS).getVisibility());
        assertEquals(View.GONE, picker.fragments.get(FRIENDS).getView().findViewById(R.id.search_box).getVisibility());
    }

    @Test
    public void thePhoneContactRowsAreBoundOncePerChange() {
        GetContactsActivity picker = openContacts(screens.start(SendWhichitActivity.class, null));
        assertTrue(StandIns.waitFor(() -> names(picker, PHONE).equals("Paula Phone|")));
        // One change to the phone list must bind its rows once, not several times.
        assertEquals(1, Fixtures.changesOnOneChange(list(picker, PHONE)));
    }

}
