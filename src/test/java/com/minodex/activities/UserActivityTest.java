package com.minodex.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.minodex.Constant;
import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Recieve.ProfileRecieved;
import com.minodex.Server.Recieve.UserBasicInfo;
import com.minodex.Server.Send.GetProfileObj;
import com.minodex.Server.Send.PerformActionOnUserObj;
import com.minodex.Server.Send.SendWhichitPlusBitmaps;
import com.minodex.Server.SendRecieve.FrameData;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P3 (another user's profile, by id and by link) and F1 (follow, unfollow, report, unblock) on UserActivity. */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    private ActivityController<UserActivity> controller;
    private UserHolder ann;
    private UserHolder bob;

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    @Before
    public void users() {
        ann = Fixtures.signIn(RuntimeEnvironment.getApplication(), "Ann Lee", "female");
        bob = Fixtures.register("Bob Stone", "male");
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
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens Bob's profile as a list row does (its user into the header, then the id); waits for the server's. */
    private UserActivity openBob() {
        UserBasicInfo row = new Gson().fromJson(new Gson().toJson(profile(ann, bob)), UserBasicInfo.class);
        row.Bio = null; // shown once the screen has the server's profile
        new FillUserHeader(row);
        UserActivity activity = open(new Intent().putExtra("UserID", bob.UserID));
        assertTrue(StandIns.waitFor(() -> text(activity, R.id.tv_profile_bio).equals("Bikes and more")));
        return activity;
    }

    private UserActivity open(Intent intent) {
        controller = Robolectric.buildActivity(UserActivity.class, intent).setup();
        return controller.get();
    }

    private static String text(UserActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int followIcon(UserActivity activity) {
        return shadowOf(((ImageButton) activity.findViewById(R.id.bt_user_follow)).getDrawable()).getCreatedFromResId();
    }

    private static ProfileRecieved profile(UserHolder viewer, UserHolder target) {
        GetProfileObj obj = new GetProfileObj();
        obj.UserID = viewer.UserID;
        obj.Token = viewer.Token;
        obj.UserIDToPerformActionOn = target.UserID;
        return ServerAPI.getInstance().getUserProfile(obj);
    }

    private static void act(UserHolder user, UserHolder target, Constant.UserAction action) {
        PerformActionOnUserObj obj = new PerformActionOnUserObj();
        obj.UserID = user.UserID;
        obj.Token = user.Token;
        obj.UserIDToPerformActionOn = target.UserID;
        obj.ActionToPerform = action.ordinal();
        ServerAPI.getInstance().performActionOnUser(obj);
    }

    /** The creator sends a whichit to the friend, so it shows to the friend on the creator's profile. */
    private static void sendTo(UserHolder creator, UserHolder friend, String caption) {
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        ServerAPI.getInstance().sendWhichit(new SendWhichitPlusBitmaps(creator.UserID, creator.Token, caption,
                new String[] {friend.UserID}, new String[0], "Messenger", null, null, null,
                new Bitmap[] {picture, picture}, new ArrayList<>(Arrays.asList(new FrameData(), new FrameData()))));
    }

    @Test
    public void showsAnotherUsersProfileWithWebsitePhoneAndPicture() {
        sendTo(bob, ann, "Bike or car?");
        sendTo(bob, ann, "Red or blue?");
        Fixtures.sendWhichit(bob, "Not sent to Ann", 2);

        UserActivity activity = openBob();

        assertEquals("2\nwhichits", text(activity, R.id.tv_profile_whichit_num));
        assertEquals("Bob Stone", text(activity, R.id.tv_profile_name));
        assertEquals("@" + bob.UserName, text(activity, R.id.tx_user_nick));
        ListView list = (ListView) activity.findViewById(R.id.lv_user_whichits);
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());

        activity.findViewById(R.id.tv_profile_website).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("http://bob.example"), site.getData());

        activity.findViewById(R.id.tv_profile_phone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 555 0100", dial.getData().toString());

        activity.findViewById(R.id.iv_profile_pic).performClick();
        Dialog picture = ShadowDialog.getLatestDialog();
        assertTrue(picture.isShowing());
        assertNotNull(picture.findViewById(R.id.dialog_iv_user_picture));
    }

    @Test
    public void aProfileLinkOpensThatUserOrOnesOwnProfile() {
        UserActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://user.vote-app.example/" + bob.UserName)));
        assertTrue(StandIns.waitFor(() -> "Bob Stone".equals(text(activity, R.id.tv_profile_name))));
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();

        UserActivity own = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://user.vote-app.example/" + ann.UserName.toUpperCase())));
        assertEquals(ProfileActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());
        assertTrue(own.isFinishing());
    }

    @Test
    public void followUnfollowAndReportFollowTheServersStatus() {
        UserActivity activity = openBob();
        assertEquals(R.drawable.user_screen_follow_button_selector, followIcon(activity));

        activity.findViewById(R.id.bt_user_follow).performClick();
        assertTrue(StandIns.waitFor(() -> followIcon(activity) == R.drawable.user_following_button_selector));
        assertEquals(Constant.RelationshipStatus.Following.ordinal(), profile(ann, bob).StatusBetweenUsers);

        activity.findViewById(R.id.bt_user_follow).performClick();
        assertTrue(StandIns.waitFor(() -> followIcon(activity) == R.drawable.user_screen_follow_button_selector));
        assertEquals(Constant.RelationshipStatus.Strangers.ordinal(), profile(ann, bob).StatusBetweenUsers);

        activity.findViewById(R.id.bt_user_options).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals(android.view.View.GONE, options.findViewById(R.id.bt_unfollow).getVisibility());
        options.findViewById(R.id.bt_report_user).performClick();
        assertTrue(StandIns.waitFor(() -> activity.getString(R.string.report_sent).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(options.isShowing());
    }

    @Test
    public void friendsOpenInputOrUnfollowFromTheOptions() {
        act(ann, bob, Constant.UserAction.Follow);
        act(bob, ann, Constant.UserAction.Follow);
        UserActivity activity = openBob();
        assertEquals(R.drawable.user_friends_button_selector, followIcon(activity));

        activity.findViewById(R.id.bt_user_follow).performClick();
        assertEquals(InputActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.bt_user_options).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_unfollow).performClick();
        assertTrue(StandIns.waitFor(() -> followIcon(activity) == R.drawable.user_screen_follow_button_selector));
        assertEquals(Constant.RelationshipStatus.Followed.ordinal(), profile(ann, bob).StatusBetweenUsers);
    }

    @Test
    public void theButtonUnblocksABlockedUser() {
        act(ann, bob, Constant.UserAction.Block);
        UserActivity activity = openBob();

        activity.findViewById(R.id.bt_user_follow).performClick();
        assertTrue(StandIns.waitFor(() -> profile(ann, bob).StatusBetweenUsers == Constant.RelationshipStatus.Strangers.ordinal()));
        StandIns.run(200);
        assertEquals(R.drawable.user_screen_follow_button_selector, followIcon(activity));
    }
}
