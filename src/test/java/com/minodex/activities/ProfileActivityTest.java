package com.minodex.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.Send.SendWhichitPlusBitmaps;
import com.minodex.Server.SendRecieve.FrameData;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.Server.ServerAPI;
import com.minodex.StandIns;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P1: one's own profile, from the server, with its received and sent whichits. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private ActivityController<ProfileActivity> controller;

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** The creator sends a whichit to the friend, who has it among the received ones. */
    private static void sendTo(UserHolder creator, UserHolder friend, String caption) {
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        ServerAPI.getInstance().sendWhichit(new SendWhichitPlusBitmaps(creator.UserID, creator.Token, caption,
                new String[] {friend.UserID}, new String[0], "Messenger", null, null, null,
                new Bitmap[] {picture, picture}, new ArrayList<>(Arrays.asList(new FrameData(), new FrameData()))));
    }

    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static void pull(ListView list) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 400; y += 10) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    @Test
    public void showsTheProfileAndPagesRefreshesAndOpensItsWhichits() {
        UserHolder ann = Fixtures.signIn(RuntimeEnvironment.getApplication(), "Ann Lee", "female");
        UserHolder bob = Fixtures.register("Bob Stone", "male");
        for (int i = 0; i < 12; i++) {
            sendTo(bob, ann, "Bob's question " + i);
        }
        Fixtures.sendWhichit(ann, "Ann's pick", 3);

        controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.lv_profile_user_whichits);

        assertTrue(StandIns.waitFor(() -> rows(list) == 10));
        assertEquals("Ann Lee", text(activity, R.id.tv_profile_name));
        assertEquals("@" + ann.UserName, text(activity, R.id.tv_profile_username));
        assertEquals("1\nwhichits", text(activity, R.id.tv_profile_whichit_num));

        sendTo(bob, ann, "Newest");
        pull(list);
        assertTrue(StandIns.waitFor(() -> rows(list) == 10 && "Newest".equals(
                ((Whichit) list.getAdapter().getItem(list.getHeaderViewsCount())).Caption)));

        // the next page comes when the list is scrolled to its end
        list.setSelection(list.getCount() - 1);
        assertTrue(StandIns.waitFor(() -> rows(list) == 13));

        activity.findViewById(R.id.bt_header_sent).performClick();
        assertEquals(1, rows(list));
        list.setSelection(list.getHeaderViewsCount());
        StandIns.run(200);
        list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).performClick();
        Intent whichit = shadowOf(activity).getNextStartedActivity();
        assertEquals(WhichitActivity.class.getName(), whichit.getComponent().getClassName());
        assertEquals("Ann's pick", WhichitActivity.whichit.Caption);

        activity.findViewById(R.id.tv_profile_hashtag_num).performClick();
        Intent lists = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserListsActivity.class.getName(), lists.getComponent().getClassName());
        assertEquals(ann.UserID, lists.getStringExtra("USER_ID"));
        assertEquals(2, lists.getIntExtra("START_TAB", -1));
    }
}
