/*
 * Covers UserListsActivity, a three-page pager of a user's following, followers and followed
 * hashtags, whose header shows the current page's name and count. Before each test, ann follows
 * bob and #cats and cara follows ann, so every page holds exactly one row. Pages are reached
 * through the activity's fragments list, indexed 0 following, 1 followers, 2 hashtags. Row buttons
 * change their icon at once and the server is checked afterwards by waiting on the profiles it
 * returns.
 */
package com.minodex.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.minodex.Constant;
import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.StandIns;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.minodex.Fixtures.profile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * F2 (a user's following, followers and hashtags, each counted in the header), F3 (a hashtag row's
 * follow button) and F1 from a user row (FollowAdapter's follow button).
 */
@RunWith(RobolectricTestRunner.class)
public class UserListsActivityTest {

    @Rule
    public final Fixtures.Screens screens = new Fixtures.Screens();
    private UserListsActivity activity;
    private UserHolder ann;
    private UserHolder bob;
    private UserHolder cara;

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    /** Ann follows Bob and #cats; Cara follows Ann. */
    @Before
    public void users() {
        ann = Fixtures.signIn("Ann Lee", "female");
        bob = Fixtures.register("Bob Stone", "male");
        cara = Fixtures.register("Cara Moss", "female");
        Fixtures.follow(ann, bob);
        Fixtures.follow(cara, ann);
        // Following a hashtag is done with ann's own id as the target and the tag given without
        // "#"; the row shows it as "#cats".
        Fixtures.act(ann, ann.UserID, "cats", Constant.UserAction.FollowOnHashTag);
    }

    /** Opens Ann's lists on a page, as her profile's counts do, and waits for the rows of every page. */
    private void open(int tab) {
        // START_TAB picks the page shown first; USER_ID picks whose lists load.
        Intent intent = new Intent().putExtra("USER_ID", ann.UserID).putExtra("START_TAB", tab);
        activity = screens.start(UserListsActivity.class, intent);
        // Each page must show its single row before any test reads rows or icons, since the lists
        // load in the background.
        assertTrue(StandIns.waitFor(() -> page(0).getChildCount() == 1 && page(1).getChildCount() == 1 && page(2).getChildCount() == 1));
    }

    private ListView page(int tab) {
        return (ListView) activity.fragments.get(tab).getView().findViewById(R.id.lv_user_list);
    }

    private View row(int tab, int id) {
        // Every page holds one row, so the first child is the row under test.
        return page(tab).getChildAt(0).findViewById(id);
    }

    private String header() {
        return Fixtures.text(activity, R.id.tv_tab_description);
    }

    private int icon(int tab) {
        // Reads which drawable resource the row's follow button was created from, which shows its
        // follow, following or friends state.
        return shadowOf(((ImageButton) row(tab, R.id.bt_follow_action)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsFollowingFollowersAndHashtagsWithTheirCounts() {
        open(1);
        // Opened on page 1, the header reads "Followers [1]" for cara; switching pages changes it
        // to that page's name and count.
        assertEquals("Followers [1]", header());
        assertEquals("Cara Moss", ((TextView) row(1, R.id.tv_follow_full_name)).getText().toString());

        activity.mViewPager.setCurrentItem(0);
        assertEquals("Following [1]", header());
        assertEquals("@" + bob.UserName, ((TextView) row(0, R.id.tv_follow_user_name)).getText().toString());

        activity.mViewPager.setCurrentItem(2);
        assertEquals("Hashtags [1]", header());
        assertEquals("#cats", ((TextView) row(2, R.id.tv_hashtag_description)).getText().toString());

        row(0, R.id.tv_follow_full_name).performClick();
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(bob.UserID, user.getStringExtra("UserID"));
        // Tapping a row's name fills UserActivity's static header with that row's user before
        // starting the profile with bob's UserID.
        assertEquals("Bob Stone", UserActivity.user_header.FullName);
    }

    @Test
    public void theHeaderCountsWhatCameWhileAnotherScreenWasOnTop() {
        Intent intent = new Intent().putExtra("USER_ID", ann.UserID).putExtra("START_TAB", 2);
        // Held by its controller so it can be paused, stopped and later restarted like a screen
        // left under another.
        ActivityController<UserListsActivity> first = screens.controller(UserListsActivity.class, intent);
        assertTrue(StandIns.waitFor(() -> Fixtures.text(first.get(), R.id.tv_tab_description).equals("Hashtags [1]")));
        first.pause().stop();

        // another screen on top loads the same list after Ann follows one more hashtag
        Fixtures.act(ann, ann.UserID, "dogs", Constant.UserAction.FollowOnHashTag);
        UserListsActivity second = screens.start(UserListsActivity.class, intent);
        assertTrue(StandIns.waitFor(() -> Fixtures.text(second, R.id.tv_tab_description).equals("Hashtags [2]")));
        screens.close(second);
        first.restart().resume();
        // Checked without waiting, so the count of 2 must already be shown when resume returns.
        assertEquals("Hashtags [2]", Fixtures.text(first.get(), R.id.tv_tab_description));
    }

    @Test
    public void aHashtagRowUnfollowsAndFollowsIt() {
        open(2);
        assertEquals(R.drawable.hashtag_following_button_selector, icon(2));

        row(2, R.id.bt_follow_action).performClick();
        // The icon switches as soon as the row is tapped, while the server's hashtag count reaches
        // 0 and then 1 only afterwards, hence the waits.
        assertEquals(R.drawable.hashtag_follow_button_selector, icon(2));
        assertTrue(StandIns.waitFor(() -> profile(ann, ann).NumOfHashTags == 0));

        row(2, R.id.bt_follow_action).performClick();
        assertEquals(R.drawable.hashtag_following_button_selector, icon(2));
        assertTrue(StandIns.waitFor(() -> profile(ann, ann).NumOfHashTags == 1));
    }

    @Test
    public void aUserRowFollowsUnfollowsAndOpensInputForFriends() {
        open(0);
        assertEquals(R.drawable.user_following_button_selector, icon(0));
        row(0, R.id.bt_follow_action).performClick();
        // On page 0, bob's row shows following, and one tap unfollows him: the icon changes at
        // once and the server moves to Strangers.
        assertEquals(R.drawable.user_follow_button_selector, icon(0));
        assertTrue(StandIns.waitFor(() -> profile(ann, bob).StatusBetweenUsers == Constant.RelationshipStatus.Strangers.ordinal()));

        // Cara follows Ann: following her back makes them friends, and friends get a whichit instead
        assertEquals(R.drawable.user_follow_button_selector, icon(1));
        row(1, R.id.bt_follow_action).performClick();
        // cara already follows ann, so following her back gives the friends icon and the server's
        // Friends status.
        assertEquals(R.drawable.user_friends_button_selector, icon(1));
        assertTrue(StandIns.waitFor(() -> profile(ann, cara).StatusBetweenUsers == Constant.RelationshipStatus.Friends.ordinal()));

        row(1, R.id.bt_follow_action).performClick();
        // A second tap on a friend's row starts InputActivity instead of unfollowing.
        assertEquals(InputActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
