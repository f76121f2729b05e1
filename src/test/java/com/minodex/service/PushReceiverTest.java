/*
 * Robolectric tests of push handling. Each push is sent as the push service's receive broadcast in
 * the app's category, with a JSON "data" extra that names the notification type, the sender and
 * the whichit. The test then waits for a notification under the id that
 * com.minodex.Server.Recieve.Notification.getIdFromParams gives for the push. push() builds and
 * sends the broadcast, and tap() fires the notification's content intent and returns the last
 * activity started. setUp signs in an owner, sends one whichit for the pushes to point at, and
 * registers the sender.
 */
package com.minodex.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.minodex.Constant.NotificationType;
import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.StandIns;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.activities.CommentsActivity;
import com.minodex.activities.IconActivity;
import com.minodex.activities.ProfileActivity;
import com.minodex.activities.UserActivity;
import com.minodex.activities.WhichitActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** N1: pushes, standing in as the push service's broadcast, become notifications that open their screen. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private Application app;
    /**
     * Shadow of the system notification manager; every lookup by id goes through it.
     */
    private ShadowNotificationManager notifications;
    private UserHolder sender;
    private String whichitId;

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        UserHolder me = Fixtures.signIn("Ruth Owner", "female");
        // Pushes about a whichit refer to this id, and the tests expect it in every opened intent.
        whichitId = Fixtures.sendWhichit(me, "Red or blue?", 2);
        sender = Fixtures.register("Dana Push", "female");
    }

    /** The push service's broadcast of one message; the sender's picture comes from the server. */
    private Notification push(NotificationType type) throws Exception {
        // The type travels as its key in string form. The picture URL is built from the base that
        // StandIns.start returns, so the large icon is fetched from that server.
        JSONObject payload = new JSONObject().put("NotificationType", String.valueOf(type.getKey()))
                .put("UserID", sender.UserID).put("WhichitID", whichitId).put("UserName", sender.UserName)
                .put("FullName", "Dana Push").put("ProfilePictureUrl", StandIns.start() + "/data/icons/cafe.png");
        Intent broadcast = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.minodex")
                .putExtra("data", payload.toString());
        // Following and social-network pushes are keyed by the sender's UserID, all other types by
        // the whichit id. For example, a Vote push is looked up by getIdFromParams(whichitId,
        // Vote).
        int id = com.minodex.Server.Recieve.Notification.getIdFromParams(
                type == NotificationType.Following || type == NotificationType.ContactFromSocialNetwork ? sender.UserID : whichitId, type);
        // The current notification for this id, or null. Waiting for a different object also
        // catches a repeat push that replaces an earlier one under the same id.
        Notification before = notifications.getNotification(id);
        // Granted before each broadcast, so a receiver guarded by this permission still gets it.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendBroadcast(broadcast);
        assertTrue(StandIns.waitFor(() -> notifications.getNotification(id) != before));
        return notifications.getNotification(id);
    }

    /** Taps the notification: answers the last screen its intent starts. */
    private Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        Intent opened = null;
        // Drains every started activity so that leftovers from an earlier tap are gone, and keeps
        // the last one.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            opened = next;
        }
        return opened;
    }

    @Test
    public void eachPushOpensItsScreen() throws Exception {
        // Each row holds a push type, the screen its tap must open and a phrase its text must
        // contain.
        Object[][] screens = {
                {NotificationType.Comment, CommentsActivity.class, "commented on your whichit"},
                {NotificationType.Icons, IconActivity.class, "gave icons"},
                {NotificationType.Vote, WhichitActivity.class, "voted"},
                {NotificationType.Incoming, WhichitActivity.class, "sent you a whichit"},
                {NotificationType.Following, UserActivity.class, "started following you"},
                {NotificationType.ContactFromSocialNetwork, UserActivity.class, "joined"},
                {NotificationType.WhichitBlocked, ProfileActivity.class, "was blocked"}};
        Intent following = null;
        for (Object[] screen : screens) {
            Notification notification = push((NotificationType) screen[0]);
            String text = shadowOf(notification).getContentText().toString();
            assertTrue(text, text.contains(sender.UserName) && text.contains((String) screen[2]));
            assertTrue(notification.getLargeIcon() != null);
            Intent opened = tap(notification);
            assertEquals(((Class<?>) screen[1]).getName(), opened.getComponent().getClassName());
            // Every opened screen gets both ids, user-keyed pushes included.
            assertEquals(whichitId, opened.getStringExtra("WHICHIT_ID"));
            assertEquals(sender.UserID, opened.getStringExtra("UserID"));
            if (screen[0] == NotificationType.Following) {
                following = opened;
            }
        }
        // Starts the profile screen from the Following intent; it must load the sender's full name
        // from the server.
        UserActivity user = Robolectric.buildActivity(UserActivity.class, following).setup().get();
        assertTrue(StandIns.waitFor(() -> "Dana Push".equals(Fixtures.text(user, R.id.tv_profile_name))));
    }

    @Test
    public void theSamePushTwiceSoundsOnce() throws Exception {
        // Masking with DEFAULT_SOUND isolates the sound bit. The first Vote sounds, the second
        // under the same id is silent, and a Comment has another id, so it sounds again.
        assertEquals(Notification.DEFAULT_SOUND, push(NotificationType.Vote).defaults & Notification.DEFAULT_SOUND);
        assertEquals(0, push(NotificationType.Vote).defaults & Notification.DEFAULT_SOUND);
        assertEquals(Notification.DEFAULT_SOUND, push(NotificationType.Comment).defaults & Notification.DEFAULT_SOUND);
    }

    @Test
    public void aPushWithoutAScreenIsShownWithoutOpeningOne() throws Exception {
        // HappyBirthday text names the sender's UserName, and its notification opens no screen.
        Notification notification = push(NotificationType.HappyBirthday);
        assertEquals("Happy birthday " + sender.UserName + "!", shadowOf(notification).getContentText().toString());
        assertNull(notification.contentIntent);
    }

    @Test
    public void aPushWhoseSenderPictureCannotBeLoadedIsShownAllTheSame() throws Exception {
        // Has no FullName, and its picture URL points at a file the server lacks; the Vote
        // notification must still be posted.
        JSONObject payload = new JSONObject().put("NotificationType", String.valueOf(NotificationType.Vote.getKey()))
                .put("UserID", sender.UserID).put("WhichitID", whichitId).put("UserName", sender.UserName)
                .put("ProfilePictureUrl", StandIns.start() + "/data/icons/no-such-picture.png");
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.minodex")
                .putExtra("data", payload.toString()));
        int id = com.minodex.Server.Recieve.Notification.getIdFromParams(whichitId, NotificationType.Vote);
        // Any notification at all under this id is enough, since none was posted under it before
        // this push.
        assertTrue(StandIns.waitFor(() -> notifications.getNotification(id) != null));
        assertTrue(shadowOf(notifications.getNotification(id)).getContentText().toString().contains("voted"));
    }
}
