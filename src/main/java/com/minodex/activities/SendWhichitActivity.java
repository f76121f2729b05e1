/*
 * Shows the pictures in the static imagesStack as a preview grid with a caption field and, when
 * Send is tapped, runs two jobs at once. A worker thread uploads the whichit to the server through
 * threadSendWhichit. Meanwhile createCombineImageAndShare draws the pictures and caption into one
 * image and saves it through ApplicationHolder.bitmap. Each job checks for the other's value
 * (newWhichit, imageUri), so whichever finishes last calls completeSendToMessenger, which returns
 * the image uri and WhichitID as the activity result. Caption, location and contact count are kept
 * in static fields, so they outlive a single instance of this screen.
 */
package com.minodex.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.minodex.Constant;
import com.minodex.R;
import com.minodex.Server.Recieve.Whichit.SendWhichitResponse;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.Recieve.Whichit.WhichitServerBase;
import com.minodex.Server.Send.InputFrame;
import com.minodex.Server.Send.SendWhichitPlusBitmaps;
import com.minodex.Server.SendRecieve.FrameData;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.AnalyticTracking;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.UrlToView;
import com.minodex.contacts.Contact;
import com.minodex.contacts.GetContactsActivity;
import com.minodex.service.ReSendWhichitService;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SendWhichitActivity extends AppCompatActivity {

    /**
     * Rebuilt on each onCreate from imagesStack, holding scaled copies of the pictures; its
     * bitmaps array is what gets uploaded.
     */
    public static Whichit whichit;
    private SendWhichitPlusBitmaps send_whichit;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private ArrayList<FrameData> framesData;
    private TextView bt_send_add_location;
    private AutoCompleteTextView ac_send_caption;
    private TextView tv_send_username;
    private ImageView iv_send_user;
    private TextView tv_limit;
    private Activity mContext;
    private ImageView iv_send_image1, iv_send_image2, iv_send_image3, iv_send_image4;
    /**
     * The four preview views in screen order; index i shows imagesStack index i, and
     * onSendImageClick maps a tapped view back to that index.
     */
    ArrayList<ImageView> imagesLayoutStack = new ArrayList<ImageView>();
    private Toolbar toolbar;
    private ApplicationHolder application;
    Intent intent_select_location;
    /**
     * Static, so it is shared with the capture screen that fills it; only completeSendToMessenger
     * clears it.
     */
    public static ArrayList<InputFrame> imagesStack = new ArrayList<InputFrame>();
    private SharedPreferences prefs;
    private PendingIntent pendingIntent;
    private ImageButton bt_send_confirm;

    private View sendMessengerButton;

    final Handler myHandler = new Handler();
    private Intent intent_add_contacts;

    /**
     * True only after a location is picked through onActivityResult in this instance;
     * getDataFromViews sends a place name only when it is set.
     */
    private boolean location_add;

    /**
     * Request codes that onActivityResult uses to tell the four child screens' replies apart.
     */
    private int SELECT_LOCATION_RESPONSE = 10, ADD_CONTACTS_RESPONSE = 11,
            CONNECT_RESPONSE = 12, CONNECT_CONTACTS_RESPONSE = 13;
    private RelativeLayout rl_cover;

    /**
     * Passed as IS_RESTORE to the contacts screen; openContacts sets it after the first open, and
     * a new upload resets it to false.
     */
    public static boolean restoreContacts = false;

    public static double longitude;
    public static double latitude;
    public static String location_name;
    public static int num_contects_selected;
    /**
     * Holds the caption while the user goes back to edit a picture; onCreate puts it back into the
     * field.
     */
    public static String question;
    public static boolean share_facebook;
    public static boolean share_community;


    private ArrayList<Contact> selectedContacts;
    /**
     * Set by the save callback of the composed image; the server-reply runnable uses it to finish
     * if the save came first.
     */
    private Uri imageUri = null;
    /**
     * Set only by a "Success" server reply; the save callback uses it to finish if the reply came
     * first.
     */
    private WhichitServerBase newWhichit = null;


    private static final int FACEBOOK_CODE = 20;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_whichit);

        mContext = this;
        setTitle("");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Whichit For Messenger");
        toolbar.setNavigationIcon(R.drawable.action_bar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        sendMessengerButton = findViewById(R.id.send_messenger);
        sendMessengerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendSend(v);
            }
        });

        intent_select_location = new Intent(this, LocationActivity.class);
        intent_add_contacts = new Intent(this, GetContactsActivity.class);
        prefs = getSharedPreferences("com.whichit", MODE_PRIVATE);
        application = (ApplicationHolder) getApplicationContext();

        getViewsByIds();
        // Must run before any send, because getDataFromViews reads whichit.bitmaps and framesData
        // built here.
        putImagesInWhichitObj();
        putImagesOnViews();
        setCaptionDropDownList();
        setShareButtonsState();
        // The counter watcher is added before the saved question is set on the next lines, so a
        // restored caption updates the counter too.
        showBioLimit();
        if (question != null) {
            ac_send_caption.setText(question);
        }

        setNumberContactSelected(num_contects_selected);
        setProfileData();
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");

        // A name kept in the static field from an earlier visit also shows here, but location_add
        // is not set true on this path, so that name is not sent.
        if (location_name != null) {
            bt_send_add_location.setText(location_name);
            bt_send_add_location.setTextColor(getResources().getColor(R.color.new_background_tap));
            bt_send_add_location.setCompoundDrawablesWithIntrinsicBounds(R.drawable.location_explore, 0, 0, 0);
        } else {
            bt_send_add_location.setText(getResources().getString(R.string.add_your_location));
            bt_send_add_location.setTextColor(getResources().getColor(R.color.new_font_whichit));
            bt_send_add_location.setCompoundDrawablesWithIntrinsicBounds(R.drawable.location_add_send_wh, 0, 0, 0);
            // Without a chosen name, getDataFromViews sends an empty place name.
            location_add = false;
        }
    }

    public void onSendContacts(View v) {
        // Opens the contacts screen only when the connected flag is stored; otherwise the tap does
        // nothing.
        if (prefs.getBoolean("com.whichit.connected", false)) {
            openContacts();
        }
    }

    public void onSendSend(View v) {

        // The composed image needs at least two pictures for its grid; with fewer the user only
        // gets a toast.
        if (imagesStack.size() >= 2) {
            hideKeyboard();

            if (prefs.getBoolean("com.whichit.connected", false)) {
                // The cover stays up until completeSendToMessenger or the error path in
                // SendWhichitRunnable hides it.
                rl_cover.setVisibility(View.VISIBLE);
                //do the upload
                send();
                createCombineImageAndShare();
                AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Send Whichit", null);
            }
        } else {
            Toast.makeText(this, getString(R.string.add_more_pictures), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Draws a two-column grid of the pictures under an optional caption on white, and sizes
     * everything from the first picture's width w. Each row steps down by w, so square pictures
     * are expected. Rows are flush with the left and right edges, and the margin applies only
     * above the caption and at the bottom. The result is scaled to 500 px wide, keeping the aspect
     * ratio.
     */
    private void createCombineImageAndShare() {
        int margin;
        int captionHeight = 0;
        int extraHeight = 0;
        int smallSide = 0;

        // Three or four pictures take two rows and get a smaller margin (28) than two pictures in
        // one row (40).
        if (imagesStack.size() > 2) {
            margin = 14 * 2;
        } else {
            margin = 20 * 2;
        }
        Bitmap captionTextBitmap = null;
        Bitmap example = imagesStack.get(0).picture;
        int width = imagesStack.get(0).picture.getWidth();
        int reqWidth = width * 2;
        smallSide = width;

        // Example with w = 400 and no caption: two pictures give 400 + 40 + 40 = 480 in height,
        // and three or four give 800 + 28 + 28 = 856.
        if (imagesStack.size() > 2) {

            extraHeight = reqWidth;
        } else {
            extraHeight = reqWidth / 2;
        }


        extraHeight += margin;
        extraHeight += margin;
        // Create the caption after we set the extraHeight of the canvas
        if (ac_send_caption.getText().length() > 0) {
            // The caption wraps within reqWidth minus both margins, in text sized reqWidth / 18.
            // For w = 400 with two pictures that is 720 px wide at size 44, and its height is
            // added to the canvas.
            captionTextBitmap = drawText(ac_send_caption.getText().toString(),
                    reqWidth - margin * 2,
                    reqWidth / 18, 255);
            captionHeight = captionTextBitmap.getHeight();
            extraHeight += captionHeight;
        }
        double reqHeightD = extraHeight;
        double reqWidthD = reqWidth;
        double preRatio = reqHeightD / reqWidthD;
        // Pictures start below the top margin and the caption.
        int startPosY = margin + captionHeight;

        Bitmap bitmap = Bitmap.createBitmap(reqWidth, extraHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        // Draw a white background
        c.drawColor(Color.WHITE);
        // Draw the caption
        if (captionTextBitmap != null) {
            c.drawBitmap(captionTextBitmap, margin, margin, null);
        }
        for (int i = 0; i < imagesStack.size(); i++) {
            Bitmap toWrite = imagesStack.get(i).picture;
            // Are the sides matching?
            // If not then scale to the size of the first image
            if (toWrite.getHeight() != example.getHeight() || toWrite.getWidth() != example.getWidth()) {

                // A picture whose size differs from the first one is stretched to match it, so
                // every grid cell is the same size.
                toWrite = Bitmap.createScaledBitmap(toWrite, example.getWidth(), example.getHeight(), false);
            }

            // Index 0 → (0, start), 1 → (w, start), 2 → (0, start + w), 3 → (w, start + w).
            float left = (i % 2) * smallSide;
            float top = (i / 2) * smallSide + startPosY;

            c.drawBitmap(toWrite, left, top, null);
        }


        // preRatio keeps the aspect ratio: 800 × 480 gives 0.6, so the image becomes 500 × 300.
        bitmap = Bitmap.createScaledBitmap(bitmap, 500, (int) (500 * preRatio), false);
        ApplicationHolder.bitmap(
                bitmap,
                "whichit",
                new Callback<Uri>() {
                    @Override
                    public void success(Uri uri, Response response) {
                        imageUri = uri;
                        // A null newWhichit means the server has not answered yet;
                        // SendWhichitRunnable finishes later when it sees imageUri.
                        if (newWhichit != null) {
                            completeSendToMessenger(uri);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                }
        );
    }


    /**
     * Needs both the saved image uri and the server's newWhichit. It puts the WhichitID into a
     * small JSON string, for example { "WhichitID" : "42" }, next to the uri and PNG mime type,
     * clears imagesStack so the next visit starts empty, and closes with RESULT_OK.
     */
    private void completeSendToMessenger(Uri uri) {

        rl_cover.setVisibility(View.GONE);
        String metadata = "{ \"WhichitID\" : \"" + newWhichit.WhichitID + "\" }";
        Intent resultIntent = new Intent();
        resultIntent.putExtra("metadata", metadata);
        resultIntent.putExtra("uri", uri.toString());
        resultIntent.putExtra("mimeType", "image/png");

        setResult(Activity.RESULT_OK, resultIntent);
        imagesStack.clear();

        finish();

    }


    /**
     * StaticLayout wraps the text to textWidth, and the bitmap is exactly as tall as the wrapped
     * lines, so longer text gives a taller caption.
     */
    public static android.graphics.Bitmap drawText(String text, int textWidth, int textSize, int alpha) {
        // Get text dimensions
        TextPaint textPaint = new TextPaint(TextPaint.LINEAR_TEXT_FLAG + TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);
        StaticLayout mTextLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        // Create bitmap and canvas to draw to
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(textWidth, mTextLayout.getHeight(), android.graphics.Bitmap.Config.RGB_565);
        android.graphics.Canvas c = new android.graphics.Canvas(b);

        Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG + Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // Fills the bitmap white before drawing the black text, so the caption blends with the
        // white canvas it is pasted onto.
        c.drawPaint(paint);
        c.save();
        c.translate(0, 0);
        mTextLayout.draw(c);
        c.restore();

        return b;

    }

    public void onOpenCaption(View v) {

        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Open Pre Defined Questions", null);
        // The list of predefined questions is opened directly, and the keyboard is hidden so it
        // does not cover the list.
        ac_send_caption.showDropDown();
        hideKeyboard();
    }

    public void onSendBack(View v) {
        // Tells the capture screen it is not being reopened to edit a picture.
        InputActivity.setOpenInEdit(false);
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        InputActivity.setOpenInEdit(false);
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * A tap on preview i saves the caption in the static question field and tells the capture
     * screen to edit picture i before closing. The caption comes back when this screen is created
     * again.
     */
    public void onSendImageClick(View v) {
        int id = v.getId();

        for (int i = 0; i < imagesLayoutStack.size(); i++) {
            if (id == imagesLayoutStack.get(i).getId()) {
                question = ac_send_caption.getText().toString();
                AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Back To Camera", null);
                InputActivity.setImageIndxEdit(i);
                InputActivity.setOpenInEdit(true);
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        }
    }

    public void onAddNeerbyLocation(View v) {

        startActivityForResult(intent_select_location, SELECT_LOCATION_RESPONSE);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void onWHichitCommunity(View v) {
    }

    public void onFacebook(View v) {
    }

    public void onTwitter(View v) {
    }

    private void showBioLimit() {
        ac_send_caption.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the length against 140, for example "12/140"; it changes only on edits,
                // including the restored question set in onCreate.
                tv_limit.setText(ac_send_caption.getText().length() + "/" + 140);
            }
        });

    }

    private void setProfileData() {
        // With no stored user name this shows just "@".
        tv_send_username.setText("@" + prefs.getString("com.whichit.user.UserName", ""));
        UrlToView url_to_view = new UrlToView(this);
        url_to_view.setImageOnImageView(prefs.getString("com.whichit.user.SmallProfilePictureUrl", ""), iv_send_user, true);
    }

    private void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void openContacts() {
        // The first open passes false and later opens pass true, until threadSendWhichit resets
        // the flag for a new upload.
        intent_add_contacts.putExtra("IS_RESTORE", restoreContacts);
        restoreContacts = true;
        startActivityForResult(intent_add_contacts, ADD_CONTACTS_RESPONSE);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Resets the shared fields to empty text and zero rather than null.
     */
    private void clearAllStaticArrays() {
        num_contects_selected = 0;
        location_name = "";
        question = "";

    }


    private void handleSendButton(int add_remove) {

    }

    /**
     * The share on/off helpers only change the static share flags, since handleSendButton does
     * nothing.
     */
    private void setCommunityButtonOff() {
        handleSendButton(-1);
        share_community = false;
    }

    private void setCommunityButtonOn() {
        handleSendButton(1);
        share_community = true;
    }

    private void setFacebookButtonOff() {
        handleSendButton(-1);
        share_facebook = false;
    }

    private void setFacebookButtonOn() {
        handleSendButton(1);
        share_facebook = true;
    }

    private void setTwitterButtonOff() {
        handleSendButton(-1);
    }

    private void setTwitterButtonOn() {
        handleSendButton(1);
    }


    private void setCaptionDropDownList() {
        String[] caption_list = {
                getString(R.string.default_question_1),
                getString(R.string.default_question_2),
                getString(R.string.default_question_3),
                getString(R.string.default_question_4),
                getString(R.string.default_question_5)};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.auto_complete_line, caption_list);
        // The list of predefined questions is also opened directly by onOpenCaption, not only by
        // typing.
        ac_send_caption.setThreshold(0);
        ac_send_caption.setAdapter(adapter);

        ac_send_caption.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int arg2, long arg3) {


                ImageButton bt_open_caption = (ImageButton) findViewById(R.id.bt_open_caption);
            }
        });

    }

    /**
     * framesData stays parallel to whichit.bitmaps, so index i in both refers to the same picture.
     */
    private void putImagesInWhichitObj() {
        whichit = new Whichit();
        whichit.bitmaps = new Bitmap[imagesStack.size()];
        framesData = new ArrayList<FrameData>();
        for (int i = 0; i < imagesStack.size(); i++) {
            whichit.bitmaps[i] = imagesStack.get(i).picture;

            framesData.add(imagesStack.get(i).data);

            //resize down to 400 x 400
            whichit.bitmaps[i] = Bitmap.createScaledBitmap(whichit.bitmaps[i], Constant.IMAGE_SEND_WIDTH, Constant.IMAGE_SEND_HEIGHT, true);
        }
    }


    /**
     * Must run on the main thread, because getDataFromViews reads the views before the upload
     * thread starts.
     */
    public void send() {

        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Send Whichit", null);
        getDataFromViews();
        threadSendWhichit(send_whichit);
    }

    public void setShareButtonsState() {
    }


    /**
     * Posts an indeterminate "upload in progress" notification with id 0 from a short-lived
     * thread, so posting it again replaces the old one; any error from notify is swallowed.
     */
    private void startProgressBarNotification() {
        mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);

        mBuilder.setContentTitle("Upload whichit")
                .setContentText("Upload in progress")
                .setSmallIcon(R.drawable.top_wh_icon_white);
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        // Sets an indeterminate progress indicator
                        mBuilder.setProgress(0, 0, true);
                        // Issues the notification
                        try {
                            mNotifyManager.notify(0, mBuilder.build());
                        } catch (Exception e) {
                        }

                    }
                }
        ).start();
    }

    private void getDataFromViews() {

        // The network field is always "Messenger" on this screen.
        String text = ac_send_caption.getText().toString();
        String network = "Messenger";

        String placeName = "";
        if (location_add) {
            placeName = bt_send_add_location.getText().toString();
        }
        String UserID = prefs.getString("com.whichit.UserID", "");
        String Token = prefs.getString("com.whichit.Token", "");

        // Both arrays stay null when no contacts were picked.
        String[] frinds_array = null;
        String[] phone_numbers_array = null;
        // Picked users go by their UserID, picked phone-book contacts (no UserID) by their number.
        if (selectedContacts != null) {
            ArrayList<String> friends = new ArrayList<String>(), phone_numbers = new ArrayList<String>();
            for (Contact contact : selectedContacts) {
                if (contact.UserID != null) {
                    friends.add(contact.UserID);
                } else if (contact.PhoneNumber != null) {
                    phone_numbers.add(contact.PhoneNumber);
                }
            }
            frinds_array = friends.toArray(new String[friends.size()]);
            phone_numbers_array = phone_numbers.toArray(new String[phone_numbers.size()]);
        }

        // The stored latitude and longitude are narrowed from double to float for the request.
        send_whichit = new SendWhichitPlusBitmaps(UserID, Token, text, frinds_array, phone_numbers_array, network, placeName, (float) latitude, (float) longitude, whichit.bitmaps, framesData);

    }

    private void getViewsByIds() {
        bt_send_add_location = (TextView) findViewById(R.id.bt_send_add_location);
        ac_send_caption = (AutoCompleteTextView) findViewById(R.id.ac_send_caption);
        tv_send_username = (TextView) findViewById(R.id.tv_send_username);
        iv_send_user = (ImageView) findViewById(R.id.iv_send_user);
        tv_limit = (TextView) findViewById(R.id.tv_limit);


        rl_cover = (RelativeLayout) findViewById(R.id.rl_cover_loader);
    }

    /**
     * Fills only as many previews as there are pictures, so imagesStack may hold at most four
     * pictures.
     */
    private void putImagesOnViews() {
        iv_send_image1 = (ImageView) findViewById(R.id.iv_send_image1);
        iv_send_image2 = (ImageView) findViewById(R.id.iv_send_image2);
        iv_send_image3 = (ImageView) findViewById(R.id.iv_send_image3);
        iv_send_image4 = (ImageView) findViewById(R.id.iv_send_image4);

        //adding views to Layout Stack
        imagesLayoutStack.add(0, iv_send_image1);
        imagesLayoutStack.add(1, iv_send_image2);
        imagesLayoutStack.add(2, iv_send_image3);
        imagesLayoutStack.add(3, iv_send_image4);
        for (int i = 0; i < imagesStack.size(); i++) {
            imagesLayoutStack.get(i).setImageBitmap(imagesStack.get(i).picture);
            imagesLayoutStack.get(i).setScaleType(ScaleType.FIT_XY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        for (int i = 0; i < imagesLayoutStack.size(); i++) {
            // Makes each preview as tall as the first preview is wide, so they show as squares;
            // this runs on every focus change, once the first preview has its width.
            imagesLayoutStack.get(i).getLayoutParams().height = iv_send_image1.getWidth();
        }
    }

    public void setNumberContactSelected(int number_contects_selected) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent result) {

        // Replies that are cancelled or not OK are ignored, and the current state stays as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_LOCATION_RESPONSE) {
                Bundle extras = result.getExtras();
                // The key names must match the ones the location screen puts in its result.
                longitude = extras.getDouble("longtitude");
                latitude = extras.getDouble("latitude");
                location_name = extras.getString("location_name");
                bt_send_add_location.setText(location_name);
                bt_send_add_location.setTextColor(getResources().getColor(R.color.new_background_tap));
                location_add = true;
            }
            if (requestCode == ADD_CONTACTS_RESPONSE) {
                // The contacts screen passes its choice through the shared ApplicationHolder data,
                // not through the result intent.
                selectedContacts = ((ApplicationHolder) getApplicationContext()).appData.selectedContacts;
                num_contects_selected = selectedContacts.size();
                setNumberContactSelected(num_contects_selected);
                handleSendButton(0);
            }
            // Replies from the connect screen resume what was pending: a send or opening contacts.
            if (requestCode == CONNECT_RESPONSE) {
                send();
            }

            if (requestCode == CONNECT_CONTACTS_RESPONSE) {
                openContacts();
            }
        }
    }


    /**
     * The network call blocks, so it runs on a new thread; it stores the reply in result and posts
     * SendWhichitRunnable to myHandler. That handler was created with the activity on the main
     * thread, so the runnable can touch views.
     */
    private void threadSendWhichit(final SendWhichitPlusBitmaps obj) {
        restoreContacts = false;
        Thread thread = new Thread() {
            @Override
            public void run() {
                ServerAPI server = new ServerAPI();

                result = server.sendWhichit(obj);
                myHandler.post(new SendWhichitRunnable());
            }
        };
        thread.start();
    }

    /**
     * Written by the upload thread and read on the main thread after the post.
     */
    private SendWhichitResponse result;

    /**
     * Only a "Success" result sets newWhichit. A "Failed" send goes on in the service, with its
     * notifications, and leaves the cover shown; any other outcome takes the cover down, says so
     * in a toast and leaves the screen open.
     */
    class SendWhichitRunnable implements Runnable {
        public void run() {
            if (result != null) {
                if (result.Result != null) {
                    if (result.Result.equals("Success")) {
                        newWhichit = result.NewWhichit;
                        // A null imageUri means the composed image is not saved yet; since
                        // newWhichit is now set, the save callback will finish instead.
                        if (imageUri != null) {
                            completeSendToMessenger(imageUri);
                        }
                    } else if (result.Result.equals("Failed")) {
                        // The service uploads it again in the background, with its notifications.
                        startService(new Intent(mContext, ReSendWhichitService.class).putExtra("WHICHIT", send_whichit));
                    }
                }
            }
            // For example, no reply (result null) or an unknown Result string takes the cover down
            // and shows the network error toast, while "Success" and "Failed" show no toast.
            if (newWhichit == null && (result == null || !"Failed".equals(result.Result))) {
                rl_cover.setVisibility(View.GONE);
                Toast.makeText(mContext, getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }

        }
    }


}
