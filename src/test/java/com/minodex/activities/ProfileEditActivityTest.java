/*
 * Tests ProfileEditActivity, which downloads the signed-in user's profile, lets each field be
 * edited, and uploads the result on submit. Before each test a new user is signed in and the
 * screen opened. Setup waits until the user name field shows the server's name prefixed with @, so
 * every test starts from loaded data. Edits go through type and choose, and results are checked by
 * fetching the profile back with Fixtures.editProfile. A rejected user name must leave the
 * activity open and the stored profile unchanged.
 */
package com.minodex.activities;

import android.app.Dialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.minodex.Fixtures;
import com.minodex.R;
import com.minodex.Server.SendRecieve.ProfileHolder;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.StandIns;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P2: the own profile downloaded, edited and uploaded; bad or taken user names save nothing. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditActivityTest {

    @Rule
    public final Fixtures.Screens screens = new Fixtures.Screens();
    private ProfileEditActivity activity;
    private UserHolder ann;

    @BeforeClass
    public static void server() {
        StandIns.start();
    }

    @Before
    public void open() {
        ann = Fixtures.signIn("Ann Lee", "female");
        activity = screens.start(ProfileEditActivity.class, null);
        assertTrue(StandIns.waitFor(() -> text(R.id.et_profile_username).equals("@" + ann.UserName)));
    }

    private String text(int id) {
        return Fixtures.text(activity, id);
    }

    /** Types into a field as the user does: the field has the focus. */
    private void type(int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        field.setText(text);
        shadowOf(activity).setCurrentFocus(field);
    }

    private static void choose(Spinner spinner, String item) {
        // Selects each position whose item equals the text; an item not in the spinner leaves the
        // selection as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
            }
        }
    }

    private ProfileHolder saved() {
        return Fixtures.editProfile(ann);
    }

    @Test
    public void editsEveryFieldAndUploadsThem() {
        assertEquals("Ann Lee", text(R.id.et_profile_fullname));
        assertEquals("Female", ((Spinner) activity.findViewById(R.id.sp_proifle_gender)).getSelectedItem());
        // The server's birthday shows as month/day/year with zero padding. A date picked in the
        // dialog below shows as day/month/year without padding.
        assertEquals("04/15/1990", text(R.id.bt_profile_birthday));

        type(R.id.et_profile_fullname, "Ann Lee-Moss");
        type(R.id.et_profile_username, "@ann_moss");
        type(R.id.et_profile_bio, "Cats and bikes");
        // "Cats and bikes" is 14 characters, so the counter reads 14 of the 140 allowed.
        assertEquals("14/140", text(R.id.tv_profile_limit_ratio));
        type(R.id.et_profile_email, "ann@example.org");
        type(R.id.et_profile_phone, "+44 20 7946 0000");
        type(R.id.et_profile_website, "ann.example");
        choose((Spinner) activity.findViewById(R.id.sp_proifle_countries), "France");
        choose((Spinner) activity.findViewById(R.id.sp_proifle_gender), "Male");

        // closed unchanged, the dialog keeps the server's birthday
        activity.findViewById(R.id.bt_profile_birthday).performClick();
        // Dismissing the dialog without touching the picker must keep the server's birthday rather
        // than the picker's default.
        ShadowDialog.getLatestDialog().dismiss();
        StandIns.run(100);
        assertEquals("04/15/1990", text(R.id.bt_profile_birthday));

        activity.findViewById(R.id.bt_profile_birthday).performClick();
        Dialog birthday = ShadowDialog.getLatestDialog();
        ((DatePicker) birthday.findViewById(R.id.dp_birthday)).updateDate(1991, 2, 7);
        birthday.dismiss();
        StandIns.run(100);
        assertEquals("7/3/1991", text(R.id.bt_profile_birthday));

        activity.findViewById(R.id.bt_profile_privacy_votes).performClick();
        // Answering yes in the votes privacy dialog is what makes VotesArePrivate true in the
        // upload.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();

        activity.findViewById(R.id.bt_profile_submit).performClick();
        // The upload is asynchronous; on success the activity finishes and shows the
        // profile_updated toast.
        assertTrue(StandIns.waitFor(activity::isFinishing));
        assertEquals(activity.getString(R.string.profile_updated), ShadowToast.getTextOfLatestToast());

        ProfileHolder saved = saved();
        assertEquals("Ann Lee-Moss", saved.FullName);
        // The @ typed before the user name is stripped, so the server stores "ann_moss".
        assertEquals("ann_moss", saved.UserName);
        assertEquals("Cats and bikes", saved.Bio);
        assertEquals("ann@example.org", saved.EmailAddress);
        assertEquals("+44 20 7946 0000", saved.PhoneNumber);
        assertEquals("ann.example", saved.Website);
        assertEquals("France", saved.Country);
        assertEquals("Male", saved.Gender);
        assertEquals("7/3/1991", saved.BirthDay);
        assertTrue(saved.VotesArePrivate);
    }

    @Test
    public void anInvalidOrTakenUserNameSavesNothing() {
        UserHolder bob = Fixtures.register("Bob Stone", "male");
        type(R.id.et_profile_fullname, "Someone Else");

        // "@_ann" is refused on the device before any upload, so its toast is checked at once. The
        // taken name is refused by the server, hence the wait.
        type(R.id.et_profile_username, "@_ann");
        activity.findViewById(R.id.bt_profile_submit).performClick();
        assertEquals(activity.getString(R.string.incorrect_user_name), ShadowToast.getTextOfLatestToast());

        type(R.id.et_profile_username, "@" + bob.UserName);
        activity.findViewById(R.id.bt_profile_submit).performClick();
        assertTrue(StandIns.waitFor(() -> activity.getString(R.string.user_name_taken).equals(ShadowToast.getTextOfLatestToast())));

        assertFalse(activity.isFinishing());
        assertEquals("Ann Lee", saved().FullName);
        assertEquals(ann.UserName, saved().UserName);
    }
}
