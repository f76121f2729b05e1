/*
 * Covers VotesActivity, opened from a whichit card's votes count, with pages of votes per frame by
 * all, boys and girls, and the PreVoteActivity prompt for birthday and gender shown first. Votes
 * are placed straight through the whichit service, then the card is opened and its count tapped to
 * get the intent VotesActivity is started with. Each page is read back as one text line per frame
 * row, with percentage, vote count and the voters in the visible strip. For the prompt, the votes
 * screen is driven by its controller: it is stopped under PreVoteActivity and later restarted,
 * given the result, and resumed, in the order Android uses.
 */
package com.minodex.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Recieve.Whichit.Frame;
import com.minodex.Server.Send.VoteObj;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.Server.ServerAPI;
import com.minodex.StandIns;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VL1 and VL2: the votes of a whichit by all/boys/girls, and the birthday and gender asked first. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VotesActivityTest {

    private final Fixtures.Screens screens = new Fixtures.Screens();

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    @After
    public void tearDown() {
        screens.closeAll();
        // The loaded whichit is held in a static field, so it is cleared to keep the next test's
        // card from starting with this one.
        WhichitActivity.whichit = null;
    }

    private static void vote(UserHolder voter, String whichitId, Frame frame) {
        VoteObj vote = new VoteObj();
        vote.UserID = voter.UserID;
        vote.Token = voter.Token;
        vote.WhichitID = whichitId;
        vote.FrameID = frame.FrameID;
        // The vote goes through the whichit service's callback, and await returns its answer; a
        // null answer fails the test.
        assertNotNull(StandIns.<DefaultResult>await(answer -> ServerAPI.getInstance().whichitService.voteOnWhichit(vote, answer)));
    }

    /** Opens the whichit card and taps its votes count; answers the intent it starts. */
    private Intent tapVotes(String whichitId) {
        WhichitActivity card = screens.start(WhichitActivity.class, Fixtures.withWhichit(WhichitActivity.class, whichitId));
        // whichit_view is static, so the wait also checks that it belongs to this card and not to
        // one left from an earlier test.
        assertTrue(StandIns.waitFor(() -> WhichitActivity.whichit_view != null && WhichitActivity.whichit_view.getContext() == card));
        WhichitActivity.whichit_view.findViewById(R.id.tv_bottom_votes).performClick();
        Intent votes = shadowOf(card).getNextStartedActivity();
        assertEquals(VotesActivity.class.getName(), votes.getComponent().getClassName());
        // Robolectric records it for result too (request -1): off that list, which then holds only PreVoteActivity
        assertEquals(-1, shadowOf(card).getNextStartedActivityForResult().requestCode);
        return votes;
    }

    /** A tab as shown: one "percentage total [voters]" line per frame row. */
    private static String tab(VotesActivity activity, int tab) {
        ListView list = (ListView) activity.fragments.get(tab).getView().findViewById(R.id.lv_frame_votes);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row reads like "67% 2 votes [@a @b]": percentage, count, then the voters' names in
            // brackets.
            shown.append(((TextView) row.findViewById(R.id.tv_frame_percentage)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.tv_frame_total_votes)).getText()).append(" [");
            RecyclerView voters = (RecyclerView) row.findViewById(R.id.ListView);
            // Voters are read only while the strip is visible, so a row with no shown voters ends
            // in "[]".
            for (int v = 0; voters.getVisibility() == View.VISIBLE && v < voters.getChildCount(); v++) {
                shown.append(v == 0 ? "" : " ").append(((TextView) voters.getChildAt(v).findViewById(R.id.tv_user_name)).getText());
            }
            shown.append("]\n");
        }
        return shown.toString();
    }

    // ------------------------------------------------------------------ VL1

    @Test
    public void vl1_theVotesCountOpensEachFramesVotesByAllBoysAndGirls() {
        UserHolder creator = Fixtures.register("Vera Asker", "female");
        // Two frames and three votes: mia and ned on the first frame, ola on the second.
        String id = Fixtures.sendWhichit(creator, "Which coat?", 2);
        Frame[] frames = Fixtures.fetch(id, creator).Frames;
        UserHolder mia = Fixtures.register("Mia Girl", "female");
        UserHolder ned = Fixtures.register("Ned Boy", "male");
        UserHolder ola = Fixtures.register("Ola Girl", "female");
        vote(mia, id, frames[0]);
        vote(ned, id, frames[0]);
        vote(ola, id, frames[1]);
        Fixtures.signIn("Walt Viewer", "male");

        VotesActivity votes = screens.start(VotesActivity.class, tapVotes(id));

        // Nothing was started for a result, so this viewer is not asked for birthday or gender
        // first.
        assertNull(shadowOf(votes).getNextStartedActivityForResult());
        ViewPager pager = (ViewPager) votes.findViewById(R.id.pager);
        assertEquals("All", pager.getAdapter().getPageTitle(0));
        // On "All", 2 of 3 votes is 67% and 1 of 3 is 33%; boys have only ned, so 100% and 0%;
        // girls have mia and ola on different frames, so 50% each.
        String all = "67% 2 votes [@" + mia.UserName + " @" + ned.UserName + "]\n33% 1 votes [@" + ola.UserName + "]\n";
        assertTrue(StandIns.waitFor(() -> tab(votes, 0).equals(all)));
        assertEquals("100% 1 votes [@" + ned.UserName + "]\n0% 0 votes []\n", tab(votes, 1));
        assertEquals("50% 1 votes [@" + mia.UserName + "]\n50% 1 votes [@" + ola.UserName + "]\n", tab(votes, 2));
        ListView list = (ListView) votes.fragments.get(0).getView().findViewById(R.id.lv_frame_votes);
        // The first page's second row must also show its frame's picture, which arrives after the
        // rows.
        assertTrue(StandIns.waitFor(() -> StandIns.hasPicture(list.getChildAt(1), R.id.iv_frame_image)));
    }

    @Test
    public void vl1_aVoterInTheStripOpensTheirProfileAndTheRowsSettle() {
        UserHolder creator = Fixtures.register("Tess Asker", "female");
        String id = Fixtures.sendWhichit(creator, "Which hat?", 2);
        UserHolder uma = Fixtures.register("Uma Voter", "female");
        vote(uma, id, Fixtures.fetch(id, creator).Frames[0]);
        Fixtures.signIn("Vic Viewer", "male");

        VotesActivity votes = screens.start(VotesActivity.class, tapVotes(id));
        assertTrue(StandIns.waitFor(() -> tab(votes, 0).startsWith("100% 1 votes [@" + uma.UserName + "]")));
        ListView list = (ListView) votes.fragments.get(0).getView().findViewById(R.id.lv_frame_votes);
        assertEquals(1, Fixtures.changesOnOneChange(list));

        ((RecyclerView) list.getChildAt(0).findViewById(R.id.ListView)).getChildAt(0).performClick();
        Intent user = shadowOf(votes).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(uma.UserID, user.getStringExtra("UserID"));
    }

    // ------------------------------------------------------------------ VL2

    /** PreVoteActivity over the votes: answers it once the votes are stopped under it. */
    private PreVoteActivity preVote(ActivityController<VotesActivity> votes, ShadowActivity.IntentForResult asked) {
        assertEquals(PreVoteActivity.class.getName(), asked.intent.getComponent().getClassName());
        // The prompt is started for a result with request code 10, and the votes screen is stopped
        // under it before it opens.
        assertEquals(10, asked.requestCode);
        votes.pause().stop();
        return screens.start(PreVoteActivity.class, asked.intent);
    }

    private static void backTo(ActivityController<VotesActivity> votes, ShadowActivity.IntentForResult asked, Activity preVote) {
        votes.restart();
        // The prompt's result code and intent are handed over between restart and resume, in the
        // order Android delivers a result to a returning screen.
        shadowOf(votes.get()).receiveResult(asked.intent, shadowOf(preVote).getResultCode(), shadowOf(preVote).getResultIntent());
        votes.resume();
    }

    @Test
    public void vl2_votesAskForBirthdayAndGenderFirstAndCancellingClosesThem() {
        UserHolder creator = Fixtures.register("Pia Asker", "female");
        String id = Fixtures.sendWhichit(creator, "Which bike?", 2);
        // a user whose network gave no birthday or gender
        UserHolder kim = Fixtures.register("Kim Unsaid", null, null);
        kim.SaveToPref(Fixtures.prefs());
        vote(kim, id, Fixtures.fetch(id, creator).Frames[1]);
        Intent votesIntent = tapVotes(id);

        ActivityController<VotesActivity> cancelled = screens.controller(VotesActivity.class, votesIntent);
        ShadowActivity.IntentForResult asked = shadowOf(cancelled.get()).getNextStartedActivityForResult();
        PreVoteActivity preVote = preVote(cancelled, asked);
        // Cancelling the prompt finishes it, and once the result is back the votes screen finishes
        // too.
        Fixtures.tap(preVote, "Cancel");
        assertTrue(preVote.isFinishing());
        backTo(cancelled, asked, preVote);
        assertTrue(cancelled.get().isFinishing());

        ActivityController<VotesActivity> votes = screens.controller(VotesActivity.class, votesIntent);
        asked = shadowOf(votes.get()).getNextStartedActivityForResult();
        preVote = preVote(votes, asked);
        preVote.findViewById(R.id.bt_profile_birthday).performClick();
        StandIns.run(100);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March, shown as "5/3/1992".
        picker.updateDate(1992, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.run(100);
        assertEquals("5/3/1992", Fixtures.text(preVote, R.id.bt_profile_birthday));
        Fixtures.tap(preVote, "Approve");
        // Approve with a birthday but no gender keeps the prompt open.
        assertFalse("no gender given yet", preVote.isFinishing());
        preVote.findViewById(R.id.rb_pre_vote_male).performClick();
        Fixtures.tap(preVote, "Approve");
        assertTrue(preVote.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preVote).getResultCode());
        // Both birthday and gender reach the server's profile of this user after Approve.
        assertTrue(StandIns.waitFor(() -> "5/3/1992".equals(Fixtures.editProfile(kim).BirthDay) && "Male".equals(Fixtures.editProfile(kim).Gender)));

        backTo(votes, asked, preVote);
        assertFalse(votes.get().isFinishing());
        // The user is now male, so on page 1 their vote is listed under the second frame as 100%
        // of that page's votes.
        assertTrue(StandIns.waitFor(() -> tab(votes.get(), 1).equals("0% 0 votes []\n100% 1 votes [@" + kim.UserName + "]\n")));

        // kept where GetUserFromPref reads it: not asked again
        VotesActivity again = screens.start(VotesActivity.class, votesIntent);
        // The new birthday and gender were saved to preferences, so a fresh votes screen does not
        // ask again.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    private boolean asksFirst(Intent votes, UserHolder user, String birthday, int gender, int typeOfUser) {
        user.BirthDay = birthday;
        user.Gender = gender;
        user.TypeOfUser = typeOfUser;
        // Saved to preferences so the next votes screen reads these values as the signed-in
        // user's.
        user.SaveToPref(Fixtures.prefs());
        // Reports whether the new votes screen started an activity for a result, which is the
        // prompt.
        return shadowOf(screens.start(VotesActivity.class, votes)).getNextStartedActivityForResult() != null;
    }

    @Test
    public void preVoteIsAskedOnlyOfPlainUsersLackingBirthdayOrGender() {
        String id = Fixtures.sendWhichit(Fixtures.register("Rex Asker", "male"), "Tea or coffee?", 2);
        UserHolder user = Fixtures.signIn("Sam Plain", "female");
        Intent votes = tapVotes(id);

        // The first three calls, all with TypeOfUser 0, open the prompt; the last, with TypeOfUser
        // 2 and gender 2, does not, even with an empty birthday.
        assertTrue(asksFirst(votes, user, "", 1, 0));
        assertTrue(asksFirst(votes, user, "5/3/1992", -1, 0));
        assertTrue(asksFirst(votes, user, "5/3/1992", 2, 0));
        assertFalse(asksFirst(votes, user, "", 2, 2));
    }
}
