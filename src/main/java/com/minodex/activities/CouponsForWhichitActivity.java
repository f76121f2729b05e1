/*
 * Shows the coupons tied to one whichit in a swipeable pager, under the cover and profile pictures
 * passed in the launching intent. onCreate reads the extras, loads the images, builds the page
 * listener and the save callback, then registers on the EventBus and posts a request whose reply
 * arrives in onEvent. onEvent fills couponsData, builds the adapter, reveals the pager, indicator
 * and buttons, and jumps to the coupon whose frame matches the passed frame ID. The button
 * handlers act on the coupon at the pager's current index. The save handler flips that coupon's
 * flag at once, and the shared callback turns it back if the server refuses.
 */
package com.minodex.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.viewpagerindicator.CirclePageIndicator;
import com.minodex.R;
import com.minodex.Server.Events.DataRecivedEvent;
import com.minodex.Server.Events.GetCouponsForWhichitEvent;
import com.minodex.Server.Recieve.CouponResponse;
import com.minodex.Server.Recieve.CouponsForEntity;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Send.CouponActionRequest;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.CircleTransform;
import com.minodex.Utils.CouponActions;
import com.minodex.Utils.DateTimeParse;
import com.minodex.Utils.WhBaseActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CouponsForWhichitActivity extends WhBaseActivity {

	/**
	 * Intent extra keys read in onCreate: the cover and profile picture URLs, the whichit ID, and
	 * the frame ID of the coupon the pager should open on.
	 */
	public final static String K_COVER_IMAGE_EXTRA = "cover_image_extra";
	public final static String K_WHICHIT_EXTRA = "whichit_extra";
	public final static String K_USER_IMAGE_EXTRA = "user_image_extra";
    public final static String K_FRAME_EXTRA = "frame_extra";

    private ImageView ivCover;
	private ImageView ivUserProfile;

	private String userCoverPicUrl;
   	private String whichitID;
	private String userProfilePicUrl;
    private String selectedFrameID;
	
	private ViewPager viewPager; 
	private LinearLayout couponButtons;
	private ImageButton couponSaveButton;
	private TextView tvSavedMessage;
	private Context mContext;
	
	private CirclePageIndicator pageIndicator;

    private Callback<DefaultResult> actionCallback;
    /** The coupon of the last save or remove sent, which actionCallback turns back on failure. */
    private CouponResponse actionCoupon;

    /**
     * Set by onEvent once the reply arrives; the button handlers and onPageSelected all index its
     * Coupons list by pager position.
     */
    private CouponsForEntity couponsData;
	/**
	 * Request ID of the coupons request posted in onCreate; onEvent acts only on replies carrying
	 * it.
	 */
	private String dataRequestId;

	private CouponPagerAdapter adapter;
	private ViewPager.OnPageChangeListener pageChangeListener;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupons_for_whichit);
		
		mContext = this;
        Bundle extras = getIntent().getExtras();

        userCoverPicUrl = extras.getString(K_COVER_IMAGE_EXTRA);
        whichitID = extras.getString(K_WHICHIT_EXTRA);
        userProfilePicUrl = extras.getString(K_USER_IMAGE_EXTRA);
        selectedFrameID = extras.getString(K_FRAME_EXTRA);

        // saving views for later
        ivCover = (ImageView)findViewById(R.id.coverImageView);
		ivUserProfile = (ImageView)findViewById(R.id.userImageViewCoupons);
		viewPager = (ViewPager) findViewById(R.id.pager);
		couponButtons = (LinearLayout) findViewById(R.id.couponTabButtons);
		couponSaveButton = (ImageButton) findViewById(R.id.couponSaveButton);
		tvSavedMessage = (TextView) findViewById(R.id.savedTextView);
		
		// loading images
		((ApplicationHolder)getApplicationContext()).picasso.load(userCoverPicUrl)
						.placeholder(R.drawable.cover_android).into(ivCover);
		((ApplicationHolder)getApplicationContext()).picasso.load(userProfilePicUrl)
						.placeholder(R.drawable.user_avatar).transform(new CircleTransform()).into(ivUserProfile);

		setupPageListener();
		
		// The flag and button icon were already changed locally before the request goes out; a
		// refused or failed save or remove turns them back and shows the network error.
		actionCallback =  new Callback<DefaultResult>() {
			
			@Override
			public void success(DefaultResult defaultResult, Response response) {
				// A reply that is missing, or whose Result is not "Success", is handled the same
				// way as a network failure.
				if (defaultResult == null || !"Success".equals(defaultResult.Result)) {
					failure(null);
				}
			}
			
			@Override
			public void failure(RetrofitError error) {
				// Flip the flag back, then redraw the icon for the page now shown, which need not
				// be the reverted coupon's page if the user has swiped since.
				actionCoupon.IsSavedByUser = !actionCoupon.IsSavedByUser;
				pageChangeListener.onPageSelected(viewPager.getCurrentItem());
				Toast.makeText(mContext, getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}
		};
		
		// load data from the server
		EventBus.getDefault().register(this);
		
		GetCouponsForWhichitEvent event = new GetCouponsForWhichitEvent();
		event.whichitID = whichitID;
		// The ID is kept so onEvent can pick out this reply; a whichitID of "42" gives
		// "coupons_42".
		dataRequestId = event.requestID = "coupons_" + whichitID;
		
		EventBus.getDefault().post(event);
		
	}
	
	
	public void OnCouponSave(View v) {
		// saving or unsaving a coupon
		
		int currentCouponIdx = viewPager.getCurrentItem();
		// The button row is shown only after coupons load, so couponsData is set by the time this
		// runs.
		CouponResponse currentCoupon = couponsData.Coupons.get(currentCouponIdx);
		
		// change UI state
		currentCoupon.IsSavedByUser = !currentCoupon.IsSavedByUser;
		int savedButtonRsrc;
		if (currentCoupon.IsSavedByUser)
			savedButtonRsrc = R.drawable.coupon_saved_button_selector;
		else
			savedButtonRsrc = R.drawable.coupon_save_button_selector;
		
		couponSaveButton.setImageResource(savedButtonRsrc);
				
		// sending save\remove coupon to server
		CouponActionRequest request = new CouponActionRequest();
		request.CouponID = currentCoupon.CouponID;
        request.Token = currentUserToken;
        request.UserID = currentUserID;
        // Only the latest coupon is remembered, so a second tap before the first reply arrives
        // replaces it.
        actionCoupon = currentCoupon;
		if (currentCoupon.IsSavedByUser)
			ServerAPI.getInstance().whichitService.saveCouponFromUser(request, actionCallback);
		else
			ServerAPI.getInstance().whichitService.removeCouponFromUser(request, actionCallback);
		
		
		// animate message
		if (currentCoupon.IsSavedByUser) {
			
			// The message starts its own height above its parent's top, so a 40 px message starts
			// at y = -40, fully transparent. It then slides back to its layout position while
			// fading in over 300 ms, and it is hidden again 3 seconds later.
			float positionTo = - (float)tvSavedMessage.getHeight() * 1.0f;
			ViewHelper.setY(tvSavedMessage, positionTo);
			ViewHelper.setAlpha(tvSavedMessage, 0.0f);
			ViewPropertyAnimator.animate(tvSavedMessage).translationY(0.0f).alpha(1.0f).setDuration(300).start();
			
			tvSavedMessage.setVisibility(View.VISIBLE);
			tvSavedMessage.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					tvSavedMessage.setVisibility(View.INVISIBLE);
					
				}
			}, 3000);
		}
		
	}
	
	/**
	 * Share and display act on the coupon at the pager's current index, as OnCouponSave does.
	 */
	public void OnCouponShare(View v) {
		int currentCouponIdx = viewPager.getCurrentItem();
		CouponResponse currentCoupon = couponsData.Coupons.get(currentCouponIdx);
		
		CouponActions.ShareCoupon(mContext, currentCoupon);
	}
	
	public void OnCouponDisplay(View v) {
		int currentCouponIdx = viewPager.getCurrentItem();
		CouponResponse currentCoupon = couponsData.Coupons.get(currentCouponIdx);

        CouponActions.DisplayCoupon(mContext, currentCoupon);
	}
	
	
	
	// ===================================================================
	
	private void setupPageListener() {
		// Keeps the save button icon in step with the saved flag of the coupon at the given
		// position; it is also called directly after the data loads and after a failed action.
		pageChangeListener = new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// update user button
				
				CouponResponse pageCoupon = couponsData.Coupons.get(position);
				int savedButtonRsrc;
				if (pageCoupon.IsSavedByUser)
					savedButtonRsrc = R.drawable.coupon_saved_button_selector;
				else
					savedButtonRsrc = R.drawable.coupon_save_button_selector;
				
				couponSaveButton.setImageResource(savedButtonRsrc);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		};
	}
	
	public void onEvent(final DataRecivedEvent event) {
		if (event.requestID == dataRequestId) {
			// The UI work is posted to the main thread, since the event may be delivered on
			// another thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					findViewById(R.id.progressBar).setVisibility(View.GONE);			
					
					pageIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
					// The indicator passes page changes on to pageChangeListener, so the save icon
					// follows swipes.
					pageIndicator.setOnPageChangeListener(pageChangeListener);
					
					// Assumes this reply carries a CouponsForEntity. Without one, or without its
					// list (a failed request), no page and no buttons are shown.
					couponsData = (CouponsForEntity) event.data;
					if (couponsData == null || couponsData.Coupons == null) {
						return;
					}
					
				    adapter = new CouponPagerAdapter(couponsData.Coupons, mContext);
				    
					viewPager.setAdapter(adapter);
					// A limit equal to the coupon count keeps each page's view in place once it is
					// created.
					viewPager.setOffscreenPageLimit(couponsData.Coupons.size());
					viewPager.setVisibility(View.VISIBLE);
					
					pageIndicator.setViewPager(viewPager);
					pageIndicator.setVisibility(View.VISIBLE);

					// The button row becomes visible only here, once couponsData exists, which is
					// what the button handlers rely on.
					couponButtons.setVisibility(View.VISIBLE);

                    // scroll to selected coupon
                    if (couponsData != null && couponsData.Coupons != null) {
                        int couponIndexToShow = -1;
                        int couponIndex = 0;
                        // This is a linear search for the first coupon whose FrameID equals
                        // selectedFrameID, ignoring case, and the loop stops once a match is
                        // found. With FrameIDs "a", "B", "c" and a selected ID of "b", index 1 is
                        // chosen. With no match, the pager stays on page 0.
                        while (couponIndex < couponsData.Coupons.size() && couponIndexToShow == -1) {
                            CouponResponse coupon = couponsData.Coupons.get(couponIndex);

                            if (coupon.FrameID.compareToIgnoreCase(selectedFrameID) == 0)
                                couponIndexToShow = couponIndex;
                            else
                                couponIndexToShow = -1;
                            couponIndex++;
                        }

                        if (couponIndexToShow != -1)
                            viewPager.setCurrentItem(couponIndexToShow, true);
                        // The first page shown gets its save icon too; onPageSelected comes only
                        // with a change of page.
                        if (couponsData.Coupons.size() > 0)
                            pageChangeListener.onPageSelected(viewPager.getCurrentItem());
                    }
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops the EventBus from holding or calling this activity after it is
		// destroyed.
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.coupons_for_whichit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// ===========================================================
	
	private class CouponPagerAdapter extends PagerAdapter {

		/**
		 * This is the same list object as couponsData.Coupons; a null list gives zero pages.
		 */
		private ArrayList<CouponResponse> mCoupons;
		private Context mContext;
		
		public CouponPagerAdapter(ArrayList<CouponResponse> coupons, Context context) {
			mCoupons = coupons;
			mContext = context;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public int getCount() {
			return mCoupons != null ? mCoupons.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// Each page's key is its own root view, as instantiateItem returns it.
			return view == (View)o;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Builds one page from the offer, the text "Valid until" plus the expiration date
			// formatted by DateTimeParse, the description, and the small coupon image loaded by
			// the shared Picasso instance. The view is then added to the pager and returned as its
			// key.
			View v = LayoutInflater.from(mContext).inflate(R.layout.coupon_tab, null);
			
			CouponResponse coupon = mCoupons.get(position); 
			String validityDate = DateTimeParse.getDateFromString(coupon.ExpirationDate);
			
			((TextView)v.findViewById(R.id.offreTextView)).setText(coupon.Offer);
			((TextView)v.findViewById(R.id.validTextView)).setText("Valid until " + validityDate);
			((TextView)v.findViewById(R.id.descriptiontextView)).setText(coupon.Description);
			
			ImageView couponImage = (ImageView)v.findViewById(R.id.couponImageView);
			((ApplicationHolder)mContext.getApplicationContext()).picasso.load(coupon.CdnSmallCouponImageUrl).into(couponImage);
			
			container.addView(v);
			return v;
		}
		
		
	}
	
	
}
