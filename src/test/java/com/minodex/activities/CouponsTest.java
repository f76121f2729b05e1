/*
 * Exercises the coupon screens and the main menu entry for them under Robolectric, against the
 * server that StandIns.start brings up once for the class. Each test registers a business user and
 * sends a whichit whose frames are all coupons. It then signs in a second user, drives a screen,
 * and checks both the views and what ServerAPI's whichitService reports as that user's saved
 * coupons. Screens is a JUnit @Rule here, so the runner applies it around each test. endSession
 * makes the server refuse the user's token, which drives the error paths where a remove fails.
 */
package com.minodex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Recieve.CouponResponse;
import com.minodex.Server.Recieve.CouponsForEntity;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Send.CouponActionRequest;
import com.minodex.Server.Send.DefaultSend;
import com.minodex.Server.Send.LogOut;
import com.minodex.Server.SendRecieve.FrameData;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.Server.ServerAPI;
import com.minodex.StandIns;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.minodex.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CP1–CP3: a whichit's coupons, my coupons and the full coupon, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {

    @Rule
    public final Fixtures.Screens screens = new Fixtures.Screens();
    /**
     * The application context, used to build the intent that opens the full coupon.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    private static boolean shown(View view) {
        // Only VISIBLE counts, so both INVISIBLE and GONE read as not shown.
        return view.getVisibility() == View.VISIBLE;
    }

    /** A business's whichit whose frames are all coupons (FrameInputSource 4), one offer each. */
    private static String sendCouponWhichit(UserHolder business, String... offers) {
        // Frame i carries offer i as its Title; the server returns it as coupon i's Offer, which
        // is why Coupons.get(0) below holds the first offer.
        ArrayList<FrameData> frames = Fixtures.frames(offers.length);
        for (int i = 0; i < offers.length; i++) {
            frames.get(i).FrameInputSource = 4;
            frames.get(i).Title = offers[i];
            // Each frame gets its own source URL, made distinct by its index.
            frames.get(i).SourceUrl = "http://shop.example/offer" + i;
        }
        return Fixtures.sendWhichit(business, "Spring sale", "Messenger", frames);
    }

    private static CouponActionRequest request(UserHolder user, String couponId) {
        CouponActionRequest request = new CouponActionRequest();
        request.UserID = user.UserID;
        request.Token = user.Token;
        // A null coupon id is used by saved, which asks for all of the user's coupons rather than
        // one.
        request.CouponID = couponId;
        return request;
    }

    private static List<CouponResponse> saved(UserHolder user) {
        // A synchronous call whose Coupons list is what the server holds as saved right now; tests
        // poll it because the screens save asynchronously.
        return ServerAPI.getInstance().whichitService.getCouponsForUser(request(user, null)).Coupons;
    }

    private static CouponsForEntity couponsOf(UserHolder user, String whichitId) {
        DefaultSend send = new DefaultSend();
        send.UserID = user.UserID;
        send.Token = user.Token;
        send.WhichitID = whichitId;
        return ServerAPI.getInstance().whichitService.getCouponsForWhichit(send);
    }

    private static void save(UserHolder user, CouponResponse coupon) {
        // The save goes through the asynchronous service, and await blocks until it answers, so
        // the coupon is saved before the next step; the result itself is not checked.
        StandIns.<DefaultResult>await(answer -> ServerAPI.getInstance().whichitService.saveCouponFromUser(request(user, coupon.CouponID), answer));
    }

    /** The user's session ends on the server (logged out elsewhere): it refuses her token after. */
    private static void endSession(UserHolder user) {
        LogOut logOut = new LogOut();
        logOut.UserID = user.UserID;
        logOut.Token = user.Token;
        // The holder keeps its now-refused token, so later calls the app makes with it fail.
        ServerAPI.getInstance().logOut(logOut);
    }

    private static Intent sentText(Activity activity) {
        // Sharing starts a chooser wrapping an ACTION_SEND in EXTRA_INTENT; this consumes that
        // start and returns the inner send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void voteThenCouponButtonOpensTheFramesCouponToSaveUnsaveShareAndShow() {
        UserHolder business = Fixtures.register("Corner Bakery", "female");
        String whichitId = sendCouponWhichit(business, "2 for 1 bagels", "Free coffee", "10% off cakes");
        UserHolder dana = Fixtures.signIn("Dana Levi", "female");

        WhichitActivity whichit = screens.start(WhichitActivity.class, new Intent().putExtra("WHICHIT_ID", whichitId));
        // Waits until the second frame's view exists and is visible, since the frames appear only
        // after the whichit loads.
        assertTrue(StandIns.waitFor(() -> whichit.findViewById(R.id.iv_frame_2) != null
                && shown(whichit.findViewById(R.id.iv_frame_2))));
        View frame = whichit.findViewById(R.id.iv_frame_2);
        // Voting on the frame is what makes its coupon button visible.
        frame.findViewById(R.id.iv_vote).performClick();
        View couponButton = frame.findViewById(R.id.iv_coupon);
        assertTrue(shown(couponButton));
        couponButton.performClick();

        Intent opened = shadowOf(whichit).getNextStartedActivity();
        assertEquals(CouponsForWhichitActivity.class.getName(), opened.getComponent().getClassName());
        // The pager screen is started with the exact intent the coupon button produced.
        CouponsForWhichitActivity coupons = screens.start(CouponsForWhichitActivity.class, opened);
        ViewPager pager = (ViewPager) coupons.findViewById(R.id.pager);
        assertTrue(StandIns.waitFor(() -> shown(pager)));
        assertEquals(3, pager.getAdapter().getCount());
        // The pager opens at index 1, the page of the tapped second frame; this is why the save
        // below stores "Free coffee".
        assertEquals(1, pager.getCurrentItem());
        assertFalse(shown(coupons.findViewById(R.id.progressBar)));
        assertTrue(shown(coupons.findViewById(R.id.indicator)));
        List<String> offers = new ArrayList<>();
        // Pager children need not follow page order, so the offers are compared as a set.
        for (int i = 0; i < pager.getChildCount(); i++) {
            offers.add(text(pager.getChildAt(i), R.id.offreTextView));
        }
        assertTrue(offers.containsAll(List.of("2 for 1 bagels", "Free coffee", "10% off cakes")));

        coupons.findViewById(R.id.couponSaveButton).performClick();
        assertTrue(shown(coupons.findViewById(R.id.savedTextView)));
        assertTrue(StandIns.waitFor(() -> saved(dana).size() == 1));
        assertEquals("Free coffee", saved(dana).get(0).Offer);
        // 3.5 seconds is run so the "saved" label has hidden itself again.
        StandIns.run(3500);
        assertFalse(shown(coupons.findViewById(R.id.savedTextView)));

        // A second tap on the same page removes the saved coupon.
        coupons.findViewById(R.id.couponSaveButton).performClick();
        assertTrue(StandIns.waitFor(() -> saved(dana).isEmpty()));

        pager.setCurrentItem(2);
        coupons.findViewById(R.id.couponShareButton).performClick();
        assertTrue(sentText(coupons).getStringExtra(Intent.EXTRA_TEXT).contains("10% off cakes"));

        coupons.findViewById(R.id.couponRedeemButton).performClick();
        Intent display = shadowOf(coupons).getNextStartedActivity();
        assertEquals(CouponDisplayActvity.class.getName(), display.getComponent().getClassName());
        // The full coupon screen gets the current page's offer in its "offer" extra.
        assertEquals("10% off cakes", display.getStringExtra("offer"));

        // opened at the first coupon, which she has saved: its page shows it saved
        CouponResponse first = couponsOf(dana, whichitId).Coupons.get(0);
        save(dana, first);
        // The same intent, now also naming the first coupon's frame, opens the pager at that
        // coupon.
        CouponsForWhichitActivity again = screens.start(CouponsForWhichitActivity.class,
                opened.putExtra(CouponsForWhichitActivity.K_FRAME_EXTRA, first.FrameID));
        assertTrue(StandIns.waitFor(() -> shown(again.findViewById(R.id.pager))));
        ImageButton saveButton = (ImageButton) again.findViewById(R.id.couponSaveButton);
        // The save button's drawable shows the saved state, because the page checked the user's
        // saved coupons.
        assertEquals(R.drawable.coupon_saved_button_selector, shadowOf(saveButton.getDrawable()).getCreatedFromResId());

        // after her session ended on the server, the refused remove turns the icon back, with the error
        endSession(dana);
        saveButton.performClick();
        assertTrue(StandIns.waitFor(() -> again.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast())));
        // The remove is refused, so the icon stays on the saved selector and a network_error toast
        // appears.
        assertEquals(R.drawable.coupon_saved_button_selector, shadowOf(saveButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void myCouponsShowsSavedCardsToShareShowAndDelete() {
        UserHolder business = Fixtures.register("Pizza Place", "male");
        String whichitId = sendCouponWhichit(business, "Free slice", "Half-price soda");
        UserHolder omer = Fixtures.signIn("Omer Katz", "male");
        for (CouponResponse coupon : couponsOf(omer, whichitId).Coupons) {
            save(omer, coupon);
        }

        // The theme its manifest entry gives it (an action bar for the fragment's TITLE)
        ActivityController<MyCouponsActivity> controller = Robolectric.buildActivity(MyCouponsActivity.class);
        controller.get().setTheme(R.style.AppTheme_ActionBar);
        // setup runs only after the theme has been set on the unstarted activity.
        screens.add(controller.setup());
        MyCouponsActivity mine = controller.get();
        // the fragment's view made again (detached, attached) loads again
        Fragment fragment = mine.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // commitNow applies the detach and attach synchronously, so the grid must load again
        // before the waitFor below.
        mine.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        mine.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        GridView grid = (GridView) mine.findViewById(R.id.couponsGridView);
        assertTrue(StandIns.waitFor(() -> grid.getChildCount() == 2));
        assertEquals("My Coupons", mine.getSupportActionBar().getTitle().toString());
        View card = grid.getChildAt(0);
        assertEquals("Free slice", text(card, R.id.offerTextView));
        assertEquals("Pizza Place", text(card, R.id.userNameTextView));

        // Tapping a card reveals its content and buttons; they are reached through the grid's
        // current child, since the grid may rebuild its views.
        card.performClick();
        assertTrue(StandIns.waitFor(() -> shown(grid.getChildAt(0).findViewById(R.id.couponCardContent))));
        grid.getChildAt(0).findViewById(R.id.couponShareButton).performClick();
        assertTrue(sentText(mine).getStringExtra(Intent.EXTRA_TEXT).contains("Free slice"));
        grid.getChildAt(0).findViewById(R.id.couponRedeemButton).performClick();
        assertEquals("Free slice", shadowOf(mine).getNextStartedActivity().getStringExtra("offer"));

        // On a saved card the save button removes the coupon: both the grid and the server drop to
        // one.
        grid.getChildAt(0).findViewById(R.id.couponSaveButton).performClick();
        assertTrue(StandIns.waitFor(() -> grid.getChildCount() == 1 && saved(omer).size() == 1));
        assertEquals("Half-price soda", text(grid.getChildAt(0), R.id.offerTextView));
        assertEquals("Half-price soda", saved(omer).get(0).Offer);

        grid.getChildAt(0).performClick();
        // Gives the second card time to open before its button is tapped.
        StandIns.run(500);
        grid.getChildAt(0).findViewById(R.id.couponSaveButton).performClick();
        assertTrue(StandIns.waitFor(() -> saved(omer).isEmpty()));
        // With no coupons left, the grid hides, the empty state shows and the stored coupon count
        // is 0; the -1 default fails the test if the key was never written.
        assertFalse(shown(grid));
        assertTrue(shown(mine.findViewById(R.id.tvNoCoupons)));
        assertEquals(0, Fixtures.prefs().getInt("numOfCoupons", -1));
    }

    @Test
    public void theMainMenuOpensMyCouponsWhileLoggedIn() {
        MainActivity main = screens.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The My Coupons item is hidden while nobody is logged in.
        assertFalse(menu.findItem(R.id.menu_my_coupons).isVisible());
        assertTrue(Fixtures.logIn(main));
        // The menu is rebuilt after login, and the looper run lets that happen before the item is
        // read again.
        main.invalidateOptionsMenu();
        StandIns.run(100);
        assertTrue(menu.findItem(R.id.menu_my_coupons).isVisible());

        shadowOf(main).clickMenuItem(R.id.menu_my_coupons);
        // The menu click starts MyCouponsActivity; this user has saved nothing, so the empty state
        // must show.
        MyCouponsActivity mine = screens.open(MyCouponsActivity.class);
        assertTrue(StandIns.waitFor(() -> shown(mine.findViewById(R.id.tvNoCoupons))));
        assertEquals("My Coupons", mine.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void fullCouponShowsOfferCodeValidityAndTogglesFinePrintThenTapCloses() {
        UserHolder business = Fixtures.register("Book Nook", "female");
        String whichitId = sendCouponWhichit(business, "Buy 2 get 1", "Free bookmark");
        UserHolder noa = Fixtures.signIn("Noa Bar", "female");
        CouponResponse coupon = couponsOf(noa, whichitId).Coupons.get(0);

        CouponDisplayActvity display = screens.start(CouponDisplayActvity.class, CouponDisplayActvity.buildFromCoupon(context, coupon));
        assertEquals("Buy 2 get 1", text(display, R.id.offerTextView));
        assertEquals(coupon.Code, text(display, R.id.codeTextView));
        // The coupon code is eight characters, and the validity line is a date in two-digit day,
        // two-digit month and four-digit year form.
        assertEquals(8, coupon.Code.length());
        assertTrue(text(display, R.id.validityTextView).matches("Valid until \\d\\d/\\d\\d/\\d{4}"));
        assertEquals("Book Nook", text(display, R.id.userNameTextView));
        View finePrint = display.findViewById(R.id.finePrintTextView);
        assertFalse(shown(finePrint));

        // The fine-print link toggles: the first tap shows the text and its header, and a second
        // tap hides the text again.
        display.findViewById(R.id.finePrintsLinkView).performClick();
        assertTrue(shown(finePrint));
        assertTrue(shown(display.findViewById(R.id.finePrintHeader)));
        assertEquals(coupon.FinePrints, text(display, R.id.finePrintTextView));
        display.findViewById(R.id.finePrintsLinkView).performClick();
        assertFalse(shown(finePrint));

        ((View) display.findViewById(R.id.offerTextView).getParent()).performClick();
        assertTrue(display.isFinishing());
    }

    @Test
    public void couponsForUserActivityShowsTheSavedCouponsOrTheEmptyState() {
        UserHolder business = Fixtures.register("Flower Shop", "male");
        String whichitId = sendCouponWhichit(business, "Free rose", "Free vase");
        UserHolder yael = Fixtures.signIn("Yael Cohen", "female");

        // Before anything is saved, the screen shows the empty-state text and image and hides the
        // grid.
        CouponsForUserActivity none = screens.start(CouponsForUserActivity.class, new Intent());
        assertTrue(StandIns.waitFor(() -> shown(none.findViewById(R.id.tvNoCoupons))));
        assertTrue(shown(none.findViewById(R.id.ivNoCoupons)));
        assertFalse(shown(none.findViewById(R.id.couponsGridView)));

        // Only the first coupon is saved, so the new screen's grid holds exactly that one card.
        save(yael, couponsOf(yael, whichitId).Coupons.get(0));
        CouponsForUserActivity one = screens.start(CouponsForUserActivity.class, new Intent());
        GridView grid = (GridView) one.findViewById(R.id.couponsGridView);
        assertTrue(StandIns.waitFor(() -> grid.getChildCount() == 1));
        assertEquals("Free rose", text(grid.getChildAt(0), R.id.offerTextView));
        assertFalse(shown(one.findViewById(R.id.tvNoCoupons)));

        // the card's buttons: show, then delete after her session ended on the server
        grid.getChildAt(0).performClick();
        assertTrue(StandIns.waitFor(() -> shown(grid.getChildAt(0).findViewById(R.id.couponCardContent))));
        grid.getChildAt(0).findViewById(R.id.couponRedeemButton).performClick();
        assertEquals("Free rose", shadowOf(one).getNextStartedActivity().getStringExtra("offer"));
        endSession(yael);
        // With the session ended, the delete is refused: a network_error toast appears and the
        // card stays in the adapter.
        grid.getChildAt(0).findViewById(R.id.couponSaveButton).performClick();
        assertTrue(StandIns.waitFor(() -> one.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, grid.getAdapter().getCount());
    }
}
