/*
 * Tests CameraFromShareActivity by starting it with ACTION_SEND or ACTION_SEND_MULTIPLE intents
 * that carry picture Uris, using Fixtures.Screens to open the screens it starts and to finish
 * crops. The tests follow two pictures through the input and send screens to the Messenger intent
 * and MainActivity, check that a recreated screen takes a single share only once, and check that
 * five pictures are refused with a toast. SendWhichitActivity's imagesStack and question and
 * InputActivity's edit flag are static, so freshWhichit clears them before each test.
 */
package com.minodex.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.facebook.messenger.MessengerUtils;
import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Send.InputFrame;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.SendRecieve.FrameData;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.StandIns;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import static com.minodex.Fixtures.assertShows;
import static com.minodex.Fixtures.caption;
import static com.minodex.Fixtures.photo;
import static com.minodex.Fixtures.sentBy;
import static com.minodex.Fixtures.tap;
import static com.minodex.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C2: pictures shared by another app, cropped, then the C1 send, handed to Messenger; MainActivity afterwards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraFromShareActivityTest {

    @Rule
    public final Fixtures.Screens screens = new Fixtures.Screens();

    /**
     * The server is started once for all tests in the class.
     */
    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    /**
     * The static state would otherwise carry frames and a question over from the previous test.
     */
    @Before
    public void freshWhichit() {
        SendWhichitActivity.imagesStack.clear();
        SendWhichitActivity.question = null;
        InputActivity.setOpenInEdit(false);
    }

    private CameraFromShareActivity share(ArrayList<Uri> pictures) {
        // Every share here uses ACTION_SEND_MULTIPLE with a list, even for one picture.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures);
        return screens.start(CameraFromShareActivity.class, intent);
    }

    @Test
    public void twoSharedPicturesAreCroppedSentAndHandedToMessenger() throws Exception {
        UserHolder me = Fixtures.signIn("Sharon Sharer", "female");
        ArrayList<Uri> pictures = new ArrayList<>();
        // One picture is a 640x480 media-store Uri and the other a 200x200 file Uri, so both kinds
        // of source are read.
        pictures.add(Fixtures.mediaPhoto(31, 640, 480, Color.RED));
        pictures.add(Uri.fromFile(photo(200, 200, Color.BLUE)));
        CameraFromShareActivity activity = share(pictures);

        // One crop is finished for each shared picture.
        screens.crop();
        screens.crop();
        InputActivity input = screens.open(InputActivity.class);
        // The title counts the frames taken out of a maximum of four.
        assertEquals("2 of 4 pictures", text(input, R.id.tv_input_title));
        for (InputFrame frame : SendWhichitActivity.imagesStack) {
            assertEquals(0, frame.data.FrameInputSource);
            // After cropping, every frame is square whatever its source size.
            assertEquals(frame.picture.getWidth(), frame.picture.getHeight());
        }
        // the crops run from the last picture shared
        assertShows(Color.BLUE, input.findViewById(R.id.iv_input_image1));
        assertShows(Color.RED, input.findViewById(R.id.iv_input_image2));
        tap(input, "Next");
        SendWhichitActivity send = screens.open(SendWhichitActivity.class);
        assertShows(Color.BLUE, send.findViewById(R.id.iv_send_image1));
        caption(send, "Shared: which?");
        send.findViewById(R.id.send_messenger).performClick();
        // The send screen closes first, then the input screen.
        screens.close();
        screens.close();

        assertTrue(activity.isFinishing());
        // The first read returns MainActivity and the second returns the Messenger intent; the
        // reads consume the intents in that order.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Whichit[] sent = sentBy(me);
        assertEquals(1, sent.length);
        assertEquals("Shared: which?", sent[0].Caption);
        assertEquals(2, sent[0].Frames.length);
        // before MainActivity, the picture went to Messenger
        Intent messenger = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, messenger.getAction());
        assertEquals(MessengerUtils.PACKAGE_NAME, messenger.getPackage());
        assertEquals("image/png", messenger.getType());
        // The shared stream points at a file that was actually written.
        assertTrue(new File(((Uri) messenger.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        // The metadata JSON carries the id the server gave the sent whichit.
        assertEquals(sent[0].WhichitID,
                new JSONObject(messenger.getStringExtra(MessengerUtils.EXTRA_METADATA)).getString("WhichitID"));
    }

    @Test
    public void aSinglePictureAfterAnEarlierShareIsTheOnlyFrameAndATurnedScreenTakesItOnce() throws Exception {
        Fixtures.signIn("Sol Single", "male");
        // A green frame from an earlier share sits in the stack; the assertions below expect only
        // the new red picture.
        SendWhichitActivity.imagesStack.add(new InputFrame(Fixtures.picture(300, 300, Color.GREEN), new FrameData()));
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Fixtures.mediaPhoto(32, 400, 400, Color.RED));
        ActivityController<CameraFromShareActivity> controller = screens.controller(CameraFromShareActivity.class, intent);

        // turned while its crop is open: the share is not taken again
        controller.recreate();
        screens.crop();
        InputActivity input = screens.open(InputActivity.class);
        // Only one frame counts, so the earlier green frame was not kept.
        assertEquals("1 of 4 pictures", text(input, R.id.tv_input_title));
        assertEquals(1, SendWhichitActivity.imagesStack.size());
        assertShows(Color.RED, input.findViewById(R.id.iv_input_image1));
        // The input screen asks for no further picture.
        assertNull(shadowOf(input).peekNextStartedActivityForResult());
    }

    @Test
    public void fivePicturesAreRefused() throws IOException {
        ArrayList<Uri> pictures = new ArrayList<>();
        // Five pictures are one more than the four a whichit holds.
        for (int i = 0; i < 5; i++) {
            pictures.add(Uri.fromFile(photo(100, 100, Color.GREEN)));
        }
        CameraFromShareActivity activity = share(pictures);

        // The toast text is compared exactly as the activity shows it.
        assertEquals("can't select more then 4 pic's", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The refusal starts no crop before the screen finishes.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
