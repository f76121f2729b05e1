/*
 * A card view for one poll item: it shows the creator, the caption, up to four picture frames,
 * counters and an optional location, and it reacts to taps, votes and a share menu. The
 * constructor must run setupViews, setupClicks and bindDataToViews in that order, because the
 * later two use the child views that the first one finds. A vote updates the item's counts in
 * memory and on screen before the request goes to the server, and then posts a VoteEvent. The
 * share menu can build a single image of the caption and all frames for Messenger, share a link,
 * copy the link, change visibility, delete or report. When a related-items request that uses this
 * view as its callback succeeds, the related panel is filled and animated in.
 */
package com.minodex.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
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

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.minodex.R;
import com.minodex.Server.Events.BaseEvent;
import com.minodex.Server.Events.GetCouponsForWhichitEvent;
import com.minodex.Server.Events.VoteEvent;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Recieve.Whichit.Frame;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.Recieve.Whichit.Whichits;
import com.minodex.Server.Send.DefaultSend;
import com.minodex.Server.Send.ShareWhichitToNetworkRequest;
import com.minodex.Server.Send.VoteObj;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.AnalyticTracking;
import com.minodex.Utils.ApplicationHolder;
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
 * The view is its own click listener, popup-menu listener and Retrofit callback for the related
 * list. It is also handed to each frame view through setFrame. The overriding methods below handle
 * coupon, image and vote actions for one frame, identified by FrameID.
 */
public class WhichitView2 extends FrameLayout implements View.OnClickListener, IWhichitView, Callback<Whichits>, RelatedWhichitRecycleViewAdapter.ItemClickListner, PopupMenu.OnMenuItemClickListener {
    private Whichit whichit;
    public TextView tv_votes;
    /**
     * Built once in the constructor with the token, user ID and item ID; FrameID is filled in on
     * each vote. Delete and report copy their credentials from this object.
     */
    private VoteObj voteRequest;
    /**
     * Set in bindDataToViews; the Facebook link share and the clipboard copy both read it, so
     * neither works before binding.
     */
    private String whichitUrl;
    private RelativeLayout mainWhichitView;
    private RelativeLayout whichitView;
    private SimpleDraweeView iv_creator;
    private RelativeLayout rl_frames;
    private TextView tv_creator_name;
    private TextView tv_question;
    private TextView tv_comments;
    private TextView tv_icons;
    /**
     * Always holds the four frame slots from the layout, in layout order, so slot i shows
     * whichit.Frames[i]. An item with more than four frames makes get(i) throw during binding.
     */
    private List<WhichitFrameView2> framesViews;
    private TextView tv_location;
    private ImageButton ib_close_related;
    private SharedPreferences shared_preferences;
    private ImageView iv_share;
    private ArrayList<Whichit> relatedWhichits;
    private RecyclerView rv_relatedWhichit;
    private RelatedWhichitRecycleViewAdapter relatedWhichitAdapter;
    private RelativeLayout rl_relatedWhichit;
    /**
     * Copy of the frames in display order, sent whole to the zoom screen together with the index
     * of the tapped frame.
     */
    private ArrayList<Frame> framesForGallery;
    private Context context;
    /**
     * Fixed at construction; the vote loop walks this many slots and frames.
     */
    private int numberOfFrames;

    private final String userID;
    private final ApplicationHolder applicationHolder;

    /**
     * Width in pixels of the image shared to Messenger; its height follows the combined image's
     * aspect ratio.
     */
    private static final int FINAL_SHARE_WIDTH = 400;

    public WhichitView2(Context context, Whichit w) {

        super(context);

        applicationHolder = (ApplicationHolder) context.getApplicationContext();
        userID = applicationHolder.getUserID();

        this.context = context;
        shared_preferences = context.getSharedPreferences("com.whichit", Context.MODE_PRIVATE);
        this.whichit = w;
        voteRequest = new VoteObj();
        voteRequest.Token = ((ApplicationHolder) context.getApplicationContext()).getUserToken();
        voteRequest.UserID = ((ApplicationHolder) context.getApplicationContext()).getUserID();
        voteRequest.WhichitID = w.WhichitID;
        numberOfFrames = this.whichit.Frames.length;
        setupViews();
        setupClicks();
        bindDataToViews();

        this.addView(mainWhichitView);
    }

    private void setupViews() {

        // The layout is inflated with no parent and attached at the end of the constructor. The
        // context must be an Activity, or this cast throws ClassCastException.
        mainWhichitView = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.whichit_view_layout2, null);
        whichitView = (RelativeLayout) mainWhichitView.findViewById(R.id.rl_main_whichit);
        rl_frames = (RelativeLayout) mainWhichitView.findViewById(R.id.rl_frames);
        iv_creator = (SimpleDraweeView) mainWhichitView.findViewById(R.id.iv_creator_pic);

        tv_creator_name = (TextView) mainWhichitView.findViewById(R.id.tv_whichit_user_name);
        tv_question = (TextView) mainWhichitView.findViewById(R.id.tv_question);
        tv_icons = (TextView) mainWhichitView.findViewById(R.id.tv_bottom_icons);
        tv_icons = (TextView) mainWhichitView.findViewById(R.id.tv_bottom_icons);
        tv_comments = (TextView) mainWhichitView.findViewById(R.id.tv_bottom_comments);
        tv_votes = (TextView) mainWhichitView.findViewById(R.id.tv_bottom_votes);
        iv_share = (ImageView) mainWhichitView.findViewById(R.id.iv_bottom_share);
        tv_location = (TextView) mainWhichitView.findViewById(R.id.tv_location);

        rl_relatedWhichit = (RelativeLayout) mainWhichitView.findViewById(R.id.rl_related_whichit);
        rv_relatedWhichit = (RecyclerView) mainWhichitView.findViewById(R.id.rv_related_whichits);
        rv_relatedWhichit.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        ib_close_related = (ImageButton) mainWhichitView.findViewById(R.id.ib_close_related);

        // Insertion order defines the slot-to-frame mapping used by binding, voting and image
        // composition.
        framesViews = new ArrayList<WhichitFrameView2>();
        framesViews.add((WhichitFrameView2) mainWhichitView.findViewById(R.id.iv_frame_1));
        framesViews.add((WhichitFrameView2) mainWhichitView.findViewById(R.id.iv_frame_2));
        framesViews.add((WhichitFrameView2)mainWhichitView.findViewById(R.id.iv_frame_3));
        framesViews.add((WhichitFrameView2) mainWhichitView.findViewById(R.id.iv_frame_4));
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id; any id not listed here is ignored.
        switch (v.getId()) {
            case R.id.rl_share:
            case R.id.iv_bottom_share:
                shareOn();
                break;
            case R.id.iv_creator_pic:
            case R.id.tv_whichit_user_name:
                onUserImageClick();
                break;
            case R.id.tv_bottom_votes:
                gotoVotes();
                break;
            case R.id.ib_close_related:
                closeRelated();
                break;
        }
    }

    private void closeRelated() {
        // The analytics label depends on displayMoreWhichits: "Whichit Page" when it is true,
        // "Feed" otherwise.
        String source = (whichit.displayMoreWhichits ? "Whichit Page" : "Feed");
        AnalyticTracking.getInstance().sendEvent("ui_action", "explore_whichit", "Close Related Whichit " + source, null);
        animateReleatedClose();
    }

    private void gotoVotes() {
        // Acts only when the stored connected flag is true. The intent carries no extras, so the
        // item reaches the votes screen through the shared appData.currentWhichit field.
        if (shared_preferences.getBoolean("com.whichit.connected", false)) {
            AnalyticTracking.getInstance().sendEvent("ui_action", "explore_whichit", "Votes Button", null);
            ((ApplicationHolder) context.getApplicationContext()).appData.currentWhichit = whichit;
            Intent i = new Intent(context, VotesActivity.class);
            context.startActivity(i);
        }
    }

    private void onUserImageClick() {
        if (shared_preferences.getBoolean("com.whichit.connected", false)) {
            // Acts only for a connected user who is not the creator. It compares the UserID stored
            // in preferences with the creator's ID, so tapping your own name or picture does
            // nothing.
            if (!shared_preferences.getString("com.whichit.UserID", "").equals(whichit.Creator.UserID)) {

                Intent intent_user = new Intent(context, UserActivity.class);
                intent_user.putExtra("UserID", whichit.Creator.UserID);
                FillUserHeader task = new FillUserHeader(whichit.Creator);
                context.startActivity(intent_user);
                ((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }
    }

    private void shareOn() {

        // isPrivate can only be true for the creator. The creator gets the creator menu, where
        // "share to network" is shown only while the item is private; any other user gets the
        // other-user menu unchanged.
        final boolean isCreator = userID.equalsIgnoreCase(whichit.Creator.UserID);
        final boolean isPrivate = isCreator && whichit.IsPrivateWhichit;

        int menuRes = (isCreator ? R.menu.whichit_options_creator : R.menu.whichit_options_other_user);
        PopupMenu popup = new PopupMenu(getContext(), iv_share);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(menuRes, popup.getMenu());
        // Item taps are routed to onMenuItemClick below.
        popup.setOnMenuItemClickListener(this);
        if (isCreator) {
            MenuItem menuShareWhichit = popup.getMenu().findItem(R.id.menu_share_whichit);
            menuShareWhichit.setVisible(isPrivate);
        }
        popup.show();
    }

    private void setupClicks() {
        iv_creator.setOnClickListener(this);
        tv_creator_name.setOnClickListener(this);
        tv_votes.setOnClickListener(this);
        iv_share.setOnClickListener(this);
        ib_close_related.setOnClickListener(this);
        // A long press anywhere on the card builds a WhichitOptionsDialog for this item. Returning
        // true consumes the press, so no ordinary click follows it.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WhichitOptionsDialog dlg = new WhichitOptionsDialog(whichit, context);
                return true;
            }
        });
    }

    private void bindDataToViews() {

        // Built from the item ID alone; the same URL is used for the Facebook share and the
        // clipboard copy.
        whichitUrl = "http://www.vote-app.example/whichitapp.html#!/Whichits/" + whichit.WhichitID;

        // May post a coupon prefetch before the frames are bound; see tryGetCouponData.
        tryGetCouponData();

        framesForGallery = new ArrayList<Frame>();

        //bind whichit frame views
        int i;
        for (i = 0; i < whichit.Frames.length; i++) {

            Frame f = whichit.Frames[i];
            framesForGallery.add(f);

            boolean isSelected = false;
            // With no prior vote (SelectedFrameID null), no frame is marked selected.
            if (whichit.SelectedFrameID != null) {
                isSelected = whichit.SelectedFrameID.equalsIgnoreCase(f.FrameID);
            }
            // The flag is true when the viewer is the creator or has already voted, and the same
            // for every frame. For example, a non-creator who has not voted gets false.
            boolean canVote = userID.equalsIgnoreCase(whichit.Creator.UserID) || whichit.SelectedFrameID != null;
            // Each slot gets its frame, the item ID, the vote flag, the selection state, the total
            // voter count and this view as its callback.
            framesViews.get(i).setFrame(f, whichit.WhichitID, canVote, isSelected, whichit.TotalVoters, this);
            framesViews.get(i).setVisibility(VISIBLE);
        }
        //hide additional frame views
        for (; i < framesViews.size(); i++) {
            // Slots past the frame count are hidden. For example, with two frames, slots 2 and 3
            // become GONE.
            framesViews.get(i).setVisibility(GONE);
        }


        // Clears any previous picture before the new one is set.
        iv_creator.setImageBitmap(null);
        // A null or empty URL falls back to the bundled avatar drawable.
        if (!StringUtils.isEmpty(whichit.Creator.SmallProfilePictureUrl)) {
            iv_creator.setImageURI(Uri.parse(whichit.Creator.SmallProfilePictureUrl));
        } else {
            iv_creator.setImageResource(R.drawable.user_avatar);
        }

        tv_creator_name.setText("@" + whichit.Creator.UserName);
        tv_question.setText(whichit.Caption);
        // Counters are shown as plain decimal strings through string concatenation.
        tv_icons.setText(whichit.TotalIcons + "");
        tv_comments.setText(whichit.TotalComments + "");
        tv_votes.setText(whichit.TotalVoters + "");
        tv_location.setText(whichit.LocationName);
        // The location row takes no space when the name is null or empty.
        tv_location.setVisibility(StringUtils.isEmpty(whichit.LocationName) ? GONE : VISIBLE);

    }

    @Override
    public void CouponClicked(String FrameID) {
        // Acts only when connected. It passes the item ID, the creator's cover and profile picture
        // URLs and the tapped frame's ID to the coupons screen.
        if (shared_preferences.getBoolean("com.whichit.connected", false)) {
            AnalyticTracking.getInstance().sendEvent("ui_action", "explore_whichit", "Coupon Button", null);
            Intent couponsForWhichitActivity = new Intent(context, CouponsForWhichitActivity.class);
            couponsForWhichitActivity.putExtra("whichit_extra", whichit.WhichitID);
            couponsForWhichitActivity.putExtra("cover_image_extra", whichit.Creator.AndroidCoverPhotoUrl);
            couponsForWhichitActivity.putExtra("user_image_extra", whichit.Creator.SmallProfilePictureUrl);
            couponsForWhichitActivity.putExtra("frame_extra", FrameID);
            context.startActivity(couponsForWhichitActivity);
        }
    }

    @Override
    public void ImageClicked(String FrameID) {
        //get the frame id to indicate the selected image
        int index = -1;
        // Case-insensitive linear search that stops at the first match. For example, with IDs A,
        // B, C, tapping "b" gives index 1. If nothing matches, index stays -1 and no screen opens.
        for (int i = 0; i < framesForGallery.size() && index == -1; i++) {
            index = (framesForGallery.get(i).FrameID.equalsIgnoreCase(FrameID) ? i : -1);
        }
        if (index != -1) {
            Intent intent = new Intent(context, ImagesZoom.class);
            Bundle bundle = new Bundle();
            // The whole frame list goes into the bundle as a Serializable, along with the index to
            // show first.
            bundle.putSerializable("FRAMES", framesForGallery);
            bundle.putInt("SELECTED_INDEX", index);
            bundle.putString("WHICHIT_ID", whichit.WhichitID);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }

    }

    @Override
    public void VotedOnFrame(final String frameID) {


        // Updates local state before the server call. A null previous selection means a first
        // vote, so the voter total rises by one; changing a vote leaves the total alone.
        final String previousFrameID = whichit.SelectedFrameID;
        whichit.SelectedFrameID = frameID;
        if (previousFrameID==null) {
            whichit.TotalVoters++;
        }

        // Moves one vote from the old frame to the new one. For example, with counts 3 and 5 and a
        // total of 8, switching from frame 1 to frame 2 gives 2 and 6, and the total stays 8.
        // Voting again on the same frame subtracts and adds on that frame, for no net change.
        for (int i = 0; i < numberOfFrames; i++) {

            WhichitFrameView2 frameView = framesViews.get(i);
            Frame f = whichit.Frames[i];
            // String.equalsIgnoreCase returns false for a null argument, so on a first vote no
            // frame is decremented.
            if (f.FrameID.equalsIgnoreCase(previousFrameID)) {
                f.TotalVotesForFrame--;
            }
            if (f.FrameID.equalsIgnoreCase(whichit.SelectedFrameID)) {
                f.TotalVotesForFrame++;
            }
            // Every visible slot is refreshed with the new total, its own count and whether it is
            // now the selected frame.
            frameView.updateVoteForFrame(whichit.TotalVoters, f.TotalVotesForFrame, f.FrameID.equalsIgnoreCase(whichit.SelectedFrameID));
        }

        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Vote", null);
        tv_votes.setText(whichit.TotalVoters + "");
        // The shared request object is mutated here, so it always holds the most recently voted
        // frame.
        voteRequest.FrameID = frameID;

        // Both callbacks are empty, so the counts shown stay as updated above whatever the server
        // answers.
        ServerAPI.getInstance().whichitService.voteOnWhichit(voteRequest, new Callback<DefaultResult>() {
            @Override
            public void success(DefaultResult defaultResult, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });


        //find the frame that is selected
        int index = -1;
        for (int i = 0; index == -1 && i < whichit.Frames.length; i++) {
            index = (whichit.Frames[i].FrameID == frameID ? i : -1);
        }

        // The VoteEvent, carrying the item ID, the frame ID and the frames container, is posted
        // only when the search above sets an index.
        if (index != -1) {
            // A no-argument Handler uses the calling thread's Looper; the event is posted after 10
            // ms instead of inline.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    VoteEvent voteEvnt = new VoteEvent(whichit.WhichitID, frameID, rl_frames);
                    EventBus.getDefault().post(voteEvnt);
                }
            }, 10);
        }

    }

    /**
     * Renders a view into a new ARGB_8888 bitmap at its current size. The view's background is
     * drawn first, or a white fill when it has none. The view must already be laid out, because
     * Bitmap.createBitmap throws IllegalArgumentException for a zero width or height.
     */
    public static Bitmap getBitmapFromView(View view) {

        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Scans the frames and stops at the first whose FrameInputSource equals 4. Only if one exists
     * does it post a GetCouponsForWhichitEvent keyed "coupons_" plus the item ID, with prefetch
     * mode PREFETCH_PUT. A null item posts nothing.
     */
    private void tryGetCouponData() {
        boolean hasPromos = false;
        if (whichit != null) {
            for (int i = 0; i < whichit.Frames.length && !hasPromos; i++) {
                hasPromos = (whichit.Frames[i].FrameInputSource == 4);
            }
            if (hasPromos) {
                GetCouponsForWhichitEvent evnt = new GetCouponsForWhichitEvent();
                evnt.requestID = "coupons_" + whichit.WhichitID;
                evnt.whichitID = whichit.WhichitID;
                evnt.prefetchMode = BaseEvent.PREFETCH_PUT;
                EventBus.getDefault().post(evnt);

            }
        }
    }

    @Override
    public void success(Whichits whichits, Response response) {

        // Arrays.asList returns a fixed-size view, so it is copied into a resizable ArrayList that
        // the adapter receives.
        this.relatedWhichits = new ArrayList<>(Arrays.asList(whichits.Whichits));
        relatedWhichitAdapter = new RelatedWhichitRecycleViewAdapter(context, this.relatedWhichits, this);
        rv_relatedWhichit.setAdapter(relatedWhichitAdapter);
        rv_relatedWhichit.setHasFixedSize(true);
        rv_relatedWhichit.setItemAnimator(new DefaultItemAnimator());
        // The adapter is rebuilt on every success, so any earlier related list is replaced rather
        // than merged.
        relatedWhichitAdapter.notifyDataSetChanged();

        ((LinearLayoutManager) rv_relatedWhichit.getLayoutManager()).scrollToPositionWithOffset(0, -60);
        animateReleatedShow();

    }

    /**
     * On failure the related panel is left exactly as it was.
     */
    @Override
    public void failure(RetrofitError error) {

    }

    @Override
    public void onClick(Whichit whichit) {

    }

    /**
     * Starts the panel from fully opaque and at rest, then fades it to 0 while moving it up by
     * half the related_whichit_size dimension over 300 ms, accelerating. For example, a 120 px
     * dimension ends at translationY -60.
     */
    private void animateReleatedClose() {
        final int top = context.getResources().getDimensionPixelSize(R.dimen.related_whichit_size);
        final int diff = top / 2;
        ViewHelper.setAlpha(rl_relatedWhichit, 1f);
        ViewHelper.setTranslationY(rl_relatedWhichit, 0);

        AnimatorSet animatorSet = new AnimatorSet();
        // Each playTogether call adds one animator with no ordering, so the fade and the move both
        // start at once.
        animatorSet.playTogether(ObjectAnimator.ofFloat(rl_relatedWhichit, "alpha", 0));
        animatorSet.playTogether(ObjectAnimator.ofFloat(rl_relatedWhichit, "translationY", -1 * diff));
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The panel is hidden on end and also on cancel, so it never keeps its layout
                // space after closing.
                rl_relatedWhichit.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                rl_relatedWhichit.setVisibility(GONE);
            }
        });
        animatorSet.start();
    }

    private void animateReleatedShow() {

        // Made visible first so the fade-in can be seen; the rest mirrors the close animation,
        // decelerating from alpha 0 and -diff back to 1 and 0.
        rl_relatedWhichit.setVisibility(VISIBLE);

        final int top = context.getResources().getDimensionPixelSize(R.dimen.related_whichit_size);
        final int diff = top / 2;
        ViewHelper.setAlpha(rl_relatedWhichit, 0f);
        ViewHelper.setTranslationY(rl_relatedWhichit, -1 * diff);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(rl_relatedWhichit, "alpha", 1));
        animatorSet.playTogether(ObjectAnimator.ofFloat(rl_relatedWhichit, "translationY", 0));
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.start();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for the ids handled here and false for any other id, so unhandled items are
        // reported back to the menu as not consumed.
        boolean response = true;
        switch (item.getItemId()) {
            case R.id.menu_share_whichit:
                sharetoWhichit();
                break;
            case R.id.menu_share_facebook_messenger:
                shareToMessenger();
                break;
            case R.id.menu_share_facebook:
                shareToFacebook();
                break;
            case R.id.menu_copy_clipboard:
                copyWhichitLinkToClipboard();
                break;
            case R.id.menu_delete_whichit:
                deleteWhichit();
                break;
            case R.id.menu_report:
                reportOnWhichit();
                break;
            default:
                response = false;
                break;
        }
        return response;
    }

    private void shareToMessenger() {

        createCombineImageAndShare();


    }

    /**
     * Lays out the text with a StaticLayout wrapped to textWidth, with a line multiplier of 1.0,
     * no extra spacing and no font padding. It then draws the text in black on a white bitmap that
     * is exactly textWidth wide and as tall as the wrapped lines.
     */
    public static Bitmap drawText(String text, int textWidth, int textSize, int alpha) {
        // Get text dimensions
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);
        StaticLayout mTextLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        // Create bitmap and canvas to draw to
        Bitmap b = Bitmap.createBitmap(textWidth, mTextLayout.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);

        // Draw background
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        c.drawPaint(paint);

        // Draw text
        c.save();
        c.translate(0, 0);
        mTextLayout.draw(c);
        c.restore();

        return b;
    }

    /**
     * Holds the Uri returned by the asynchronous save step until finishShareToMessenger reads it.
     */
    private Uri imageUri;

    /**
     * Combines the caption and the frames into one white image. The border is 28 px for more than
     * two frames and 40 px otherwise. The border pads above the caption, between the caption and
     * the frames, and below the frames; horizontally the two-column grid fills the whole width.
     */
    private void createCombineImageAndShare() {

        int bordderSize = (whichit.Frames.length > 2)?28:40;


        // The first frame's bitmap sets the cell size, and every other frame is scaled to it.
        // Nothing is shared until every frame's picture has loaded; the user can pick it again.
        for (int i = 0; i < whichit.Frames.length; i++) {
            if (framesViews.get(i).currentBitmap == null) return;
        }
        Bitmap firstFrameBitmap = framesViews.get(0).currentBitmap;
        // The canvas is two frame widths wide. There is one row for up to two frames and two rows
        // for more, so rows are spaced by the first bitmap's width and cells are treated as
        // square.
        final int w = framesViews.get(0).currentBitmap.getWidth() * 2;
        final int h0 = whichit.Frames.length > 2 ? w : w / 2;
        final int h = h0 + (bordderSize * 2);
        final int frameSize = framesViews.get(0).currentBitmap.getWidth();

        int questionMaxH = 0;
        Bitmap textBitmap = null;
        if (tv_question.getText().length() > 0) {
            // The caption is wrapped to the width minus both borders, with text size w / 18. For
            // example, w 600 with border 28 gives a 544 px wrap width and 33 px text.
            textBitmap = drawText(tv_question.getText().toString(), (w - bordderSize * 2), w / 18, 255);
            questionMaxH = textBitmap.getHeight();
        }

        // Worked example: first bitmap width 300 and four frames give w 600, h0 600 and h 656. A
        // 90 px caption gives finalHeight 746 and framesTop 118.
        final int finalHeight = h + questionMaxH;

        final double finalRatio = (finalHeight * 1.0) / (w * 1.0);
        final int framesTop = questionMaxH + bordderSize;

        Bitmap combineImage = Bitmap.createBitmap(w, finalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combineImage);
        canvas.drawColor(Color.WHITE);

        if (textBitmap != null) {
            canvas.drawBitmap(textBitmap, bordderSize, bordderSize, null);
        }

        for (int i = 0; i < whichit.Frames.length; i++) {
            Bitmap secondBitmap = framesViews.get(i).currentBitmap;

            if (secondBitmap.getHeight() != firstFrameBitmap.getHeight() || secondBitmap.getWidth() != firstFrameBitmap.getWidth()) {
                // Frames that differ in size from the first are scaled to its exact size without
                // filtering, so every grid cell matches.
                secondBitmap = Bitmap.createScaledBitmap(secondBitmap, firstFrameBitmap.getWidth(), firstFrameBitmap.getHeight(), false);
            }

            // Row-major two-column placement: index 0 at (0, framesTop), 1 at (300, framesTop), 2
            // at (0, 300 + framesTop). With three frames the fourth cell stays white.
            float left = (i % 2) * frameSize;
            float top = (i / 2) * frameSize + framesTop;

            canvas.drawBitmap(secondBitmap, left, top, null);
        }

        // The combined image is scaled to 400 px wide, keeping its ratio. For example, 746 / 600
        // gives 400 × 497.
        Bitmap finalBitmap = Bitmap.createScaledBitmap(combineImage, FINAL_SHARE_WIDTH, (int)(FINAL_SHARE_WIDTH * finalRatio), false);

        // The bitmap is handed to ApplicationHolder.bitmap under the name "whichit". Sharing
        // continues only when that call reports a Uri; on failure nothing happens.
        ApplicationHolder.bitmap(finalBitmap, "whichit", new Callback<Uri>() {


            @Override
            public void success(Uri uri, Response response) {
                imageUri = uri;
                finishShareToMessenger();
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });


    }

    private void finishShareToMessenger() {

        // The metadata is a one-field JSON object carrying the item ID.
        String metaDataJSONAsString = "{ \"WhichitID\" : \"" + whichit.WhichitID + "\" }";

        ShareToMessengerParams shareToMessengerParams =
                ShareToMessengerParams.newBuilder(imageUri, "image/png")
                        .setMetaData(metaDataJSONAsString)
                        .build();

        // The context must be an Activity; the shared image is declared as image/png and sent with
        // request code 1.
        MessengerUtils.shareToMessenger(
                (Activity) context, /* Activity */
                1,     /* requestCode */
                shareToMessengerParams);
    }

    private void deleteWhichit() {
        // Nothing is sent unless the positive button is pressed; the negative button only closes
        // the dialog.
        new AlertDialog.Builder(getContext())
                .setTitle("Delete Whichit")
                .setMessage("Are you sure you want to delete this Whichit?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The request reuses the credentials and ID from the vote request. Success
                        // and failure each show a message, and this view stays on screen either way.
                        DefaultSend r = new DefaultSend();
                        r.Token = voteRequest.Token;
                        r.UserID = voteRequest.UserID;
                        r.WhichitID = voteRequest.WhichitID;
                        ServerAPI.getInstance().whichitService.deleteWhichit(r, new Callback<DefaultResult>() {
                            @Override
                            public void success(DefaultResult result, Response response) {
                                Toast.makeText(getContext(), "Your Whichit was removed from the system", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Toast.makeText(getContext(), getContext().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    /**
     * Sends the report at once, with no confirmation step, using the credentials copied from the
     * vote request.
     */
    private void reportOnWhichit() {
        DefaultSend r = new DefaultSend();
        r.Token = voteRequest.Token;
        r.UserID = voteRequest.UserID;
        r.WhichitID = voteRequest.WhichitID;
        ServerAPI.getInstance().whichitService.reportWhichit(r, new Callback<DefaultResult>() {
            @Override
            public void success(DefaultResult result, Response response) {
                Toast.makeText(getContext(), "Thank you for your report," + "we will check this Whichit !", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(getContext(), getContext().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openOnWhichit() {
        // ACTION_VIEW on this deep link throws ActivityNotFoundException from startActivity if no
        // installed app handles it.
        String link = "android-app://com.whichit/http/www.vote-app.example/semi.html?whid="+whichit.WhichitID;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(link));
        context.startActivity(i);
    }

    /**
     * Asks the server to share the item to the "Community" network. On success the local item is
     * marked public, so the next shareOn call hides the share item again. On failure nothing
     * happens.
     */
    private void sharetoWhichit() {
        ShareWhichitToNetworkRequest r = new ShareWhichitToNetworkRequest();
        r.Token = applicationHolder.getUserToken();
        r.UserID = userID;
        r.WhichitID = whichit.WhichitID;
        r.NetworkName = "Community";
        ServerAPI.getInstance().whichitService.shareWhichitToNetwork(r, new Callback<DefaultResult>() {
            @Override
            public void success(DefaultResult result, Response response) {
                Toast.makeText(getContext(), "Your whichit is now on public!", Toast.LENGTH_SHORT).show();
                whichit.IsPrivateWhichit = false;
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    private void shareToFacebook() {
        // Shares only the item's URL; the context must be an Activity for the dialog to show.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(whichitUrl))
                .build();
        ShareDialog.show((Activity) getContext(), content);
    }

    private void copyWhichitLinkToClipboard() {
        // The clipboard gets the same URL that the Facebook share uses.
        CopyToClipboard.CopyTextToClipboard(whichitUrl, context);
        Toast.makeText(context, "Link copied to clipboard", Toast.LENGTH_LONG).show();
    }

}
