/*
 * Tests ProfileActivity for the signed-in user: its header fields, a paged and refreshable list of
 * received whichits, the switch to sent ones, and the screens it opens. Data is seeded on the
 * server through Fixtures and ServerAPI before the activity starts. Checks on the list wait with
 * StandIns.waitFor because loading is asynchronous. Adapter positions of data rows start after the
 * list's header views, so lookups add getHeaderViewsCount. One test points the base URL at an
 * unreachable address inside try/finally so the property is restored for the others.
 */
package com.minodex.activities;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.SendRecieve.ProfileHolderUpload;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.Server.ServerAPI;
import com.minodex.StandIns;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.minodex.Fixtures.rows;
import static com.minodex.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P1: one's own profile, from the server, with its received and sent whichits. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Rule
    public final Fixtures.Screens screens = new Fixtures.Screens();

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    @Test
    public void showsTheProfileAndPagesRefreshesAndOpensItsWhichits() {
        UserHolder ann = Fixtures.signIn("Ann Lee", "female");
        UserHolder bob = Fixtures.register("Bob Stone", "male");
        // Twelve received whichits are more than the first page of 10 the list shows, which sets
        // up the paging check below.
        for (int i = 0; i < 12; i++) {
            Fixtures.sendWhichit(bob, "Bob's question " + i, 2, ann);
        }
        // Sent with no recipient, this is the only whichit ann sends.
        Fixtures.sendWhichit(ann, "Ann's pick", 3);

        ProfileActivity activity = screens.start(ProfileActivity.class, null);
        ListView list = (ListView) activity.findViewById(R.id.lv_profile_user_whichits);

        assertTrue(StandIns.waitFor(() -> rows(list) == 10));
        assertEquals("Ann Lee", text(activity, R.id.tv_profile_name));
        assertEquals("@" + ann.UserName, text(activity, R.id.tv_profile_username));
        // The header count is the single whichit ann sent, not the twelve she received.
        assertEquals("1\nwhichits", text(activity, R.id.tv_profile_whichit_num));

        Fixtures.sendWhichit(bob, "Newest", 2, ann);
        // After the pull-down refresh the list still holds one page of 10, now led by the newest
        // whichit.
        Fixtures.pullDown(list);
        assertTrue(StandIns.waitFor(() -> rows(list) == 10 && "Newest".equals(
                ((Whichit) list.getAdapter().getItem(list.getHeaderViewsCount())).Caption)));

        // the next page comes when the list is scrolled to its end
        list.setSelection(list.getCount() - 1);
        // Selecting the last item loads the next page: 12 from before plus "Newest" gives 13 rows.
        assertTrue(StandIns.waitFor(() -> rows(list) == 13));

        activity.findViewById(R.id.bt_header_sent).performClick();
        // The sent tab is checked without waiting, so its single row must be in place as soon as
        // the click returns.
        assertEquals(1, rows(list));
        list.setSelection(list.getHeaderViewsCount());
        StandIns.run(200);
        // getChildAt indexes only visible children, so the adapter position is shifted back by the
        // first visible position.
        list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).performClick();
        Intent whichit = shadowOf(activity).getNextStartedActivity();
        assertEquals(WhichitActivity.class.getName(), whichit.getComponent().getClassName());
        // The opened whichit is read from the static WhichitActivity.whichit, which the click sets
        // before starting the activity.
        assertEquals("Ann's pick", WhichitActivity.whichit.Caption);

        activity.findViewById(R.id.tv_profile_hashtag_num).performClick();
        Intent lists = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserListsActivity.class.getName(), lists.getComponent().getClassName());
        assertEquals(ann.UserID, lists.getStringExtra("USER_ID"));
        // Tapping the hashtag count opens UserListsActivity for this user, with start tab 2.
        assertEquals(2, lists.getIntExtra("START_TAB", -1));
    }

    @Test
    public void theSiteButtonOpensTheFetchedSiteAndARefreshWithoutTheNetworkEnds() {
        UserHolder ann = Fixtures.signIn("Ann Lee", "female");
        ProfileHolderUpload edit = new ProfileHolderUpload();
        edit.UserID = ann.UserID;
        edit.Token = ann.Token;
        edit.Website = "ann.example";
        // The website is set directly through ServerAPI, so the profile the screen fetches next
        // already carries it.
        ServerAPI.getInstance().uploadEditProfile(edit);

        ProfileActivity activity = screens.start(ProfileActivity.class, null);
        assertTrue(StandIns.waitFor(() -> activity.findViewById(R.id.tv_header_site).isShown()));
        activity.findViewById(R.id.tv_header_site).performClick();
        assertEquals(Uri.parse("http://ann.example"), shadowOf(activity).getNextStartedActivity().getData());
        screens.close(activity);

        String server = System.getProperty("whichit.base_url");
        try {
            System.setProperty("whichit.base_url", "http://127.0.0.1:1");
            ProfileActivity offline = screens.start(ProfileActivity.class, null);
            ListView list = (ListView) offline.findViewById(R.id.lv_profile_user_whichits);
            // Without the server, the refresh must still end: the test waits until no visible
            // "Loading..." text remains in the list.
            assertTrue(StandIns.waitFor(() -> Fixtures.find(list, v -> v instanceof TextView && v.isShown()
                    && "Loading...".contentEquals(((TextView) v).getText())) == null));
        } finally {
            System.setProperty("whichit.base_url", server);
        }
    }

    @Test
    public void theReceivedAndSentRowsAreBoundOncePerChange() {
        UserHolder ann = Fixtures.signIn("Ann Still", "female");
        Fixtures.sendWhichit(Fixtures.register("Bob Still", "male"), "To Ann", 2, ann);
        Fixtures.sendWhichit(ann, "From Ann", 2);

        ProfileActivity activity = screens.start(ProfileActivity.class, null);
        ListView list = (ListView) activity.findViewById(R.id.lv_profile_user_whichits);
        assertTrue(StandIns.waitFor(() -> rows(list) == 1));
        // One received row, and Fixtures.changesOnOneChange must count 1 for a single change.
        assertEquals(1, Fixtures.changesOnOneChange(list));

        activity.findViewById(R.id.bt_header_sent).performClick();
        // Unlike the paging test, this switch is awaited: it waits until "From Ann" sits at the
        // first data position before counting changes.
        assertTrue(StandIns.waitFor(() -> rows(list) == 1
                && "From Ann".equals(((Whichit) list.getAdapter().getItem(list.getHeaderViewsCount())).Caption)));
        assertEquals(1, Fixtures.changesOnOneChange(list));
    }
}
