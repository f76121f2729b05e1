// Stand-in for the Facebook SDK's FacebookActivity (the login screen): there is no sign-in
// service here, so it accepts at once and LoginManager signs in the stand-in account.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
