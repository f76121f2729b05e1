/*
 * Shows one image option of a whichit: it loads the picture, shows the vote percentage and whether
 * this option is selected, flips over to reveal a more-info panel, and reports taps back to the
 * parent IWhichitView. init inflates the layout and wires the children's clicks to onClick.
 * Touches on the image go through a GestureDetector: a single tap becomes ImageClicked, and a
 * double tap becomes VotedOnFrame plus a pop-in, pop-out vote animation. setFrame has to run
 * before any click, gesture or update, because those paths read frame and parentWhichit.
 * updateVoteForFrame later refreshes the percentage and selection from new vote counts.
 */
package com.minodex.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;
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
import com.minodex.Utils.UrlToView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings("UnusedDeclaration")
public class WhichitFrameView2 extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {

    /**
     * Receives image taps, votes and coupon taps; set on each setFrame.
     */
    private IWhichitView parentWhichit;
    /**
     * Holds the passed object itself, so setFrame's rewrite of FrameInputSource and
     * updateVoteForFrame's write of TotalVotesForFrame change it for every holder.
     */
    private Frame frame;
    public ImageView moreInfoButton;
    private ImageButton viewLinkMoreInfoButton;
    public SimpleDraweeView imageView;
    private RelativeLayout moreInfoLayout;
    /**
     * Whether this option is the user's vote; it drives the top triangle, the vote button image
     * and whether the coupon button can show.
     */
    private boolean isSelected;
    private TextView percentageText;
    private ImageView voteButton;
    private GestureDetector gestureDetector;
    private View voteArea;
    private ImageView voteAnimationView;
    /**
     * True from the start of animateVote until animateVoteOff ends or is cancelled; double taps in
     * that window still vote but send no analytics event.
     */
    private boolean onAnimation = false;

    private static final int UNSELECTED_PHOTO = R.drawable.unselected_photo;
    private static final int SELECTED_PHOTO = R.drawable.selected_photo;

    /**
     * Shows the percentage text and bottom triangle; updateVoteForFrame sets it to true.
     */
    private boolean showPercentage;
    private String whichitID;

    private ImageView topTriangle;
    private ImageView bottomTriangle;
    private ImageView couponButton;

    private int percentage;
    private Picasso picasso;

    private static final int defaultPlaceholderID = R.drawable.placeholder_upload_explore;

    /**
     * Stays null until the image postprocessor in setFrame has run.
     */
    public Bitmap currentBitmap;

    /**
     * Milliseconds for the flip that shows more info; hiding uses half of it, 300.
     */
    private static final int SHOW_INFO_ANIMATION_DURATION = 600;

    public WhichitFrameView2(Context context) {
        super(context);
        init(null, 0);
    }

    public WhichitFrameView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public WhichitFrameView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * In the layout editor the layout is not inflated, so the lookups below find nothing there.
     */
    private void init(AttributeSet attrs, int defStyle) {

        if(!isInEditMode()) {

            // At runtime the context must be an Activity, or this cast throws.
            Activity activity = (Activity) this.getContext();
            LayoutInflater mInflater = activity.getLayoutInflater();
            mInflater.inflate(R.layout.whichit_frame_view_layout2, this, true);
        }

        imageView = (SimpleDraweeView) this.findViewById(R.id.iv_frame_image);
        moreInfoButton = (ImageView) this.findViewById(R.id.iv_more_info);
        viewLinkMoreInfoButton = (ImageButton) this.findViewById(R.id.ib_more_info);
        moreInfoLayout = (RelativeLayout) this.findViewById(R.id.rl_more_info_layout);
        voteButton = (ImageView) this.findViewById(R.id.iv_vote);
        voteArea = this.findViewById(R.id.v_vote_area);
        percentageText = (TextView) this.findViewById(R.id.tv_percentage);
        bottomTriangle = (ImageView) this.findViewById(R.id.iv_bottom_triangle);
        topTriangle = (ImageView) this.findViewById(R.id.iv_top_triangle);
        couponButton = (ImageView) this.findViewById(R.id.iv_coupon);
        voteAnimationView = (ImageView) this.findViewById(R.id.iv_vote_animation);

        moreInfoButton.setOnClickListener(this);
        moreInfoLayout.setOnClickListener(this);
        viewLinkMoreInfoButton.setOnClickListener(this);
        imageView.setOnClickListener(this);
        // Image taps reach ImageClicked through the gesture detector in onTouch.
        imageView.setOnTouchListener(this);
        voteButton.setOnClickListener(this);
        voteArea.setOnClickListener(this);

        couponButton.setOnClickListener(this);

        // Makes the panel fill the whole frame, so when shown it covers the image and catches the
        // tap that hides it.
        moreInfoLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        gestureDetector = new GestureDetector(this.getContext(), new FrameGestureListener());
    }

    /**
     * Binds a frame and resets all visible state, so a reused view starts face up with the panel
     * hidden; totalVoters is the denominator for the percentage.
     */
    public void setFrame(Frame newFrame, String newWhichitID, boolean showPercentage, boolean isSelected, int totalVoters, IWhichitView parentWhichitView) {

        this.parentWhichit = parentWhichitView;
        this.frame = newFrame;
        this.isSelected = isSelected;
        this.whichitID = newWhichitID;
        this.showPercentage = showPercentage;

        this.isSelected = isSelected;
        // The cast drops any fraction from the vote count, so 2.9 votes count as 2.
        this.percentage = calculatePercentage((int) frame.TotalVotesForFrame, totalVoters);

//        A frame with a source URL and a lower input source counts as a more-info web link.
        frame.FrameInputSource = frame.FrameInputSource < 2 && frame.SourceUrl != null ? 2 : frame.FrameInputSource;

//        Starts loading the image.
        UrlToView.FrescoUrlToView(frame.GetImageUrl(Constant.ImageSize.small), imageView, true, 1f, new BasePostprocessor() {
            @Override
            public void process(Bitmap bitmap) {
                currentBitmap = bitmap;
            }
        });

        // The button is shown only when the frame has a source URL.
        moreInfoButton.setVisibility(isMoreInfoActive() ? VISIBLE : GONE);
        if (isMoreInfoActive()) {
            ViewHelper.setAlpha(moreInfoButton, 1f);
            // Clears the 360-degree rotation an earlier showMoreInfo left on this view.
            ViewHelper.setRotationY(this, 0f);
            // After the rewrite above, a frame with a URL always has source 2 or higher, so source
            // 2 gets the web icon and sources of 3 and up get the Instagram selector.
            int moreInfoIconRes = frame.FrameInputSource == 2 ? R.drawable.more_info_web_button_selector
                    : R.drawable.more_info_instagram_button_selector;
            viewLinkMoreInfoButton.setImageResource(moreInfoIconRes);
        }
        moreInfoLayout.setVisibility(GONE);

        percentageText.setText(percentage + "%");
        // The coupon button needs all three: selected, percentages shown, and input source 4.
        couponButton.setVisibility(isSelected && showPercentage && isCoupon() ? VISIBLE : GONE);
        changePercentageVisibilty();
    }

    private boolean isMoreInfoActive() {
        return frame.SourceUrl != null;
    }

    /**
     * Routes clicks by view id; the vote area and the vote button both cast a vote.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.iv_frame_image:
                parentWhichit.ImageClicked(frame.FrameID);
                break;

            case R.id.iv_more_info:
                showMoreInfo();
                break;

            case R.id.rl_more_info_layout:
                hideMoreInfo();
                break;

            case R.id.ib_more_info:
                navigateMoreInfo();
                break;

            case R.id.v_vote_area:
            case R.id.iv_vote:
                parentWhichit.VotedOnFrame(frame.FrameID);
                break;

            case R.id.iv_coupon:
                parentWhichit.CouponClicked(frame.FrameID);
                break;

        }
    }

    /**
     * Makes the panel visible at alpha 0 first, so its fade starts from transparent while the view
     * turns a full circle and the button fades out. The end and cancel handlers both set the final
     * visibility, so a cancelled flip leaves the panel up and the button gone.
     */
    private void showMoreInfo() {

        moreInfoLayout.setVisibility(VISIBLE);
        ViewHelper.setAlpha(moreInfoLayout, 0f);


        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(this, "rotationY", 360)).with(ObjectAnimator.ofFloat(moreInfoLayout, "alpha", 0f, 1f)).with(ObjectAnimator.ofFloat(moreInfoButton, "alpha", 1f, 0f));

        animatorSet.setDuration(SHOW_INFO_ANIMATION_DURATION);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                super.onAnimationEnd(animation);
                moreInfoLayout.setVisibility(VISIBLE);
                moreInfoButton.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
                super.onAnimationCancel(animation);
                moreInfoLayout.setVisibility(VISIBLE);
                moreInfoButton.setVisibility(GONE);
            }
        });
        animatorSet.start();
    }

    /**
     * Makes the button visible first so it can fade in, then turns the view back to 0 degrees in
     * 300 ms. The panel is set to GONE on both end and cancel.
     */
    private void hideMoreInfo() {

        moreInfoButton.setVisibility(VISIBLE);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(this, "rotationY", 0)).with(ObjectAnimator.ofFloat(moreInfoLayout, "alpha", 1f, 0f)).with(ObjectAnimator.ofFloat(moreInfoButton, "alpha", 0f, 1f));

        animatorSet.setDuration(SHOW_INFO_ANIMATION_DURATION / 2);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                super.onAnimationEnd(animation);
                moreInfoLayout.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
                super.onAnimationCancel(animation);
                moreInfoLayout.setVisibility(GONE);
            }
        });
        animatorSet.start();

    }

    /**
     * Logs the tap with its input source number, then tells the server the link was viewed. The
     * request's result is ignored, and the page opens without waiting for it.
     */
    private void navigateMoreInfo() {

        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "More Info Link " + frame.FrameInputSource , null);

        ApplicationHolder application = (ApplicationHolder) getContext().getApplicationContext();
        String userID = application.getUserID();
        String token = application.getUserToken();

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

//        If the user didn't enter http / https, adds it.
        String url = frame.SourceUrl.contains("http") ? frame.SourceUrl : "http://" + frame.SourceUrl;
        Uri webpage = Uri.parse(url);

        Intent viewWebLinkIntent = new Intent(Intent.ACTION_VIEW, webpage);
        // Only starts the activity when some app can handle the URI, since startActivity throws
        // ActivityNotFoundException otherwise; with no handler nothing happens.
        if (viewWebLinkIntent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(viewWebLinkIntent);
        }

    }

    /**
     * The percentage is always refreshed and percentages are switched on; then the old and new
     * selection pick a branch. Selected before and now returns early. Selected before but not now
     * switches to the unselected image and hides the coupon. Newly selected switches to the
     * selected image and bounces the coupon in. Neither selected only updates the number.
     */
    public void updateVoteForFrame(int totalVoters, double totalVotesForFrame, boolean inIsSelected) {


        frame.TotalVotesForFrame = totalVotesForFrame;
        percentage = calculatePercentage((int) totalVotesForFrame, totalVoters);
        percentageText.setText(percentage + "%");
        percentageText.invalidate();
        showPercentage = true;
        // This early return also skips changePercentageVisibilty, so the visibility of the text
        // and triangles is left as it was.
        if (isSelected && inIsSelected) {
            // Already selected, nothing else to update.
            return;
        } else if (isSelected && !inIsSelected) {
            voteButton.setImageResource(UNSELECTED_PHOTO);


            if(isCoupon()){
                couponButton.setVisibility(GONE);
                YoYo.with(Techniques.SlideOutDown).duration(100).playOn(couponButton);
            }


        } else if (inIsSelected) {
            voteButton.setImageResource(SELECTED_PHOTO);

            if(isCoupon()){
                couponButton.setVisibility(VISIBLE);
                YoYo.with(Techniques.BounceInDown).duration(500).playOn(couponButton);
            }

        }
        // Stored before changePercentageVisibilty, which reads it.
        isSelected = inIsSelected;
        changePercentageVisibilty();
        invalidate();
    }

    /**
     * showPercentage controls the percentage text and bottom triangle; isSelected controls the top
     * triangle and the vote button image.
     */
    private void changePercentageVisibilty() {

        int percentageVisibility = showPercentage ? VISIBLE : GONE;
        int percentageIndication = isSelected ? VISIBLE : GONE;
        int voteIndication = isSelected ? SELECTED_PHOTO : UNSELECTED_PHOTO;

        percentageText.setVisibility(percentageVisibility);
        bottomTriangle.setVisibility(percentageVisibility);
        topTriangle.setVisibility(percentageIndication);
        voteButton.setImageResource(voteIndication);
    }

    private boolean isCoupon() {
        return frame.FrameInputSource == 4;
    }

    /**
     * Returns 0 when there are no voters. The division is done in float, so Math.round rounds:
     * 2 of 3 gives 67.
     */
    private int calculatePercentage(int votersForFrame, int totalVoters) {
        int percentage = 0;

        // With zero voters the division is skipped and 0% is shown.
        if (totalVoters > 0) {
            percentage = Math.round(votersForFrame * 100f / totalVoters);
        }

        return percentage;
    }

    /**
     * onDown returns true so onTouch claims the down event and the image keeps receiving the rest
     * of the gesture.
     */
    private class FrameGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            parentWhichit.ImageClicked(frame.FrameID);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            parentWhichit.VotedOnFrame(frame.FrameID);

            if (!onAnimation) {
                AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Vote Double Tap" , null);
            }

            animateVote();
            return true;
        }


    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return gestureDetector.onTouchEvent(motionEvent);
    }


    /**
     * Grows the overlay from half size and transparent to full size at alpha 0.7 in 300 ms. After
     * a further 300 ms posted on a Handler for the current thread's looper, animateVoteOff
     * reverses it, for about 900 ms in all.
     */
    private void animateVote() {

        onAnimation = true;

        ViewHelper.setAlpha(voteAnimationView, 0f);
        ViewHelper.setScaleX(voteAnimationView, 0.5f);
        ViewHelper.setScaleY(voteAnimationView, 0.5f);
        voteAnimationView.setVisibility(VISIBLE);


        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(voteAnimationView, "scaleX", 0.5f, 1f),
                ObjectAnimator.ofFloat(voteAnimationView, "scaleY", 0.5f, 1f),
                ObjectAnimator.ofFloat(voteAnimationView, "alpha", 0f, 0.7f)
        );
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new AccelerateInterpolator());

        final Runnable animateOff = new Runnable() {
            @Override
            public void run() {
                animateVoteOff();
            }
        };

        final Handler runHandler = new Handler();

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                super.onAnimationEnd(animation);
                runHandler.postDelayed(animateOff, 300);
            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
                super.onAnimationCancel(animation);
                runHandler.postDelayed(animateOff, 300);
            }
        });
        animatorSet.start();

    }

    /**
     * Shrinks and fades the overlay back over 300 ms. On end or cancel it clears onAnimation and
     * makes the overlay INVISIBLE, which keeps its layout space.
     */
    void animateVoteOff() {

        voteAnimationView.setVisibility(VISIBLE);
        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(
                ObjectAnimator.ofFloat(voteAnimationView, "scaleX", 1f, 0.5f),
                ObjectAnimator.ofFloat(voteAnimationView, "scaleY", 1f, 0.5f),
                ObjectAnimator.ofFloat(voteAnimationView, "alpha", 0.7f, 0)
        );

        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new DecelerateInterpolator());

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                super.onAnimationEnd(animation);
                onAnimation = false;
                voteAnimationView.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
                super.onAnimationCancel(animation);
                onAnimation = false;
                voteAnimationView.setVisibility(INVISIBLE);
            }
        });
        animatorSet.start();
    }

}
