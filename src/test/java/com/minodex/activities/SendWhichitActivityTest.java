package com.minodex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.facebook.messenger.MessengerUtils;
import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.Send.GetWhichitsListForUser;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.Server.ServerAPI;
import com.minodex.StandIns;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C1: a whichit made from MainActivity's create button through InputActivity and sent to Messenger. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendWhichitActivityTest {

    /** The screens open now, the top first; the ones below it are stopped, as on a device. */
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
        LoginManager.getInstance().logOut();
    }

    static void closeAll(Deque<ActivityController<? extends Activity>> screens) {
        if (!screens.isEmpty()) {
            screens.pop().pause().stop().destroy();
        }
        while (!screens.isEmpty()) {
            screens.pop().destroy();
        }
    }

    /** Opens the app screen the top one started for result. */
    static <T extends Activity> T open(Deque<ActivityController<? extends Activity>> screens, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(screens.peek().get()).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        screens.peek().pause().stop();
        screens.push(Robolectric.buildActivity(type, started.intent).setup());
        return type.cast(screens.peek().get());
    }

    /** The top screen has finished: its result goes to the one below, which comes back. */
    static Activity close(Deque<ActivityController<? extends Activity>> screens) {
        Activity top = screens.peek().get();
        assertTrue(StandIns.waitFor(top::isFinishing));
        screens.pop().pause().stop().destroy();
        Activity below = screens.peek().get();
        shadowOf(below).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        screens.peek().restart().resume();
        return below;
    }

    /** The user accepts the square the crop screen offers. */
    static void crop(Deque<ActivityController<? extends Activity>> screens) {
        CropImageActivity crop = open(screens, CropImageActivity.class);
        StandIns.run(1000);
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        close(screens);
    }

    static File photo(int width, int height, int colour) throws IOException {
        File file = File.createTempFile("photo", ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static void tap(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Camera: the camera app writes its photo where the intent says, then the crop. */
    private void camera(int colour) throws IOException {
        Activity input = screens.peek().get();
        tap(input, "Camera");
        ShadowActivity.IntentForResult capture = shadowOf(input).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(InputActivity.getTempUri(), output);
        copy(photo(600, 400, colour), new File(output.getPath()));
        shadowOf(input).receiveResult(capture.intent, Activity.RESULT_OK, null);
        crop(screens);
    }

    /** Gallery: the picker answers with the picked picture's uri, then the crop. */
    private void gallery(Uri picked) {
        Activity input = screens.peek().get();
        tap(input, "Gallery");
        ShadowActivity.IntentForResult pick = shadowOf(input).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(input).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        crop(screens);
    }

    private static void copy(File from, File to) throws IOException {
        try (FileInputStream in = new FileInputStream(from); FileOutputStream out = new FileOutputStream(to)) {
            in.transferTo(out);
        }
    }

    /** The user taps the caption and types. */
    static void caption(SendWhichitActivity send, String text) {
        AutoCompleteTextView caption = send.findViewById(R.id.ac_send_caption);
        caption.requestFocus();
        shadowOf(send).setCurrentFocus(caption);
        caption.setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The picture shown has the colour, give or take the JPEG rounding. */
    static void assertShows(int colour, ImageView view) {
        Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
        int shown = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue(Integer.toHexString(shown), Math.abs(Color.red(shown) - Color.red(colour)) < 8
                && Math.abs(Color.green(shown) - Color.green(colour)) < 8 && Math.abs(Color.blue(shown) - Color.blue(colour)) < 8);
    }

    static Whichit[] sentBy(UserHolder user) {
        GetWhichitsListForUser get = new GetWhichitsListForUser();
        get.UserID = user.UserID;
        get.Token = user.Token;
        get.UserIDToPerformActionOn = user.UserID;
        return new ServerAPI().getWhichitsListForUser(get).WhichitsForUser;
    }

    @Test
    public void threePicturesAndACaptionGoToTheServerAndToMessenger() throws Exception {
        screens.push(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup());
        MainActivity main = (MainActivity) screens.peek().get();
        main.findViewById(R.id.ib_facebookLogin).performClick();
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        assertTrue(StandIns.waitFor(() -> main.findViewById(R.id.iv_create).getVisibility() == View.VISIBLE));
        Context app = RuntimeEnvironment.getApplication();
        UserHolder me = UserHolder.GetUserFromPref(app.getSharedPreferences("com.whichit", Context.MODE_PRIVATE));

        main.findViewById(R.id.iv_create).performClick();
        InputActivity input = open(screens, InputActivity.class);
        assertEquals("0 of 4 pictures", text(input, R.id.tv_input_title));
        camera(Color.RED);
        Uri content = Uri.parse("content://media/external/images/media/21");
        File blue = photo(300, 500, Color.BLUE);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(content, () -> {
            try {
                return new FileInputStream(blue);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        gallery(content);
        gallery(Uri.fromFile(photo(500, 500, Color.GREEN)));
        assertEquals("3 of 4 pictures", text(input, R.id.tv_input_title));
        assertShows(Color.GREEN, input.findViewById(R.id.iv_input_image3));

        tap(input, "Next");
        SendWhichitActivity send = open(screens, SendWhichitActivity.class);
        assertEquals("@" + me.UserName, text(send, R.id.tv_send_username));
        assertShows(Color.RED, send.findViewById(R.id.iv_send_image1));
        assertShows(Color.BLUE, send.findViewById(R.id.iv_send_image2));
        assertShows(Color.GREEN, send.findViewById(R.id.iv_send_image3));
        caption(send, "Which one for the kitchen?");
        assertEquals("26/140", text(send, R.id.tv_limit));

        send.findViewById(R.id.send_messenger).performClick();
        assertEquals(View.VISIBLE, send.findViewById(R.id.rl_cover_loader).getVisibility());
        assertTrue(StandIns.waitFor(send::isFinishing));

        Whichit[] sent = sentBy(me);
        assertEquals(1, sent.length);
        assertEquals("Which one for the kitchen?", sent[0].Caption);
        assertEquals(3, sent[0].Frames.length);
        Intent result = shadowOf(send).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        assertEquals(sent[0].WhichitID, new JSONObject(result.getStringExtra("metadata")).getString("WhichitID"));
        assertEquals("image/png", result.getStringExtra("mimeType"));
        Bitmap composite = BitmapFactory.decodeFile(Uri.parse(result.getStringExtra("uri")).getPath());
        assertEquals(500, composite.getWidth());
        assertTrue(composite.getHeight() > 500);
        assertTrue(SendWhichitActivity.imagesStack.isEmpty());

        close(screens);
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        close(screens);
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
        screens.push(Robolectric.buildActivity(InputActivity.class).setup());
        return (InputActivity) screens.peek().get();
    }

    @Test
    public void onePictureIsNotSent() throws Exception {
        UserHolder me = Fixtures.signIn(RuntimeEnvironment.getApplication(), "Una Only", "female");
        InputActivity input = create();
        camera(Color.RED);
        tap(input, "Next");
        SendWhichitActivity send = open(screens, SendWhichitActivity.class);

        send.findViewById(R.id.send_messenger).performClick();

        assertEquals("Add at least two pictures", ShadowToast.getTextOfLatestToast());
        StandIns.run(500);
        assertFalse(send.isFinishing());
        assertEquals(View.GONE, send.findViewById(R.id.rl_cover_loader).getVisibility());
        assertEquals(0, sentBy(me).length);
    }

    @Test
    public void tappingAPictureReplacesItInInput() throws Exception {
        Fixtures.signIn(RuntimeEnvironment.getApplication(), "Ed Editor", "male");
        InputActivity input = create();
        camera(Color.RED);
        camera(Color.BLUE);
        tap(input, "Next");
        SendWhichitActivity send = open(screens, SendWhichitActivity.class);
        caption(send, "Red or blue?");

        send.findViewById(R.id.iv_send_image2).performClick();
        close(screens);
        assertEquals("Replace picture 2", text(input, R.id.tv_input_title));
        camera(Color.YELLOW);

        SendWhichitActivity again = open(screens, SendWhichitActivity.class);
        assertEquals(2, SendWhichitActivity.imagesStack.size());
        assertShows(Color.RED, again.findViewById(R.id.iv_send_image1));
        assertShows(Color.YELLOW, again.findViewById(R.id.iv_send_image2));
        assertEquals("Red or blue?", text(again, R.id.ac_send_caption));
    }
}
