/*
 * Robolectric tests with native graphics open WhichitActivity against the StandIns server and
 * check viewing, voting, the Messenger reply, frame links, zoom, delete, report, hide and sharing.
 * Users and whichits are created on the server through Fixtures, then open() starts the screen and
 * waits until the static whichit_view belongs to that activity or the deleted text is shown. The
 * static WhichitActivity.whichit is cleared before and after each test so no test sees the whichit
 * loaded by the one before. Helpers read a frame's views through whichit_view, fire items of the
 * card's share popup and list explore through ServerAPI to check what the server recorded.
 */
package com.minodex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Recieve.Whichit.Frame;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.Recieve.Whichit.Whichits;
import com.minodex.Server.Send.GetWhichitsObj;
import com.minodex.Server.SendRecieve.FrameData;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.Server.ServerAPI;
import com.minodex.StandIns;
import com.minodex.views.WhichitFrameView2;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.minodex.Fixtures.fetch;
import static com.minodex.Fixtures.shown;
import static com.minodex.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** V1–V6 and SH1–SH4, through WhichitActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhichitActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Not a rule here, so tearDown must call closeAll itself.
     */
    private final Fixtures.Screens screens = new Fixtures.Screens();

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    @Before
    public void freshProcess() {
        // A null static whichit makes each test start as if in a new process, with nothing kept in
        // memory.
        WhichitActivity.whichit = null;
    }

    @After
    public void tearDown() {
        // Screens are closed before the static is cleared, so nothing still open reads it
        // afterwards.
        screens.closeAll();
        WhichitActivity.whichit = null;
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the whichit screen and waits for the card or the deleted text. */
    private WhichitActivity open(Intent intent) {
        WhichitActivity activity = screens.start(WhichitActivity.class, intent);
        // whichit_view is static and may still hold a card from an earlier screen, so its context
        // must be this very activity before the card counts as shown.
        assertTrue(StandIns.waitFor(() -> WhichitActivity.whichit_view != null && WhichitActivity.whichit_view.getContext() == activity
                || shown(activity, R.id.tv_deleted_whichit)));
        return activity;
    }

    private WhichitActivity open(String whichitId) {
        return open(Fixtures.withWhichit(WhichitActivity.class, whichitId));
    }

    private static WhichitFrameView2 frame(int n) {
        // n runs from 0 to 3; the card has four frame slots and a larger n throws
        // ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.iv_frame_1, R.id.iv_frame_2, R.id.iv_frame_3, R.id.iv_frame_4};
        return (WhichitFrameView2) WhichitActivity.whichit_view.findViewById(ids[n]);
    }

    private static String percentage(int n) {
        View badge = frame(n).findViewById(R.id.tv_percentage);
        // A badge that is not VISIBLE reads as "hidden", as it is before any vote is cast.
        return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : "hidden";
    }

    private static boolean picturesLoaded(int frames) {
        for (int i = 0; i < frames; i++) {
            // A frame counts as loaded only when it holds its bitmap and the image view also shows
            // a drawable.
            if (frame(i).currentBitmap == null || frame(i).imageView.getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    /** A finger's tap; two within the double-tap time make a double tap. */
    private static void tap(View view, long downAt) {
        // Down and up at the same point 30 ms apart; two such taps 100 ms apart, as in the vote
        // test, form a double tap.
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt + 30, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    /** Opens the card's share popup and answers the item of the id, or null when it isn't offered. */
    private static Runnable popupItem(int id) {
        // Each call opens a new popup from the share icon and reads the application's latest popup
        // window.
        WhichitActivity.whichit_view.findViewById(R.id.iv_bottom_share).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) Fixtures.find(popup.getContentView(), v -> v instanceof ListView);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are matched by menu id; the click is returned as a Runnable so a test can
            // first check whether the item exists, since null means it is not offered.
            if (((MenuItem) adapter.getItem(i)).getItemId() == id) {
                final int position = i;
                return () -> {
                    list.performItemClick(null, position, 0);
                    popup.dismiss();
                };
            }
        }
        // The popup is closed when the item is absent so the next call opens a fresh one.
        popup.dismiss();
        return null;
    }

    private static Bitmap decode(Uri file) throws IOException {
        // The shared picture is a file Uri, read from its path and decoded; null from
        // decodeByteArray means the bytes are not an image.
        byte[] bytes = Files.readAllBytes(new File(file.getPath()).toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Sends a whichit of two pictures on the networks; the second frame may carry a source link. */
    private static String send(UserHolder creator, String networks, String sourceUrl) {
        ArrayList<FrameData> frames = Fixtures.frames(2);
        frames.get(1).SourceUrl = sourceUrl;
        frames.get(1).FrameInputSource = sourceUrl == null ? 0 : 2;
        return Fixtures.sendWhichit(creator, "Which one?", networks, frames);
    }

    /** The ids of the whichits in explore. */
    private static List<String> explore(UserHolder as) {
        GetWhichitsObj request = new GetWhichitsObj();
        request.UserID = as.UserID;
        request.Token = as.Token;
        // Asks for up to 1000 whichits so that the whichits these tests create are listed.
        request.NumOfWhichits = 1000;
        Whichits whichits = StandIns.await(answer -> ServerAPI.getInstance().whichitService.getWhichits(request, answer));
        List<String> ids = new ArrayList<>();
        // A null answer yields an empty list instead of throwing.
        for (int i = 0; whichits != null && i < whichits.Whichits.length; i++) {
            ids.add(whichits.Whichits[i].WhichitID);
        }
        return ids;
    }

    // ------------------------------------------------------------------ V1 open

    @Test
    public void v1_opensTheWhichitOfTheExtraWithItsCardAndPictures() {
        UserHolder creator = Fixtures.register("Ann Creator", "female");
        // Three frames, so slot 2 shows and slot 3 stays GONE.
        String id = Fixtures.sendWhichit(creator, "Which hat for the party?", 3);
        Fixtures.signIn("Bob Viewer", "male");

        WhichitActivity activity = open(id);

        View card = WhichitActivity.whichit_view;
        assertEquals("@" + creator.UserName, text(card, R.id.tv_whichit_user_name));
        assertEquals("Which hat for the party?", text(card, R.id.tv_question));
        assertEquals("0", text(card, R.id.tv_bottom_votes));
        assertEquals("0", text(card, R.id.tv_bottom_comments));
        assertEquals("0", text(card, R.id.tv_bottom_icons));
        assertEquals(View.GONE, card.findViewById(R.id.tv_location).getVisibility());
        assertEquals(View.VISIBLE, frame(2).getVisibility());
        assertEquals(View.GONE, frame(3).getVisibility());
        assertTrue(StandIns.waitFor(() -> picturesLoaded(3)));
        assertFalse(shown(activity, R.id.tv_deleted_whichit));
        // The opened id is saved under WHID_FOR_RESTORE; the restart case in the next test relies
        // on it.
        assertEquals(id, activity.getSharedPreferences("com.whichit", Context.MODE_PRIVATE).getString("WHID_FOR_RESTORE", ""));
    }

    @Test
    public void v1_opensFromBothLinkFormsAndAfterARestart() {
        UserHolder creator = Fixtures.register("Cy Linker", "male");
        String first = Fixtures.sendWhichit(creator, "First", 2);
        String second = Fixtures.sendWhichit(creator, "Second", 2);
        Fixtures.signIn("Di Reader", "female");

        // The two link forms: the id as the whid query parameter, and the id as the last path
        // segment after the #! fragment.
        Intent query = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vote-app.example/semi.html?whid=" + first));
        Intent fragment = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vote-app.example/whichitapp.html#!/Whichits/" + second));
        for (Intent link : new Intent[]{query, fragment}) {
            // Both links must resolve to this activity through the package manager before the
            // screen itself is tested.
            assertEquals(WhichitActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        }

        open(query);
        assertEquals(first, WhichitActivity.whichit.WhichitID);
        assertEquals("First", text(WhichitActivity.whichit_view, R.id.tv_question));

        open(fragment);
        assertEquals("Second", text(WhichitActivity.whichit_view, R.id.tv_question));

        // a new process: nothing in memory, the launcher's plain intent
        WhichitActivity.whichit = null;
        // With the static whichit null and a plain launcher intent, the screen falls back on the
        // saved id, the second whichit opened.
        open(new Intent(Intent.ACTION_MAIN));
        assertEquals(second, WhichitActivity.whichit.WhichitID);
        assertEquals("Second", text(WhichitActivity.whichit_view, R.id.tv_question));
    }

    @Test
    public void v1_aLinkWithoutAnIdClosesTheScreen() {
        WhichitActivity activity = screens.start(WhichitActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vote-app.example/whichitapp.html#!/Whichits")));
        // A link with no id finishes the screen at once, without any wait for the server.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void v1_aWhichitTheServerCannotGiveClosesTheScreen() {
        WhichitActivity activity = screens.start(WhichitActivity.class,
                Fixtures.withWhichit(WhichitActivity.class, "no-such-whichit"));
        // Here the screen closes only after the server's answer, so the test polls.
        assertTrue(StandIns.waitFor(activity::isFinishing));
    }

    @Test
    public void v1_aLinkWithoutWhidOrAPlainStartWithNothingToShowClosesAndAClosedScreenLeavesTheBus() {
        WhichitActivity link = screens.start(WhichitActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vote-app.example/semi.html?ref=messenger")));
        assertTrue(link.isFinishing());
        // A plain start with no whichit in memory finishes at once as well.
        assertTrue(screens.start(WhichitActivity.class, new Intent(Intent.ACTION_MAIN)).isFinishing());

        String id = Fixtures.sendWhichit(Fixtures.register("Bo Bus", "male"), "On the bus?", 2);
        Fixtures.signIn("Cal Closer", "male");
        WhichitActivity activity = open(id);
        // The open screen is registered on the default EventBus and must be unregistered once
        // closed.
        assertTrue(EventBus.getDefault().isRegistered(activity));
        screens.close(activity);
        assertFalse(EventBus.getDefault().isRegistered(activity));
    }

    // ------------------------------------------------------------------ V2 vote

    @Test
    public void v2_votesByButtonAreaAndDoubleTapAreCountedAndShownAsPercentages() {
        UserHolder creator = Fixtures.register("Eve Poller", "female");
        String id = Fixtures.sendWhichit(creator, "Red or blue?", 2);
        UserHolder voter = Fixtures.signIn("Fred Voter", "male");
        open(id);
        Frame[] frames = WhichitActivity.whichit.Frames;
        assertEquals("hidden", percentage(0));

        frame(0).findViewById(R.id.iv_vote).performClick();
        // With one voter the chosen frame reads 100% and the other 0%.
        assertEquals("100%", percentage(0));
        assertEquals("0%", percentage(1));
        assertEquals("1", text(WhichitActivity.whichit_view, R.id.tv_bottom_votes));
        // The vote reaches the server asynchronously, so the stored SelectedFrameID is polled.
        assertTrue(StandIns.waitFor(() -> frames[0].FrameID.equals(fetch(id, voter).SelectedFrameID)));

        // Voting through the other frame's area moves the same voter's vote; the badges swap.
        frame(1).findViewById(R.id.v_vote_area).performClick();
        assertEquals("0%", percentage(0));
        assertEquals("100%", percentage(1));
        assertTrue(StandIns.waitFor(() -> frames[1].FrameID.equals(fetch(id, voter).SelectedFrameID)));

        long now = SystemClock.uptimeMillis();
        tap(frame(0).imageView, now);
        // Two taps 100 ms apart on frame 0's picture are a double tap, which votes for it.
        tap(frame(0).imageView, now + 100);
        assertEquals("100%", percentage(0));
        assertTrue(StandIns.waitFor(() -> frames[0].FrameID.equals(fetch(id, voter).SelectedFrameID)));
        Whichit counted = fetch(id, creator);
        // Three votes by one voter count as one: TotalVoters 1 and a single vote on the frame
        // chosen last.
        assertEquals(1, counted.TotalVoters);
        assertEquals(1, (int) counted.Frames[0].TotalVotesForFrame);
        assertEquals(0, (int) counted.Frames[1].TotalVotesForFrame);
    }

    // ------------------------------------------------------------------ V3 Messenger reply

    @Test
    public void v3_aMessengerReplyVotesAndAnswersMessengerWithTheVotePicture() throws IOException {
        // A logged-in session is set up through MainActivity before the Messenger intent arrives.
        assertTrue(Fixtures.logIn(screens.start(MainActivity.class, new Intent(Intent.ACTION_MAIN))));
        String id = Fixtures.sendWhichit(Fixtures.register("Gil Asker", "male"), "Lunch?", 2);

        // The Messenger reply intent: a pick action with the platform category, a thread token,
        // metadata JSON carrying the whichit id and the reply flag.
        MainActivity main = screens.start(MainActivity.class, new Intent(Intent.ACTION_PICK)
                .addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")
                .putExtra("com.facebook.orca.extra.THREAD_TOKEN", "thread-7")
                .putExtra("com.facebook.orca.extra.METADATA", "{\"WhichitID\":\"" + id + "\"}")
                .putExtra("com.facebook.orca.extra.IS_REPLY", true));
        // MainActivity starts WhichitActivity for a result; the test opens that exact intent.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        WhichitActivity whichit = open(request.intent);
        Menu menu = ((Toolbar) whichit.findViewById(R.id.toolbar)).getMenu();
        // The send item stays hidden until a vote has been cast and its picture saved.
        assertFalse(menu.getItem(0).isVisible());

        frame(1).findViewById(R.id.iv_vote).performClick();
        // the send item: item 0 of the menu, shown once the vote picture is saved
        assertTrue(StandIns.waitFor(() -> menu.getItem(0).isVisible()));
        ((MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        assertTrue(whichit.isFinishing());
        Intent result = shadowOf(whichit).getResultIntent();
        // The whichit screen's result is fed back by hand, completing MainActivity's round trip.
        shadowOf(main).receiveResult(request.intent, shadowOf(whichit).getResultCode(), result);

        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        Intent answer = shadowOf(main).getResultIntent();
        // The answer to Messenger is a PNG whose Uri must decode, with metadata naming the whichit
        // and the same thread token.
        assertEquals("image/png", answer.getType());
        assertTrue(answer.getStringExtra("com.facebook.orca.extra.METADATA").contains(id));
        assertEquals("thread-7", answer.getStringExtra("com.facebook.orca.extra.THREAD_TOKEN"));
        assertNotNull(decode(answer.getData()));
    }

    // ------------------------------------------------------------------ V4 frame link

    @Test
    public void v4_aFrameLinkIsReportedToTheServerAndOpened() {
        UserHolder creator = Fixtures.signIn("Hal Linker", "male");
        String id = send(creator, "Messenger", "www.example.com/hat");
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/hat"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.browser";
        info.activityInfo.name = "Browser";
        // Registers a browser for the http link so the ACTION_VIEW intent has something to resolve
        // to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browser, info);
        List<String> requests = new CopyOnWriteArrayList<>();
        ProxySelector before = ProxySelector.getDefault();
        // Records the lowercased path of each URL the HTTP stack asks a proxy for, without
        // changing routing, to see the link report reach the server; the old selector is restored
        // in finally.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                requests.add(uri.getPath().toLowerCase());
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            WhichitActivity activity = open(id);
            // Frame 0 carries no link, so it has no more-info button.
            assertEquals(View.GONE, frame(0).moreInfoButton.getVisibility());
            frame(1).moreInfoButton.performClick();
            // Gives the more-info layout time before its visibility is checked.
            StandIns.run(800);
            assertEquals(View.VISIBLE, frame(1).findViewById(R.id.rl_more_info_layout).getVisibility());

            frame(1).findViewById(R.id.ib_more_info).performClick();

            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("http://www.example.com/hat", opened.getDataString());
            // The report to the server goes out in the background, so its path is polled for.
            assertTrue(StandIns.waitFor(() -> requests.contains("/api/whichit/viewframelink")));
        } finally {
            ProxySelector.setDefault(before);
        }
    }

    // ------------------------------------------------------------------ V5 zoom

    @Test
    public void v5_tappingAFramePictureOpensTheZoomOnItAndPagesToTheOthers() {
        UserHolder creator = Fixtures.register("Ida Shooter", "female");
        String id = Fixtures.sendWhichit(creator, "Zoom", 3);
        Fixtures.signIn("Jo Looker", "male");
        WhichitActivity activity = open(id);

        tap(frame(1).imageView, SystemClock.uptimeMillis());
        // Idling 400 ms after a single tap lets it be taken as a single tap, which opens the zoom
        // instead of voting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagesZoom.class.getName(), zoom.getComponent().getClassName());
        // The zoom starts on the tapped frame, index 1, and pages through all three.
        assertEquals(1, zoom.getIntExtra("SELECTED_INDEX", -1));
        assertEquals(id, zoom.getStringExtra("WHICHIT_ID"));
        ImagesZoom gallery = screens.start(ImagesZoom.class, zoom);
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.vp_images_zoom);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());
        // The page shown last must end up with its picture loaded.
        assertTrue(StandIns.waitFor(() -> StandIns.hasPicture(pager.getChildAt(pager.getChildCount() - 1))));
    }

    // ------------------------------------------------------------------ V6 delete / report / hide

    @Test
    public void v6_theCreatorDeletesAfterConfirmingAndTheWhichitShowsAsDeleted() {
        UserHolder creator = Fixtures.signIn("Kim Deleter", "female");
        String id = Fixtures.sendWhichit(creator, "Soon gone", 2);
        open(id);
        // The creator is not offered Report in the share popup.
        assertNull(popupItem(R.id.menu_report));

        popupItem(R.id.menu_delete_whichit).run();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the confirmation leaves the whichit on the server with status 0.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandIns.run(300);
        assertEquals(0, fetch(id, creator).WhichitStatus);

        popupItem(R.id.menu_delete_whichit).run();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StandIns.waitFor(() -> "Your Whichit was removed from the system".equals(ShadowToast.getTextOfLatestToast())));
        // After confirming, the server holds status 3, and opening it again shows the deleted text
        // with no spinner.
        assertEquals(3, fetch(id, creator).WhichitStatus);

        WhichitActivity again = open(id);
        assertTrue(shown(again, R.id.tv_deleted_whichit));
        assertFalse(shown(again, R.id.progressBar2));
    }

    @Test
    public void v6_theOptionsOfferDeleteToTheCreatorAndReportToOthers() {
        UserHolder creator = Fixtures.signIn("Lou Owner", "male");
        String id = Fixtures.sendWhichit(creator, "Options", 2);
        WhichitActivity own = open(id);
        // The options dialog shows Delete to the creator and hides Report and Hide from explore.
        own.onOptions(null);
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options.findViewById(R.id.bt_delete).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, options.findViewById(R.id.bt_report).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.bt_hide_explore).getVisibility());
        options.dismiss();

        String other = Fixtures.sendWhichit(Fixtures.register("Max Other", "male"), "Report me", 2);
        WhichitActivity activity = open(other);
        activity.onOptions(null);
        options = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, options.findViewById(R.id.bt_delete).getVisibility());
        // Reporting someone else's whichit shows the review toast, closes the dialog and finishes
        // the screen.
        options.findViewById(R.id.bt_report).performClick();

        assertTrue(StandIns.waitFor(() -> app.getString(R.string.review).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(activity.isFinishing());
        assertFalse(options.isShowing());
    }

    @Test
    public void v6_anAdminHidesAWhichitFromExplore() {
        // The admin address is set only for this sign-in and cleared in finally so it cannot reach
        // later registrations.
        System.setProperty("backend.admins", "nia.admin@example.com");
        UserHolder admin;
        try {
            admin = Fixtures.signIn("Nia Admin", "female");
        } finally {
            System.clearProperty("backend.admins");
        }
        // A public whichit with no frame link, so it appears in the admin's explore list.
        String id = send(Fixtures.register("Oz Public", "male"), "Community", null);
        assertTrue(explore(admin).contains(id));
        open(id);

        // A long press on the card opens the same options dialog as onOptions.
        WhichitActivity.whichit_view.performLongClick();
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, options.findViewById(R.id.bt_report).getVisibility());
        options.findViewById(R.id.bt_hide_explore).performClick();

        assertTrue(StandIns.waitFor(() -> "Whichit removed from explore".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(explore(admin).contains(id));
    }

    // ------------------------------------------------------------------ SH1–SH4 share

    @Test
    public void sh1_sharesTheCompositePictureToMessenger() throws IOException {
        UserHolder creator = Fixtures.register("Pam Sharer", "female");
        // Sent on the Messenger network with no frame link.
        String id = send(creator, "Messenger", null);
        Fixtures.signIn("Quin Friend", "male");
        WhichitActivity activity = open(id);
        // Sharing builds a composite of the frame pictures, so they must be loaded first.
        assertTrue(StandIns.waitFor(() -> picturesLoaded(2)));

        popupItem(R.id.menu_share_facebook_messenger).run();

        assertTrue(StandIns.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertEquals("com.facebook.orca", share.intent.getPackage());
        assertTrue(share.intent.getStringExtra("com.facebook.orca.extra.METADATA").contains(id));
        Uri picture = share.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap composite = decode(picture);
        // The composite is 400 pixels wide and, with two frames, taller than 200.
        assertEquals(400, composite.getWidth());
        assertTrue(composite.getHeight() > 200);
    }

    @Test
    public void sh2_sh3_sharesTheLinkToFacebookAndCopiesIt() {
        UserHolder creator = Fixtures.register("Ray Linker", "male");
        String id = Fixtures.sendWhichit(creator, "Link", 2);
        Fixtures.signIn("Sue Copier", "female");
        WhichitActivity activity = open(id);
        // The shared and copied link is the fragment form that v1 shows opening this screen.
        String link = "http://www.vote-app.example/whichitapp.html#!/Whichits/" + id;

        popupItem(R.id.menu_share_facebook).run();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The Facebook share is a chooser whose wrapped intent carries the link as its text.
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        popupItem(R.id.menu_copy_clipboard).run();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sh4_theCreatorMakesAPrivateWhichitPublic() {
        UserHolder creator = Fixtures.signIn("Tia Private", "female");
        String id = Fixtures.sendWhichit(creator, "Only friends", 2);
        // A whichit sent by these fixtures starts private.
        assertTrue(fetch(id, creator).IsPrivateWhichit);
        open(id);

        popupItem(R.id.menu_share_whichit).run();

        assertTrue(StandIns.waitFor(() -> "Your whichit is now on public!".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(fetch(id, creator).IsPrivateWhichit);
        // Once public, the item is no longer offered.
        assertNull(popupItem(R.id.menu_share_whichit));
    }

    @Test
    public void v4_sh1_aWebFrameWithoutItsLinkOffersNoneAndMessengerWaitsForThePictures() {
        ArrayList<FrameData> frames = Fixtures.frames(2);
        // Source 2 without a SourceUrl: a web frame with no link, so no more-info button is
        // offered.
        frames.get(1).FrameInputSource = 2;
        String id = Fixtures.sendWhichit(Fixtures.register("Rae Linkless", "female"), "No link?", "Messenger", frames);
        Fixtures.signIn("Sid Early", "male");
        WhichitActivity activity = open(id);

        assertEquals(View.GONE, frame(1).moreInfoButton.getVisibility());
        // before the pictures have loaded: nothing is shared yet
        popupItem(R.id.menu_share_facebook_messenger).run();
        // Tapped before the pictures load, the Messenger share starts nothing.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        assertTrue(StandIns.waitFor(() -> picturesLoaded(2)));
        popupItem(R.id.menu_share_facebook_messenger).run();
        // Once both pictures are loaded, the same tap starts the share.
        assertTrue(StandIns.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
    }

}
