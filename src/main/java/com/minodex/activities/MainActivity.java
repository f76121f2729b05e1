/*
 * Drives the app's main screen: Facebook login, registration with the server, opening a whichit
 * from a Messenger reply, and sending new whichits back to Messenger. onCreate reads the Messenger
 * thread parameters and, if a Facebook token already exists, goes straight to the whichit or the
 * logged-in view. Otherwise the login button starts Facebook login, and the token tracker reacts
 * to the new token by fetching the profile and registering it. Registration success stores the
 * server's user data in preferences and shows the create button. onActivityResult feeds results to
 * the Facebook callback manager and handles the returns of WhichitActivity and InputActivity,
 * sharing to Messenger from the returned extras. The inReplyMode, messengerParams and loggedIn
 * fields carry state between these steps.
 */
package com.minodex.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.minodex.R;
import com.minodex.Server.Recieve.Whichit.Whichits;
import com.minodex.Server.Send.GetWhichitsObj;
import com.minodex.Server.Send.RegistrationObj;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.Server.ServerAPI;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult. onActivityResult branches on VIEW_WHICHIT and
     * SEND_WH, while SHARE_TO_MESSENGER is only passed to MessengerUtils.shareToMessenger.
     */
    private static final int VIEW_WHICHIT = 1;
    public static final int SEND_WH = 2;
    private static final int SHARE_TO_MESSENGER = 3;

    private CallbackManager callbackManager;
    private ImageButton loginButton;
    private Bundle messengerExtras;
    private MessengerThreadParams messengerParams;
    /**
     * Set in onCreate when Messenger opened the app through its reply flow; goToWhichit clears it
     * when the thread metadata cannot be parsed.
     */
    private boolean inReplyMode;
    private String whichitID;
    private RegistrationObj registration_obj;
    private ProgressBar progressBar;
    private ImageView createButton;
    private Context context;
    private TextView createText;
    /**
     * Read by onPrepareOptionsMenu to decide whether the logout and coupons items show.
     */
    private boolean loggedIn;
    private Toolbar toolbar;
    /**
     * Filled in onCreate with the "terms" and "privacy" keys that openWebsite looks up.
     */
    private HashMap<String, String> urlMapping;

    AccessTokenTracker accessTokenTracker = new AccessTokenTracker() {
        @Override
        protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
            // Only a change from no token to a token counts as a login; every other change,
            // including one token replacing another, takes the else branch. loggedIn is set here,
            // but the create button waits for registration to succeed in updateViewAfterLogin.
            if (oldAccessToken == null && newAccessToken != null) {
                getUserProfileAndSendToServer();

                loggedIn = true;

                loginButton.setVisibility(View.INVISIBLE);

            } else {
                loggedIn = false;
                createButton.setVisibility(View.INVISIBLE);
                createText.setVisibility(View.INVISIBLE);
                loginButton.setVisibility(View.VISIBLE);
            }


        }

    };


    //---------OnCreate---------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;


        setContentView(R.layout.activity_main2);


        setTitle("");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitle("Whichit For Messenger");
        toolbar.setLogo(R.drawable.ic_whichit_for_messenger_logo);

        // Initialised before the AccessToken and MessengerUtils calls further down in onCreate.
        FacebookSdk.sdkInitialize(getApplicationContext());

        urlMapping=new HashMap<>();
        urlMapping.put("terms", "https://www.app-site.example/home/terms-of-service/");
        urlMapping.put("privacy", "https://www.app-site.example/home/privacy-policy/");

        // Null when the activity was not launched by Messenger, so every later use checks it or
        // sits behind inReplyMode.
        messengerParams = MessengerUtils.getMessengerThreadParamsForIntent(getIntent());
        messengerExtras = getIntent().getExtras();

        // Only the reply flow opens a whichit; the compose flow is told apart later in
        // onActivityResult.
        inReplyMode = messengerParams != null && messengerParams.origin == MessengerThreadParams.Origin.REPLY_FLOW;
        createButton=(ImageView)findViewById(R.id.iv_create);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        loginButton = (ImageButton) findViewById(R.id.ib_facebookLogin);
        createText=(TextView)findViewById(R.id.tv_create_txt);
        loggedIn=false;

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookLogin(v);
            }
        });

        // The Facebook login result comes back through onActivityResult, where this manager
        // receives it.
        callbackManager = CallbackManager.Factory.create();



        // With a token already present, no profile request or registration is made. A reply opens
        // its whichit at once, and otherwise the logged-in view is shown.
        if(AccessToken.getCurrentAccessToken()!=null) {
            if (inReplyMode) {
                goToWhichit();
            } else {
                updateViewAfterLogin();

            }
        }

    }



    //-----------Facebook login click--------------------
    public void facebookLogin(View v) {
       // The login result returns through onActivityResult, and the new token then reaches
       // accessTokenTracker, which starts registration.
       List<String> permissions_read = Arrays.asList("email", "user_friends", "user_about_me", "user_location", "user_birthday","public_profile");
        LoginManager.getInstance().logInWithReadPermissions(this, permissions_read);
    }

    private void goToWhichit() {
        try {
            // The metadata is JSON; optString returns an empty string when "WhichitID" is missing,
            // so nothing opens. Null or malformed metadata throws, and the catch clears
            // inReplyMode before calling updateViewAfterLogin, which keeps that call from running
            // goToWhichit again.
            whichitID = new JSONObject(messengerParams.metadata).optString("WhichitID");
            if (!StringUtils.isEmpty(whichitID)) {

                Intent intent = new Intent(this, WhichitActivity.class);
                intent.putExtra("WHICHIT_ID", whichitID);
                startActivityForResult(intent, VIEW_WHICHIT);
            }
        } catch (Exception e) {
            inReplyMode = false;
            updateViewAfterLogin();
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tracker so a token change no longer reaches this activity's views after it is
        // destroyed.
        accessTokenTracker.stopTracking();

    }


    private void getUserProfileAndSendToServer() {
        progressBar.setVisibility(View.VISIBLE);
        // Asks the Graph API for the current user's profile in the background; the callback hands
        // the JSON on for registration.
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject jsonobject, GraphResponse response) {

                       sendFacebookDataToServer(jsonobject);

                    }
                });

        request.executeAsync();

    }

    private void sendFacebookDataToServer(JSONObject jsonobject) {
        // The token is read when the profile callback runs and is sent with the registration.
        String token = AccessToken.getCurrentAccessToken().getToken();

        registration_obj = parseFacebookResponseToUserRegister(jsonobject, token);
        // On success the server's UserHolder is written to the "com.whichit" preferences, which
        // the rest of the screen reads, such as the stored thread token.
        ServerAPI.getInstance().whichitService.regRequest(registration_obj,new retrofit.Callback<UserHolder>() {
            @Override
            public void success(UserHolder holder, Response response) {
                // success! we registered! save the data we got to the pref file
                holder.SaveToPref(getSharedPreferences("com.whichit", Context.MODE_PRIVATE));
                updateViewAfterLogin();
                // A reply goes on to its whichit and back to Messenger, without the suggestions.
                if (!inReplyMode) {
                    getSuggestionsAndShow(holder);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Not registered: the Facebook login is undone, so the login button shows again
                // and a tap on it registers anew.
                progressBar.setVisibility(View.INVISIBLE);
                LoginManager.getInstance().logOut();
                Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * The feed's reply carries the suggested users and hashtags; SuggestActivity shows them, and
     * its Approve returns here.
     */
    private void getSuggestionsAndShow(UserHolder holder) {
        // The feed request is authenticated with the user ID and token that registration returned.
        GetWhichitsObj request = new GetWhichitsObj();
        request.UserID = holder.UserID;
        request.Token = holder.Token;
        ServerAPI.getInstance().whichitService.getWhichits(request, new retrofit.Callback<Whichits>() {
            @Override
            public void success(Whichits whichits, Response response) {
                // The suggestions reach SuggestActivity through its static fields, which must be
                // set before it starts. A failed request does nothing, so no suggestions appear.
                SuggestActivity.suggest_users = whichits.SuggestedUsers;
                SuggestActivity.suggest_hashtags = whichits.SuggestedHashTags;
                startActivity(new Intent(context, SuggestActivity.class));
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    private RegistrationObj parseFacebookResponseToUserRegister(JSONObject jsonobject, String token) {
        RegistrationObj obj = new RegistrationObj();
        obj.Birthday = jsonobject.optString("birthday");
        obj.EmailAddress = jsonobject.optString("email");
        obj.Gender = jsonobject.optString("gender");
        obj.Language = jsonobject.optString("locale");
        obj.Name = jsonobject.optString("name");
        obj.NetworkUserID = jsonobject.optString("id");
        obj.NetworkName = "FacebookMessenger";
        obj.NetworkAccessToken = token;
        obj.Website = jsonobject.optString("link");
        obj.ProfilePictureUrl = "http://graph.facebook.com/" + obj.NetworkUserID + "/picture?type=large";


        return obj;

    }


    /**
     * Called after registration, at start-up with an existing token, and from goToWhichit's
     * failure path. In reply mode it also opens the whichit and stores Messenger's thread token
     * under "fb_token".
     */
    private void updateViewAfterLogin() {
        //Demonstrate to the user that they are logged in...
        loggedIn=true;
        createButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        loginButton.setVisibility(View.INVISIBLE);
        createText.setVisibility(View.VISIBLE);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent theIntent = new Intent(context, InputActivity.class);
                startActivityForResult(theIntent, SEND_WH);
            }
        });

        if (inReplyMode) {
            goToWhichit();
            getSharedPreferences("com.whichit", Context.MODE_PRIVATE).edit().putString("fb_token",messengerParams.threadToken).apply();
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent returnedIntent) {

        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Recreates the manager if it is null so the Facebook result is not dropped.
        callbackManager = callbackManager == null?CallbackManager.Factory.create():callbackManager;
        callbackManager.onActivityResult(requestCode,resultCode,returnedIntent);
        // Built from whatever intent came back. The result is null when there are no extras or the
        // share parameters cannot be built.
        ShareToMessengerParams shareToMessengerParams = getShareToMessengerParamsFromIntent(returnedIntent);

        // After a reply's whichit is viewed, the returned content goes back into the Messenger
        // thread. Without content, the activity simply closes.
        if (requestCode == VIEW_WHICHIT && resultCode == RESULT_OK) {
            if (shareToMessengerParams != null) {
                MessengerUtils.finishShareToMessenger(this, shareToMessengerParams);
            } else {
                finish();
            }
        } else if (requestCode == SEND_WH && resultCode == RESULT_OK && shareToMessengerParams != null) {
            if (messengerParams != null && messengerParams.origin == MessengerThreadParams.Origin.COMPOSE_FLOW) {
                MessengerUtils.finishShareToMessenger(this, shareToMessengerParams);
            } else {
                MessengerUtils.shareToMessenger(this, SHARE_TO_MESSENGER, shareToMessengerParams);
            }
            countSendForRate();
        }
    }

    /**
     * While the rate counter is below zero (unset counts as -3) each whichit sent counts up, and
     * reaching 0 opens the rate prompt. Its answers set the counter again: Ok 1 ends the prompts,
     * Remind -30 and Cancel -50 count again.
     */
    private void countSendForRate() {
        SharedPreferences prefs = getSharedPreferences("com.whichit", Context.MODE_PRIVATE);
        // Worked example: unset reads -3, the first send stores -2, the second -1, and the third 0
        // opens RateActivity. From 0 or Ok's 1 the counter no longer moves, while Remind's -30
        // waits thirty more sends.
        int counter = prefs.getInt("com.whichit.app_rate_counter", -3);
        if (counter < 0) {
            counter++;
            prefs.edit().putInt("com.whichit.app_rate_counter", counter).apply();
            if (counter == 0) {
                startActivity(new Intent(this, RateActivity.class));
            }
        }
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The logout and my coupons items are shown only while loggedIn is set.
        menu.findItem(R.id.menu_logout).setVisible(loggedIn);
        menu.findItem(R.id.menu_my_coupons).setVisible(loggedIn);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.menu_my_coupons:
                startActivity(new Intent(this, MyCouponsActivity.class));
                break;
            case R.id.menu_invite:
                invite();
                break;
            case R.id.menu_privacy:
                openWebsite("privacy");
                break;
            case R.id.menu_terms:
                openWebsite("terms");
                break;
            case R.id.menu_logout:
                logOut();
                break;
        }

        // Every item, known or not, is reported as handled.
        return true;
    }

    /**
     * on terms or privacy option click get url for the page type and open it
     */
    private void openWebsite(String pageType) {
        // An unknown page type maps to null and opens nothing.
        String url = urlMapping.get(pageType);
        if(url!=null){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }

    }

    /**
     * open fb invite screen
     */
    private void invite() {
        String appLinkUrl =  "https://fb.me/APP_LINK_ID";
        String previewImageUrl ="http://cdn.app-site.example/static/wh_app_invite_fb_140415_1.png";

        // When the invite dialog cannot be shown, the menu item does nothing.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog.show(this, content);
        }
    }

    /**
     * log out of facebook
     */
    private void logOut() {
        // Clearing the token fires accessTokenTracker's else branch, which hides the create
        // controls and shows the login button again.
        LoginManager.getInstance().logOut();
    }


    /**
     * Rebuilds share parameters from the "uri", "metadata" and "mimeType" extras of a returned
     * intent. Any exception while reading or building them yields null, which callers treat as
     * having nothing to share.
     */
    static ShareToMessengerParams getShareToMessengerParamsFromIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return null;
        }

        try {
            Bundle extras = intent.getExtras();
            Uri uri = Uri.parse(extras.getString("uri"));
            String metaData = extras.getString("metadata");
            String mimeType=extras.getString("mimeType");

            ShareToMessengerParams params = ShareToMessengerParams.newBuilder(uri, mimeType).setMetaData(metaData).build();
            return params;
        } catch (Exception e) {
        }
        return null;
    }
}
