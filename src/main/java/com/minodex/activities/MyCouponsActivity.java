package com.minodex.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * "My Coupons": hosts CouponsForUserFragment under the action bar, which shows the fragment's
 * TITLE argument.
 */
public class MyCouponsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("TITLE", "My Coupons");
            CouponsForUserFragment fragment = new CouponsForUserFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
