package com.minodex.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.GridView;

import com.minodex.R;
import com.minodex.Server.Send.InputFrame;
import com.minodex.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import eu.janmuller.android.simplecropimage.CropImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** W1: pictures from the web image search (the stand-in server's Bing route), cropped into frames. */
@RunWith(RobolectricTestRunner.class)
public class WebSearchActivityTest {

    private ActivityController<WebSearchActivity> controller;

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    @Before
    public void emptyStack() {
        SendWhichitActivity.imagesStack.clear();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private WebSearchActivity start(Intent intent) {
        controller = Robolectric.buildActivity(WebSearchActivity.class, intent).setup();
        return controller.get();
    }

    /** Types the query into the action bar's search box and submits it. */
    static void search(Activity activity, String query) {
        View view = activity.findViewById(R.id.search_src_text);
        while (!(view instanceof SearchView)) {
            view = (View) view.getParent();
        }
        ((SearchView) view).setQuery(query, true);
    }

    /** Taps grid item pos as the user would. */
    static void tap(GridView grid, int pos) {
        grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, 0);
    }

    /** Runs every crop screen the activity starts and hands its answer back, until none is left. */
    static void cropAll(Activity activity, int crops) {
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < crops; i++) {
            assertTrue(StandIns.waitFor(() -> shadow.peekNextStartedActivityForResult() != null));
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(CropImage.class.getName(), started.intent.getComponent().getClassName());
            CropImage crop = Robolectric.buildActivity(CropImage.class, started.intent).setup().get();
            shadow.receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        }
    }

    @Test
    public void searchPageAndCropTwoPicturesIntoTheStack() {
        // InputActivity's web button (onInputWeb) starts the search for up to four new pictures.
        InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
        input.onInputWeb(null);
        WebSearchActivity activity = start(shadowOf(input).getNextStartedActivityForResult().intent);
        GridView grid = activity.findViewById(R.id.gv_web);

        search(activity, "nature");
        assertTrue(StandIns.waitFor(() -> grid.getCount() == 20));
        grid.setSelection(19);
        assertTrue(StandIns.waitFor(() -> grid.getCount() == 24));

        tap(grid, 0);
        tap(grid, 1);
        assertEquals(2, grid.getCheckedItemCount());
        activity.findViewById(R.id.move_to_crop).performClick();
        cropAll(activity, 2);

        assertTrue(activity.isFinishing());
        ArrayList<InputFrame> stack = SendWhichitActivity.imagesStack;
        assertEquals(2, stack.size());
        Set<String> picked = new HashSet<>();
        for (InputFrame frame : stack) {
            assertEquals(2, frame.data.FrameInputSource);
            picked.add(frame.data.Title + " " + frame.data.SourceUrl);
            assertEquals(500, frame.picture.getWidth());
            assertEquals(500, frame.picture.getHeight());
        }
        assertEquals(new HashSet<>(Arrays.asList("Green sunset http://www.photos.example/nature/sunset-p01.html",
                "Purple beach http://www.photos.example/nature/beach-p02.html")), picked);
    }

    @Test
    public void forACommentOnePictureIsReturnedAndASecondRefused() {
        // as CommentsActivity's picture dialog starts it
        WebSearchActivity activity = start(new Intent().putExtra("MAX_NUMBER_OF_IMAGES", 1).putExtra("RETURN_DATA", true));
        GridView grid = activity.findViewById(R.id.gv_web);
        search(activity, "green");
        assertTrue(StandIns.waitFor(() -> grid.getCount() == 5));

        tap(grid, 0);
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
        assertTrue(SendWhichitActivity.imagesStack.isEmpty());
    }
}
