/*
 * Exercises MainActivity's sign-in state, its menu actions and its start from a Messenger reply,
 * against the server StandIns starts. Fixtures.logIn signs in. The user it saves in shared
 * preferences then decides whether a newly started MainActivity shows the create controls or the
 * Facebook login button. Menu items are clicked through Robolectric's activity shadow, and the
 * intents they start are read back with getNextStartedActivity.
 */
package com.minodex.activities;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.facebook.AccessToken;
import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.StandIns;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.minodex.Fixtures.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L1–L4 and the first step of V3, through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Fixtures.Screens screens = new Fixtures.Screens();

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    private MainActivity start(Intent intent) {
        return screens.start(MainActivity.class, intent);
    }

    @Test
    public void loginRegistersWithTheServerAndShowsCreate() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertTrue(shown(activity, R.id.ib_facebookLogin));
        assertFalse(shown(activity, R.id.iv_create));

        assertTrue(Fixtures.logIn(activity));
        assertTrue(shown(activity, R.id.tv_create_txt));
        assertFalse(shown(activity, R.id.ib_facebookLogin));
        // Login must leave a user with both ID and token in shared preferences; the relaunch at
        // the end of this test relies on them.
        UserHolder saved = UserHolder.GetUserFromPref(Fixtures.prefs());
        assertNotNull(saved.UserID);
        assertNotNull(saved.Token);
        // invalidateOptionsMenu rebuilds the toolbar menu for the logged-in state, and running the
        // looper lets that happen before the logout item is checked.
        activity.invalidateOptionsMenu();
        StandIns.run(100);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_logout).isVisible());

        screens.close(activity);
        // A second MainActivity reads the saved user and opens on the create view without a new
        // login.
        MainActivity again = start(new Intent(Intent.ACTION_MAIN));
        assertTrue(shown(again, R.id.iv_create));
        assertFalse(shown(again, R.id.ib_facebookLogin));
    }

    @Test
    public void logoutShowsTheLoginButtonAgain() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        Fixtures.logIn(activity);

        shadowOf(activity).clickMenuItem(R.id.menu_logout);

        // Logout clears the Facebook access token at once, but the login button comes back
        // asynchronously, hence the wait.
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(StandIns.waitFor(() -> shown(activity, R.id.ib_facebookLogin)));
        assertFalse(shown(activity, R.id.iv_create));
    }

    @Test
    public void inviteHandsTheAppLinkAndPictureToTheFacebookApp() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity).clickMenuItem(R.id.menu_invite);
        Intent invite = shadowOf(activity).getNextStartedActivity();
        // The invite targets the Facebook app's package directly and carries the app link and a
        // PNG preview URL as extras.
        assertEquals("com.facebook.katana", invite.getPackage());
        assertEquals("https://fb.me/APP_LINK_ID", invite.getStringExtra("app_link_url"));
        assertTrue(invite.getStringExtra("preview_image_url").endsWith(".png"));
    }

    @Test
    public void termsAndPrivacyOpenTheirPages() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity).clickMenuItem(R.id.menu_terms);
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertTrue(terms.getDataString().contains("terms-of-service"));

        shadowOf(activity).clickMenuItem(R.id.menu_privacy);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("privacy-policy"));
    }

    /**
     * Builds an intent shaped like a Messenger reply: pick action, platform thread category,
     * thread token, reply flag, and the metadata string under test.
     */
    private Intent messengerReply(String metadata) {
        return new Intent(Intent.ACTION_PICK)
                .addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")
                .putExtra("com.facebook.orca.extra.THREAD_TOKEN", "thread-1")
                .putExtra("com.facebook.orca.extra.METADATA", metadata)
                .putExtra("com.facebook.orca.extra.IS_REPLY", true);
    }

    @Test
    public void messengerReplyOpensTheWhichitOfItsMetadata() {
        MainActivity first = start(new Intent(Intent.ACTION_MAIN));
        // Logs in and closes first, so the screen started from the reply finds a saved user.
        Fixtures.logIn(first);
        screens.close(first);

        MainActivity activity = start(messengerReply("{\"WhichitID\":\"42\"}"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WhichitActivity.class.getName(), opened.getComponent().getClassName());
        // The WhichitID field of the metadata JSON becomes the WHICHIT_ID extra, so
        // {"WhichitID":"42"} opens WhichitActivity for "42".
        assertEquals("42", opened.getStringExtra("WHICHIT_ID"));
        screens.close(activity);

        MainActivity notJson = start(messengerReply("not json"));
        // Metadata that isn't JSON starts no activity, and the screen falls back to its normal
        // create view.
        assertNull(shadowOf(notJson).getNextStartedActivity());
        assertTrue(shown(notJson, R.id.iv_create));
    }
}
