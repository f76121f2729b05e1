/*
 * Tests when the rate prompt appears and what RateActivity's buttons do. send drives
 * MainActivity's create flow and scans the intents started after each result for a RateActivity
 * launch. tap builds a RateActivity directly, presses one button and checks that the activity
 * finishes. The prompt's state is the integer under com.whichit.app_rate_counter in shared
 * preferences, which each button rewrites.
 */
package com.minodex.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;

import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.StandIns;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ST2: whichits sent open the rate prompt, which stores its counter; OK opens the store page. */
@RunWith(RobolectricTestRunner.class)
public class RateActivityTest {

    @Rule
    public final Fixtures.Screens screens = new Fixtures.Screens();

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    /** Sends whichits from the main screen as the create screens answer it; answers whether the rate prompt opened. */
    private static boolean send(MainActivity main, int whichits) {
        boolean prompted = false;
        for (int i = 0; i < whichits; i++) {
            main.findViewById(R.id.iv_create).performClick();
            // Answering the create screen's request with RESULT_OK and a picture URI and MIME type
            // completes one send.
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("uri", "file:///sent.png").putExtra("mimeType", "image/png"));
            // Drains every intent started after the result, so a RateActivity launch is found
            // wherever it falls, and nothing is left over for the next send.
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                prompted |= new ComponentName(main, RateActivity.class).equals(next.getComponent());
            }
        }
        return prompted;
    }

    @Test
    public void theThirdWhichitSentPromptsThenRemindThirtyLaterAndOkNoMore() {
        MainActivity main = screens.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(Fixtures.logIn(main));
        // The first two sends do not prompt, the third does; Remind then holds the prompt back for
        // 29 sends, and OK stops it for the next 3.
        assertFalse(send(main, 2));
        assertTrue(send(main, 1));
        tap(R.id.bt_rate_remind);
        assertFalse(send(main, 29));
        assertTrue(send(main, 1));
        tap(R.id.bt_rate_ok);
        assertFalse(send(main, 3));
    }

    private static RateActivity tap(int button) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateActivity.class);
        RateActivity activity = Robolectric.buildActivity(RateActivity.class, intent).setup().get();
        activity.findViewById(button).performClick();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void eachAnswerStoresItsCounterAndOkOpensTheStorePage() {
        SharedPreferences prefs = Fixtures.prefs();

        tap(R.id.bt_rate_cancel);
        // Each answer writes its own value: cancel -50, remind -30, OK 1.
        assertEquals(-50, prefs.getInt("com.whichit.app_rate_counter", 0));
        tap(R.id.bt_rate_remind);
        assertEquals(-30, prefs.getInt("com.whichit.app_rate_counter", 0));

        RateActivity rated = tap(R.id.bt_rate_ok);
        assertEquals(1, prefs.getInt("com.whichit.app_rate_counter", 0));
        // OK also starts a view intent whose data is the app_page_google_play string.
        Intent store = shadowOf(rated).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(rated.getString(R.string.app_page_google_play), store.getDataString());
    }
}
