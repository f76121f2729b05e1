/*
 * Opens RateActivity once per button, taps it and checks the counter it leaves in shared
 * preferences. It also checks that OK starts a view intent for the store page named in the app's
 * strings.
 */
package com.minodex.activities;

import android.content.Intent;
import android.content.SharedPreferences;

import com.minodex.Fixtures;
import com.minodex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ST2: the rate prompt stores its counter and OK opens the store page. */
@RunWith(RobolectricTestRunner.class)
public class RateActivityTest {

    /**
     * A fresh activity for each tap; every button must finish the screen.
     */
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
        // All three taps write the same preference key, so each assertion sees the value left by
        // the latest tap.
        assertEquals(-50, prefs.getInt("com.whichit.app_rate_counter", 0));
        tap(R.id.bt_rate_remind);
        assertEquals(-30, prefs.getInt("com.whichit.app_rate_counter", 0));

        RateActivity rated = tap(R.id.bt_rate_ok);
        assertEquals(1, prefs.getInt("com.whichit.app_rate_counter", 0));
        // The store intent is recorded on the finished activity, so it is read from rated.
        Intent store = shadowOf(rated).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(rated.getString(R.string.app_page_google_play), store.getDataString());
    }
}
