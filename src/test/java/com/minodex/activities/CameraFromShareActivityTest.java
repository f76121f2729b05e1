package com.minodex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Send.InputFrame;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import static com.minodex.activities.SendWhichitActivityTest.assertShows;
import static com.minodex.activities.SendWhichitActivityTest.caption;
import static com.minodex.activities.SendWhichitActivityTest.close;
import static com.minodex.activities.SendWhichitActivityTest.closeAll;
import static com.minodex.activities.SendWhichitActivityTest.crop;
import static com.minodex.activities.SendWhichitActivityTest.open;
import static com.minodex.activities.SendWhichitActivityTest.photo;
import static com.minodex.activities.SendWhichitActivityTest.sentBy;
import static com.minodex.activities.SendWhichitActivityTest.tap;
import static com.minodex.activities.SendWhichitActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C2: pictures shared by another app, cropped, then the C1 send; MainActivity afterwards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraFromShareActivityTest.DecodingMedia.class)
public class CameraFromShareActivityTest {

    /** MediaStore's getBitmap decoding the picture as a device does (Robolectric's answers a blank one). */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    @Before
    public void freshWhichit() {
        SendWhichitActivity.imagesStack.clear();
        SendWhichitActivity.question = null;
        InputActivity.setOpenInEdit(false);
    }

    @After
    public void tearDown() {
        closeAll(screens);
    }

    private CameraFromShareActivity share(ArrayList<Uri> pictures) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures);
        screens.push(Robolectric.buildActivity(CameraFromShareActivity.class, intent).setup());
        return (CameraFromShareActivity) screens.peek().get();
    }

    @Test
    public void twoSharedPicturesAreCroppedAndSent() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        UserHolder me = Fixtures.signIn(app, "Sharon Sharer", "female");
        Uri content = Uri.parse("content://media/external/images/media/31");
        File red = photo(640, 480, Color.RED);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(content, () -> {
            try {
                return new FileInputStream(red);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        ArrayList<Uri> pictures = new ArrayList<>();
        pictures.add(content);
        pictures.add(Uri.fromFile(photo(200, 200, Color.BLUE)));
        CameraFromShareActivity activity = share(pictures);

        crop(screens);
        crop(screens);
        InputActivity input = open(screens, InputActivity.class);
        assertEquals("2 of 4 pictures", text(input, R.id.tv_input_title));
        for (InputFrame frame : SendWhichitActivity.imagesStack) {
            assertEquals(0, frame.data.FrameInputSource);
            assertEquals(frame.picture.getWidth(), frame.picture.getHeight());
        }
        // the crops run from the last picture shared
        assertShows(Color.BLUE, input.findViewById(R.id.iv_input_image1));
        assertShows(Color.RED, input.findViewById(R.id.iv_input_image2));
        tap(input, "Next");
        SendWhichitActivity send = open(screens, SendWhichitActivity.class);
        caption(send, "Shared: which?");
        send.findViewById(R.id.send_messenger).performClick();
        close(screens);
        close(screens);

        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Whichit[] sent = sentBy(me);
        assertEquals(1, sent.length);
        assertEquals("Shared: which?", sent[0].Caption);
        assertEquals(2, sent[0].Frames.length);
    }

    @Test
    public void fivePicturesAreRefused() throws IOException {
        ArrayList<Uri> pictures = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            pictures.add(Uri.fromFile(photo(100, 100, Color.GREEN)));
        }
        CameraFromShareActivity activity = share(pictures);

        assertEquals("can't select more then 4 pic's", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
