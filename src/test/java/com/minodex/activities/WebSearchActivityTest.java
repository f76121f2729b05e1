/*
 * Robolectric tests drive WebSearchActivity: a query fills the GridView, selecting its last item
 * appends more results, and the checked pictures are cropped one screen at a time. Without
 * RETURN_DATA the cropped frames land on the static SendWhichitActivity.imagesStack and the screen
 * finishes. With RETURN_DATA they come back in the result intent under "FRAMES" and the stack
 * stays empty. Every frame checked is tagged FrameInputSource 2, and the crop, cancel and
 * failed-download cases all feed the same stack, so it is emptied before each test.
 */
package com.minodex.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.GridView;

import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Send.InputFrame;
import com.minodex.StandIns;
import com.minodex.Utils.WhichitAzureSearchImageResult;

import net.billylieurance.azuresearch.AzureSearchImageResult;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.minodex.Fixtures.cropAll;
import static com.minodex.Fixtures.cropTheFirstTwo;
import static com.minodex.Fixtures.search;
import static com.minodex.Fixtures.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** W1: pictures from the web image search (the stand-in server's Bing route), cropped into frames. */
@RunWith(RobolectricTestRunner.class)
public class WebSearchActivityTest {

    @Rule
    public final Fixtures.Screens screens = new Fixtures.Screens();

    @BeforeClass
    public static void server() {
        // Runs once for the whole class; the searches below reach the server it starts, and their
        // results arrive asynchronously, hence the StandIns.waitFor polling.
        StandIns.start();
    }

    @Before
    public void emptyStack() {
        // imagesStack is static, so frames cropped by an earlier test would otherwise inflate the
        // size checks below.
        SendWhichitActivity.imagesStack.clear();
    }

    @Test
    public void searchPageAndCropTwoPicturesIntoTheStack() {
        // InputActivity's web button (onInputWeb) starts the search for up to four new pictures.
        InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
        // The view argument is unused here; the intent InputActivity started for a result is taken
        // from its shadow and replayed so the search screen gets the same extras the web button
        // sets.
        input.onInputWeb(null);
        WebSearchActivity activity = screens.start(WebSearchActivity.class, shadowOf(input).getNextStartedActivityForResult().intent);
        GridView grid = activity.findViewById(R.id.gv_web);

        search(activity, "nature");
        // The first page holds 20 results; selecting position 19, the last one, makes the grid
        // fetch the next page, and the count reaching 24 shows four more were appended.
        assertTrue(StandIns.waitFor(() -> grid.getCount() == 20));
        grid.setSelection(19);
        assertTrue(StandIns.waitFor(() -> grid.getCount() == 24));

        tap(grid, 0);
        tap(grid, 1);
        assertEquals(2, grid.getCheckedItemCount());
        activity.findViewById(R.id.move_to_crop).performClick();
        // cropAll confirms each of the two crop screens in turn; the activity finishes only after
        // the last one.
        cropAll(activity, 2);

        assertTrue(activity.isFinishing());
        ArrayList<InputFrame> stack = SendWhichitActivity.imagesStack;
        assertEquals(2, stack.size());
        Set<String> picked = new HashSet<>();
        for (InputFrame frame : stack) {
            // 2 is the source value these tests expect for every web-picked frame.
            assertEquals(2, frame.data.FrameInputSource);
            picked.add(frame.data.Title + " " + frame.data.SourceUrl);
            // Whatever the downloaded size, the crop output is a 500 by 500 bitmap.
            assertEquals(500, frame.picture.getWidth());
            assertEquals(500, frame.picture.getHeight());
        }
        // Compared as a set of "title url" strings because the order in which the crops reach the
        // stack is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("Green sunset http://www.photos.example/nature/sunset-p01.html",
                "Purple beach http://www.photos.example/nature/beach-p02.html")), picked);
    }

    @Test
    public void forACommentOnePictureIsReturnedAndASecondRefused() {
        // as CommentsActivity's picture dialog starts it
        WebSearchActivity activity = screens.start(WebSearchActivity.class, new Intent().putExtra("MAX_NUMBER_OF_IMAGES", 1).putExtra("RETURN_DATA", true));
        GridView grid = activity.findViewById(R.id.gv_web);
        search(activity, "green");
        assertTrue(StandIns.waitFor(() -> grid.getCount() == 5));

        tap(grid, 0);
        // The second tap exceeds the limit of 1, so it is refused with a toast and item 0 stays
        // the only checked one.
        tap(grid, 1);
        assertEquals("Max number of pic's selected", ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid.getCheckedItemCount());
        assertTrue(grid.isItemChecked(0));
        activity.findViewById(R.id.move_to_crop).performClick();
        cropAll(activity, 1);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<InputFrame> frames = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("FRAMES");
        assertEquals(1, frames.size());
        assertEquals(2, frames.get(0).data.FrameInputSource);
        assertEquals("Green sunset", frames.get(0).data.Title);
        // In return mode nothing is pushed onto the shared stack.
        assertTrue(SendWhichitActivity.imagesStack.isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aNewSearchDropsTheChecksACancelledCropKeepsTheOthersPairedAFailedDownloadIsSkipped() throws Exception {
        WebSearchActivity activity = screens.start(WebSearchActivity.class, new Intent());
        GridView grid = activity.findViewById(R.id.gv_web);
        search(activity, "green");
        assertTrue(StandIns.waitFor(() -> grid.getCount() == 5));
        tap(grid, 0);
        tap(grid, 1);
        // A new query replaces the grid contents and clears the two checks made on the "green"
        // results.
        search(activity, "nature");
        assertTrue(StandIns.waitFor(() -> grid.getCount() == 20));
        assertEquals(0, grid.getCheckedItemCount());

        // Green sunset and Purple beach; the first crop screen is cancelled
        List<InputFrame> stack = cropTheFirstTwo(activity, grid, true);
        // Of the two pictures, the one whose crop screen was cancelled is dropped, leaving one
        // frame.
        assertEquals(1, stack.size());
        InputFrame frame = stack.get(0);
        int corner = frame.picture.getPixel(5, 5);
        // Checks the picture and its data still belong together: the corner pixel is
        // green-dominant exactly when the title starts with "Green"; the title is the failure
        // message.
        assertEquals(frame.data.Title, frame.data.Title.startsWith("Green"), Color.green(corner) > Color.red(corner));

        // a picture that can't be downloaded: the other is still cropped
        SendWhichitActivity.imagesStack.clear();
        WebSearchActivity again = screens.start(WebSearchActivity.class, new Intent());
        GridView grid2 = again.findViewById(R.id.gv_web);
        search(again, "nature");
        assertTrue(StandIns.waitFor(() -> grid2.getCount() == 20));
        // Reflection reaches the activity's private result list and the library's private mediaUrl
        // field to break one download.
        Field found = WebSearchActivity.class.getDeclaredField("imagesFromWeb");
        Field media = AzureSearchImageResult.class.getDeclaredField("mediaUrl");
        found.setAccessible(true);
        media.setAccessible(true);
        // start() is called again only for the base address it returns; result 1's media URL is
        // pointed at a picture path the server does not have.
        media.set(((List<WhichitAzureSearchImageResult>) found.get(again)).get(1).inneResult, StandIns.start() + "/data/pictures/none.png");
        // false means no crop screen is cancelled, so the single frame left shows the failed
        // download was skipped while the other was cropped.
        assertEquals(1, cropTheFirstTwo(again, grid2, false).size());
        assertEquals("Green sunset", SendWhichitActivity.imagesStack.get(0).data.Title);
    }
}
