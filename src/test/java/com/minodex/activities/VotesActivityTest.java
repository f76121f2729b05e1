package com.minodex.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Recieve.Whichit.Frame;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.Send.DefaultSend;
import com.minodex.Server.Send.RegistrationObj;
import com.minodex.Server.Send.VoteObj;
import com.minodex.Server.SendRecieve.ProfileHolder;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.Server.ServerAPI;
import com.minodex.StandIns;
import com.minodex.Utils.TheardWorkEndEventListener;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VL1 and VL2: the votes of a whichit by all/boys/girls, and the birthday and gender asked first. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VotesActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> c : controllers) {
            // WhichitActivity never leaves the EventBus
            EventBus.getDefault().unregister(c.get());
            c.pause().stop().destroy();
        }
        WhichitActivity.whichit = null;
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller;
    }

    private static Frame[] frames(String whichitId, UserHolder as) {
        Whichit[] got = new Whichit[1];
        Whichit.getWhichitFromServer(whichitId, as.Token, as.UserID, new TheardWorkEndEventListener() {
            @Override
            public void OnWorkEnd(Object obj) {
                got[0] = (Whichit) obj;
            }
        }, false, RuntimeEnvironment.getApplication());
        assertTrue(StandIns.waitFor(() -> got[0] != null));
        return got[0].Frames;
    }

    private static void vote(UserHolder voter, String whichitId, Frame frame) {
        VoteObj vote = new VoteObj();
        vote.UserID = voter.UserID;
        vote.Token = voter.Token;
        vote.WhichitID = whichitId;
        vote.FrameID = frame.FrameID;
        boolean[] done = new boolean[1];
        ServerAPI.getInstance().whichitService.voteOnWhichit(vote, new Callback<DefaultResult>() {
            @Override
            public void success(DefaultResult result, Response response) {
                done[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
        assertTrue(StandIns.waitFor(() -> done[0]));
    }

    /** Opens the whichit card and taps its votes count; answers the intent it starts. */
    private Intent tapVotes(String whichitId) {
        WhichitActivity card = start(WhichitActivity.class,
                new Intent(app, WhichitActivity.class).putExtra("WHICHIT_ID", whichitId)).get();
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
            shown.append(((TextView) row.findViewById(R.id.tv_frame_percentage)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.tv_frame_total_votes)).getText()).append(" [");
            RecyclerView voters = (RecyclerView) row.findViewById(R.id.ListView);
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
        String id = Fixtures.sendWhichit(creator, "Which coat?", 2);
        Frame[] frames = frames(id, creator);
        UserHolder mia = Fixtures.register("Mia Girl", "female");
        UserHolder ned = Fixtures.register("Ned Boy", "male");
        UserHolder ola = Fixtures.register("Ola Girl", "female");
        vote(mia, id, frames[0]);
        vote(ned, id, frames[0]);
        vote(ola, id, frames[1]);
        Fixtures.signIn(app, "Walt Viewer", "male");

        VotesActivity votes = start(VotesActivity.class, tapVotes(id)).get();

        assertNull(shadowOf(votes).getNextStartedActivityForResult());
        ViewPager pager = (ViewPager) votes.findViewById(R.id.pager);
        assertEquals("All", pager.getAdapter().getPageTitle(0));
        String all = "67% 2 votes [@" + mia.UserName + " @" + ned.UserName + "]\n33% 1 votes [@" + ola.UserName + "]\n";
        assertTrue(StandIns.waitFor(() -> tab(votes, 0).equals(all)));
        assertEquals("100% 1 votes [@" + ned.UserName + "]\n0% 0 votes []\n", tab(votes, 1));
        assertEquals("50% 1 votes [@" + mia.UserName + "]\n50% 1 votes [@" + ola.UserName + "]\n", tab(votes, 2));
        ListView list = (ListView) votes.fragments.get(0).getView().findViewById(R.id.lv_frame_votes);
        assertTrue(StandIns.waitFor(() -> ((SimpleDraweeView) list.getChildAt(1).findViewById(R.id.iv_frame_image)).getDrawable() != null));
    }

    // ------------------------------------------------------------------ VL2

    /** Signs in a user whose network gave no birthday or gender. */
    private UserHolder signInWithoutBirthdayOrGender(String name) {
        RegistrationObj obj = new RegistrationObj();
        obj.Name = name;
        obj.NetworkUserID = "fb-" + name.replace(' ', '-') + "-" + System.nanoTime();
        obj.NetworkName = "FacebookMessenger";
        obj.NetworkAccessToken = "token-" + obj.NetworkUserID;
        UserHolder holder = ServerAPI.getInstance().whichitService.regRequest(obj);
        holder.SaveToPref(app.getSharedPreferences("com.whichit", Context.MODE_PRIVATE));
        return holder;
    }

    private static ProfileHolder profile(UserHolder user) {
        DefaultSend request = new DefaultSend();
        request.UserID = user.UserID;
        request.Token = user.Token;
        return ServerAPI.getInstance().whichitService.getEditProfile(request);
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** PreVoteActivity over the votes: answers it once the votes are stopped under it. */
    private PreVoteActivity preVote(ActivityController<VotesActivity> votes, ShadowActivity.IntentForResult asked) {
        assertEquals(PreVoteActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(10, asked.requestCode);
        votes.pause().stop();
        return start(PreVoteActivity.class, asked.intent).get();
    }

    private static void backTo(ActivityController<VotesActivity> votes, ShadowActivity.IntentForResult asked, Activity preVote) {
        votes.restart();
        shadowOf(votes.get()).receiveResult(asked.intent, shadowOf(preVote).getResultCode(), shadowOf(preVote).getResultIntent());
        votes.resume();
    }

    @Test
    public void vl2_votesAskForBirthdayAndGenderFirstAndCancellingClosesThem() {
        UserHolder creator = Fixtures.register("Pia Asker", "female");
        String id = Fixtures.sendWhichit(creator, "Which bike?", 2);
        UserHolder kim = signInWithoutBirthdayOrGender("Kim Unsaid");
        vote(kim, id, frames(id, creator)[1]);
        Intent votesIntent = tapVotes(id);

        ActivityController<VotesActivity> cancelled = start(VotesActivity.class, votesIntent);
        ShadowActivity.IntentForResult asked = shadowOf(cancelled.get()).getNextStartedActivityForResult();
        PreVoteActivity preVote = preVote(cancelled, asked);
        click(preVote, "Cancel");
        assertTrue(preVote.isFinishing());
        backTo(cancelled, asked, preVote);
        assertTrue(cancelled.get().isFinishing());

        ActivityController<VotesActivity> votes = start(VotesActivity.class, votesIntent);
        asked = shadowOf(votes.get()).getNextStartedActivityForResult();
        preVote = preVote(votes, asked);
        preVote.findViewById(R.id.bt_profile_birthday).performClick();
        StandIns.run(100);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1992, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.run(100);
        assertEquals("5/3/1992", ((TextView) preVote.findViewById(R.id.bt_profile_birthday)).getText().toString());
        click(preVote, "Approve");
        assertFalse("no gender given yet", preVote.isFinishing());
        preVote.findViewById(R.id.rb_pre_vote_male).performClick();
        click(preVote, "Approve");
        assertTrue(preVote.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preVote).getResultCode());
        assertTrue(StandIns.waitFor(() -> "5/3/1992".equals(profile(kim).BirthDay) && "Male".equals(profile(kim).Gender)));

        backTo(votes, asked, preVote);
        assertFalse(votes.get().isFinishing());
        assertTrue(StandIns.waitFor(() -> tab(votes.get(), 1).equals("0% 0 votes []\n100% 1 votes [@" + kim.UserName + "]\n")));

        // kept where GetUserFromPref reads it: not asked again
        VotesActivity again = start(VotesActivity.class, votesIntent).get();
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    private boolean asksFirst(Intent votes, UserHolder user, String birthday, int gender, int typeOfUser) {
        user.BirthDay = birthday;
        user.Gender = gender;
        user.TypeOfUser = typeOfUser;
        user.SaveToPref(app.getSharedPreferences("com.whichit", Context.MODE_PRIVATE));
        return shadowOf(start(VotesActivity.class, votes).get()).getNextStartedActivityForResult() != null;
    }

    @Test
    public void preVoteIsAskedOnlyOfPlainUsersLackingBirthdayOrGender() {
        String id = Fixtures.sendWhichit(Fixtures.register("Rex Asker", "male"), "Tea or coffee?", 2);
        UserHolder user = Fixtures.signIn(app, "Sam Plain", "female");
        Intent votes = tapVotes(id);

        assertTrue(asksFirst(votes, user, "", 1, 0));
        assertTrue(asksFirst(votes, user, "5/3/1992", -1, 0));
        assertTrue(asksFirst(votes, user, "5/3/1992", 2, 0));
        assertFalse(asksFirst(votes, user, "", 2, 2));
    }
}
