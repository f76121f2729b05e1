/*
 * Drives the send screen into the place picker and back, checking the nearby list, text search,
 * removal, refresh and the place the server keeps with a sent whichit. Each test builds
 * SendWhichitActivity and opens LocationActivity from its add-location button through
 * openLocation. The picker's result is handed back by hand with receiveResult, because the two
 * activities are built separately. The static location_name and imagesStack on SendWhichitActivity
 * are shared by every test, so setUp and tearDown reset them, and sentWhichit reads the stored
 * whichit back through the Sent route.
 */
package com.minodex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Send.GetWhichitsListForUser;
import com.minodex.Server.Send.InputFrame;
import com.minodex.Server.SendRecieve.FrameData;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.StandIns;
import com.minodex.Utils.Location.PlacesResult;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.POST;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LO1: a nearby or searched place attached to a new whichit, against the stand-in Places routes. */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    /** The user's sent whichits as the server answers them, coordinates included. */
    interface Sent {
        /**
         * Posted through a Retrofit RestAdapter in sentWhichit; the answer stays raw JSON so a
         * test can check that a key such as LocationName is absent.
         */
        @POST("/api/User/GetWhichitsListForUser")
        JsonObject sent(@Body GetWhichitsListForUser in);
    }

    /**
     * Controllers are kept so a test can drive lifecycle steps; location is reassigned by each
     * openLocation call, so pause, stop and destroy act on the latest picker.
     */
    private ActivityController<SendWhichitActivity> send;
    private ActivityController<LocationActivity> location;
    private UserHolder user;

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        user = Fixtures.signIn("Lena Place", "female");
        // Statics outlive an activity, so a place or pictures left by an earlier test would carry
        // into this one.
        SendWhichitActivity.location_name = null;
        SendWhichitActivity.imagesStack.clear();
        // Two pictures go onto the stack because the send button refuses fewer, and both tests end
        // by sending.
        for (Bitmap picture : Fixtures.pictures(2, 400)) {
            SendWhichitActivity.imagesStack.add(new InputFrame(picture, new FrameData()));
        }
        // the device's last network fix, in the middle of the shipped places
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(37.7880);
        fix.setLongitude(-122.4075);
        // The shadow LocationManager returns this fix as the last known network location, the
        // point the nearby list is measured from.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    @After
    public void tearDown() {
        SendWhichitActivity.location_name = null;
        SendWhichitActivity.imagesStack.clear();
    }

    private LocationActivity openLocation(SendWhichitActivity screen) {
        screen.findViewById(R.id.bt_send_add_location).performClick();
        // Robolectric records the intent instead of launching it; building LocationActivity with
        // that same intent gives it whatever extras the send screen put on.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), started.getComponent().getClassName());
        location = Robolectric.buildActivity(LocationActivity.class, started).setup();
        return location.get();
    }

    /**
     * Returns each place name followed by '|', so two places give "A|B|"; with no adapter yet the
     * loop never runs, which lets waitFor keep polling until results arrive.
     */
    private static String names(LocationActivity activity) {
        ListView list = activity.getListView();
        StringBuilder names = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.append(((PlacesResult) list.getAdapter().getItem(i)).name).append('|');
        }
        return names.toString();
    }

    /** The user's newest sent whichit, read back from the server. */
    private JsonObject sentWhichit() {
        GetWhichitsListForUser ask = new GetWhichitsListForUser();
        ask.UserID = user.UserID;
        ask.Token = user.Token;
        // StandIns.start() is called here for the endpoint it returns; element 0 of
        // WhichitsForUser is taken as the newest sent whichit.
        return new RestAdapter.Builder().setEndpoint(StandIns.start()).build().create(Sent.class)
                .sent(ask).getAsJsonArray("WhichitsForUser").get(0).getAsJsonObject();
    }

    @Test
    public void pickedPlaceShowsAndIsSentWithItsCoordinates() {
        send = Robolectric.buildActivity(SendWhichitActivity.class).setup();
        SendWhichitActivity screen = send.get();
        LocationActivity places = openLocation(screen);

        // nearby: within 300 m of the fix, nearest first; farther places are left out
        assertTrue(StandIns.waitFor(() -> names(places).startsWith("Corner Coffee House|Union Park Plaza|")));
        // Mission Taqueria lies outside the nearby radius, so it can only appear through the
        // search below.
        assertFalse(names(places).contains("Mission Taqueria"));

        EditText field = places.findViewById(R.id.et_searched_place);
        // the user taps the field (Robolectric keeps the focus in its shadow)
        shadowOf(places).setCurrentFocus(field);
        field.setText("mission taqueria");
        places.findViewById(R.id.bt_search_place).performClick();
        assertTrue(StandIns.waitFor(() -> names(places).equals("Mission Taqueria|")));
        ListView list = places.getListView();
        assertEquals("2400 Mission St, San Francisco 94108, United States", Fixtures.text(list.getChildAt(0), R.id.tv_location_street));

        // Picking a row sets the picker's result and finishes it; once delivered to the send
        // screen, the name shows on its location button.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(places.isFinishing());
        shadowOf(screen).receiveResult(new Intent(screen, LocationActivity.class), Activity.RESULT_OK,
                shadowOf(places).getResultIntent());
        assertEquals("Mission Taqueria", Fixtures.text(screen, R.id.bt_send_add_location));

        EditText caption = screen.findViewById(R.id.ac_send_caption);
        shadowOf(screen).setCurrentFocus(caption);
        caption.setText("Lunch here?");
        screen.findViewById(R.id.send_messenger).performClick();
        assertTrue(StandIns.waitFor(screen::isFinishing));
        JsonObject sent = sentWhichit();
        assertEquals("Mission Taqueria", sent.get("LocationName").getAsString());
        // The place's own coordinates, not the device fix of 37.7880, -122.4075, must be what was
        // sent, compared within 1e-5 degrees.
        assertEquals(37.7704829, sent.get("Latitude").getAsDouble(), 1e-5);
        assertEquals(-122.4109101, sent.get("Longitude").getAsDouble(), 1e-5);
    }

    @Test
    public void removedPlaceIsNeitherShownNorSentAndRefreshListsNearbyAgain() {
        send = Robolectric.buildActivity(SendWhichitActivity.class).setup();
        SendWhichitActivity screen = send.get();
        LocationActivity places = openLocation(screen);
        assertTrue(StandIns.waitFor(() -> names(places).startsWith("Corner Coffee House|")));
        EditText field = places.findViewById(R.id.et_searched_place);
        shadowOf(places).setCurrentFocus(field);
        ListView list = places.getListView();
        // Row 0 is the place the wait above proved to be Corner Coffee House.
        list.performItemClick(list, 0, 0);
        shadowOf(screen).receiveResult(new Intent(screen, LocationActivity.class), Activity.RESULT_OK,
                shadowOf(places).getResultIntent());
        // The first picker is torn down before the next openLocation replaces the location field
        // with a new controller.
        location.pause().stop().destroy();

        // reopened: the picked place is in the field; remove clears it and the search button
        LocationActivity again = openLocation(screen);
        EditText refilled = again.findViewById(R.id.et_searched_place);
        assertEquals("Corner Coffee House", refilled.getText().toString());
        assertTrue(StandIns.waitFor(() -> names(again).startsWith("Corner Coffee House|")));
        // Remove clears both the static location_name and the field, and leaves the search button
        // disabled.
        again.findViewById(R.id.ib_remove_location).performClick();
        assertNull(SendWhichitActivity.location_name);
        assertEquals("", refilled.getText().toString());
        assertFalse(again.findViewById(R.id.bt_search_place).isEnabled());

        refilled.setText("bakery");
        again.findViewById(R.id.bt_search_place).performClick();
        assertTrue(StandIns.waitFor(() -> names(again).equals("Fog City Bakery|")));
        // onRefresh(null) drops the search result and lists the nearby places around the same fix
        // again.
        again.onRefresh(null);
        assertTrue(StandIns.waitFor(() -> names(again).startsWith("Corner Coffee House|Union Park Plaza|")));

        // back without a pick: the send screen offers to add a location and sends none
        again.onBackPressed();
        // Backing out gives RESULT_CANCELED with no data; the pause and resume run the send
        // screen's lifecycle again before its button is checked.
        shadowOf(screen).receiveResult(new Intent(screen, LocationActivity.class), Activity.RESULT_CANCELED, null);
        send.pause().resume();
        assertEquals(screen.getString(R.string.add_your_location), Fixtures.text(screen, R.id.bt_send_add_location));
        shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.ac_send_caption));
        screen.findViewById(R.id.send_messenger).performClick();
        assertTrue(StandIns.waitFor(screen::isFinishing));
        // With no place chosen, the stored whichit carries no LocationName key at all.
        assertFalse(sentWhichit().has("LocationName"));
    }
}
