/*
 * Shows one whichit, found from the launching intent, a link, a saved preference or memory, and
 * lets the user return an image of it as the activity result. In onCreate the whichit is either
 * fetched from the server or taken from the static field or the application's
 * appData.currentWhichit. It is then drawn as a WhichitView2 inside the images layout, and its id
 * is written to the "WHID_FOR_RESTORE" preference. A VoteEvent from EventBus renders the voted
 * view to a bitmap and stores it through ApplicationHolder. When that succeeds, the menu item that
 * sends the image URI and metadata back to the caller is shown. An options dialog offers delete to
 * the creator, report to other users and hide-from-explore to admins.
 */
package com.minodex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.minodex.Constant;
import com.minodex.R;
import com.minodex.Server.Events.VoteEvent;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.Recieve.Whichit.WhichitDetails;
import com.minodex.Server.Send.DefaultSend;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.AnalyticTracking;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.TheardWorkEndEventListener;
import com.minodex.views.WhichitView;
import com.minodex.views.WhichitView2;

import de.greenrobot.event.EventBus;

import org.apache.commons.lang3.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The static fields below outlive any single instance, so a recreated activity can reuse the
 * whichit already in memory.
 */
public class WhichitActivity extends AppCompatActivity {

    private RelativeLayout rl_images;


    /**
     * Read by onCreate's restore check, by sendWhichitID and by every server action; null until a
     * fetch or restore sets it.
     */
    public static Whichit whichit;
    /**
     * Assigned each time setDataToTheViews builds the view for the current whichit.
     */
    public static WhichitView2 whichit_view;

    private Toolbar toolbar;
    private TextView tv_whichit_username;
    private Activity context;
    private SharedPreferences prefs;
    /**
     * Controls the visibility of the first menu item; false until a vote image has been stored and
     * its URI received.
     */
    private boolean imageReadyToSent = false;

    /**
     * Set only by the success callback in onEvent, and read when the send item is clicked.
     */
    private Uri imageUri;

    private Uri appUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whichit);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.ic_whichit_for_messenger_logo);
        context = this;
        // The "com.whichit" preferences hold the user id, token and user type, plus the whichit id
        // saved for restore.
        prefs = getSharedPreferences("com.whichit", MODE_PRIVATE);
        String wh_id = getIntent().getStringExtra("WHICHIT_ID");

        // The ID is looked up in order: the WHICHIT_ID extra, then the first "whid" query
        // parameter of the link (none when the query has no "whid"), then the third part of a
        // link fragment. A fragment such as "a/b/123" splits into three parts and gives "123". Any
        // other part count finishes the activity.
        if (wh_id == null) {
            Uri data = getIntent().getData();
            if (data != null) {
                if (data.getQuery() != null)
                    wh_id = data.getQueryParameter("whid");
                else {
                    String fragment = data.getFragment();
                    // An empty or missing fragment leaves wh_id null without finishing, so the
                    // restore and in-memory paths below decide what to show.
                    if (!StringUtils.isEmpty(fragment)) {
                        String[] parts = fragment.split("/");
                        if (parts.length == 3)
                            wh_id = parts[2];
                        else {
                            finish();
                            return;
                        }
                    }
                }
                // Sent for any launch that carries link data, even when no id was found in it.
                AnalyticTracking.getInstance().sendEvent("ui_action", "enter_app", "Semi Web", null);
            }
        }

        // An empty default means no id has been saved for restore.
        String savedWhichitIDForRestore = prefs.getString("WHID_FOR_RESTORE", "");
        // True only when an id was saved and no whichit is held in the static field. For example,
        // a saved "abc" with whichit null gives true; a saved "abc" with whichit set gives false.
        Boolean doRestore = !savedWhichitIDForRestore.isEmpty() && whichit == null;

        // The saved id is used only when neither the extra nor the link supplied one.
        if (wh_id == null && doRestore)
            wh_id = savedWhichitIDForRestore;

        // A server fetch happens when an id is known or a restore is due; otherwise the whichit
        // must already be in memory.
        if (!(wh_id == null || wh_id.isEmpty()) || doRestore) {
            // Removing the extra means a later recreation with this same intent does not read the
            // id again.
            getIntent().removeExtra("WHICHIT_ID");
            final String mCurrentUserId = getSharedPreferences("com.whichit", MODE_PRIVATE).getString("com.whichit.UserID", "");
            final String mCurrentToken = getSharedPreferences("com.whichit", MODE_PRIVATE).getString("com.whichit.Token", "");
            // The listener may be called off the main thread, so all view and field updates are
            // posted with runOnUiThread.
            Whichit.getWhichitFromServer(wh_id,
                    mCurrentToken,
                    mCurrentUserId,
                    new TheardWorkEndEventListener() {
                        @Override
                        public void OnWorkEnd(final Object obj) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null result means nothing could be loaded, and the
                                    // activity closes.
                                    if (obj != null) {
                                        whichit = (Whichit) obj;

                                        ((ApplicationHolder) getApplicationContext()).appData.currentWhichit = whichit;
                                        // Status 3 shows the deleted message in place of building
                                        // the views. The id is still saved for restore below.
                                        if (whichit.WhichitStatus == 3) {
                                            showDeletedMessge();
                                        } else
                                            updateActivityAfterWhichitRetrive();
                                        // commit writes synchronously, so the id is stored before
                                        // the next lifecycle step.
                                        prefs.edit().putString("WHID_FOR_RESTORE", whichit.WhichitID).commit();
                                    } else
                                        finish();
                                }
                            });
                        }
                    }, false, this);
        } else {
            // The application-level copy wins over the static field. With neither set there is no
            // whichit to show, and the activity finishes.
            Whichit savedWhichit = ((ApplicationHolder) getApplicationContext()).appData.currentWhichit;
            if (savedWhichit != null) {
                Log.d("create", "whichit is null , saved - not");
                whichit = savedWhichit;
            } else if (whichit != null) {
                Log.d("create", "whichit is not null , save currentWhichit");
                ((ApplicationHolder) getApplicationContext()).appData.currentWhichit = whichit; // in this case we have whichit in memory we dont have any saved
            } else {
                finish();
                return;
            }
            // Both in-memory branches reach here with whichit set, so the views and the details
            // request use the same object that is written back to the application.
            updateActivityAfterWhichitRetrive();
            ((ApplicationHolder) getApplicationContext()).appData.currentWhichit = whichit;
            prefs.edit().putString("WHID_FOR_RESTORE", whichit.WhichitID).commit();
        }

        // Reached only on paths that do not return early, so activities closed during onCreate
        // never register for VoteEvent.
        EventBus.getDefault().register(this);
    }

    /**
     * Replaces the loading indicator with the deleted text; no whichit view is built in this case.
     */
    private void showDeletedMessge() {
        findViewById(R.id.tv_deleted_whichit).setVisibility(View.VISIBLE);
        findViewById(R.id.progressBar2).setVisibility(View.GONE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.whichit_screen_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs again after every invalidateOptionsMenu call, so item 0 follows the current value of
     * imageReadyToSent. The click listener is attached again each time.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.getItem(0).setVisible(imageReadyToSent);
        menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sendImageToMessengerAndFinish();
                return true;
            }
        });
        return true;
    }

    /**
     * Called by EventBus for each posted VoteEvent. The send item is hidden first, so an older
     * image cannot be sent while the new one is being produced. If storing fails, the item stays
     * hidden.
     */
    public void onEvent(final VoteEvent event) {

        imageReadyToSent = false;
        invalidateOptionsMenu();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The bitmap is captured and handed off on a new thread rather than on the thread
                // that posted the event.
                Bitmap bitmap = WhichitView.getBitmapFromView(event.view);
                // The bitmap is passed together with the name "whichit_vote", and the resulting
                // Uri comes back in success.
                ApplicationHolder.bitmap(bitmap, "whichit_vote", new Callback<Uri>() {
                    @Override
                    public void success(final Uri uri, Response response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The URI is stored before the flag is set, so a visible send item
                                // always has a URI to return.
                                imageUri = uri;
                                imageReadyToSent = true;
                                invalidateOptionsMenu();
                            }
                        });
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            }
        });

        t.start();
    }

    /**
     * Returns the stored image to the caller and closes. For WhichitID "42" the metadata string is
     * { "WhichitID" : "42" }; the id is concatenated without escaping. imageUri is non-null here,
     * because the menu item is only visible after onEvent's success set it.
     */
    private void sendImageToMessengerAndFinish() {


        String metadata = "{ \"WhichitID\" : \"" + whichit.WhichitID + "\" }";
        Intent resultIntent = new Intent();
        resultIntent.putExtra("metadata", metadata);
        resultIntent.putExtra("uri", imageUri.toString());
        resultIntent.putExtra("mimeType", "image/png");
        setResult(RESULT_OK, resultIntent);
        finish();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register call at the end of onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, so each return to this screen is reported to the Facebook
        // app-events logger.
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
    }

    /**
     * Order matters: the layout must be looked up before the view is added into it. Exceptions
     * from building the view are swallowed, so the details request is still sent.
     */
    private void updateActivityAfterWhichitRetrive() {
        getViewsByIds();
        try {
            setDataToTheViews();
        } catch (Exception e) {
        }
        updateGoogleIndexApi();

        threadGetWhichitDetails(sendWhichitID());
    }

    private void updateGoogleIndexApi() {

    }

    /**
     * Click handler with the standard View signature. It behaves like the back key: it sets the
     * result, finishes, then applies the slide-right exit animation.
     */
    public void onWhichitBack(View view) {
        passOnResult();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Builds and shows the options dialog first. The buttons are hidden by default, so the
     * matching ones are made visible and wired afterwards.
     */
    public void onOptions(View view) {
        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Whichit Options", null);
        final Dialog options_dialog = new Dialog(this);
        options_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        options_dialog.setContentView(R.layout.dialog_whichit_options);

        options_dialog.show();
        // The creator is recognised by comparing the whichit's creator id with the stored user id.
        // The creator gets delete, and every other user gets report.
        if (whichit.Creator.UserID.equals(prefs.getString("com.whichit.UserID", ""))) {
            Button bt_delete = (Button) options_dialog.findViewById(R.id.bt_delete);
            bt_delete.setVisibility(View.VISIBLE);
            bt_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    options_dialog.dismiss();
                    // The activity closes and the toast shows only when the server answers with
                    // Result "Success"; a network failure does nothing.
                    ServerAPI.getInstance().whichitService.deleteWhichit(sendWhichitID(), new Callback<DefaultResult>() {
                        @Override
                        public void success(DefaultResult server_save_btn_recieve, Response response) {
                            if (server_save_btn_recieve != null) {
                                if (server_save_btn_recieve.Result.equals("Success")) {
                                    finish();
                                    Toast.makeText(getApplicationContext(), getString(R.string.whichit_deleted), Toast.LENGTH_LONG).show();
                                }
                            }

                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
                    ((ApplicationHolder) getApplicationContext()).refresh_profile = true;
                }
            });


        } else {
            Button bt_report = (Button) options_dialog.findViewById(R.id.bt_report);
            bt_report.setVisibility(View.VISIBLE);
            bt_report.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    options_dialog.dismiss();

                    ServerAPI.getInstance().whichitService.reportWhichit(sendWhichitID(), new Callback<DefaultResult>() {
                        @Override
                        public void success(DefaultResult report_btn_recieve, Response response) {

                            // As with delete, only a "Success" result closes the screen.
                            if (report_btn_recieve != null && report_btn_recieve.Result.equals("Success")) {
                                finish();
                                Toast.makeText(getApplicationContext(), getString(R.string.review), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });

                }
            });
        }

        // The stored int is compared with the ordinal of Constant.UserType.Admin, so the saved
        // value must follow that enum's declaration order.
        int userType = prefs.getInt("com.whichit.user.TypeOfUser", 0);
        if (userType == Constant.UserType.Admin.ordinal()) {
            Button bt_hide = (Button) options_dialog.findViewById(R.id.bt_hide_explore);
            bt_hide.setVisibility(View.VISIBLE);
            final Context activity = this;
            bt_hide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    options_dialog.dismiss();

                    ApplicationHolder holder = (ApplicationHolder) activity.getApplicationContext();
                    DefaultSend req = new DefaultSend();
                    // This request takes its token and user id from ApplicationHolder, not from
                    // the preferences used by sendWhichitID.
                    req.Token = holder.getUserToken();
                    req.UserID = holder.getUserID();
                    req.WhichitID = whichit.WhichitID;

                    ServerAPI.getInstance().whichitService.removeWhichitFromExplore(req, new Callback<DefaultResult>() {
                        @Override
                        public void success(DefaultResult defaultResult, Response response) {
                            // The toast appears on any successful HTTP callback, whatever the
                            // Result field says.
                            Toast.makeText(activity, "Whichit removed from explore", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });

                }
            });
        }

    }

    @Override
    public void onBackPressed() {
        passOnResult();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Builds the common request body. A whichit must be available from the static field or the
     * application copy, because its WhichitID is read at the end.
     */
    private DefaultSend sendWhichitID() {
        if (whichit == null) {
            // try to restore the whichit from application
            whichit = ((ApplicationHolder) getApplicationContext()).appData.currentWhichit;
            Log.d("wh", "whichit is null");
            if (whichit == null)
                Log.d("wh", "still null");
        }

        DefaultSend send_whichit_id = new DefaultSend();
        // Absent preferences give empty strings for the token and user id.
        send_whichit_id.Token = prefs.getString("com.whichit.Token", "");
        send_whichit_id.UserID = prefs.getString("com.whichit.UserID", "");
        send_whichit_id.WhichitID = whichit.WhichitID;
        return send_whichit_id;
    }


    private void SwitchToIcon() {
        // Opens IconActivity on top of this screen; this activity is not finished.
        Intent icon_activity_intent = new Intent(this, IconActivity.class);
        startActivity(icon_activity_intent);
    }


    private void addHashTags(String[] whichitHashTags) {
    }

    private void getViewsByIds() {
        // Must run before setDataToTheViews, which adds the whichit view into this layout.
        rl_images = (RelativeLayout) findViewById(R.id.layout_whichit_images);
    }

    private void setDataToTheViews() {

        try {
            // The flag is set on the shared whichit before the view is constructed from it.
            whichit.displayMoreWhichits = true;
            whichit_view = new WhichitView2(this, whichit);
            rl_images.addView(whichit_view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the whichit id and its selected frame to the caller. Any exception, for example when
     * no whichit is loaded, is caught, so finish always runs.
     */
    private void passOnResult() {
        try {

            Intent returnIntent = new Intent();

            returnIntent.putExtra("whichitId", whichit.WhichitID);

            returnIntent.putExtra("whichitFrameSelected", whichit.frame_selected);
            setResult(RESULT_OK, returnIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();

    }

    /**
     * A null body sends the request again with a freshly built body, and this repeats until a body
     * arrives. A non-"Success" body and a network failure end the exchange silently.
     */
    private void threadGetWhichitDetails(final DefaultSend default_send) {
        ServerAPI.getInstance().whichitService.getWhichitDetails(default_send, new Callback<WhichitDetails>() {
            @Override
            public void success(WhichitDetails whichit_detailes_recieved, Response response) {
                if (whichit_detailes_recieved != null) {
                    if (whichit_detailes_recieved.Result.equals("Success")) {
                        addHashTags(whichit_detailes_recieved.WhichitHashTags);
                    }
                } else {
                    threadGetWhichitDetails(sendWhichitID());
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }


    /**
     * Wraps the same handling as the details callback in a Runnable, so it can be run on a chosen
     * thread.
     */
    class WhichitDetailsRunnable implements Runnable {
        private WhichitDetails whichit_detailes_recieved;

        public WhichitDetailsRunnable(WhichitDetails whichit_detailes_recieved) {
            this.whichit_detailes_recieved = whichit_detailes_recieved;
        }

        @Override
        public void run() {
            if (whichit_detailes_recieved != null) {
                if (whichit_detailes_recieved.Result.equals("Success")) {
                    addHashTags(whichit_detailes_recieved.WhichitHashTags);

                }
            } else {
                threadGetWhichitDetails(sendWhichitID());
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass; this screen handles no request codes itself.
        super.onActivityResult(requestCode, resultCode, data);
    }


}
