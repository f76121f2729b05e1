/*
 * Robolectric tests of ReSendWhichitService, which uploads a SendWhichitPlusBitmaps passed in the
 * "WHICHIT" extra and posts its progress and outcome as a notification. start() writes the intent
 * through a Parcel, so the whichit is written and read back as on a real delivery, then handles it
 * on the test thread. outcome() waits until exactly one notification shows the given text. The
 * tests cover success, failure against an unreachable server and the resend from the failed
 * notification, the hand-off from a send screen whose token is refused, and a whichit with no
 * coordinates.
 */
package com.minodex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;

import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.Send.InputFrame;
import com.minodex.Server.Send.SendWhichitPlusBitmaps;
import com.minodex.Server.SendRecieve.FrameData;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.StandIns;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.activities.SendWhichitActivity;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static com.minodex.Fixtures.sentBy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BG1: the background upload the send screen hands a refused whichit to, its notifications, and the resend from a failed one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReSendWhichitServiceTest {

    @Rule
    public final Fixtures.Screens screens = new Fixtures.Screens();

    @BeforeClass
    public static void server() {
        // Runs once for the class, before any test registers a user or uploads.
        StandIns.start();
    }

    private static SendWhichitPlusBitmaps whichit(UserHolder me, String caption) {
        // A Messenger whichit at 0,0 with two pictures and two frames, owned by the given user and
        // sent with that user's token.
        return new SendWhichitPlusBitmaps(me.UserID, me.Token, caption, null, null, "Messenger", "", 0f, 0f,
                Fixtures.pictures(2, 400), Fixtures.frames(2));
    }

    /** Starts the service with the intent as the system hands it over: through a parcel. */
    private static void start(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so the intent is read back from its first byte.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Lets the app's Parcelable extra be read back with the app's own class loader.
        delivered.setExtrasClassLoader(ReSendWhichitService.class.getClassLoader());
        // handleIntent runs the upload on the test thread and returns when the service is done
        // with the intent.
        Robolectric.buildIntentService(ReSendWhichitService.class, delivered).create().handleIntent();
    }

    private static Notification outcome(String text) {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A single active notification means the progress notification has already been replaced
        // by the outcome.
        assertTrue(StandIns.waitFor(() -> manager.getActiveNotifications().length == 1
                && text.equals(shadowOf(shadowOf(manager).getNotification(0)).getContentText())));
        return shadowOf(manager).getNotification(0);
    }

    private static Intent resendIntent(SendWhichitPlusBitmaps whichit) {
        return new Intent(RuntimeEnvironment.getApplication(), ReSendWhichitService.class)
                .setAction("com.whichit.ReSendWhichit").putExtra("WHICHIT", whichit);
    }

    @Test
    public void uploadsAndTellsItIsDone() {
        UserHolder me = Fixtures.register("Bea Background", "female");

        start(resendIntent(whichit(me, "Upload me?")));

        Notification done = outcome("Upload completed");
        // A completed upload has nothing to open.
        assertNull(done.contentIntent);
        Whichit[] sent = sentBy(me);
        assertEquals(1, sent.length);
        assertEquals("Upload me?", sent[0].Caption);
        assertEquals(2, sent[0].Frames.length);
        // A successful upload asks the app to reload the profile.
        assertTrue(((ApplicationHolder) RuntimeEnvironment.getApplication()).refresh_profile);
    }

    @Test
    public void aFailedUploadIsResentFromItsNotification() {
        UserHolder me = Fixtures.register("Otto Offline", "male");
        // The base URL is saved and put back in finally, so later uploads and tests reach the
        // server even if the wait fails.
        String server = System.getProperty("whichit.base_url");
        Notification failed;
        try {
            // this upload alone goes to a port where nothing listens
            System.setProperty("whichit.base_url", "http://127.0.0.1:1");
            start(resendIntent(whichit(me, "Second try?")));
            failed = outcome("Upload failed");
        } finally {
            System.setProperty("whichit.base_url", server);
        }
        assertEquals(0, sentBy(me).length);

        // The failed notification carries a service intent that resends the same whichit; started
        // again, it goes to the real server.
        PendingIntent retry = failed.contentIntent;
        assertTrue(shadowOf(retry).isServiceIntent());
        start(shadowOf(retry).getSavedIntent());

        outcome("Upload completed");
        assertEquals("Second try?", sentBy(me)[0].Caption);
    }

    @Test
    public void aSendTheServerRefusesGoesOnInTheBackground() {
        UserHolder me = Fixtures.signIn("Tim Expired", "male");
        // the server no longer takes the token the phone keeps
        Fixtures.prefs().edit().putString("com.whichit.Token", "expired").commit();
        SendWhichitActivity.imagesStack.clear();
        for (Bitmap picture : Fixtures.pictures(2, 300)) {
            SendWhichitActivity.imagesStack.add(new InputFrame(picture, new FrameData()));
        }
        SendWhichitActivity send = screens.start(SendWhichitActivity.class, null);
        Fixtures.caption(send, "Later?");
        send.findViewById(R.id.send_messenger).performClick();
        assertTrue(StandIns.waitFor(() -> shadowOf(send).peekNextStartedService() != null));
        Intent service = shadowOf(send).getNextStartedService();
        assertEquals(ReSendWhichitService.class.getName(), service.getComponent().getClassName());
        // With the images cleared, the service can only use the whichit carried in its intent.
        SendWhichitActivity.imagesStack.clear();

        // started as the system starts it: the intent is handled on the service's own worker thread
        Robolectric.buildService(ReSendWhichitService.class, service).create().startCommand(0, 1);
        // the progress shows while the upload runs: its outcome waits for the main looper
        NotificationManager manager = (NotificationManager) send.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 5000 ms for the first notification, which comes from the worker thread and
        // is not posted on the main looper.
        for (long end = System.currentTimeMillis() + 5000; manager.getActiveNotifications().length == 0
                && System.currentTimeMillis() < end; ) {
            Thread.yield();
        }
        assertEquals("Upload in progress", shadowOf(shadowOf(manager).getNotification(0)).getContentText());
        // The refused token fails the upload, and its retry intent carries the same caption.
        Intent retry = shadowOf(outcome("Upload failed").contentIntent).getSavedIntent();
        assertEquals(ReSendWhichitService.class.getName(), retry.getComponent().getClassName());
        assertEquals("Later?", ((SendWhichitPlusBitmaps) retry.getParcelableExtra("WHICHIT")).Caption);
        assertEquals(0, sentBy(me).length);
    }

    @Test
    public void aResendWithoutALocationHasEndedWhenTheServiceIsDoneWithIt() {
        UserHolder me = Fixtures.register("Nora Nowhere", "female");
        SendWhichitPlusBitmaps nowhere = whichit(me, "From nowhere?");
        // A whichit with no coordinates must still upload.
        nowhere.Latitude = nowhere.Longitude = null;
        start(resendIntent(nowhere));
        // the system may stop the service once it is done with the intent: the upload has ended by then
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Read with no wait, so the outcome must already be posted when handleIntent returns.
        assertEquals("Upload completed", shadowOf(shadowOf(manager).getNotification(0)).getContentText());
        assertEquals("From nowhere?", sentBy(me)[0].Caption);
    }
}
