/*
 * Drives FollowActivity under Robolectric against the server that StandIns starts once per class,
 * opening it with an intent that carries a list type and a user ID. Before each screen opens,
 * Fixtures creates the users and the follow links. Each test then polls with StandIns.waitFor
 * until the header count or a toast shows that the asynchronous load has finished. One test points
 * the base URL system property at an unreachable address and restores it in a finally block, so
 * later tests still reach the server.
 */
package com.minodex.activities;

import android.content.Intent;
import android.widget.ListView;

import com.minodex.Constant;
import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** FollowActivity lists the followers or the following of the user in its extras. */
@RunWith(RobolectricTestRunner.class)
public class FollowActivityTest {

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    private static FollowActivity open(Constant.UsersListType type, UserHolder user) {
        // The list type travels as its enum ordinal, so reordering Constant.UsersListType changes
        // what the activity reads. setup() runs create, start and resume, so loading has already
        // begun when the activity is returned.
        Intent intent = new Intent().putExtra("Follow type", type.ordinal()).putExtra("UserID", user.UserID);
        return Robolectric.buildActivity(FollowActivity.class, intent).setup().get();
    }

    private static String header(FollowActivity activity) {
        return Fixtures.text(activity, R.id.tv_follow_header);
    }

    @Test
    public void listsTheFollowersOrTheFollowingOfTheUser() {
        Fixtures.signIn("Ann Lee", "female");
        UserHolder bob = Fixtures.register("Bob Stone", "male");
        UserHolder cara = Fixtures.register("Cara Moss", "female");
        UserHolder dan = Fixtures.register("Dan Roe", "male");
        // The first argument follows the second. That leaves bob with two followers (cara, dan)
        // and one followed user (cara), which the headers below show as [2] and [1].
        Fixtures.follow(cara, bob);
        Fixtures.follow(dan, bob);
        Fixtures.follow(bob, cara);

        FollowActivity followers = open(Constant.UsersListType.Followers, bob);
        assertTrue(StandIns.waitFor(() -> header(followers).equals("Followers [2]")));
        ListView list = (ListView) followers.findViewById(R.id.lv_follow_list);
        // Gives the list time to lay out its rows, because getChildAt only returns views that have
        // been laid out.
        StandIns.run(200);
        assertEquals("Cara Moss", Fixtures.text(list.getChildAt(0), R.id.tv_follow_full_name));

        FollowActivity following = open(Constant.UsersListType.Following, bob);
        assertTrue(StandIns.waitFor(() -> header(following).equals("Following [1]")));
    }

    @Test
    public void withoutTheServerTheLoaderGoesAndTheNetworkErrorShows() {
        UserHolder bob = Fixtures.register("Bob Stone", "male");
        // Keeps the current base URL so the finally block can restore it for every later test,
        // whether or not the assertions pass.
        String server = System.getProperty("whichit.base_url");
        try {
            System.setProperty("whichit.base_url", "http://127.0.0.1:1");
            FollowActivity followers = open(Constant.UsersListType.Followers, bob);
            assertTrue(StandIns.waitFor(() -> followers.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast())));
            // Once the error toast shows, the loader dialog must be gone, not left showing over an
            // empty list.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.setProperty("whichit.base_url", server);
        }
    }

    @Test
    public void theRowsAreBoundOncePerChange() {
        Fixtures.signIn("Eve Still", "female");
        UserHolder fay = Fixtures.register("Fay Still", "female");
        Fixtures.follow(Fixtures.register("Gus Still", "male"), fay);

        FollowActivity followers = open(Constant.UsersListType.Followers, fay);
        assertTrue(StandIns.waitFor(() -> header(followers).equals("Followers [1]")));
        // With one follower row, the count from Fixtures.changesOnOneChange must be 1 for a single
        // change.
        assertEquals(1, Fixtures.changesOnOneChange((ListView) followers.findViewById(R.id.lv_follow_list)));
    }
}
