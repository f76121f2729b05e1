package com.minodex.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.minodex.Constant;
import com.minodex.R;
import com.minodex.Server.SendRecieve.UserHolder;

import de.greenrobot.event.EventBus;

/**
 * Asks for the birthday and gender VotesActivity needs before it shows votes. Approve sends them
 * (UpdateUserDetailsEvent), keeps them in the user's prefs so this screen is not asked again and
 * returns RESULT_OK; cancel returns RESULT_CANCELED.
 */
public class PreVoteActivity extends FragmentActivity {

    private Button bt_profile_birthday;
    private RadioGroup rg_pre_vote_gender;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_vote);
        prefs = getSharedPreferences("com.whichit", MODE_PRIVATE);
        bt_profile_birthday = (Button) findViewById(R.id.bt_profile_birthday);
        rg_pre_vote_gender = (RadioGroup) findViewById(R.id.rg_pre_vote_gender);

        // Whatever is already known is shown, so only the missing part has to be given.
        UserHolder user = UserHolder.GetUserFromPref(prefs);
        bt_profile_birthday.setText(user.BirthDay);
        if (user.Gender == Constant.UserGender.Male.ordinal()) {
            rg_pre_vote_gender.check(R.id.rb_pre_vote_male);
        } else if (user.Gender == Constant.UserGender.Female.ordinal()) {
            rg_pre_vote_gender.check(R.id.rb_pre_vote_female);
        }
    }

    /**
     * DatePickerFragment writes the picked date into bt_profile_birthday as d/m/yyyy.
     */
    public void onPreVoteBirthday(View v) {
        new DatePickerFragment().show(getSupportFragmentManager(), "birthday");
    }

    public void onPreVoteApprove(View v) {
        String birthday = bt_profile_birthday.getText().toString();
        int checked = rg_pre_vote_gender.getCheckedRadioButtonId();
        if (birthday.length() < 2 || checked == -1) {
            Toast.makeText(this, "Please give your birthday and gender", Toast.LENGTH_SHORT).show();
            return;
        }
        int gender = (checked == R.id.rb_pre_vote_male ? Constant.UserGender.Male : Constant.UserGender.Female).ordinal();
        EventBus.getDefault().post(new UpdateUserDetailsEvent(birthday, gender));

        UserHolder user = UserHolder.GetUserFromPref(prefs);
        user.BirthDay = birthday;
        user.Gender = gender;
        user.SaveToPref(prefs);

        setResult(RESULT_OK);
        finish();
    }

    public void onPreVoteCancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
