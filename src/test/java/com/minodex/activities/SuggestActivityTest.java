/*
 * Covers SuggestActivity, which lists suggested users and hashtags, each with a follow button. In
 * the first test the suggestions come from the server after a login on the main screen, and Done
 * returns to the main screen. In the second, the suggestions are written straight into
 * SuggestActivity's static arrays before it is built; following from the rows is then checked on
 * the server.
 */
package com.minodex.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;


import com.minodex.Constant;
import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Recieve.UserBasicInfo;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.StandIns;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.minodex.Fixtures.profile;
import static com.minodex.Fixtures.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** F4: the login opens the suggested users and hashtags, followed from their rows; Done returns OK. */
@RunWith(RobolectricTestRunner.class)
public class SuggestActivityTest {

    @Rule
    public final Fixtures.Screens screens = new Fixtures.Screens();

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    @Test
    public void theLoginOpensTheServersSuggestionsAndApproveReturnsToTheMainScreen() {
        // Registers another user and posts a whichit whose caption holds hashtags before the
        // login, so both suggestion lists can have rows.
        Fixtures.sendWhichit(Fixtures.register("Cy Rider", "male"), "#bikes or #cars?", "Whichit", Fixtures.frames(2));
        MainActivity main = screens.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        main.findViewById(R.id.ib_facebookLogin).performClick();
        // Answers the activity the login button started with RESULT_OK and no data, as if the
        // login had succeeded.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        // The suggestions load after the login, so the test waits until the main screen has
        // started its next activity.
        assertTrue(StandIns.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));

        SuggestActivity suggest = screens.open(SuggestActivity.class);
        assertTrue(rows((ListView) suggest.findViewById(R.id.lv_suggest_users)) > 0);
        assertTrue(rows((ListView) suggest.findViewById(R.id.lv_suggest_hashtag)) > 0);
        suggest.findViewById(R.id.bt_suggest_done).performClick();
        // Done finishes the suggestions, and closing it leaves the same main screen on top.
        assertSame(main, screens.close());
    }

    @Test
    public void followsTheSuggestionsAndApproves() {
        UserHolder ann = Fixtures.signIn("Ann Lee", "female");
        UserHolder bob = Fixtures.register("Bob Stone", "male");
        UserBasicInfo suggested = new UserBasicInfo();
        suggested.UserID = bob.UserID;
        suggested.FullName = "Bob Stone";
        suggested.UserName = bob.UserName;
        // These static arrays are read when the activity is set up, so they must be assigned
        // before buildActivity().setup().
        SuggestActivity.suggest_users = new UserBasicInfo[] {suggested};
        // One hashtag is given without "#" and one with it; both show as rows, and following both
        // brings the hashtag count to 2.
        SuggestActivity.suggest_hashtags = new String[] {"cats", "#bikes"};

        SuggestActivity activity = Robolectric.buildActivity(SuggestActivity.class).setup().get();
        ListView users = (ListView) activity.findViewById(R.id.lv_suggest_users);
        ListView hashtags = (ListView) activity.findViewById(R.id.lv_suggest_hashtag);
        StandIns.run(200);
        assertEquals(2, hashtags.getChildCount());

        users.getChildAt(0).findViewById(R.id.bt_follow_action).performClick();
        hashtags.getChildAt(0).findViewById(R.id.bt_follow_action).performClick();
        hashtags.getChildAt(1).findViewById(R.id.bt_follow_action).performClick();
        // The follows reach the server in the background, so the test waits until both the
        // following status toward bob and the hashtag count of 2 are seen.
        assertTrue(StandIns.waitFor(() -> profile(ann, bob).StatusBetweenUsers == Constant.RelationshipStatus.Following.ordinal()
                && profile(ann, ann).NumOfHashTags == 2));

        // Back does not close the suggestions; only Done finishes the screen, and it returns
        // RESULT_OK.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.bt_suggest_done).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
