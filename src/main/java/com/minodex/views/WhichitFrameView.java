/*
 * Shows one voting option (a Frame) inside a larger voting view and keeps its vote share,
 * selection marker and coupon button current. The owner calls setFrame to bind the frame, load its
 * small image and compute its percentage, then calls updateVoteForFrame as results change. Taps on
 * the image, vote and coupon buttons go to the IWhichitView owner; the info button flips this view
 * around its Y axis to reveal an overlay whose link button reports the visit to the server and
 * opens the source URL. Every handler reads frame, so setFrame must run before any click or
 * update.
 */
package com.minodex.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Picasso;
import com.minodex.Constant;
import com.minodex.R;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Recieve.Whichit.Frame;
import com.minodex.Server.Send.VoteObj;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.AnalyticTracking;
import com.minodex.Utils.ApplicationHolder;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WhichitFrameView extends RelativeLayout implements View.OnClickListener {

    private final static int SELECTED_PHOTO = R.drawable.selected_photo;
    private final static int UNSELECTED_PHOTO = R.drawable.unselected_photo;

    /**
     * Duration in milliseconds of the reveal animation; hiding uses half of it, 300 ms.
     */
    private static final int SHOW_INFO_ANIMATION_DURATION = 600;
    public ImageView imageView;
    private ImageView imageViewInner;
    public ImageView moreInfoButton;
    private RelativeLayout moreInfoLayout;
    private ImageButton viewLinkMoreInfoButton;
    private ImageView voteButton;
    private TextView percentageText;
    private ImageView couponButton;
    private ImageView bottomTriangle, topTriangle;
    /**
     * Rounded vote share from calculatePercentage, shown as text followed by a percent sign.
     */
    private int percentage;
    /**
     * Whether the user's vote is on this frame; updateVoteForFrame compares the old value with the
     * new one to choose which transition to play.
     */
    private boolean isSelected;
    private Picasso picasso;
    private Frame frame;
    private IWhichitView parentWhichit;
    private String whichitID;
    /**
     * Whether the share is shown; once updateVoteForFrame has run it is always true.
     */
    private boolean showPercentage;

    private static final int defaultPlaceholderID = R.drawable.placeholder_upload_explore;


    public WhichitFrameView(Context context) {
        super(context);
        init(null, 0);
    }

    public WhichitFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public WhichitFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }


    /**
     * The context must be an Activity, because its layout inflater is taken from it, and the
     * application context must be an ApplicationHolder. Inflation attaches the layout to this
     * view, so the child lookups below search this view's own children. In a layout editor
     * preview, inflation and the Picasso lookup are skipped.
     */
    private void init(AttributeSet attrs, int defStyle) {
        if (!isInEditMode()) {
            picasso = ((ApplicationHolder) this.getContext().getApplicationContext()).picasso;
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            inflater.inflate(R.layout.whichit_frame_view_layout, this, true);
        }

        imageView = (ImageView) findViewById(R.id.iv_frame_image);
        imageViewInner = (ImageView) findViewById(R.id.iv_frame_image);
        moreInfoButton = (ImageView) findViewById(R.id.iv_more_info);
        viewLinkMoreInfoButton = (ImageButton) findViewById(R.id.ib_more_info);
        moreInfoLayout = (RelativeLayout) findViewById(R.id.rl_more_info_layout);
        voteButton = (ImageView) findViewById(R.id.iv_vote);
        percentageText = (TextView) findViewById(R.id.tv_percentage);
        bottomTriangle = (ImageView) findViewById(R.id.iv_bottom_triangle);
        topTriangle = (ImageView) findViewById(R.id.iv_top_triangle);
        couponButton = (ImageView) findViewById(R.id.iv_coupon);

        // All six children report to the single onClick below, which tells them apart by view id.
        moreInfoButton.setOnClickListener(this);
        moreInfoLayout.setOnClickListener(this);
        viewLinkMoreInfoButton.setOnClickListener(this);
        imageView.setOnClickListener(this);
        voteButton.setOnClickListener(this);
        couponButton.setOnClickListener(this);

        // The overlay is forced to fill the whole frame, whatever size the layout file gives it.
        RelativeLayout.LayoutParams matchParents = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        moreInfoLayout.setLayoutParams(matchParents);

    }

    /**
     * Binds a frame and its display state. Views may be reused for other frames, so every visible
     * element is reset here rather than only in init.
     */
    public void setFrame(Frame newFrame, String newWhichitID, boolean showPercentage, boolean isSelected, int totalVoters,
                         IWhichitView parentWhichitView) {
        parentWhichit = parentWhichitView;
        frame = newFrame;
        this.isSelected = isSelected;
        this.whichitID = newWhichitID;
        this.showPercentage = showPercentage;

        this.isSelected = isSelected;
        // The cast drops any fraction of the stored double vote count before the share is
        // computed.
        percentage = calculatePercentage((int) frame.TotalVotesForFrame, totalVoters);
        // A source below 2 that still has a SourceUrl is promoted to 2, so the web-style link
        // button applies to it. This changes the shared Frame object itself, not just this view.
        frame.FrameInputSource = (frame.FrameInputSource < 2 && frame.SourceUrl != null) ? 2 : frame.FrameInputSource;
        picasso
                .load(frame.GetImageUrl(Constant.ImageSize.small))
                .placeholder(defaultPlaceholderID)
                .into(imageView);

        // The info button appears only when the frame has a SourceUrl.
        moreInfoButton.setVisibility(isMoreInfoActive() ? VISIBLE : GONE);
        if (isMoreInfoActive()) {
            ViewHelper.setAlpha(moreInfoButton, 1);
            // showMoreInfo leaves rotationY at 360 and the button alpha at 0. The animator starts
            // from the current value, so without this reset a rebound view would not turn on its
            // next reveal, because it would animate from 360 to 360.
            ViewHelper.setRotationY(this, 0);
            // Source 2 gets the web link button style; any other source with a URL gets the
            // Instagram style.
            int btnImage = (frame.FrameInputSource == 2 ? R.drawable.more_info_web_button_selector : R.drawable.more_info_instagram_button_selector);
            viewLinkMoreInfoButton.setImageResource(btnImage);
        }
        // The overlay always starts hidden after a rebind.
        moreInfoLayout.setVisibility(GONE);

        percentageText.setText(percentage + "%");
        // The coupon shows only when all three hold: this frame is selected, shares are visible
        // and the source value is 4.
        couponButton.setVisibility(isSelected && showPercentage && isCoupon() ? VISIBLE : GONE);

        changePercentageVisibilty();

    }

    private boolean isMoreInfoActive() {
        return frame.SourceUrl != null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the image starts fetching the large image into Picasso's cache and tells
            // the owner which frame was tapped.
            case R.id.iv_frame_image:

                //Prefetch a larger version of the image
                picasso
                        .load(frame.GetImageUrl(Constant.ImageSize.large))
                        .fetch();

                parentWhichit.ImageClicked(frame.FrameID);

                break;
            case R.id.rl_more_info_layout:
                hideMoreInfo();
                break;
            case R.id.ib_more_info:
                navigateMoreInfo();
                break;
            case R.id.iv_more_info:
                showMoreInfo();
                break;
            case R.id.iv_vote:
                parentWhichit.VotedOnFrame(frame.FrameID);
                break;

            case R.id.iv_coupon:
                parentWhichit.CouponClicked(frame.FrameID);
        }

    }

    /**
     * The overlay is made visible and set transparent at once, so it fades in instead of
     * appearing. One full turn of the whole view, from 0 to 360 degrees, runs together with the
     * cross-fade of the overlay and the info button over 600 ms. End and cancel both set the final
     * visibility, so an interrupted animation still leaves the overlay shown and the button gone.
     */
    private void showMoreInfo() {
        moreInfoLayout.setVisibility(VISIBLE);
        ViewHelper.setAlpha(moreInfoLayout, 0);

        AnimatorSet showSet = new AnimatorSet();
        showSet.play(ObjectAnimator.ofFloat(this, "rotationY", 360))
                .with(ObjectAnimator.ofFloat(moreInfoLayout, "alpha", 0, 1))
                .with(ObjectAnimator.ofFloat(moreInfoButton, "alpha", 1, 0));

        showSet.setDuration(SHOW_INFO_ANIMATION_DURATION);
        showSet.setInterpolator(new DecelerateInterpolator());
        showSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                moreInfoLayout.setVisibility(VISIBLE);
                moreInfoButton.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                moreInfoLayout.setVisibility(VISIBLE);
                moreInfoButton.setVisibility(GONE);
            }
        });
        showSet.start();

    }

    /**
     * The button is made visible first so that its fade-in can be seen. The turn runs back from
     * 360 to 0 over 300 ms. The overlay is set to GONE on end or cancel, so it no longer takes
     * taps on the frame.
     */
    private void hideMoreInfo() {

        moreInfoButton.setVisibility(VISIBLE);
        AnimatorSet hideSet = new AnimatorSet();
        hideSet.play(ObjectAnimator.ofFloat(this, "rotationY", 0))
                .with(ObjectAnimator.ofFloat(moreInfoLayout, "alpha", 1, 0))
                .with(ObjectAnimator.ofFloat(moreInfoButton, "alpha", 0, 1));
        hideSet.setDuration(SHOW_INFO_ANIMATION_DURATION / 2);
        hideSet.setInterpolator(new DecelerateInterpolator());
        hideSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                moreInfoLayout.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                moreInfoLayout.setVisibility(GONE);
            }
        });
        hideSet.start();


    }

    /**
     * The analytics label ends with the source number, so a web frame logs "More Info Link 2".
     */
    private void navigateMoreInfo() {
        AnalyticTracking.getInstance().sendEvent("ui_action",
                "bt_click", "More Info Link " + frame.FrameInputSource, null);


        String userID = ((ApplicationHolder) getContext().getApplicationContext()).getUserID();
        String token = ((ApplicationHolder) getContext().getApplicationContext()).getUserToken();

        // A VoteObj carries the user credentials with the frame and poll ids to record that the
        // link was opened. The request is asynchronous and its result is not used, so the browser
        // opens without waiting for it.
        VoteObj viewLinkInfo = new VoteObj();
        viewLinkInfo.UserID = userID;
        viewLinkInfo.Token = token;
        viewLinkInfo.FrameID = frame.FrameID;
        viewLinkInfo.WhichitID = whichitID;

        ServerAPI.getInstance().whichitService.viewFrameLink(viewLinkInfo, new Callback<DefaultResult>() {
            @Override
            public void success(DefaultResult defaultResult, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

        Uri webpage = Uri.parse(frame.SourceUrl.contains("http") ? frame.SourceUrl : "http://" + frame.SourceUrl);
        Intent openLink = new Intent(Intent.ACTION_VIEW, webpage);
        // The link only opens when some app can handle the intent, which avoids
        // ActivityNotFoundException.
        if (openLink.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(openLink);
        }
    }


    /**
     * Writes the new count back to the shared Frame, recomputes the share and turns on percentage
     * display.
     */
    public void updateVoteForFrame(int totalVoters, double totalVotesForFrame, boolean inIsSelected) {
        frame.TotalVotesForFrame = totalVotesForFrame;
        percentage = calculatePercentage((int) totalVotesForFrame, totalVoters);
        percentageText.setText(percentage + "%");
        percentageText.invalidate();
        showPercentage = true;

        // The branches compare the stored selection with the new one. If neither is selected, none
        // of them runs and only the refresh below applies.
        if (isSelected && inIsSelected) {
            //Already selected, the selection state stays as it is
            return;
        } else if (!isSelected && inIsSelected) {
            //User has just selected this frame
            voteButton.setImageResource(SELECTED_PHOTO);
            if (isCoupon()) {
                couponButton.setVisibility(VISIBLE);
                YoYo.with(Techniques.BounceInDown).duration(500).playOn(couponButton);
            }
        } else if (isSelected && !inIsSelected) {
            // The frame lost the user's vote, so its marker and any coupon are taken away.
            voteButton.setImageResource(UNSELECTED_PHOTO);
            if (isCoupon()) {
                couponButton.setVisibility(GONE);
                YoYo.with(Techniques.SlideOutDown).duration(100).playOn(couponButton);
            }
        }

        // Stored only after the branches, because they need the old value.
        isSelected = inIsSelected;
        changePercentageVisibilty();
        invalidate();

    }

    /**
     * The percentage text and bottom triangle follow showPercentage; the top triangle and the vote
     * button image follow isSelected.
     */
    private void changePercentageVisibilty() {
        int percentageVisibilty = showPercentage ? VISIBLE : GONE;
        int selectedVisibility = isSelected ? VISIBLE : GONE;
        int voteButtonImage = isSelected ? SELECTED_PHOTO : UNSELECTED_PHOTO;

        percentageText.setVisibility(percentageVisibilty);

        bottomTriangle.setVisibility(percentageVisibilty);
        topTriangle.setVisibility(selectedVisibility);
        voteButton.setImageResource(voteButtonImage);
    }

    /**
     * A FrameInputSource of 4 marks a frame that offers a coupon.
     */
    private boolean isCoupon() {
        return frame.FrameInputSource == 4;
    }

    /**
     * One vote of 8 voters is 12.5, which rounds to 13; 1 of 4 gives 25.
     */
    private int calculatePercentage(int votersForFrame, int totalVoters){
        int percentage = 0;
        if (totalVoters > 0) {
            // The division is done in float, so Math.round rounds: 2 votes of 3 voters gives 67.
            // With no voters the result stays 0 rather than dividing by zero.
            percentage = Math.round((votersForFrame * 100f) / totalVoters);
        }
        return percentage;
    }

}
