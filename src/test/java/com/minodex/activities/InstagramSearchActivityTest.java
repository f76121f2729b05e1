/*
 * Tests InstagramSearchActivity's sign-in, search and crop flow against the server from StandIns,
 * which provides the API and the sign-in page. The Screens rule starts and closes activities.
 * signInOnTheDialog completes the sign-in redirect by hand, after which the token sits in shared
 * preferences under INSTA_AUTH_TOKEN and later activities reuse it. Searches run through
 * Fixtures.search, and results are awaited by polling the GridView's count. cropTheFirstTwo picks
 * two pictures, crops them and returns the resulting frames, which are checked against
 * SendWhichitActivity.imagesStack.
 */
package com.minodex.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.GridView;

import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Send.InputFrame;
import com.minodex.StandIns;
import com.minodex.instagram.objects.PostData;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.minodex.Fixtures.cropTheFirstTwo;
import static com.minodex.Fixtures.search;
import static com.minodex.Fixtures.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** W2: pictures from Instagram (the stand-in server's API and sign-in page), cropped into frames. */
@RunWith(RobolectricTestRunner.class)
public class InstagramSearchActivityTest {

    @Rule
    public final Fixtures.Screens screens = new Fixtures.Screens();

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    @Before
    public void emptyStack() {
        // imagesStack is static, so it outlives both activities and test methods. Clearing it
        // keeps checks such as the single frame at index 0 about the current test only.
        SendWhichitActivity.imagesStack.clear();
    }

    /**
     * Presses Authorize on the sign-in page the dialog's WebView shows, and hands the redirect to the
     * app's WebView client as the WebView would (Robolectric's WebView loads no pages).
     */
    private static void signInOnTheDialog() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = (WebView) Fixtures.find(dialog.getWindow().getDecorView(), v -> v instanceof WebView);
        // Appending decision=Authorize to the URL the WebView last loaded submits the page's
        // consent. Redirects are not followed, so the 302 status and its Location header can be
        // read here.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl() + "&decision=Authorize").openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String redirect = page.getHeaderField("Location");
        // The app's client must claim the redirect by returning true. The later token check shows
        // it takes the token from that redirect, and after the looper runs the dialog must be
        // closed.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        StandIns.run(100);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void signInSearchATagThenAUserAndCropTheirPictures() throws Exception {
        InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
        // Starting from InputActivity checks that the intent it launches for a result is one the
        // search screen accepts.
        input.onInputInstagram(null);
        Intent intent = shadowOf(input).getNextStartedActivityForResult().intent;
        InstagramSearchActivity activity = screens.start(InstagramSearchActivity.class, intent);
        signInOnTheDialog();
        String token = Fixtures.prefs().getString("INSTA_AUTH_TOKEN", "");
        assertFalse(token.isEmpty());
        GridView grid = activity.findViewById(R.id.gv_web);

        search(activity, "#nature");
        // In this server's data the #nature tag yields 20 posts and the @food_diary user 12. Each
        // search waits for its own count, so the second result replaces the first.
        assertTrue(StandIns.waitFor(() -> grid.getCount() == 20));
        search(activity, "@food_diary");
        assertTrue(StandIns.waitFor(() -> grid.getCount() == 12));

        Set<String> picked = new HashSet<>();
        for (InputFrame frame : cropTheFirstTwo(activity, grid, false)) {
            // Each cropped frame must come back with input source 3 and a 400-pixel-wide picture.
            // The URL plus caption pair names the post, and a set is compared so the two may
            // arrive in either order.
            assertEquals(3, frame.data.FrameInputSource);
            assertEquals(400, frame.picture.getWidth());
            picked.add(frame.data.SourceUrl + " " + frame.data.Title);
        }
        assertEquals(new HashSet<>(Arrays.asList("https://instagram.com/p/pef0/ Bright brown ramen #ramen #food",
                "https://instagram.com/p/p8b1/ Quiet blue fruit bowl #fruitbowl #food")), picked);

        // the stored token is used the next time, without the sign-in page
        screens.close(activity);
        // Comparing the number of shown dialogs before and after the restart proves the stored
        // token skips the sign-in dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        activity = screens.start(InstagramSearchActivity.class, intent);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        GridView again = activity.findViewById(R.id.gv_web);
        search(activity, "food");
        assertTrue(StandIns.waitFor(() -> again.getCount() == 12));
        // The token in preferences is unchanged after a search with it, so reusing a stored token
        // does not replace it.
        assertEquals(token, Fixtures.prefs().getString("INSTA_AUTH_TOKEN", ""));
    }

    @Test
    public void aRefusedTokenIsClearedAndTheSearchRunsAgainAfterSignIn() throws Exception {
        // commit() writes synchronously, so the activity starting on the next line already sees
        // the stored token.
        Fixtures.prefs().edit().putString("INSTA_AUTH_TOKEN", "expired").commit();
        InstagramSearchActivity activity = screens.start(InstagramSearchActivity.class, new Intent().putExtra("MAX_NUMBER_OF_IMAGES", 1).putExtra("RETURN_DATA", true));
        // Because a token is already stored, no sign-in dialog opens at start.
        assertNull(ShadowDialog.getLatestDialog());
        GridView grid = activity.findViewById(R.id.gv_web);

        search(activity, "city");
        // Once the server refuses the token, the sign-in dialog appears and the preference holds
        // an empty string. It is overwritten, not removed, since the null default is not what
        // comes back. The grid stays empty.
        assertTrue(StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        assertEquals("", Fixtures.prefs().getString("INSTA_AUTH_TOKEN", null));
        assertEquals(0, grid.getCount());

        signInOnTheDialog();
        // After sign-in, the pending "city" search runs again without another call to search and
        // fills 8 cells.
        assertTrue(StandIns.waitFor(() -> grid.getCount() == 8));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aNewSearchDropsTheChecksACancelledCropKeepsTheOthersPairedAFailedDownloadIsSkipped() throws Exception {
        InstagramSearchActivity activity = screens.start(InstagramSearchActivity.class, new Intent());
        signInOnTheDialog();
        GridView grid = activity.findViewById(R.id.gv_web);
        search(activity, "#nature");
        assertTrue(StandIns.waitFor(() -> grid.getCount() == 20));
        tap(grid, 0);
        tap(grid, 1);
        search(activity, "@food_diary");
        assertTrue(StandIns.waitFor(() -> grid.getCount() == 12));
        // The two taps checked cells of the #nature results; a new search must leave no cell
        // checked.
        assertEquals(0, grid.getCheckedItemCount());

        // the brown ramen and the blue fruit bowl; the first crop screen is cancelled
        List<InputFrame> stack = cropTheFirstTwo(activity, grid, true);
        // Cancelling the first crop screen leaves one frame. The colour check proves that frame's
        // picture belongs to its own caption: its corner pixel is bluer than it is red exactly
        // when the title mentions blue, and the title doubles as the failure message.
        assertEquals(1, stack.size());
        InputFrame frame = stack.get(0);
        int corner = frame.picture.getPixel(5, 5);
        assertEquals(frame.data.Title, frame.data.Title.contains("blue"), Color.blue(corner) > Color.red(corner));

        // a picture that can't be downloaded: the other is still cropped
        SendWhichitActivity.imagesStack.clear();
        InstagramSearchActivity again = screens.start(InstagramSearchActivity.class, new Intent());
        GridView grid2 = again.findViewById(R.id.gv_web);
        search(again, "@food_diary");
        assertTrue(StandIns.waitFor(() -> grid2.getCount() == 12));
        // imagesFromInstagram is private, so reflection reaches it. The second post's picture URL
        // is pointed at a path on the server (StandIns.start() yields its base URL here) that
        // cannot be downloaded.
        Field found = InstagramSearchActivity.class.getDeclaredField("imagesFromInstagram");
        found.setAccessible(true);
        ((List<PostData>) found.get(again)).get(1).images.standard_resolution.url = StandIns.start() + "/data/pictures/none.png";
        assertEquals(1, cropTheFirstTwo(again, grid2, false).size());
        // The one frame left is the first post, so a failed download skips only its own picture
        // and the other crop still runs.
        assertEquals("https://instagram.com/p/pef0/", SendWhichitActivity.imagesStack.get(0).data.SourceUrl);
    }
}
