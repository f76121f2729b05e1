package com.minodex.activities;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.minodex.Constant;
import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Send.PerformActionOnUserObj;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.Server.ServerAPI;
import com.minodex.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** FollowActivity lists the followers or the following of the user in its extras. */
@RunWith(RobolectricTestRunner.class)
public class FollowActivityTest {

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    private static void follow(UserHolder user, UserHolder target) {
        PerformActionOnUserObj obj = new PerformActionOnUserObj();
        obj.UserID = user.UserID;
        obj.Token = user.Token;
        obj.UserIDToPerformActionOn = target.UserID;
        obj.ActionToPerform = Constant.UserAction.Follow.ordinal();
        ServerAPI.getInstance().performActionOnUser(obj);
    }

    private static FollowActivity open(Constant.UsersListType type, UserHolder user) {
        Intent intent = new Intent().putExtra("Follow type", type.ordinal()).putExtra("UserID", user.UserID);
        return Robolectric.buildActivity(FollowActivity.class, intent).setup().get();
    }

    private static String header(FollowActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_follow_header)).getText().toString();
    }

    @Test
    public void listsTheFollowersOrTheFollowingOfTheUser() {
        Fixtures.signIn(RuntimeEnvironment.getApplication(), "Ann Lee", "female");
        UserHolder bob = Fixtures.register("Bob Stone", "male");
        UserHolder cara = Fixtures.register("Cara Moss", "female");
        UserHolder dan = Fixtures.register("Dan Roe", "male");
        follow(cara, bob);
        follow(dan, bob);
        follow(bob, cara);

        FollowActivity followers = open(Constant.UsersListType.Followers, bob);
        assertTrue(StandIns.waitFor(() -> header(followers).equals("Followers [2]")));
        ListView list = (ListView) followers.findViewById(R.id.lv_follow_list);
        StandIns.run(200);
        assertEquals("Cara Moss", ((TextView) list.getChildAt(0).findViewById(R.id.tv_follow_full_name)).getText().toString());

        FollowActivity following = open(Constant.UsersListType.Following, bob);
        assertTrue(StandIns.waitFor(() -> header(following).equals("Following [1]")));
    }
}
