/*
 * Exercises IconActivity, reached from CommentsActivity's Icons button or from a comment's icon
 * button. Users give icons to a whichit's frames by tapping dock icons and drag them across a page
 * or onto the trash. A page holds at most nine icons, and what the server stores is shown again on
 * return. For the whichit's creator, the tests check each giver's icons and the clearing of their
 * new-marks. Touches are sent to the window as MotionEvents at screen coordinates so the
 * activity's own drag handling runs. The statics WhichitActivity.whichit and
 * IconActivity.userIdForShowIcons are shared across activities and reset after each test. NATIVE
 * graphics mode gives the bitmaps real pixels to read.
 */
package com.minodex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.GridLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.minodex.Fixtures;
import com.minodex.Icons.IconsImageView;
import com.minodex.Icons.PagerContainer;
import com.minodex.R;
import com.minodex.Server.Recieve.GetIconsRsult;
import com.minodex.Server.Recieve.IconsGiver;
import com.minodex.Server.Send.GetIcons;
import com.minodex.Server.ServerAPI;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.StandIns;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.minodex.Fixtures.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** I1 and I2, through CommentsActivity's buttons into IconActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconActivityTest {

    /**
     * Not a rule here; tearDown closes its activities before it resets the statics.
     */
    private final Fixtures.Screens screens = new Fixtures.Screens();

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    @After
    public void tearDown() {
        screens.closeAll();
        // These statics outlive any one activity. A value left by one test would satisfy the next
        // test's wait on whichit too early.
        WhichitActivity.whichit = null;
        IconActivity.userIdForShowIcons = null;
    }

    private CommentsActivity comments(String whichitId) {
        CommentsActivity comments = screens.start(CommentsActivity.class, Fixtures.withWhichit(CommentsActivity.class, whichitId));
        // The icon steps that follow use WhichitActivity.whichit, so the comments screen must have
        // filled it before anything else happens.
        assertTrue(StandIns.waitFor(() -> WhichitActivity.whichit != null));
        return comments;
    }

    /** Opens the screen the activity started and lets its icons request come back. */
    private IconActivity iconsStartedBy(Activity from) {
        // Consumes the next started intent, so this must follow the click that opened
        // IconActivity.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(IconActivity.class.getName(), started.getComponent().getClassName());
        IconActivity icons = screens.start(IconActivity.class, started);
        StandIns.run(1000);
        return icons;
    }

    private static IconsImageView page(IconActivity activity, int position) {
        View pager = ((PagerContainer) activity.findViewById(R.id.pager_container)).getViewPager();
        // Pages are found by their "Position - n" tag rather than by child index, since the
        // pager's child order need not follow positions.
        return (IconsImageView) pager.findViewWithTag("Position - " + position);
    }

    private static IconsImageView currentPage(IconActivity activity) {
        return page(activity, ((PagerContainer) activity.findViewById(R.id.pager_container)).getViewPager().getCurrentItem());
    }

    /** The icons shown on a page (its frame picture is child 0). */
    private static List<View> icons(ViewGroup page) {
        List<View> shown = new ArrayList<>();
        for (int i = 1; i < page.getChildCount(); i++) {
            // Hidden icons are skipped, so the count matches what the user sees.
            if (page.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown.add(page.getChildAt(i));
            }
        }
        return shown;
    }

    private static int[] centre(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // The on-screen top-left plus half the size. For example, a 100×80 view at (20, 300) gives
        // (70, 340).
        return new int[]{at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2};
    }

    /** A finger on the screen: one event to the window, at screen coordinates. */
    private static void touch(Activity activity, int action, int[] at) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
        // Dispatching at the decor view lets the window's own hit-testing pick the target, as it
        // would for a finger.
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        // Lets work posted by the touch run before the next event is sent.
        StandIns.run(50);
    }

    @Test
    public void iconsPlacedOnAFrameAreSentOnLeavingAndShownAgain() {
        Context app = RuntimeEnvironment.getApplication();
        Fixtures.signIn("Gil Giver", "male");
        // The whichit comes from another registered user, so the signed-in user acts as a giver,
        // not as the creator.
        String id = Fixtures.sendWhichit(Fixtures.register("Cora Creator", "female"), "Hat or cap?", 2);
        CommentsActivity list = comments(id);
        tap(list, "Icons");
        IconActivity activity = iconsStartedBy(list);

        GridLayout dock = activity.findViewById(R.id.LayoutIconRow);
        // The dock offers twelve icons to pick from.
        assertEquals(12, dock.getChildCount());
        IconsImageView page = currentPage(activity);
        // Ten taps on the same dock icon: nine are placed on the current page, and the tenth is
        // refused with the limit toast naming 9.
        for (int i = 0; i < 10; i++) {
            touch(activity, MotionEvent.ACTION_DOWN, centre(dock.getChildAt(2)));
            touch(activity, MotionEvent.ACTION_UP, centre(dock.getChildAt(2)));
        }
        StandIns.run(1000);
        assertEquals(String.format(app.getString(R.string.max_icon_message), 9), ShadowToast.getTextOfLatestToast());
        assertEquals(9, icons(page).size());

        // dragged within the page an icon moves; dragged onto the trash it goes
        View moved = icons(page).get(8);
        int left = moved.getLeft();
        int[] from = centre(moved);
        // The drop point is 60 px up and to the left of the icon's centre, so its left edge must
        // move by exactly 60.
        int[] to = {from[0] - 60, from[1] - 60};
        touch(activity, MotionEvent.ACTION_DOWN, from);
        touch(activity, MotionEvent.ACTION_MOVE, to);
        touch(activity, MotionEvent.ACTION_UP, to);
        assertEquals(left - 60, moved.getLeft());
        View trash = activity.findViewById(R.id.drop_spot_trash);
        // All nine icons were placed at the same spot, so a press at the old point picks up one of
        // the others. Dropping it on the trash takes the count from 9 to 8 and hides the trash
        // again.
        touch(activity, MotionEvent.ACTION_DOWN, from);
        assertEquals(View.VISIBLE, trash.getVisibility());
        touch(activity, MotionEvent.ACTION_MOVE, centre(trash));
        touch(activity, MotionEvent.ACTION_UP, centre(trash));
        assertEquals(8, icons(page).size());
        assertEquals(View.INVISIBLE, trash.getVisibility());

        // Back finishes the screen. The clock then runs so the icons sent on leaving reach the
        // server before the screen is reopened.
        tap(activity, "Back");
        assertTrue(activity.isFinishing());
        StandIns.run(1000);

        tap(list, "Icons");
        IconActivity again = iconsStartedBy(list);
        IconsImageView shown = currentPage(again);
        // On reopening, the current page shows the eight icons that were kept, and page 0 shows
        // none.
        assertTrue(StandIns.waitFor(() -> icons(shown).size() == 8));
        assertEquals(0, icons(page(again, 0)).size());
        Set<Integer> places = new HashSet<>();
        for (View v : icons(shown)) {
            places.add(v.getLeft());
        }
        // Exactly two distinct left edges are expected: the moved icon's, and the one shared by
        // the seven left in place. This shows the moved position was stored as well.
        assertEquals(2, places.size());
    }

    @Test
    public void iconsGivenBeforeCountTowardTheLimitAndAreSentAgainWithTheNewOne() {
        Context app = RuntimeEnvironment.getApplication();
        UserHolder me = Fixtures.signIn("Lena Limit", "female");
        String id = Fixtures.sendWhichit(Fixtures.register("Carl Creator", "male"), "Tea or coffee?", 2);
        CommentsActivity list = comments(id);
        // Earlier icons from this user are put on the server directly. This runs after comments()
        // has filled the whichit that the call needs.
        Fixtures.giveIcons(me, WhichitActivity.whichit, 2, 8);
        tap(list, "Icons");
        IconActivity activity = iconsStartedBy(list);
        IconsImageView page = currentPage(activity);
        // Eight earlier icons already show, so of the two taps below only one fits under the limit
        // of nine.
        assertTrue(StandIns.waitFor(() -> icons(page).size() == 8));

        View dockIcon = ((GridLayout) activity.findViewById(R.id.LayoutIconRow)).getChildAt(0);
        for (int i = 0; i < 2; i++) {
            touch(activity, MotionEvent.ACTION_DOWN, centre(dockIcon));
            touch(activity, MotionEvent.ACTION_UP, centre(dockIcon));
        }
        StandIns.run(1000);
        assertEquals(9, icons(page).size());
        assertEquals(String.format(app.getString(R.string.max_icon_message), 9), ShadowToast.getTextOfLatestToast());

        tap(activity, "Back");
        // Polls the server until this user's first giver entry lists 11 IconsLocations.
        assertTrue(StandIns.waitFor(() -> onServer(me, id).get(0).IconsLocations.size() == 11));
    }

    /** The givers of a whichit's icons as the server holds them for the asking user. */
    private static List<IconsGiver> onServer(UserHolder asker, String whichitId) {
        GetIcons get = new GetIcons();
        get.UserID = asker.UserID;
        get.Token = asker.Token;
        get.WhichitID = whichitId;
        // getIcons answers through a callback, which await turns into a return value. A null
        // result fails here rather than later on a null list.
        GetIconsRsult result = StandIns.await(answer -> ServerAPI.getInstance().whichitService.getIcons(get, answer));
        assertNotNull(result);
        return result.IconsGaveByUser;
    }

    /** The givers whose icons the server still holds as new for the creator. */
    private static List<String> unseen(UserHolder creator, String whichitId) {
        List<String> ids = new ArrayList<>();
        for (IconsGiver giver : onServer(creator, whichitId)) {
            if (giver.GotSomethingNew) {
                ids.add(giver.UserID);
            }
        }
        return ids;
    }

    /** Whether the avatar wears the "new" ring (icon_show_unseen) at its left edge. */
    private static boolean newMark(View avatar) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) avatar).getDrawable()).getBitmap();
        // Samples one pixel just inside the left edge at mid-height and compares it with
        // icon_show_unseen; any other colour there counts as no ring.
        return shown.getPixel(1, shown.getHeight() / 2) == avatar.getResources().getColor(R.color.icon_show_unseen);
    }

    private static int shownOn(IconActivity activity, int position) {
        return icons(page(activity, position)).size();
    }

    @Test
    public void theCreatorSeesEachGiversIconsAndMarksThemSeen() {
        UserHolder creator = Fixtures.signIn("Cleo Creator", "female");
        UserHolder ann = Fixtures.register("Ann Giver", "female");
        UserHolder bob = Fixtures.register("Bob Giver", "male");
        String id = Fixtures.sendWhichit(creator, "Red or blue?", 2);
        // The creator's whichit is fetched into the static first, because giveIcons takes it as an
        // argument.
        WhichitActivity.whichit = Fixtures.fetch(id, creator);
        Fixtures.giveIcons(ann, WhichitActivity.whichit, 2, 0);
        Fixtures.giveIcons(bob, WhichitActivity.whichit, 1, 3);
        CommentsActivity list = comments(id);

        // Bob's "gave icons" comment opens his icons alone
        ListView rows = list.findViewById(R.id.lv_comments_list);
        assertTrue(StandIns.waitFor(() -> Fixtures.rows(rows) == 2));
        // The second comment row belongs to the second giver. Its button sets userIdForShowIcons,
        // so IconActivity shows that giver alone.
        Fixtures.row(rows, 1).findViewById(R.id.iv_comment_rotate).performClick();
        assertEquals(bob.UserID, IconActivity.userIdForShowIcons);
        IconActivity bobs = iconsStartedBy(list);
        GridLayout avatars = bobs.findViewById(R.id.LayoutIconRow);
        // A single avatar, with that giver's icons spread as 1 on position 0 and 3 on position 1.
        assertTrue(StandIns.waitFor(() -> avatars.getChildCount() == 1 && shownOn(bobs, 1) == 3));
        assertEquals(1, shownOn(bobs, 0));
        tap(bobs, "Back");
        // Viewing one giver alone clears neither flag: both givers are still new on the server.
        assertEquals(Arrays.asList(ann.UserID, bob.UserID), unseen(creator, id));

        // all givers: the first is shown and marked seen, the other keeps its new-mark until tapped
        tap(list, "Icons");
        IconActivity all = iconsStartedBy(list);
        GridLayout givers = all.findViewById(R.id.LayoutIconRow);
        assertTrue(StandIns.waitFor(() -> givers.getChildCount() == 2 && newMark(givers.getChildAt(1))));
        // The first giver's icons fill the pages at once (2 on position 0, none on position 1),
        // and the server drops that giver's new flag.
        assertEquals(2, shownOn(all, 0));
        assertEquals(0, shownOn(all, 1));
        assertFalse(newMark(givers.getChildAt(0)));
        assertEquals(Arrays.asList(bob.UserID), unseen(creator, id));

        // Tapping the second avatar switches the pages to its icons and clears both its ring and
        // the last new flag on the server.
        givers.getChildAt(1).performClick();
        StandIns.run(500);
        assertEquals(1, shownOn(all, 0));
        assertEquals(3, shownOn(all, 1));
        assertFalse(newMark(givers.getChildAt(1)));
        assertEquals(Collections.emptyList(), unseen(creator, id));
    }
}
