/*
 * Drives CommentsActivity under Robolectric with native graphics against the server that
 * StandIns.start brings up once for the class. Tests seed users, whichits and comments directly
 * through ServerAPI, open the screen, then check that the screen and the server agree. Loading is
 * asynchronous, so each test polls with StandIns.waitFor or runs the looper for a fixed time
 * before asserting. Every screen a test starts goes through the shared Screens holder, and
 * tearDown closes them. The helpers below wrap the comment list, its rows, the send button, the
 * picture dialog and the crop screen, so each test reads as a user's steps.
 */
package com.minodex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Recieve.Whichit.Comment;
import com.minodex.Server.Send.AddCommentToWhichit;
import com.minodex.Server.Send.DefaultSend;
import com.minodex.Server.Send.InputFrame;
import com.minodex.Server.SendRecieve.FrameData;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.Server.ServerAPI;
import com.minodex.StandIns;
import com.soundcloud.android.crop.CropImageActivity;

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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.minodex.Fixtures.picture;
import static com.minodex.Fixtures.text;
import static com.minodex.StandIns.hasPicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CM1–CM3 and the icon-comment button, through CommentsActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentsActivityTest {

    /**
     * Tracks each activity started through it; this class does not register it as a rule, so
     * tearDown's closeAll is what releases the screens.
     */
    private final Fixtures.Screens screens = new Fixtures.Screens();

    @BeforeClass
    public static void server() {
        // The server outlives each test, so data from earlier tests stays; every test registers
        // its own users and whichit and asserts only on that whichit's id.
        StandIns.start();
    }

    @After
    public void tearDown() {
        screens.closeAll();
        // The activity falls back to this static when its intent carries no whichit, and a test
        // may set it directly; clearing it keeps one test's whichit from reaching the next.
        WhichitActivity.whichit = null;
    }

    private CommentsActivity open(String whichitId) {
        // The intent from Fixtures.withWhichit carries the whichit id, so the activity fetches the
        // whichit itself rather than reading the static.
        return screens.start(CommentsActivity.class, Fixtures.withWhichit(CommentsActivity.class, whichitId));
    }

    private static ListView list(CommentsActivity activity) {
        return activity.findViewById(R.id.lv_comments_list);
    }

    /** The comment rows shown (the list's own refresh header left out). */
    private static int rows(CommentsActivity activity) {
        return Fixtures.rows(list(activity));
    }

    /** The view of comment row i. */
    private static View row(CommentsActivity activity, int i) {
        return Fixtures.row(list(activity), i);
    }

    private static View screen(CommentsActivity activity) {
        // The decor view reaches the header views outside the list, such as the question and the
        // comment input, which row lookups cannot.
        return activity.getWindow().getDecorView();
    }

    private static void comment(UserHolder author, String whichitId, String text, Bitmap picture) {
        // Posts a comment directly to the server, bypassing the screen, and fails the test unless
        // the result is "Success"; a null picture gives a text-only comment, and empty text gives
        // a picture-only one.
        AddCommentToWhichit add = new AddCommentToWhichit();
        add.UserID = author.UserID;
        add.Token = author.Token;
        add.WhichitID = whichitId;
        add.CommentText = text;
        add.Picture = picture;
        assertEquals("Success", ServerAPI.getInstance().sendComment(add).Result);
    }

    private static List<Comment> onServer(String whichitId) {
        // Only the whichit id is set, with no user or token, so this read does not depend on who
        // is signed in.
        DefaultSend send = new DefaultSend();
        send.WhichitID = whichitId;
        List<Comment> list = new ArrayList<>();
        // The array from the server is copied into a list so tests can call size, get and isEmpty
        // on it.
        for (Comment c : new ServerAPI().getComments(send).WhichitComments) {
            list.add(c);
        }
        return list;
    }

    @Test
    public void readsTheCommentsOfAWhichitAndRefreshes() {
        Fixtures.signIn("Rita Reader", "female");
        UserHolder creator = Fixtures.register("Carl Creator", "male");
        UserHolder other = Fixtures.register("Olga Other", "female");
        String id = Fixtures.sendWhichit(creator, "Which shoes?", 2);
        // One hashtag and one URL in the text; the row turns these into the two URLSpans asserted
        // below.
        comment(other, id, "Love the #red ones, see http://shoes.example/red", null);
        // An empty text with a picture, so the second row shows the photo view and no text link.
        comment(other, id, "", picture(40, 40, Color.RED));

        CommentsActivity activity = open(id);

        // Both comments existed before the screen opened, so the first load alone must yield two
        // rows.
        assertTrue(StandIns.waitFor(() -> rows(activity) == 2));
        assertEquals("Which shoes?", text(screen(activity), R.id.tv_question));
        assertEquals("@" + creator.UserName, text(screen(activity), R.id.tv_username));
        View first = row(activity, 0);
        assertEquals("@" + other.UserName, text(first, R.id.tv_comment_name));
        // The comments were posted moments before, so the relative time is at its smallest bucket.
        assertEquals("just now", text(first, R.id.tv_comment_time));
        // The end bound of 100 is past this text's length, so the spans of the whole comment are
        // collected.
        URLSpan[] links = ((Spanned) ((TextView) first.findViewById(R.id.tv_comment_text)).getText()).getSpans(0, 100, URLSpan.class);
        assertEquals(2, links.length);
        assertEquals(View.GONE, first.findViewById(R.id.iv_comment_photo).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.iv_comment_photo).getVisibility());
        // two frames fill the last two thumbnails; the pictures come from the server
        assertTrue(StandIns.waitFor(() -> hasPicture(screen(activity), R.id.comment_whichit_image3) && hasPicture(screen(activity), R.id.comment_whichit_image4)
                && hasPicture(row(activity, 1), R.id.iv_comment_photo)));
        // The first-comment hint stays hidden once the whichit has at least one comment.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_comment_first).getVisibility());

        // Posted after the screen has loaded, this comment appears only when pulling down
        // refreshes the list.
        comment(creator, id, "The blue ones", null);
        Fixtures.pullDown(list(activity));
        assertTrue(StandIns.waitFor(() -> rows(activity) == 3));
        // The new comment lands at index 2, after the two older ones, so the list runs oldest
        // first.
        assertEquals("The blue ones", text(row(activity, 2), R.id.tv_comment_text));
    }

    @Test
    public void aWhichitWithoutCommentsShowsTheFirstCommentText() {
        UserHolder creator = Fixtures.signIn("Eve Empty", "female");
        String id = Fixtures.sendWhichit(creator, "Red or blue?", 2);
        // Fetched as the creator and placed in the static, because the activity below is started
        // with no intent and reads its whichit from there.
        WhichitActivity.whichit = Fixtures.fetch(id, creator);

        CommentsActivity activity = screens.start(CommentsActivity.class, null);

        // A fixed run instead of waitFor: zero rows is also the state before loading, so waiting
        // on it would pass at once.
        StandIns.run(1000);
        assertEquals(0, rows(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_comment_first).getVisibility());
        assertEquals("Red or blue?", text(screen(activity), R.id.tv_question));
    }

    private static void send(CommentsActivity activity, String text) {
        EditText input = activity.findViewById(R.id.tv_comment_comment);
        // Focus is set on the view and on the shadow activity, so the activity reports the input
        // as its current focus, as after a real tap.
        input.requestFocus();
        shadowOf(activity).setCurrentFocus(input);
        input.setText(text);
        activity.findViewById(R.id.bt_comment_send).performClick();
    }

    @Test
    public void addsATextCommentAndSendsNothingEmpty() {
        Context app = RuntimeEnvironment.getApplication();
        UserHolder me = Fixtures.signIn("Tom Texter", "male");
        String id = Fixtures.sendWhichit(Fixtures.register("Wendy Whichit", "female"), "Cat or dog?", 2);
        CommentsActivity activity = open(id);
        // Waits for the whichit as well as the empty list, so sending below has a whichit to
        // comment on.
        assertTrue(StandIns.waitFor(() -> rows(activity) == 0 && WhichitActivity.whichit != null));

        // An empty text with no picture must give the add_comment_or_picture toast and send
        // nothing to the server.
        send(activity, "");
        StandIns.run(500);
        assertEquals(app.getString(R.string.add_comment_or_picture), ShadowToast.getTextOfLatestToast());
        assertEquals(0, onServer(id).size());

        send(activity, "Dog, #always");

        assertTrue(StandIns.waitFor(() -> rows(activity) == 1));
        assertEquals("Dog, #always", text(row(activity, 0), R.id.tv_comment_text));
        assertEquals("@" + me.UserName, text(row(activity, 0), R.id.tv_comment_name));
        // After a successful send the input is emptied.
        assertEquals("", text(screen(activity), R.id.tv_comment_comment));
        List<Comment> saved = onServer(id);
        assertEquals(1, saved.size());
        assertEquals(me.UserID, saved.get(0).Author.UserID);
        // A text-only comment is stored with no picture URL.
        assertEquals(null, saved.get(0).CommentPictureUrl);
    }

    /** Opens the picture dialog and taps one of its choices. */
    private static void choose(CommentsActivity activity, int button) {
        // The dialog exists only after the camera button is clicked, so the choice must be made on
        // the latest dialog after that click.
        activity.findViewById(R.id.ib_comment_camera).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** Runs the crop screen the activity started: the user accepts the square it offers. */
    private static void crop(CommentsActivity activity) {
        // Consumes the activity's next start-for-result, which must target the crop screen; the
        // crop screen is then run with that same intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<CropImageActivity> crop = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup();
        // Gives the crop screen time to load the image before done is pressed.
        StandIns.run(1000);
        crop.get().findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        assertTrue(StandIns.waitFor(() -> crop.get().isFinishing()));
        // Feeds the crop's result back to CommentsActivity under the original intent, so its
        // request code matches what the activity started.
        shadowOf(activity).receiveResult(started.intent, shadowOf(crop.get()).getResultCode(), shadowOf(crop.get()).getResultIntent());
        // Releases the crop activity once its result has been delivered.
        crop.pause().stop().destroy();
    }

    /** Sends the picture now in the preview and checks the server and the list have it. */
    private static void sendPicture(CommentsActivity activity, String id, int count) {
        // Precondition: a picture sits in the preview; the text is left empty, so the picture
        // alone must make the comment sendable.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_comment_image).getVisibility());
        send(activity, "");
        // count is the number of rows expected after this send; the new comment is the last one,
        // at index count - 1, on the server and in the list.
        assertTrue(StandIns.waitFor(() -> rows(activity) == count));
        // The preview is hidden again after a picture is sent.
        assertEquals(View.GONE, activity.findViewById(R.id.ib_comment_image).getVisibility());
        assertNotNull(onServer(id).get(count - 1).CommentPictureUrl);
        assertEquals(View.VISIBLE, row(activity, count - 1).findViewById(R.id.iv_comment_photo).getVisibility());
    }

    @Test
    public void addsAPictureFromEachSourceOfTheDialog() throws Exception {
        Fixtures.signIn("Pia Picture", "female");
        String id = Fixtures.sendWhichit(Fixtures.register("Walt Whichit", "male"), "Sea or hills?", 2);
        CommentsActivity activity = open(id);
        assertTrue(StandIns.waitFor(() -> rows(activity) == 0 && WhichitActivity.whichit != null));

        // camera: the photo goes to the temp file, then the crop
        choose(activity, R.id.bt_choose_camera);
        // Answers the camera's request for the activity, after which the crop screen must be the
        // next start-for-result.
        Fixtures.answerCamera(activity, Color.GREEN);
        crop(activity);
        sendPicture(activity, id, 1);

        // gallery: the picked picture's content uri, then the crop
        choose(activity, R.id.bt_choose_gallery);
        Fixtures.answerGallery(activity, Fixtures.mediaPhoto(7, 300, 500, Color.BLUE));
        crop(activity);
        sendPicture(activity, id, 2);

        // a picture removed from the preview is not sent
        choose(activity, R.id.bt_choose_gallery);
        Fixtures.answerGallery(activity, Fixtures.mediaPhoto(8, 300, 300, Color.RED));
        crop(activity);
        // Remove is a choice in the same dialog; it clears the preview, so the empty send below
        // must toast and the server must still hold only the two earlier comments.
        choose(activity, R.id.bt_remove_image);
        send(activity, "");
        StandIns.run(500);
        assertEquals(activity.getString(R.string.add_comment_or_picture), ShadowToast.getTextOfLatestToast());
        assertEquals(2, onServer(id).size());

        // web search and Instagram answer the frames they picked (their own screens are tested apart)
        int[] sources = {R.id.bt_web_search, R.id.bt_choose_insta};
        Class<?>[] screens = {WebSearchActivity.class, InstagramSearchActivity.class};
        // Each search screen is started for result, must be asked for one image at most, and
        // answers with a FRAMES list of one InputFrame; the two earlier pictures make the expected
        // counts 3, then 4.
        for (int i = 0; i < 2; i++) {
            choose(activity, sources[i]);
            ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(screens[i].getName(), search.intent.getComponent().getClassName());
            // The default of 0 makes the assert fail if the extra is missing.
            assertEquals(1, search.intent.getIntExtra("MAX_NUMBER_OF_IMAGES", 0));
            ArrayList<InputFrame> frames = new ArrayList<>();
            frames.add(new InputFrame(picture(40, 40, Color.YELLOW), new FrameData()));
            shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("FRAMES", frames));
            sendPicture(activity, id, 3 + i);
        }
    }

    @Test
    public void aScreenTurnedBeforeItsWhichitOrWithTheCameraOpenCarriesOn() {
        Fixtures.signIn("Tess Turner", "female");
        String id = Fixtures.sendWhichit(Fixtures.register("Carl Creator", "male"), "Up or down?", 2);
        Intent intent = Fixtures.withWhichit(CommentsActivity.class, id);
        // Only create is called, not setup, so the whichit has not loaded when the state is saved.
        ActivityController<CommentsActivity> turned = Robolectric.buildActivity(CommentsActivity.class, intent).create();
        // turned before the whichit has come: the state keeps the id, the new screen fetches it
        Bundle state = new Bundle();
        turned.saveInstanceState(state).destroy();
        // The new screen gets the same intent and the saved bundle; seeing the question proves it
        // fetched the whichit from the kept id.
        ActivityController<CommentsActivity> controller = screens.add(Robolectric.buildActivity(CommentsActivity.class, intent).setup(state));
        assertTrue(StandIns.waitFor(() -> "Up or down?".equals(text(screen(controller.get()), R.id.tv_question))));

        // turned while the camera is open: nothing is cropped until the camera answers, and a
        // cancelled camera crops nothing
        choose(controller.get(), R.id.bt_choose_camera);
        // The camera request is taken before the recreate, so its intent can be answered to the
        // new activity afterwards.
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        controller.recreate();
        StandIns.run(500);
        // After recreation nothing may be started on its own; a crop must wait for the camera's
        // answer.
        assertNull(shadowOf(controller.get()).peekNextStartedActivityForResult());
        // A cancelled camera, with no data, must not lead to a crop.
        shadowOf(controller.get()).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(controller.get()).peekNextStartedActivityForResult());
    }

    @Test
    public void aGalleryFileIsCroppedAndAFailedRefreshEnds() throws Exception {
        Fixtures.signIn("Fay Filer", "female");
        UserHolder creator = Fixtures.register("Dan Deleter", "male");
        String id = Fixtures.sendWhichit(creator, "Left or right?", 2);
        CommentsActivity activity = open(id);
        assertTrue(StandIns.waitFor(() -> rows(activity) == 0 && WhichitActivity.whichit != null));

        // a gallery answering with a file's uri: that picture is cropped and shown
        choose(activity, R.id.bt_choose_gallery);
        Fixtures.answerGallery(activity, Uri.fromFile(Fixtures.photo(300, 300, Color.MAGENTA)));
        crop(activity);
        Fixtures.assertShows(Color.MAGENTA, activity.findViewById(R.id.ib_comment_image));

        // the whichit deleted meanwhile: the refresh the server refuses ends, and is not asked again
        DefaultSend delete = new DefaultSend();
        delete.UserID = creator.UserID;
        delete.Token = creator.Token;
        delete.WhichitID = id;
        // Deletes the whichit through the asynchronous service; StandIns.await blocks until the
        // callback answers, and a null answer fails the test.
        assertNotNull(StandIns.<DefaultResult>await(answer -> ServerAPI.getInstance().whichitService.deleteWhichit(delete, answer)));
        Fixtures.pullDown(list(activity));
        // The refresh has ended once no visible view reads "Loading..."; a refused refresh that
        // kept spinning or retried would keep that text on screen.
        assertTrue(StandIns.waitFor(() -> Fixtures.find(list(activity), v -> v instanceof TextView && v.isShown()
                && "Loading...".contentEquals(((TextView) v).getText())) == null));
    }

    /** Taps comment row i, as the user does to bring up its delete icon. */
    private static View tapRow(CommentsActivity activity, int i) {
        View row = row(activity, i);
        // ListView positions count header views, so the header count is added to reach comment row
        // i.
        list(activity).performItemClick(row, list(activity).getHeaderViewsCount() + i, 0);
        return row.findViewById(R.id.iv_comment_delete);
    }

    @Test
    public void theCreatorOrTheAuthorDeletesACommentOthersGetNoDelete() {
        // The signed-in user is the whichit's creator, so she may delete another user's comment.
        UserHolder creator = Fixtures.signIn("Cora Creator", "female");
        UserHolder author = Fixtures.register("Abe Author", "male");
        String id = Fixtures.sendWhichit(creator, "Tea or coffee?", 2);
        comment(author, id, "Tea", null);
        comment(author, id, "Coffee", null);
        CommentsActivity activity = open(id);
        assertTrue(StandIns.waitFor(() -> rows(activity) == 2));

        View delete = tapRow(activity, 0);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();

        // Checked without waiting: the row leaves the list at once, before the server's
        // confirmation toast.
        assertEquals(1, rows(activity));
        assertTrue(StandIns.waitFor(() -> "Comment Deleted".equals(ShadowToast.getTextOfLatestToast())));
        // The first comment, "Tea", was removed, leaving "Coffee" as the only one on the server.
        assertEquals("Coffee", onServer(id).get(0).CommentText);
        screens.close(activity);

        Fixtures.signIn("Sam Stranger", "male");
        CommentsActivity stranger = open(id);
        assertTrue(StandIns.waitFor(() -> rows(stranger) == 1));
        // A user who is neither creator nor author taps the row and still gets no delete icon.
        assertEquals(View.GONE, tapRow(stranger, 0).getVisibility());
        screens.close(stranger);

        // Saving the author into the app's preferences makes him the signed-in user for the next
        // screen, so he may delete his own comment.
        author.SaveToPref(Fixtures.prefs());
        CommentsActivity own = open(id);
        assertTrue(StandIns.waitFor(() -> rows(own) == 1));
        tapRow(own, 0).performClick();
        assertEquals(0, rows(own));
        assertTrue(StandIns.waitFor(() -> onServer(id).isEmpty()));
    }

    @Test
    public void theIconButtonOfAnIconCommentOpensThatUsersIcons() {
        Fixtures.signIn("Ivy Viewer", "female");
        UserHolder creator = Fixtures.register("Hal Host", "male");
        UserHolder giver = Fixtures.register("Gil Giver", "male");
        String id = Fixtures.sendWhichit(creator, "Left or right?", 2);
        // The whichit is fetched as the giver so giveIcons can give icons on it; the gift then
        // shows in the list as a comment row.
        WhichitActivity.whichit = Fixtures.fetch(id, giver);
        Fixtures.giveIcons(giver, WhichitActivity.whichit, 1);

        CommentsActivity activity = open(id);
        assertTrue(StandIns.waitFor(() -> rows(activity) == 1));
        View row = row(activity, 0);
        assertEquals(activity.getString(R.string.gave_icons), text(row, R.id.tv_comment_text));
        // The button on an icon row opens IconActivity, handing it the giver's id through a static
        // field rather than the intent.
        row.findViewById(R.id.iv_comment_rotate).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IconActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(giver.UserID, IconActivity.userIdForShowIcons);
    }

    @Test
    public void theCommentRowsAreBoundOncePerChange() {
        Fixtures.signIn("Nell Still", "female");
        String id = Fixtures.sendWhichit(Fixtures.register("Omar Still", "male"), "Still?", 2);
        comment(Fixtures.register("Pat Still", "male"), id, "Yes", null);

        CommentsActivity activity = open(id);
        assertTrue(StandIns.waitFor(() -> rows(activity) == 1));
        // After one comment has loaded, Fixtures.changesOnOneChange must report exactly 1 for this
        // list.
        assertEquals(1, Fixtures.changesOnOneChange(list(activity)));
    }

}
