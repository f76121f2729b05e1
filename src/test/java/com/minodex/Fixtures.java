package com.minodex;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.minodex.Server.Recieve.DefaultEnumResult;
import com.minodex.Server.Recieve.ProfileRecieved;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.Send.DefaultSend;
import com.minodex.Server.Send.GetProfileObj;
import com.minodex.Server.Send.GetWhichitsListForUser;
import com.minodex.Server.Send.InputFrame;
import com.minodex.Server.Send.PerformActionOnUserObj;
import com.minodex.Server.Send.RegistrationObj;
import com.minodex.Server.Send.SendWhichitPlusBitmaps;
import com.minodex.Server.Send.SubmitIconsObject;
import com.minodex.Server.SendRecieve.FrameData;
import com.minodex.Server.SendRecieve.IconLocation;
import com.minodex.Server.SendRecieve.ProfileHolder;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.Server.ServerAPI;
import com.minodex.activities.InputActivity;
import com.minodex.activities.MainActivity;
import com.minodex.activities.SendWhichitActivity;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import eu.janmuller.android.simplecropimage.CropImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: users, whichits, follows and icons put on the stand-in server through the
 * app's own ServerAPI; pictures; the screens a test opens; and a user's taps and reads on them.
 */
public final class Fixtures {

    private static final int[] COLOURS = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW};

    private Fixtures() {
    }

    // ------------------------------------------------------------------ users

    /** Registers a user as MainActivity does; gender is "male" or "female". */
    public static UserHolder register(String name, String gender) {
        return register(name, gender, "04/15/1990");
    }

    /** Registers a user whose network gave this gender and birthday (null: none given). */
    public static UserHolder register(String name, String gender, String birthday) {
        return register(name, gender, birthday, "fb-" + name.replace(' ', '-') + "-" + System.nanoTime());
    }

    /** Registers the user of that network id: the same id gives the same user again. */
    public static UserHolder register(String name, String gender, String birthday, String networkUserId) {
        RegistrationObj obj = new RegistrationObj();
        obj.Name = name;
        obj.NetworkUserID = networkUserId;
        obj.NetworkName = "FacebookMessenger";
        obj.NetworkAccessToken = "token-" + obj.NetworkUserID;
        obj.Gender = gender;
        obj.Birthday = birthday;
        obj.EmailAddress = name.replace(' ', '.') + "@example.com";
        return ServerAPI.getInstance().whichitService.regRequest(obj);
    }

    /** Registers a user and saves the login state as MainActivity does after RegisterUser. */
    public static UserHolder signIn(String name, String gender) {
        UserHolder holder = register(name, gender);
        holder.SaveToPref(prefs());
        return holder;
    }

    /** The app's preferences, where the login state is kept. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.whichit", Context.MODE_PRIVATE);
    }

    /**
     * Taps MainActivity's login button, accepts the Facebook login and passes over the suggestions
     * screen the registration opens (F4); answers whether create showed.
     */
    public static boolean logIn(MainActivity main) {
        main.findViewById(R.id.ib_facebookLogin).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        boolean created = StandIns.waitFor(() -> shown(main, R.id.iv_create));
        StandIns.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        shadowOf(main).getNextStartedActivity();
        return created;
    }

    /** The user's profile as the viewer sees it. */
    public static ProfileRecieved profile(UserHolder viewer, UserHolder target) {
        GetProfileObj obj = new GetProfileObj();
        obj.UserID = viewer.UserID;
        obj.Token = viewer.Token;
        obj.UserIDToPerformActionOn = target.UserID;
        return ServerAPI.getInstance().getUserProfile(obj);
    }

    /** The user's own profile as the edit screen downloads it. */
    public static ProfileHolder editProfile(UserHolder user) {
        DefaultSend obj = new DefaultSend();
        obj.UserID = user.UserID;
        obj.Token = user.Token;
        return ServerAPI.getInstance().getEditProfile(obj);
    }

    /** The user follows the target. */
    public static void follow(UserHolder user, UserHolder target) {
        act(user, target.UserID, null, Constant.UserAction.Follow);
    }

    /** The user performs the action on the target user or hashtag (follow, block, ...). */
    public static void act(UserHolder user, String targetId, String hashTag, Constant.UserAction action) {
        PerformActionOnUserObj obj = new PerformActionOnUserObj();
        obj.UserID = user.UserID;
        obj.Token = user.Token;
        obj.UserIDToPerformActionOn = targetId;
        obj.HashTagToPerformActionOn = hashTag;
        obj.ActionToPerform = action.ordinal();
        ServerAPI.getInstance().performActionOnUser(obj);
    }

    // ------------------------------------------------------------------ whichits

    /** Sends a whichit of one-colour pictures (to the friends given, who then receive it); answers its id. */
    public static String sendWhichit(UserHolder creator, String caption, int pictures, UserHolder... to) {
        return sendWhichit(creator, caption, "Messenger", frames(pictures), to);
    }

    /** Sends a whichit on the networks, a 300x300 one-colour picture for each frame; answers its id. */
    public static String sendWhichit(UserHolder creator, String caption, String networks, ArrayList<FrameData> frames,
                                     UserHolder... to) {
        String[] friends = new String[to.length];
        for (int i = 0; i < to.length; i++) {
            friends[i] = to[i].UserID;
        }
        SendWhichitPlusBitmaps send = new SendWhichitPlusBitmaps(creator.UserID, creator.Token, caption,
                friends, new String[0], networks, null, null, null, pictures(frames.size(), 300), frames);
        return ServerAPI.getInstance().sendWhichit(send).NewWhichit.WhichitID;
    }

    /** Empty frame data for the given number of frames. */
    public static ArrayList<FrameData> frames(int count) {
        ArrayList<FrameData> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            frames.add(new FrameData());
        }
        return frames;
    }

    /** The whichit as the server shows it to the user. */
    public static Whichit fetch(String whichitId, UserHolder as) {
        Whichit[] got = new Whichit[1];
        Whichit.getWhichitFromServer(whichitId, as.Token, as.UserID, w -> got[0] = (Whichit) w, false, RuntimeEnvironment.getApplication());
        assertTrue(StandIns.waitFor(() -> got[0] != null));
        return got[0];
    }

    /** The whichits the user sent, as the server lists them. */
    public static Whichit[] sentBy(UserHolder user) {
        return whichitsOf(user, 0);
    }

    /** The whichits sent to the user, as the server lists them. */
    public static Whichit[] receivedBy(UserHolder user) {
        return whichitsOf(user, 1);
    }

    private static Whichit[] whichitsOf(UserHolder user, int typeOfList) {
        GetWhichitsListForUser get = new GetWhichitsListForUser();
        get.UserID = user.UserID;
        get.Token = user.Token;
        get.UserIDToPerformActionOn = user.UserID;
        get.TypeOfList = typeOfList;
        return new ServerAPI().getWhichitsListForUser(get).WhichitsForUser;
    }

    /** Gives icons through the app's ServerAPI: counts[f] icons (numbered from 1) on frame f. */
    public static void giveIcons(UserHolder giver, Whichit whichit, int... counts) {
        SubmitIconsObject submit = new SubmitIconsObject();
        submit.UserID = giver.UserID;
        submit.Token = giver.Token;
        submit.WhichitID = whichit.WhichitID;
        submit.WhichitIconsLocations = new ArrayList<>();
        for (int f = 0; f < counts.length; f++) {
            for (int i = 0; i < counts[f]; i++) {
                IconLocation at = new IconLocation();
                at.FrameID = whichit.Frames[f].FrameID;
                at.IconNumber = i + 1;
                at.Horizontal = 0.1f * i;
                at.Vertical = 0.5f;
                submit.WhichitIconsLocations.add(at);
            }
        }
        assertNotNull(StandIns.<DefaultEnumResult>await(answer -> ServerAPI.getInstance().whichitService.submitIcons(submit, answer)));
    }

    // ------------------------------------------------------------------ pictures

    /** A picture of one colour. */
    public static Bitmap picture(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    /** Square one-colour pictures, red, blue, green and yellow in turn. */
    public static Bitmap[] pictures(int count, int side) {
        Bitmap[] pictures = new Bitmap[count];
        for (int i = 0; i < count; i++) {
            pictures[i] = picture(side, side, COLOURS[i % COLOURS.length]);
        }
        return pictures;
    }

    /** A photo file (PNG) of one colour, as a camera or gallery leaves it. */
    public static File photo(int width, int height, int colour) throws IOException {
        File file = File.createTempFile("photo", ".png");
        writePng(picture(width, height, colour), file);
        return file;
    }

    /** Writes the picture to the file as a PNG. */
    public static void writePng(Bitmap picture, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A one-colour photo the media provider serves at content://media/external/images/media/n. */
    public static Uri mediaPhoto(int n, int width, int height, int colour) throws IOException {
        Uri uri = Uri.parse("content://media/external/images/media/" + n);
        File file = photo(width, height, colour);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        return uri;
    }

    /** The picture shown has the colour, give or take the JPEG rounding. */
    public static void assertShows(int colour, ImageView view) {
        Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
        int shown = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue(Integer.toHexString(shown), Math.abs(Color.red(shown) - Color.red(colour)) < 8
                && Math.abs(Color.green(shown) - Color.green(colour)) < 8 && Math.abs(Color.blue(shown) - Color.blue(colour)) < 8);
    }

    /** The camera app the activity started writes its photo (600x400) where the intent says and answers OK. */
    public static void answerCamera(Activity activity, int colour) throws IOException {
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(InputActivity.getTempUri(), output);
        writePng(picture(600, 400, colour), new File(output.getPath()));
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    /** The gallery the activity started answers with the picked picture's uri. */
    public static void answerGallery(Activity activity, Uri picked) {
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Runs each simplecropimage crop screen the activity starts and hands its answer back. */
    public static void cropAll(Activity activity, int crops) {
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < crops; i++) {
            assertTrue(StandIns.waitFor(() -> shadow.peekNextStartedActivityForResult() != null));
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(CropImage.class.getName(), started.intent.getComponent().getClassName());
            CropImage crop = Robolectric.buildActivity(CropImage.class, started.intent).setup().get();
            shadow.receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        }
    }

    /**
     * Checks the grid's first two pictures and crops them, the first crop screen cancelled if asked;
     * the screen has closed, and the frames it stacked are returned.
     */
    public static List<InputFrame> cropTheFirstTwo(Activity activity, GridView grid, boolean cancelTheFirst) {
        tap(grid, 0);
        tap(grid, 1);
        activity.findViewById(R.id.move_to_crop).performClick();
        if (cancelTheFirst) {
            assertTrue(StandIns.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        }
        cropAll(activity, cancelTheFirst ? 1 : 2);
        assertTrue(activity.isFinishing());
        return SendWhichitActivity.imagesStack;
    }

    // ------------------------------------------------------------------ the screen

    /** An intent for the screen with the whichit's id in its extras, as the app starts it. */
    public static Intent withWhichit(Class<? extends Activity> screen, String whichitId) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("WHICHIT_ID", whichitId);
    }

    /** The text of the view with the id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the view with the id, within the parent. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Whether the view with the id is there and visible. */
    public static boolean shown(Activity activity, int id) {
        View v = activity.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** Taps the first view whose text or description holds the label. */
    public static void tap(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Taps grid item pos as the user would. */
    public static void tap(GridView grid, int pos) {
        grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, 0);
    }

    /** The first view (depth first) below the root, itself included, that matches. */
    public static View find(View root, Predicate<View> matches) {
        if (matches.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), matches);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types the query into the action bar's search box and submits it. */
    public static void search(Activity activity, String query) {
        View view = activity.findViewById(R.id.search_src_text);
        while (!(view instanceof SearchView)) {
            view = (View) view.getParent();
        }
        ((SearchView) view).setQuery(query, true);
    }

    /** The user taps SendWhichitActivity's caption and types. */
    public static void caption(SendWhichitActivity send, String text) {
        AutoCompleteTextView caption = send.findViewById(R.id.ac_send_caption);
        caption.requestFocus();
        shadowOf(send).setCurrentFocus(caption);
        caption.setText(text);
    }

    /** The rows a list shows (its headers and footers left out), -1 before it has an adapter. */
    public static int rows(ListView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The view of row i (the list is laid out tall enough to hold every row). */
    public static View row(ListView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
    }

    /** How often the list's adapter tells of changed data when its data changes once and the list shows it again. */
    public static int changesOnOneChange(ListView list) {
        BaseAdapter adapter = (BaseAdapter) (list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter());
        int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        adapter.notifyDataSetChanged();
        StandIns.run(300);
        return changes[0];
    }

    /** Drags the list down from its top in small steps and lets go, as a user pulls to refresh. */
    public static void pullDown(ListView list) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 400; y += 10) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /** For every run (robolectric.properties): MediaStore's getBitmap decoding the picture as a device does (Robolectric's answers a blank one). */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The phone book as the contacts provider answers the phone-numbers query. */
    public static class PhoneBook extends ContentProvider {

        /** Its contacts: name and number. */
        public static String[][] contacts = {{"Paula Phone", "555-0101"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : contacts) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    if (ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME.equals(projection[i])) values[i] = row[0];
                    if (ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[i])) values[i] = row[1];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The activities a test opens, as on a device's back stack (the last opened on top). As a rule it
     * closes every one still open after the test and logs out of Facebook; a test's own @After may
     * call closeAll() first.
     */
    public static final class Screens extends ExternalResource {

        private final List<ActivityController<? extends Activity>> open = new ArrayList<>();

        /** Builds the activity for the intent (null: a plain one), takes it to resumed and puts it on top. */
        public <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
            return add(Robolectric.buildActivity(type, intent).setup());
        }

        /** The same, answering the activity. */
        public <T extends Activity> T start(Class<T> type, Intent intent) {
            return controller(type, intent).get();
        }

        /** Puts on top a controller the test built itself. */
        public <T extends Activity> ActivityController<T> add(ActivityController<T> controller) {
            open.add(controller);
            return controller;
        }

        /** The activity on top. */
        public Activity top() {
            return open.get(open.size() - 1).get();
        }

        /** Opens the app screen the top one started for result; the one below is stopped, as on a device. */
        public <T extends Activity> T open(Class<T> type) {
            ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
            assertEquals(type.getName(), started.intent.getComponent().getClassName());
            open.get(open.size() - 1).pause().stop();
            return start(type, started.intent);
        }

        /** The top screen has finished: it closes, its result goes to the one below, which comes back. */
        public Activity close() {
            Activity top = top();
            assertTrue(StandIns.waitFor(top::isFinishing));
            close(top);
            Activity below = top();
            shadowOf(below).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            open.get(open.size() - 1).restart().resume();
            return below;
        }

        /** Closes the activity, from whatever state it is in through onDestroy. */
        public void close(Activity activity) {
            for (int i = open.size() - 1; i >= 0; i--) {
                if (open.get(i).get() == activity) {
                    open.remove(i).close();
                }
            }
        }

        /** The user accepts the square the crop screen the top one started offers. */
        public void crop() {
            CropImageActivity crop = open(CropImageActivity.class);
            StandIns.run(1000);
            crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
            close();
        }

        /** Closes every screen still open, the top first. */
        public void closeAll() {
            while (!open.isEmpty()) {
                open.remove(open.size() - 1).close();
            }
        }

        /** After the test: every screen closed, and no Facebook login left for the next test. */
        @Override
        protected void after() {
            closeAll();
            LoginManager.getInstance().logOut();
        }
    }
}
