/*
 * Shows one coupon on its own screen, using values carried in an Intent. buildFromCoupon copies
 * fields of a CouponResponse into extras under the K_ keys. onCreate inflates the layout, reads
 * those extras back into String fields, looks up the views and fills them, so readIntentData and
 * readViews must both run before fillData. Tapping the layout closes the screen, and
 * onOpenFinePrints shows or hides the fine-print group, whose open state is kept in
 * isFinePrintOpen.
 */
package com.minodex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.minodex.Constant;
import com.minodex.R;
import com.minodex.Server.Recieve.CouponResponse;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.CircleTransform;
import com.minodex.Utils.DateTimeParse;
import com.minodex.Utils.WhBaseActivity;

import java.util.ArrayList;

public class CouponDisplayActvity extends WhBaseActivity {

    /**
     * Extra keys shared by buildFromCoupon, which writes them, and readIntentData, which reads
     * them; changing one side's string alone leaves that field null on this screen.
     */
    private static final String K_COUPON_PIC_URL = "coupon_image_url";
    private static final String K_USER_PIC_URL = "user_pic_url";
    private static final String K_USER_NAME = "user_name";
    private static final String K_VALIDITY = "validity";
    private static final String K_FINE_PRINTS = "fine_prints";
    private static final String K_DESCRIPTION = "description";
    private static final String K_OFFER = "offer";
    private static final String K_CODE = "code";

    private Picasso picasso;
    private CircleTransform ct;
    private ImageView ivUserImage;
    private ImageView ivCouponImage;
    private TextView tvFinePrints;
    private TextView tvUserName;
    private TextView tvDescription;
    private TextView tvValidity;
    private TextView tvOffer;
    private TextView tvCode;

    private String couponPicUrl;
    private String userPicUrl;
    private String userName;
    private String finePrints;
    private String description;
    private String validity;
    private String offer;
    private String code;

    /**
     * The fine-print text, its header and its separator, which onOpenFinePrints shows or hides
     * together.
     */
    private ArrayList<View> finePrintViews;

    /**
     * Whether the fine-print group is showing; fillData sets it to false and each onOpenFinePrints
     * call flips it.
     */
    private boolean isFinePrintOpen;

    /**
     * Creator must be non-null, because its FullName and small-size profile picture URL are read
     * here; the expiration date is stored unformatted and is formatted later in fillData.
     */
    public static Intent buildFromCoupon(Context context, CouponResponse couponToDisplay) {
        Intent newIntent = new Intent(context, CouponDisplayActvity.class);

        newIntent.putExtra(K_DESCRIPTION, couponToDisplay.Description);
        newIntent.putExtra(K_FINE_PRINTS, couponToDisplay.FinePrints);
        newIntent.putExtra(K_USER_NAME, couponToDisplay.Creator.FullName);
        newIntent.putExtra(K_USER_PIC_URL, couponToDisplay.Creator.GetProfilePicUrl(Constant.ImageSize.small));
        newIntent.putExtra(K_VALIDITY, couponToDisplay.ExpirationDate);
        newIntent.putExtra(K_COUPON_PIC_URL, couponToDisplay.CdnSmallCouponImageUrl);
        newIntent.putExtra(K_OFFER, couponToDisplay.Offer);
        newIntent.putExtra(K_CODE, couponToDisplay.Code);

        return newIntent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coupon_display_actvity);
        // The order matters: fillData needs both the String fields set by readIntentData and the
        // views found by readViews.
        readIntentData();
        readViews();
        fillData();
    }

    /**
     * Public and taking a View, the signature a layout onClick handler needs; it ends the activity
     * and returns to whatever launched it.
     */
    public void OnLayoutTap(View v) {
        finish();
    }

    private void fillData() {
        // Reuses the Picasso instance held by the application object; the cast only works while
        // the app's Application class is ApplicationHolder.
        picasso = ((ApplicationHolder)getApplicationContext()).picasso;
        ct = new CircleTransform(R.color.gray, 2);

        // Replaces the raw expiration string with DateTimeParse's result, which is then shown
        // after "Valid until ".
        validity = DateTimeParse.getDateFromString(validity);

        tvValidity.setText("Valid until " + this.validity);

        // Only the user picture goes through the circle transform; the coupon picture is loaded as
        // is.
        picasso.load(userPicUrl).transform(ct).into(ivUserImage);
        picasso.load(couponPicUrl).into(ivCouponImage);
        tvUserName.setText(userName);
        tvDescription.setText(description);
        tvOffer.setText(offer);
        // A null or empty code hides the code view instead of showing blank text.
        if (code != null && code.length() > 0) {
            tvCode.setText(code);
        } else {
            tvCode.setVisibility(View.GONE);
        }

        // With no fine prints, the whole finePrintsLinkView is hidden rather than the text being
        // left empty.
        if (finePrints != null && finePrints.length() > 0) {
            tvFinePrints.setText(finePrints);
        } else {
            findViewById(R.id.finePrintsLinkView).setVisibility(View.GONE);
        }

        tvValidity.setText("Valid until " + validity);

        // Starts closed, so the first onOpenFinePrints call switches the group to VISIBLE.
        isFinePrintOpen = false;
    }

    private void readViews() {
        ivUserImage = (ImageView) findViewById(R.id.userImageView);
        ivCouponImage = (ImageView) findViewById(R.id.couponImageView);
        ivUserImage = (ImageView) findViewById(R.id.userImageView);
        tvUserName = (TextView) findViewById(R.id.userNameTextView);
        tvFinePrints = (TextView) findViewById(R.id.finePrintTextView);
        tvOffer = (TextView) findViewById(R.id.offerTextView);
        tvCode = (TextView) findViewById(R.id.codeTextView);
        tvDescription = (TextView) findViewById(R.id.descriptionTextView);
        tvValidity = (TextView) findViewById(R.id.validityTextView);

        // The three views are kept in one list so the toggle can set the same visibility on each
        // of them.
        finePrintViews = new ArrayList<>();
        finePrintViews.add(tvFinePrints);
        finePrintViews.add(findViewById(R.id.finePrintHeader));
        finePrintViews.add(findViewById(R.id.finePrintSeperator));
    }

    /**
     * Bundle.getString gives null for a missing key, and with no extras at all every field stays
     * null; fillData guards code and finePrints against this.
     */
    private void readIntentData() {
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            description = bundle.getString(K_DESCRIPTION);
            finePrints = bundle.getString(K_FINE_PRINTS);
            validity = bundle.getString(K_VALIDITY);
            userName = bundle.getString(K_USER_NAME);
            userPicUrl = bundle.getString(K_USER_PIC_URL);
            couponPicUrl = bundle.getString(K_COUPON_PIC_URL);
            offer = bundle.getString(K_OFFER);
            code = bundle.getString(K_CODE);
        }
    }

    /**
     * Flips the state and then applies it to every view in the list. For example, the first tap
     * after fillData sets the state to true and makes all three views VISIBLE; the next tap sets
     * them to GONE, so they take no layout space.
     */
    public void onOpenFinePrints(View v) {
        isFinePrintOpen = !isFinePrintOpen;

        int visibilty = isFinePrintOpen ?  View.VISIBLE : View.GONE;
        for (int i = 0; i < finePrintViews.size(); i++) {
            finePrintViews.get(i).setVisibility(visibilty);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.coupon_display_actvity, menu);
        return true;
    }

    /**
     * action_settings is consumed with no action; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
