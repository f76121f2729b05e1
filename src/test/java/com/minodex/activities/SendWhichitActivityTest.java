/*
 * Drives the whole create-and-send flow from the main screen through InputActivity to
 * SendWhichitActivity, feeding pictures via the camera or gallery answer followed by a crop, and
 * checks what reaches the server and Messenger's share intent. SendWhichitActivity keeps its
 * pictures and caption in static fields (imagesStack, question), and InputActivity keeps a static
 * edit flag, so these are reset before every test. Screens are opened and closed in stack order
 * through a shared Fixtures.Screens, and each close hands that screen's result to the one below
 * it.
 */
package com.minodex.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.facebook.messenger.MessengerUtils;
import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.StandIns;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static com.minodex.Fixtures.assertShows;
import static com.minodex.Fixtures.caption;
import static com.minodex.Fixtures.photo;
import static com.minodex.Fixtures.sentBy;
import static com.minodex.Fixtures.tap;
import static com.minodex.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C1: a whichit made from MainActivity's create button through InputActivity and sent to Messenger. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendWhichitActivityTest {

    /**
     * Tracks the activities started here so each can be opened, looked up as the top screen and
     * closed in order.
     */
    private final Fixtures.Screens screens = new Fixtures.Screens();

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    @Before
    public void freshWhichit() {
        // Static fields outlive a single test in the same JVM, so without this reset a test could
        // start with pictures, a caption or edit mode left over from an earlier one.
        SendWhichitActivity.imagesStack.clear();
        SendWhichitActivity.question = null;
        InputActivity.setOpenInEdit(false);
    }

    /** Camera: the camera app writes its photo where the intent says, then the crop. */
    private void camera(int colour) throws IOException {
        // The order matters: the camera answer must arrive before the crop screen is driven, or
        // the crop has no picture to work on.
        tap(screens.top(), "Camera");
        Fixtures.answerCamera(screens.top(), colour);
        screens.crop();
    }

    /** Gallery: the picker answers with the picked picture's uri, then the crop. */
    private void gallery(Uri picked) {
        // The picked uri is handed back as the picker's answer, then goes through the same crop as
        // a camera picture.
        tap(screens.top(), "Gallery");
        Fixtures.answerGallery(screens.top(), picked);
        screens.crop();
    }

    @Test
    public void threePicturesAndACaptionGoToTheServerAndToMessenger() throws Exception {
        MainActivity main = screens.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // Signs in from the main screen, so the user read back from preferences is the one whose
        // whichits are checked below.
        assertTrue(Fixtures.logIn(main));
        UserHolder me = UserHolder.GetUserFromPref(Fixtures.prefs());

        main.findViewById(R.id.iv_create).performClick();
        InputActivity input = screens.open(InputActivity.class);
        // The title counts pictures out of four, so it moves from "0 of 4" to "3 of 4" after the
        // three pictures below.
        assertEquals("0 of 4 pictures", text(input, R.id.tv_input_title));
        camera(Color.RED);
        gallery(Fixtures.mediaPhoto(21, 300, 500, Color.BLUE));
        gallery(Uri.fromFile(photo(500, 500, Color.GREEN)));
        assertEquals("3 of 4 pictures", text(input, R.id.tv_input_title));
        // Pictures fill the slots in the order they were added, so the third one, green, sits in
        // the third image view.
        assertShows(Color.GREEN, input.findViewById(R.id.iv_input_image3));

        tap(input, "Next");
        SendWhichitActivity send = screens.open(SendWhichitActivity.class);
        assertEquals("@" + me.UserName, text(send, R.id.tv_send_username));
        // Red came from the camera, blue and green from the gallery, so this order shows the send
        // screen keeps the order they were added in.
        assertShows(Color.RED, send.findViewById(R.id.iv_send_image1));
        assertShows(Color.BLUE, send.findViewById(R.id.iv_send_image2));
        assertShows(Color.GREEN, send.findViewById(R.id.iv_send_image3));
        caption(send, "Which one for the kitchen?");
        // The counter shows the caption's length out of 140: "Which one for the kitchen?" is 26
        // characters, giving "26/140".
        assertEquals("26/140", text(send, R.id.tv_limit));

        send.findViewById(R.id.send_messenger).performClick();
        // The loader cover is visible as soon as the send starts; the test then waits until the
        // send screen finishes itself.
        assertEquals(View.VISIBLE, send.findViewById(R.id.rl_cover_loader).getVisibility());
        assertTrue(StandIns.waitFor(send::isFinishing));

        Whichit[] sent = sentBy(me);
        assertEquals(1, sent.length);
        assertEquals("Which one for the kitchen?", sent[0].Caption);
        assertEquals(3, sent[0].Frames.length);
        Intent result = shadowOf(send).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        // The result's metadata is a JSON string whose WhichitID must match the one the server
        // stored, so the share can be traced back to that whichit.
        assertEquals(sent[0].WhichitID, new JSONObject(result.getStringExtra("metadata")).getString("WhichitID"));
        assertEquals("image/png", result.getStringExtra("mimeType"));
        // The uri extra points to a local file, so its path is decoded directly to check the
        // composite image's size.
        Bitmap composite = BitmapFactory.decodeFile(Uri.parse(result.getStringExtra("uri")).getPath());
        assertEquals(500, composite.getWidth());
        assertTrue(composite.getHeight() > 500);
        // The stack is emptied after a successful send, so the next whichit starts with no
        // pictures.
        assertTrue(SendWhichitActivity.imagesStack.isEmpty());

        // The send screen is closed first, so InputActivity gets its result and finishes with
        // RESULT_OK; closing InputActivity then lets the main screen start the share.
        screens.close();
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        screens.close();
        // The main screen starts Messenger for a result, sharing the same uri, PNG type and
        // WhichitID metadata the send screen returned.
        Intent messenger = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, messenger.getAction());
        assertEquals(MessengerUtils.PACKAGE_NAME, messenger.getPackage());
        assertEquals(result.getStringExtra("uri"), messenger.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("image/png", messenger.getType());
        assertEquals(sent[0].WhichitID,
                new JSONObject(messenger.getStringExtra(MessengerUtils.EXTRA_METADATA)).getString("WhichitID"));
    }

    /** InputActivity as MainActivity's create button starts it (the user signed in). */
    private InputActivity create() {
        // A null intent is passed because the create button starts InputActivity with no extras.
        return screens.start(InputActivity.class, null);
    }

    @Test
    public void onePictureIsNotSent() throws Exception {
        // Signs in through Fixtures rather than the login screen, so sentBy can check this user's
        // whichits at the end.
        UserHolder me = Fixtures.signIn("Una Only", "female");
        InputActivity input = create();
        camera(Color.RED);
        tap(input, "Next");
        SendWhichitActivity send = screens.open(SendWhichitActivity.class);

        send.findViewById(R.id.send_messenger).performClick();

        // With one picture the send is refused with a toast before any upload starts.
        assertEquals("Add at least two pictures", ShadowToast.getTextOfLatestToast());
        // Lets StandIns run for 500 first, so the checks below would also catch a send that
        // started late.
        StandIns.run(500);
        assertFalse(send.isFinishing());
        assertEquals(View.GONE, send.findViewById(R.id.rl_cover_loader).getVisibility());
        assertEquals(0, sentBy(me).length);
    }

    @Test
    public void tappingAPictureReplacesItInInput() throws Exception {
        Fixtures.signIn("Ed Editor", "male");
        InputActivity input = create();
        camera(Color.RED);
        camera(Color.BLUE);
        tap(input, "Next");
        SendWhichitActivity send = screens.open(SendWhichitActivity.class);
        caption(send, "Red or blue?");

        // Tapping the second picture on the send screen sends the user back to InputActivity to
        // replace that picture.
        send.findViewById(R.id.iv_send_image2).performClick();
        screens.close();
        // After the send screen closes, InputActivity's title names the slot being replaced rather
        // than counting pictures.
        assertEquals("Replace picture 2", text(input, R.id.tv_input_title));
        camera(Color.YELLOW);

        SendWhichitActivity again = screens.open(SendWhichitActivity.class);
        // The size stays at 2, so the yellow photo replaced picture 2 instead of being added as a
        // third.
        assertEquals(2, SendWhichitActivity.imagesStack.size());
        assertShows(Color.RED, again.findViewById(R.id.iv_send_image1));
        assertShows(Color.YELLOW, again.findViewById(R.id.iv_send_image2));
        // The caption is kept across the trip to InputActivity and back; "Red or blue?" is 12
        // characters, hence "12/140".
        assertEquals("Red or blue?", text(again, R.id.ac_send_caption));
        assertEquals("12/140", text(again, R.id.tv_limit));
    }
}
