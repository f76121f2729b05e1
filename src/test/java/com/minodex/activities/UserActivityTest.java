/*
 * Covers UserActivity showing another user's profile, opened by user id or by a profile link, and
 * the follow, unfollow, report and unblock actions on it. Before each test, ann is signed in and
 * bob is registered with a bio, website and phone number uploaded to the server. Profiles are
 * opened the way a list row does it: a static user header is filled first, then the activity is
 * started with the UserID extra. The follow button's state is read through the drawable resource
 * it was created from, and each action is checked against the relationship status the server
 * reports.
 */
package com.minodex.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.minodex.Constant;
import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Recieve.UserBasicInfo;
import com.minodex.Server.SendRecieve.ProfileHolderUpload;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.Server.ServerAPI;
import com.minodex.StandIns;
import com.minodex.Utils.FillUserHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.minodex.Fixtures.profile;
import static com.minodex.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P3 (another user's profile, by id and by link) and F1 (follow, unfollow, report, unblock) on UserActivity. */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    /**
     * Tracks started screens; tearDown closes every one so no activity carries over into the next
     * test.
     */
    private final Fixtures.Screens screens = new Fixtures.Screens();
    private UserHolder ann;
    private UserHolder bob;

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    @Before
    public void users() {
        ann = Fixtures.signIn("Ann Lee", "female");
        bob = Fixtures.register("Bob Stone", "male");
        // Bio, website and phone are uploaded for bob, so his profile has values for the website,
        // phone and bio views to show.
        ProfileHolderUpload edit = new ProfileHolderUpload();
        edit.UserID = bob.UserID;
        edit.Token = bob.Token;
        edit.Bio = "Bikes and more";
        edit.Website = "bob.example";
        edit.PhoneNumber = "+1 555 0100";
        ServerAPI.getInstance().uploadEditProfile(edit);
    }

    @After
    public void tearDown() {
        screens.closeAll();
    }

    /** Opens Bob's profile as a list row does (its user into the header, then the id); waits for the server's. */
    private UserActivity openBob() {
        // The Gson round trip copies ann's view of bob's profile into a UserBasicInfo, the type
        // the header takes.
        UserBasicInfo row = new Gson().fromJson(new Gson().toJson(profile(ann, bob)), UserBasicInfo.class);
        // Clearing the bio means the bio text can only appear once the server's profile has
        // arrived, so the wait below proves the load happened.
        row.Bio = null; // shown once the screen has the server's profile
        // Building a FillUserHeader fills the static header the screen reads before the server
        // answers.
        new FillUserHeader(row);
        UserActivity activity = open(new Intent().putExtra("UserID", bob.UserID));
        assertTrue(StandIns.waitFor(() -> text(activity, R.id.tv_profile_bio).equals("Bikes and more")));
        return activity;
    }

    private UserActivity open(Intent intent) {
        return screens.start(UserActivity.class, intent);
    }

    private static int followIcon(UserActivity activity) {
        // Reads which drawable resource the follow button's image came from, which tells its
        // follow, following or friends state apart.
        return shadowOf(((ImageButton) activity.findViewById(R.id.bt_user_follow)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsAnotherUsersProfileWithWebsitePhoneAndPicture() {
        // sent to Ann, so they show to her on Bob's profile
        Fixtures.sendWhichit(bob, "Bike or car?", 2, ann);
        // Two whichits are sent to ann and one is not, so the count "2\nwhichits" and the two list
        // rows show that only whichits sent to the viewer are counted.
        Fixtures.sendWhichit(bob, "Red or blue?", 2, ann);
        Fixtures.sendWhichit(bob, "Not sent to Ann", 2);

        UserActivity activity = openBob();

        assertEquals("2\nwhichits", text(activity, R.id.tv_profile_whichit_num));
        assertEquals("Bob Stone", text(activity, R.id.tv_profile_name));
        assertEquals("@" + bob.UserName, text(activity, R.id.tx_user_nick));
        ListView list = (ListView) activity.findViewById(R.id.lv_user_whichits);
        // The header views are subtracted from the adapter count, so only the whichit rows are
        // counted.
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());

        activity.findViewById(R.id.tv_profile_website).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("http://bob.example"), site.getData());

        activity.findViewById(R.id.tv_profile_phone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Tapping the phone starts a dial intent with the number after "tel:", not a call.
        assertEquals("tel:+1 555 0100", dial.getData().toString());

        activity.findViewById(R.id.iv_profile_pic).performClick();
        Dialog picture = ShadowDialog.getLatestDialog();
        assertTrue(picture.isShowing());
        assertNotNull(picture.findViewById(R.id.dialog_iv_user_picture));
    }

    @Test
    public void theCreatorsPictureAndNameOnAWhichitOpenTheirProfile() {
        String id = Fixtures.sendWhichit(bob, "Bike or car?", 2, ann);
        WhichitActivity whichit = screens.start(WhichitActivity.class, Fixtures.withWhichit(WhichitActivity.class, id));
        // The creator's name view appears only once the whichit has loaded, so the test waits for
        // it before clicking.
        assertTrue(StandIns.waitFor(() -> whichit.findViewById(R.id.tv_whichit_user_name) != null));
        whichit.findViewById(R.id.tv_whichit_user_name).performClick();
        assertEquals(bob.UserID, shadowOf(whichit).getNextStartedActivity().getStringExtra("UserID"));

        whichit.findViewById(R.id.iv_creator_pic).performClick();
        // The intent that the creator's picture started is opened as UserActivity, to check that
        // it loads bob's profile.
        UserActivity profile = open(shadowOf(whichit).getNextStartedActivity());
        assertTrue(StandIns.waitFor(() -> text(profile, R.id.tv_profile_bio).equals("Bikes and more")));
        assertEquals("Bob Stone", text(profile, R.id.tv_profile_name));
    }

    @Test
    public void aProfileLinkOpensThatUserOrOnesOwnProfile() {
        // A link whose path is the username opens that user's profile, and the screen stays open.
        UserActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://user.vote-app.example/" + bob.UserName)));
        assertTrue(StandIns.waitFor(() -> "Bob Stone".equals(text(activity, R.id.tv_profile_name))));
        assertFalse(activity.isFinishing());
        screens.close(activity);

        // The own username is upper-cased and given over http, so matching it to the signed-in
        // user ignores case and accepts both schemes; that link hands over to ProfileActivity and
        // finishes.
        UserActivity own = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://user.vote-app.example/" + ann.UserName.toUpperCase())));
        assertEquals(ProfileActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());
        assertTrue(own.isFinishing());
    }

    @Test
    public void aLinkShowsOnlyTheUserItNamesSignedInOrNot() {
        // the static header holds the user opened last: Ann
        new FillUserHeader(new Gson().fromJson(new Gson().toJson(profile(ann, ann)), UserBasicInfo.class));
        // A link with no username is opened first; then a link naming an unknown user must not
        // show the header's ann.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://user.vote-app.example/")));
        UserActivity nobody = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://user.vote-app.example/nosuchuser")));
        // After StandIns.run(1500) the name is still empty, so neither the unknown user nor the
        // header's ann was shown.
        StandIns.run(1500);
        assertEquals("", text(nobody, R.id.tv_profile_name));

        // Clearing preferences signs ann out; a profile link still loads bob.
        Fixtures.prefs().edit().clear().commit();
        UserActivity signedOut = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://user.vote-app.example/" + bob.UserName)));
        assertTrue(StandIns.waitFor(() -> "Bob Stone".equals(text(signedOut, R.id.tv_profile_name))));
    }

    @Test
    public void withoutTheNetworkTheRefreshEndsAndAFollowIsNotResent() {
        UserActivity activity = openBob();
        ListView list = (ListView) activity.findViewById(R.id.lv_user_whichits);
        // The base URL property is saved here and restored in finally, so later tests reach the
        // server again even if an assertion fails.
        String server = System.getProperty("whichit.base_url");
        try {
            // Points server calls at port 1 on the local host, so requests made while this is set
            // fail.
            System.setProperty("whichit.base_url", "http://127.0.0.1:1");
            Fixtures.pullDown(list);
            // The refresh has ended once no visible "Loading..." text is left in the list.
            assertTrue(StandIns.waitFor(() -> Fixtures.find(list, v -> v instanceof TextView && v.isShown()
                    && "Loading...".contentEquals(((TextView) v).getText())) == null));

            activity.findViewById(R.id.bt_user_follow).performClick();
            // After the failed follow the button is enabled again, so the user can retry.
            assertTrue(StandIns.waitFor(() -> activity.findViewById(R.id.bt_user_follow).isEnabled()));
        } finally {
            System.setProperty("whichit.base_url", server);
        }
        // With the address restored, the wait and the Strangers status show that the failed follow
        // was not sent again.
        StandIns.run(500);
        assertEquals(Constant.RelationshipStatus.Strangers.ordinal(), profile(ann, bob).StatusBetweenUsers);
    }

    @Test
    public void followUnfollowAndReportFollowTheServersStatus() {
        UserActivity activity = openBob();
        // A stranger's profile starts with the follow icon; each click then switches it to
        // following and back, while the server's status moves between Following and Strangers.
        assertEquals(R.drawable.user_screen_follow_button_selector, followIcon(activity));

        activity.findViewById(R.id.bt_user_follow).performClick();
        assertTrue(StandIns.waitFor(() -> followIcon(activity) == R.drawable.user_following_button_selector));
        assertEquals(Constant.RelationshipStatus.Following.ordinal(), profile(ann, bob).StatusBetweenUsers);

        activity.findViewById(R.id.bt_user_follow).performClick();
        assertTrue(StandIns.waitFor(() -> followIcon(activity) == R.drawable.user_screen_follow_button_selector));
        assertEquals(Constant.RelationshipStatus.Strangers.ordinal(), profile(ann, bob).StatusBetweenUsers);

        activity.findViewById(R.id.bt_user_options).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        // Unfollow is hidden in the options while ann does not follow bob.
        assertEquals(android.view.View.GONE, options.findViewById(R.id.bt_unfollow).getVisibility());
        options.findViewById(R.id.bt_report_user).performClick();
        assertTrue(StandIns.waitFor(() -> activity.getString(R.string.report_sent).equals(ShadowToast.getTextOfLatestToast())));
        // Reporting shows the report_sent toast and closes the options dialog.
        assertFalse(options.isShowing());
    }

    @Test
    public void friendsOpenInputOrUnfollowFromTheOptions() {
        Fixtures.follow(ann, bob);
        Fixtures.follow(bob, ann);
        UserActivity activity = openBob();
        // Follows in both directions make ann and bob friends, shown by the friends icon.
        assertEquals(R.drawable.user_friends_button_selector, followIcon(activity));

        activity.findViewById(R.id.bt_user_follow).performClick();
        // For friends the follow button starts InputActivity instead of changing the follow.
        assertEquals(InputActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.bt_user_options).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_unfollow).performClick();
        assertTrue(StandIns.waitFor(() -> followIcon(activity) == R.drawable.user_screen_follow_button_selector));
        // Unfollowing from the options clears only ann's follow; bob still follows ann, so the
        // status becomes Followed and the icon goes back to follow.
        assertEquals(Constant.RelationshipStatus.Followed.ordinal(), profile(ann, bob).StatusBetweenUsers);
    }

    @Test
    public void theButtonUnblocksABlockedUser() {
        // ann blocks bob on the server before the profile opens, so the button acts as unblock.
        Fixtures.act(ann, bob.UserID, null, Constant.UserAction.Block);
        UserActivity activity = openBob();

        activity.findViewById(R.id.bt_user_follow).performClick();
        assertTrue(StandIns.waitFor(() -> profile(ann, bob).StatusBetweenUsers == Constant.RelationshipStatus.Strangers.ordinal()));
        // The icon is checked after StandIns.run(200), since the screen refreshes after the
        // server's status changes.
        StandIns.run(200);
        assertEquals(R.drawable.user_screen_follow_button_selector, followIcon(activity));
    }
}
