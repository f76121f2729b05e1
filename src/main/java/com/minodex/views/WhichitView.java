/*
 * A card view for a single whichit: it inflates a layout, fills the creator header, caption,
 * counters and up to four frame slots, and routes taps to sharing, the creator's profile,
 * following, the votes screen and closing the related strip. The constructor calls setupViews,
 * setupClicks and bindDataToViews in that order, because clicks and binding use the views found by
 * setupViews. Frame views report back through the IWhichitView methods. A vote updates local
 * counts at once, sends the request through ServerAPI, and posts a VoteEvent on EventBus. As a
 * Retrofit callback for related whichits, the view fills a horizontal list and animates it open.
 * refreshData rebinds the same views to another whichit.
 */
package com.minodex.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Picasso;
import com.minodex.Constant;
import com.minodex.R;
import com.minodex.Server.Events.BaseEvent;
import com.minodex.Server.Events.GetCouponsForWhichitEvent;
import com.minodex.Server.Events.VoteEvent;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Recieve.StatusBetweenUsersResult;
import com.minodex.Server.Recieve.Whichit.Frame;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.Recieve.Whichit.Whichits;
import com.minodex.Server.Send.PerformActionOnUserObj;
import com.minodex.Server.Send.VoteObj;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.AnalyticTracking;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.CircleTransform;
import com.minodex.Utils.CopyToClipboard;
import com.minodex.Utils.FillUserHeader;
import com.minodex.activities.CouponsForWhichitActivity;
import com.minodex.activities.ImagesZoom;
import com.minodex.activities.UserActivity;
import com.minodex.activities.VotesActivity;
import com.minodex.adapters.RelatedWhichitRecycleViewAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The view is its own listener for clicks, the share popup menu, related-item clicks and the
 * related-whichits response, so every handler reads the current whichit field.
 */
public class WhichitView extends FrameLayout implements View.OnClickListener, IWhichitView, Callback<Whichits>,RelatedWhichitRecycleViewAdapter.ItemClickListner, PopupMenu.OnMenuItemClickListener {

    public TextView tv_votes;
    private Context context;

    /**
     * Share link built in bindDataToViews from the whichit ID, and read by both share menu
     * actions.
     */
    private String whichitUrl;

    private final ApplicationHolder applicationHolder;

    private Picasso picasso;

    private RelativeLayout mainWhichitView;
    private RelativeLayout whichitView;
    private RelativeLayout rl_frames;
    private ImageView iv_creator, iv_private, iv_follow, iv_share;
    private TextView tv_creator_name, tv_question, tv_icons, tv_comments, tv_location;

    private RelativeLayout rl_relatedWhichit;
    private RecyclerView rv_relatedWhichit;
    private RelatedWhichitRecycleViewAdapter relatedWhichitAdapter;
    private ArrayList<Whichit> relatedWhichits;

    private ImageButton ib_close_related;

    private Whichit whichit;
    private SharedPreferences shared_preferences;

    /**
     * Four frame slots in fixed layout order; slot i shows whichit.Frames[i].
     */
    private List<WhichitFrameView> framesViews;
    /**
     * Bounds the vote-update loop; kept equal to whichit.Frames.length by the constructor and
     * refreshData.
     */
    private int numberOfFrames;

    /**
     * Frames in display order, rebuilt on each bind and passed whole to the zoom screen.
     */
    private ArrayList<Frame> framesForGallery;

    /**
     * Read once at construction; the creator and vote checks in bindDataToViews compare against
     * it.
     */
    private final String userID;
    /**
     * Reused for every vote: token and user ID are set once, WhichitID follows refreshData, and
     * FrameID is set per vote.
     */
    private VoteObj voteRequest;

    public WhichitView(Context context, Whichit whichit) {
        super(context);
        this.applicationHolder = ((ApplicationHolder) context.getApplicationContext());
        this.picasso = applicationHolder.picasso;

        this.userID = applicationHolder.getUserID();

        this.context = context;

        shared_preferences = context.getSharedPreferences("com.whichit", Context.MODE_PRIVATE);

        this.whichit = whichit;

        // The vote request is prefilled here so that VotedOnFrame only has to set FrameID.
        voteRequest = new VoteObj();
        voteRequest.Token = ((ApplicationHolder) getContext().getApplicationContext()).getUserToken();
        voteRequest.UserID = ((ApplicationHolder) getContext().getApplicationContext()).getUserID();
        voteRequest.WhichitID = whichit.WhichitID;


        numberOfFrames = whichit.Frames.length;

        setupViews();

        setupClicks();

        bindDataToViews();

        // The inflated layout becomes the only child of this FrameLayout; until this call nothing
        // is shown.
        addView(mainWhichitView);
    }

    /**
     * Inflates with a null root and a cast to Activity, so the context must be an Activity; the
     * root's layout params are ignored until addView attaches it.
     */
    @SuppressWarnings("deprecation")
    private void setupViews() {

        //setup views
        mainWhichitView = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.whichit_view_layout, null);
        whichitView = (RelativeLayout) mainWhichitView.findViewById(R.id.rl_main_whichit);
        rl_frames = (RelativeLayout) mainWhichitView.findViewById(R.id.rl_frames);
        iv_creator = (ImageView) mainWhichitView.findViewById(R.id.iv_creator_pic);
        tv_creator_name = (TextView) mainWhichitView.findViewById(R.id.tv_whichit_user_name);
        tv_question = (TextView) mainWhichitView.findViewById(R.id.tv_question);
        tv_icons = (TextView) mainWhichitView.findViewById(R.id.tv_bottom_icons);
        tv_icons = (TextView) mainWhichitView.findViewById(R.id.tv_bottom_icons);
        tv_comments = (TextView) mainWhichitView.findViewById(R.id.tv_bottom_comments);
        tv_votes = (TextView) mainWhichitView.findViewById(R.id.tv_bottom_votes);
        iv_private = (ImageView) mainWhichitView.findViewById(R.id.iv_private_whichit);
        iv_follow = (ImageView) mainWhichitView.findViewById(R.id.iv_follow_user);
        iv_share = (ImageView) mainWhichitView.findViewById(R.id.iv_bottom_share);
        tv_location = (TextView) mainWhichitView.findViewById(R.id.tv_location);

        rl_relatedWhichit = (RelativeLayout) mainWhichitView.findViewById(R.id.rl_related_whichit);

        // related whichits view
        rv_relatedWhichit = (RecyclerView) mainWhichitView.findViewById(R.id.rv_related_whichits);
        // Related whichits scroll horizontally, starting from the first item.
        rv_relatedWhichit.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
        ib_close_related = (ImageButton) mainWhichitView.findViewById(R.id.ib_close_related);

        // add frame views
        framesViews = new ArrayList<>();
        // Slot order here decides which frame of the whichit each view shows, so the four IDs must
        // stay in this order.
        framesViews.add((WhichitFrameView) mainWhichitView.findViewById(R.id.iv_frame_1));
        framesViews.add((WhichitFrameView) mainWhichitView.findViewById(R.id.iv_frame_2));
        framesViews.add((WhichitFrameView) mainWhichitView.findViewById(R.id.iv_frame_3));
        framesViews.add((WhichitFrameView) mainWhichitView.findViewById(R.id.iv_frame_4));
    }

    @Override
    public void onClick(View view) {
        // Maps each tapped view ID to its action; IDs with no case are ignored.
        switch (view.getId()) {
            case R.id.rl_share:
            case R.id.iv_bottom_share:
                shareOn();
                break;
            case R.id.iv_creator_pic:
            case R.id.tv_whichit_user_name:
                onUserImageClick();
                break;
            case R.id.iv_follow_user:
                followUser();
                break;
            case R.id.tv_bottom_icons:
                goToIcons();
                break;
            case R.id.tv_bottom_votes:
                gotoVotes();
                break;
            case R.id.tv_bottom_comments:
                gotoComments();
                break;
            case R.id.ib_close_related:
                closeRelated();
                break;
        }
    }

    private void closeRelated() {
        // The analytics label tells whether the whichit page or the feed was closed, based on
        // displayMoreWhichits.
        String explore = whichit.displayMoreWhichits ? "Whichit Page" : "Feed";

        AnalyticTracking analyticTracking = AnalyticTracking.getInstance();
        analyticTracking.sendEvent("ui_action", "explore_whichit", "Close Related Whichit " + explore, null);

        animateReleatedClose();
    }

    private void followUser() {
        // Only works when the connected flag in preferences is true; otherwise the tap does
        // nothing.
        if (shared_preferences.getBoolean("com.whichit.connected", false)) {
            PerformActionOnUserObj request = new PerformActionOnUserObj();
            ApplicationHolder applicationHolder = (ApplicationHolder) context.getApplicationContext();
            request.UserID = applicationHolder.getUserID();
            request.Token = applicationHolder.getUserToken();
            request.UserIDToPerformActionOn = whichit.Creator.UserID;
            // Strangers or Followed sends Follow; any other status sends Unfollow. The icon
            // changes before the server answers. For example, with status Strangers a Follow
            // request goes out and the icon shows following at once.
            if (whichit.Creator.StatusBetweenUsers == Constant.RelationshipStatus.Strangers.ordinal() || whichit.Creator.StatusBetweenUsers == Constant.RelationshipStatus.Followed.ordinal()) {
                request.ActionToPerform = Constant.UserAction.Follow.ordinal();
                iv_follow.setImageResource(R.drawable.following_on_explore);
                AnalyticTracking.getInstance().sendEvent("ui_action", "explore_whichit", "follow user Button", null);
            } else {
                request.ActionToPerform = Constant.UserAction.Unfollow.ordinal();
                iv_follow.setImageResource(R.drawable.whichit_user_follow);
                AnalyticTracking.getInstance().sendEvent("ui_action", "explore_whichit", "unfollow user Button", null);
            }

            ServerAPI.getInstance().whichitService.performActionOnUser(request, new Callback<StatusBetweenUsersResult>() {
                @Override
                public void success(StatusBetweenUsersResult statusBetweenUsersResult, Response response) {
                    // Stores the status the server returns, so the next tap chooses the action
                    // from the updated relationship.
                    whichit.Creator.StatusBetweenUsers = statusBetweenUsersResult.StatusBetweenUsers;
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the icon goes back to the plain follow image.
                    iv_follow.setImageResource(R.drawable.whichit_user_follow);
                }
            });
        }
    }

    private void gotoComments() {
    }

    private void goToIcons() {
    }

    private void gotoVotes() {
        if (shared_preferences.getBoolean("com.whichit.connected", false)) {
            AnalyticTracking.getInstance().sendEvent("ui_action", "explore_whichit", "Votes Button", null);
            ((ApplicationHolder) context.getApplicationContext()).appData.currentWhichit = whichit;
            Intent voteActivity = new Intent(context, VotesActivity.class);
            context.startActivity(voteActivity);
        }
    }

    private void onUserImageClick() {
        // Needs the connected flag and a stored user ID that differs from the creator's, so
        // tapping your own picture opens nothing.
        if (shared_preferences.getBoolean("com.whichit.connected", false) && !shared_preferences.getString("com.whichit.UserID", "").equals(whichit.Creator.UserID)) {
            Intent intent_user = new Intent(context, UserActivity.class);
            intent_user.putExtra("UserID", whichit.Creator.UserID);

            new FillUserHeader(whichit.Creator);
            context.startActivity(intent_user);
            ((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    private void shareOn() {
        // The popup is anchored to the share icon, and its items are handled by onMenuItemClick.
        PopupMenu popup = new PopupMenu(getContext(), iv_share);
        //Inflating the Popup using xml file
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.whichit_options_creator, popup.getMenu());
        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(this);
        popup.show();//showing popup menu
    }

    private void setupClicks() {
        iv_creator.setOnClickListener(this);
        tv_creator_name.setOnClickListener(this);
        iv_follow.setOnClickListener(this);
        tv_votes.setOnClickListener(this);
        iv_share.setOnClickListener(this);
        ib_close_related.setOnClickListener(this);
        // A long press anywhere on the card opens the options dialog; returning true consumes the
        // event so no click follows.
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                new WhichitOptionsDialog(whichit, context);
                return true;
            }
        });
    }

    /**
     * Binds every field from the current whichit and also runs on refresh, so each view is set in
     * both branches and the avatar is cleared first.
     */
    private void bindDataToViews() {
        int frame_id = 0;

        whichitUrl = "https://www.share-host.example/whichitapp.html#!/Whichits/" + this.whichit.WhichitID;

        // May post a coupon prefetch before the frames are drawn.
        tryGetCouponData();

        // fill frames
        framesForGallery = new ArrayList<>();
        // Expects at most four frames, one per slot. For example, with two frames, slots 0 and 1
        // are filled and shown, and slots 2 and 3 are hidden by the next loop.
        for (frame_id = 0; frame_id < whichit.Frames.length; frame_id++) {
            Frame frame = whichit.Frames[frame_id];

            framesForGallery.add(frame);

            boolean isMyVoteFrame = false;
            // A null SelectedFrameID means the user has not voted, so no frame is marked as
            // theirs.
            if(whichit.SelectedFrameID != null){
                isMyVoteFrame = whichit.SelectedFrameID.equalsIgnoreCase(frame.FrameID)  ;
            }

            boolean canVote = false;
            // The flag passed to setFrame is true when the current user is the creator or already
            // has a selected frame; the user ID comparison ignores case.
            if (this.userID.equalsIgnoreCase(whichit.Creator.UserID) || whichit.SelectedFrameID != null) {
                canVote = true;
            }

            framesViews.get(frame_id).setFrame(frame, whichit.WhichitID, canVote, isMyVoteFrame, whichit.TotalVoters, this);
            framesViews.get(frame_id).setVisibility(View.VISIBLE);
        }

        // Hides the slots left over, so a refresh to a whichit with fewer frames drops the old
        // extra frames.
        for (frame_id = whichit.Frames.length; frame_id < framesViews.size(); frame_id++) {
            framesViews.get(frame_id).setVisibility(View.GONE);
        }

        //clear image view first
        iv_creator.setImageBitmap(null);
        // StringUtils.isEmpty treats both null and "" as missing, and then the default avatar is
        // set directly.
        if (!StringUtils.isEmpty(whichit.Creator.SmallProfilePictureUrl)) {
            picasso.load(whichit.Creator.SmallProfilePictureUrl).placeholder(R.drawable.user_avatar)
                    .transform(new CircleTransform(context.getResources().getColor(R.color.new_font_whichit), 2))
                    .into(iv_creator);
        } else {
            iv_creator.setImageResource(R.drawable.user_avatar);
        }

        tv_creator_name.setText("@" + whichit.Creator.UserName);
        tv_question.setText(whichit.Caption);

        tv_icons.setText("" + whichit.TotalIcons);
        tv_comments.setText("" + whichit.TotalComments);
        tv_votes.setText("" + whichit.TotalVoters);
        iv_private.setVisibility(whichit.IsPrivateWhichit ? VISIBLE : GONE);

        // The follow icon shows for the same two statuses that make followUser send Follow.
        boolean showFollow = (whichit.Creator.StatusBetweenUsers == Constant.RelationshipStatus.Strangers.ordinal() || whichit.Creator.StatusBetweenUsers == Constant.RelationshipStatus.Followed.ordinal());
        iv_follow.setVisibility(showFollow ? VISIBLE : GONE);

        tv_location.setText(whichit.LocationName);
        // A null or empty location hides the label instead of leaving blank space.
        tv_location.setVisibility(StringUtils.isEmpty(whichit.LocationName) ? GONE : VISIBLE);
    }

    /**
     * Changing whichit also moves the vote target and the loop bound, so later votes go to the new
     * whichit.
     */
    public void refreshData(Whichit whichit) {
        this.whichit = whichit;
        this.voteRequest.WhichitID = whichit.WhichitID;
        this.numberOfFrames = whichit.Frames.length;
        bindDataToViews();
    }

    @Override
    public void onClick(Whichit whichit) {

    }

    private void getRelatedWhichits() {
    }

    @Override
    public void CouponClicked(String frameID) {
        // Only runs when connected; it passes the whichit, the creator's cover and avatar URLs and
        // the tapped frame to the coupons screen.
        if (shared_preferences.getBoolean("com.whichit.connected", false)) {
            AnalyticTracking.getInstance().sendEvent("ui_action", "explore_whichit", "Coupon Button", null);

            Intent couponsForWhichitActivity = new Intent(context, CouponsForWhichitActivity.class);
            couponsForWhichitActivity.putExtra("whichit_extra", whichit.WhichitID);
            couponsForWhichitActivity.putExtra("cover_image_extra", whichit.Creator.AndroidCoverPhotoUrl);
            couponsForWhichitActivity.putExtra("user_image_extra", whichit.Creator.SmallProfilePictureUrl);
            couponsForWhichitActivity.putExtra("frame_extra", frameID);
            context.startActivity(couponsForWhichitActivity);
        }
    }

    @Override
    public void ImageClicked(String frameID) {

        // Finds the tapped frame by case-insensitive ID; the loop stops at the first match. With
        // frames A, B, C and frameID "b", the index is 1. If nothing matches, nothing opens.
        int default_index = -1;
        for (int i = 0; i < framesForGallery.size() && default_index == -1; i++) {
            default_index = (framesForGallery.get(i).FrameID.equalsIgnoreCase(frameID) ? i : -1);
        }

        if (default_index != -1) {
            Intent imagesLargeView = new Intent(context, ImagesZoom.class);
            Bundle data = new Bundle();
            // The whole frame list and the start index go in, so the zoom screen can page through
            // all frames from the tapped one.
            data.putSerializable("FRAMES", framesForGallery);
            data.putInt("SELECTED_INDEX", default_index);
            data.putString("WHICHIT_ID", whichit.WhichitID);
            imagesLargeView.putExtras(data);
            context.startActivity(imagesLargeView);
        }
    }

    @Override
    public void VotedOnFrame(final String frameID) {
        // The earlier choice is kept so its count can be taken back below.
        String userPreviousFrame = whichit.SelectedFrameID;

        whichit.SelectedFrameID = frameID;

        // The voter total rises only on a first vote; changing a vote keeps it the same. For
        // example, 10 voters with no earlier vote become 11, while switching from A to B stays at
        // 10.
        if(userPreviousFrame == null){
            whichit.TotalVoters += 1;
        }

        // update frames data
        for (int i = 0; i < numberOfFrames; i++) {
            WhichitFrameView frameView = framesViews.get(i);
            Frame frame = whichit.Frames[i];
            // Moves one vote from the old frame to the new one. Voting A again after A gives minus
            // one then plus one, so the count does not change.
            if(frame.FrameID.equalsIgnoreCase(userPreviousFrame)){
                frame.TotalVotesForFrame -= 1;
            }
            if(frame.FrameID.equalsIgnoreCase(whichit.SelectedFrameID)){
                frame.TotalVotesForFrame += 1;
            }
            // Every slot is redrawn with the new total, since the shares of all frames depend on
            // it.
            frameView.updateVoteForFrame(whichit.TotalVoters, frame.TotalVotesForFrame, frame.FrameID.equalsIgnoreCase(whichit.SelectedFrameID));
        }

        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Vote", null);

        tv_votes.setText("" + whichit.TotalVoters);

        voteRequest.FrameID = frameID;

        // do voting
        ServerAPI.getInstance().whichitService.voteOnWhichit(voteRequest, new Callback<DefaultResult>() {
            @Override
            public void success(DefaultResult defaultResult, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        int default_index = -1;
        // Compares IDs with == rather than equalsIgnoreCase, so it finds the frame when frameID is
        // the same String object as the frame's ID.
        for (int i = 0; i < whichit.Frames.length && default_index == -1; i++) {
            default_index = (whichit.Frames[i].FrameID == frameID ? i : -1);
        }

        if (default_index != -1) {
            // The Handler uses the calling thread's Looper; 10 ms later a VoteEvent is posted that
            // carries the frames container as the view to share.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    View viewToShare = rl_frames;
                    VoteEvent voteEvent = new VoteEvent(whichit.WhichitID, frameID, viewToShare);

                    EventBus.getDefault().post(voteEvent);
                }
            }, 10L);
        }
    }

    /**
     * The bitmap is the view's current size; createBitmap throws if the width or height is zero,
     * for example before layout. A white fill is used when the view has no background.
     */
    public static Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        else
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    /**
     * Stops at the first frame whose FrameInputSource is 4; if one is found, it posts a coupon
     * request event keyed "coupons_" plus the whichit ID in PREFETCH_PUT mode.
     */
    private void tryGetCouponData () {
        boolean isCouponExist = false;
        if (whichit != null) {
            for (int i = 0; i < whichit.Frames.length && !isCouponExist; i++) {
                isCouponExist = (whichit.Frames[i].FrameInputSource == 4 ? true : false);
            }

            if (isCouponExist) {
                GetCouponsForWhichitEvent event = new GetCouponsForWhichitEvent();
                event.requestID = "coupons_" + whichit.WhichitID;
                event.whichitID = whichit.WhichitID;
                event.prefetchMode = BaseEvent.PREFETCH_PUT;
                EventBus.getDefault().post(event);
            }
        }
    }

    @Override
    public void success(Whichits whichits, Response response) {
        // Each response builds a new list and adapter, replacing any earlier related results.
        relatedWhichits = new ArrayList<>(Arrays.asList(whichits.Whichits));
        relatedWhichitAdapter = new RelatedWhichitRecycleViewAdapter(context, relatedWhichits, this);
        rv_relatedWhichit.setAdapter(relatedWhichitAdapter);
        rv_relatedWhichit.setHasFixedSize(true);
        rv_relatedWhichit.setItemAnimator(new DefaultItemAnimator());

        // Scrolls to the first item with a -60 px offset, so it starts shifted 60 px along the
        // horizontal axis, then opens the strip.
        relatedWhichitAdapter.notifyDataSetChanged();
        ((LinearLayoutManager) rv_relatedWhichit.getLayoutManager()).scrollToPositionWithOffset(0, -60);

        // Animate open related section
        animateReleatedShow();
    }

    @Override
    public void failure(RetrofitError error) {

    }

    private void animateReleatedClose() {
        // The strip moves by half the related_whichit_size dimension. For example, 120 px gives a
        // 60 px slide up while fading out over 300 ms.
        int viewHeight = context.getResources().getDimensionPixelSize(R.dimen.related_whichit_size) / 2;
        // Starting values are set first, so the close runs from fully shown even if an earlier
        // animation left it partway.
        ViewHelper.setAlpha(rl_relatedWhichit, 1);
        ViewHelper.setTranslationY(rl_relatedWhichit, 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(rl_relatedWhichit, "alpha", 0));
        animatorSet.playTogether(ObjectAnimator.ofFloat(rl_relatedWhichit, "translationY", -1 * viewHeight));
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animator) {
                // Setting GONE after the animation, whether it ends or is cancelled, frees the
                // space; a transparent view alone would still hold it.
                rl_relatedWhichit.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                rl_relatedWhichit.setVisibility(View.GONE);
            }
        });
        animatorSet.start();
    }

    private void animateReleatedShow(){
        // The strip is made visible before it starts transparent and half its size above its spot,
        // then it fades in and slides down to rest.
        rl_relatedWhichit.setVisibility(View.VISIBLE);
        int viewHeight = context.getResources().getDimensionPixelSize(R.dimen.related_whichit_size) / 2;
        ViewHelper.setAlpha(rl_relatedWhichit, 0);
        ViewHelper.setTranslationY(rl_relatedWhichit, -1 * viewHeight);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(rl_relatedWhichit, "alpha", 1));
        animatorSet.playTogether(ObjectAnimator.ofFloat(rl_relatedWhichit, "translationY", 0));
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.start();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for the two share items and false for any other item, so unhandled items
        // are not marked as consumed.
        boolean hasSelection = true;
        switch (item.getItemId()) {

            case R.id.menu_share_facebook:
                shareToFacebook();
                break;

            case R.id.menu_copy_clipboard:
                copyWhichitLinkToClipboard();
                break;

            default:
                hasSelection = false;
                break;
        }
        return hasSelection;
    }

    private void shareToFacebook() {
        // Uses the link built during binding, with the caption as both title and description;
        // getContext must be an Activity for the dialog.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(whichitUrl))
                .setContentTitle(whichit.Caption)
                .setContentDescription(whichit.Caption)
                .build();

        ShareDialog.show((Activity) getContext(), content);
    }

    private void copyWhichitLinkToClipboard() {

        // Copies the same share link used for the Facebook share, then shows a long toast as
        // confirmation.
        CopyToClipboard.CopyTextToClipboard(whichitUrl, context);
        Toast.makeText(context, "Link copied to clipboard", Toast.LENGTH_LONG).show();
    }
}
