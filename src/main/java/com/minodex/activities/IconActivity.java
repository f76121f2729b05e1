/*
 * Shows a whichit's frames as square pages in a pager and either lets the current user fly icons
 * from a dock onto the visible frame and drag them around or into a trash area (GIVE), or shows
 * the icons other users gave, picked through a row of profile pictures (SHOW, SHOW_USER). onCreate
 * runs setupActivityBeforeData and then getDataFromExtra, which builds the screen at once or after
 * loading the whichit named in the WHICHIT_ID extra. buildActivityUIAndData picks the mode, builds
 * the dock, asks the server for icons, wires drag and drop and creates the pager. The reply goes
 * through updateDataAfterServerResponse, which fills every page and turns on touch handling.
 * Static fields carry the whichit, the server reply and the profile views, and finish clears them;
 * changed placements are sent by submitIcons from the back button, finish or onDestroy, whichever
 * runs first.
 */
package com.minodex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;
import com.minodex.Constant;
import com.minodex.Icons.CustomViewPager;
import com.minodex.Icons.DragController;
import com.minodex.Icons.DragLayer;
import com.minodex.Icons.DragSource;
import com.minodex.Icons.DropSpot;
import com.minodex.Icons.IDropSpotEvents;
import com.minodex.Icons.IconsImageView;
import com.minodex.Icons.ImageSelectedType;
import com.minodex.Icons.MyAbsoluteLayout;
import com.minodex.Icons.PagerContainer;
import com.minodex.Icons.ProfilePictureView;
import com.minodex.R;
import com.minodex.Server.Recieve.DefaultEnumResult;
import com.minodex.Server.Recieve.GetIconsRsult;
import com.minodex.Server.Recieve.IconsGiver;
import com.minodex.Server.Recieve.Whichit.Frame;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.Send.GetIcons;
import com.minodex.Server.Send.MarkIconsAsRead;
import com.minodex.Server.Send.SubmitIconsObject;
import com.minodex.Server.SendRecieve.IconLocation;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.AnalyticTracking;
import com.minodex.Utils.Conv;
import com.minodex.Utils.DialogLoader;
import com.minodex.Utils.TheardWorkEndEventListener;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as the long-click and touch listener for both the dock icons and the icon copies placed
 * on pages, so one onTouch tells them apart by tag.
 */
public class IconActivity extends Activity implements View.OnLongClickListener, View.OnTouchListener
{
    /**
     * Per-user, per-frame cap checked in onTouch before an icon is added: counts 0 to 8 allow
     * another icon, so a user ends with at most 9 on a frame and the next tap shows a toast.
     */
    private static final int MaxIconForImage = 9;
    /**
     * Length of the flight from the dock to the frame centre in animateViewMove.
     */
    private static final long IconMoveTime = 400;    //ms
    /**
     * Used for both the fade-in and the fade-out of the trash area.
     */
    private static final long FadeInAnimationDuration = 150;    //ms

    /**
     * One tenth of the screen width in portrait or of its height in landscape; for a 1080 px wide
     * portrait screen that is 108. Set in setupActivityBeforeData before any layout reads it.
     */
    public static int iconSizeInPx;
    public static Activity mIconActivity;
    /**
     * Records the pager page that was showing when a dock icon was last pressed.
     */
    public static int currentImageIndex = 0;
    /**
     * Set from outside this class; a non-empty value selects SHOW_USER mode and becomes the target
     * user of the icon request. finish sets it back to null.
     */
    public static String userIdForShowIcons;
    /**
     * Last successful icon reply; stays null until one arrives and is reset in finish, which
     * updateDataAfterServerResponse treats as "no reply yet".
     */
    private static GetIconsRsult iconsFromServer;
    /**
     * Context used to create pages and to reach the window when measuring the title bar.
     */
    private static Context current_activity;
    /**
     * Profile views built from the reply; created once when null and nulled in finish.
     */
    private static ArrayList<ProfilePictureView> users;
    HorizontalScrollView fl_bottom_dock;
    GridLayout lin_icon_row;
    Whichit currentWhichit;
    CustomViewPager pager;
    /**
     * Tag format shared by instantiateItem, which tags each page, and getViewAtPosition, which
     * finds it again; page 2 becomes "Position - 2".
     */
    private final String imagePosition = "Position - %d";
    private DragController mDragController; // Object that sends out drag-drop events while a view is being moved.
    private MyAbsoluteLayout mDragLayer; // The ViewGroup that supports drag-drop.
    // The animated view;
    private ImageView mAnimatedView;

    private String mCurrentUserId;
    private String mCurrentToken;

    private ProfilePictureView selectedProfileView;

    /**
     * Decided once in setActivityMode and read by the pager adapter, the profile click handler and
     * the server reply handler.
     */
    private activityMode mode;

    private PagerContainer mContainer;

    /**
     * While false, onLongClick never starts a drag and reports the long click as unhandled.
     */
    private boolean mLongClickStartsDrag = false;

    // The drop controll.
    private DropSpot mDropTrash;
    /**
     * Raised when an icon is added or moved; whichever of onBackButton, finish or onDestroy runs
     * first clears it and submits, so the placements are sent once.
     */
    private boolean iconsChanged = false;
    private MyPagerAdapter adapter;
    /**
     * Display rotation captured at setup; the page margin in initPager is applied only when it is
     * non-zero.
     */
    private int rotation;
    /**
     * Number of repeated icon requests made because no usable reply was there; capped at 3.
     */
    private int getIconTryCount = 0;
    private AlphaAnimation trashAreaFadeInAnimation;
    private AlphaAnimation trashAreaFadeOutAnimation;
    /**
     * Frame whose page is highlighted for the selected profile; empty means no page is
     * highlighted.
     */
    private String currentFrameID="";

    /**
     * First profile view built from the reply; clicked so that its icons and frame show without
     * user input.
     */
    private ProfilePictureView firstUserIcons = null;

    /**
     * Set only after the whole UI is built; until then a server reply is not applied to the pages.
     */
    private boolean uiReady = false;

    /**
     * Keeps onTouch inert until updateDataAfterServerResponse has run once.
     */
    private boolean mTouchStratsDrag = false; // flag for onTouch


    /**
     * Looks up a resource by name with no default type, so the name must carry its type (for
     * example a "drawable/" prefix); getIdentifier returns 0 when nothing matches.
     */
    public static int getResId(String variableName, Context context)
    {
        int resId = context.getResources().getIdentifier(variableName, null, context.getPackageName());
        return resId;
    }

    /**
     * Takes the icon copy already added to the drag layer and moves it from its dock position
     * toward the centre of the current page; MyAnimationListener then re-parents it onto the page.
     * Fill is off, so the view would snap back at the end, which is why the listener hides it
     * first.
     */
    private void animateViewMove(View duplicatedView, int x_Start, int x_End, int y_Start, int y_End)
    {
        mAnimatedView = (ImageView) duplicatedView;
        mAnimatedView.bringToFront();
        // The copy is counted as the current user's icon before it lands, so the cap check in
        // onTouch sees it straight away.
        getCurrentView().addIconToUser(mCurrentUserId, mAnimatedView);

        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, x_Start,
                Animation.ABSOLUTE, x_End, Animation.ABSOLUTE, y_Start, Animation.ABSOLUTE, y_End);

        anim.setDuration(IconMoveTime);
        anim.setFillEnabled(false);
        anim.setFillAfter(false);
        anim.setAnimationListener(new MyAnimationListener(mAnimatedView));
        duplicatedView.startAnimation(anim);
    }

    /**
     * Builds the screen once the whichit is known. Order matters: the mode must be set before the
     * dock is built (GIVE only), the drag controller must exist before initPager because each page
     * is created with it, and uiReady is raised last so the reply handler waits for the pages. Any
     * exception closes the activity.
     */
    private void buildActivityUIAndData()
    {
        try
        {
            // The cover view hides the screen while it is built; it is faded and then detached
            // from its parent.
            final RelativeLayout rel = (RelativeLayout) findViewById(R.id.icons_hide_all);
            if (rel != null)
            {
                rel.setVisibility(View.GONE);
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(100);
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        rel.setAnimation(null);
                        // Detaching is posted so the parent is changed after the animation
                        // callback has returned.
                        new Handler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((ViewGroup) rel.getParent()).removeView(rel);
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
                rel.startAnimation(anim);
            }
            fillIconsImages();
            setActivityMode();
            if (mode == activityMode.GIVE)
                initIconRow();
            getIconsFromServer();
            setupDragAndDrop();
            initPager();
            uiReady = true;

            // Selects the first giver when the profile row already exists, showing that user's
            // icons and frame.
            if (firstUserIcons != null)
                firstUserIcons.performClick();
        }
        catch (Exception e1)
        {
            finish();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Start and stop of the activity are reported as a pair for analytics.
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");

    }


    /**
     * Builds one giver's profile picture; the new-item dot is asked for only when the giver has
     * something new and the mode is SHOW. Clicking it shows that giver's icons on every page,
     * clears the dot and marks the icons as read in SHOW mode only, then moves the selection
     * highlight and the highlighted frame to that giver.
     */
    private ProfilePictureView createNewUserImage(int index, IconsGiver giver)
    {
        ProfilePictureView ppv = new ProfilePictureView(this, giver.SmallProfilePictureUrl, giver.UserID, (giver.GotSomethingNew && mode == activityMode.SHOW), index);

        ppv.setSelectedFrameId(giver.SelectedFrameID);
        ppv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final ProfilePictureView ppv = (ProfilePictureView) v;
                // initPager sets the offscreen limit to the frame count, so positions 0 to child
                // count minus one name every page by its tag.
                final int loopCount = pager.getChildCount();
                for (int i = 0; i < loopCount; i++)
                {
                    IconsImageView iiv = getViewAtPosition(i);
                    iiv.showIconsForUser(ppv.getUserId());
                }

                // if the user click on his profile picture needs remove the dot
                // mark as veiwed
                if (mode == activityMode.SHOW)
                {
                    ppv.removeDot();
                    markUserIconsInServer(ppv.getUserId());
                }

                updateSelectedUserAndFrame(ppv);
            }
        });

        return ppv;
    }

    /**
     * Copies the icon id tag, bitmap and layout params of a dock icon into a new ImageView. The
     * copy has no "ICON" tag, so once placed, touching it takes the drag path in onTouch instead
     * of making another copy. The source drawable must be a BitmapDrawable.
     */
    private View duplicateView(View v)
    {
        // create a duplicate view to drag
        ImageView iView = new ImageView(this);
        ImageView temp = (ImageView) v;

        iView.setTag(R.id.TAG_ICON_ID, temp.getTag(R.id.TAG_ICON_ID));
        iView.setImageBitmap(((BitmapDrawable) temp.getDrawable()).getBitmap());
        iView.setLayoutParams(temp.getLayoutParams());

        iView.setOnTouchListener(this);
        return iView;
    }

    /**
     * Fills the shared drawable list from the icons_resource name array, only when the list exists
     * and is empty, so repeated calls load nothing twice. The array order fixes each icon's
     * 1-based id set in initIconRow.
     */
    private void fillIconsImages()
    {
        if (IconsImageView.iconsImages != null && IconsImageView.iconsImages.size() == 0)
        {
            String[] icons_resource = getResources().getStringArray(R.array.icons_resource);
            final int loopCount = icons_resource.length;
            for (int i = 0; i < loopCount; i++)
            {
                String icon_name = icons_resource[i];

                // The ImageView serves only to resolve the resource into a drawable.
                ImageView iv_icon = new ImageView(this);

                iv_icon.setImageResource(getResId(icon_name, this));
                IconsImageView.iconsImages.add(iv_icon.getDrawable());
            }
        }
    }

    /**
     * In GIVE the page gets this activity as the second argument and shows only the current user's
     * icons; in the show modes it gets null, and which user's icons appear is chosen later by a
     * profile click.
     */
    private void fillViewIcons(IconsImageView v)
    {
        if (mode == activityMode.GIVE)
        {
            v.fillIconsFromServer(iconsFromServer.IconsGaveByUser, this);
            v.showIconsForUser(mCurrentUserId);
        }
        else
            v.fillIconsFromServer(iconsFromServer.IconsGaveByUser, null);
    }

    /**
     * Clears the static state so the next opening starts empty. The flag is lowered before
     * submitting so onDestroy does not send the same placements again.
     */
    @Override
    public void finish()
    {
        super.finish();

        userIdForShowIcons = null;
        IconActivity.users = null;
        IconActivity.iconsFromServer = null;
        if (iconsChanged)
        {
            iconsChanged = false;
            submitIcons();
        }
    }

    private IconsImageView getCurrentView()
    {
        return getViewAtPosition(pager.getCurrentItem());
    }

    /**
     * Starts from the whichit held by WhichitActivity. When a WHICHIT_ID extra is present, the
     * screen stays covered and a loader shows while that whichit is fetched; the callback switches
     * to the UI thread, stores the result as the shared whichit and builds the screen, or closes
     * the activity when nothing came back.
     */
    private void getDataFromExtra()
    {
        currentWhichit = WhichitActivity.whichit;

        final Bundle infoBundle = getIntent().getExtras();
        if (infoBundle != null)
        {
            String wh_id = infoBundle.getString("WHICHIT_ID");
            if (wh_id != null && !wh_id.isEmpty())
            {
                final RelativeLayout rel = (RelativeLayout) findViewById(R.id.icons_hide_all);
                // Keeps the cover above everything while the fetch runs.
                rel.bringToFront();
                final DialogLoader dl = new DialogLoader(this);
                dl.showLoader();
                // Removing the extra means later reads of this intent take the plain build path.
                getIntent().removeExtra("WHICHIT_ID");
                // Non-null but empty. Neither setActivityMode nor getIconsFromServer treats it as
                // a user to show.
                userIdForShowIcons = "";

                Whichit.getWhichitFromServer(wh_id, mCurrentToken, mCurrentUserId, new TheardWorkEndEventListener()
                {
                    @Override
                    public void OnWorkEnd(final Object obj)
                    {
                        IconActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {

                                dl.hideLoader();
                                if (obj != null)
                                {
                                    currentWhichit = (Whichit) obj;
                                    WhichitActivity.whichit = currentWhichit;
                                    buildActivityUIAndData();
                                }
                                else
                                    finish();
                            }
                        });
                    }
                }, true, this);
            }
            else
                buildActivityUIAndData();
        }
        else
            buildActivityUIAndData();
    }

    /**
     * Requests the icons for the shared whichit. Which user the request acts on depends on the
     * mode: the current user in GIVE, userIdForShowIcons when it is non-empty, and otherwise the
     * field is left as the request object created it.
     */
    private void getIconsFromServer()
    {
        GetIcons getIconsRequest = new GetIcons();
        getIconsRequest.Token = mCurrentToken;
        getIconsRequest.UserID = mCurrentUserId;

        // userIdForShowIcons, when non-empty, overrides the GIVE target set just above.
        if (mode == activityMode.GIVE)
        {
            getIconsRequest.UserIDToPerformActionOn = mCurrentUserId;
        }

        if (userIdForShowIcons != null && !userIdForShowIcons.isEmpty())
        {
            getIconsRequest.UserIDToPerformActionOn = userIdForShowIcons;
        }
        // Requires WhichitActivity.whichit to be set already.
        getIconsRequest.WhichitID = WhichitActivity.whichit.WhichitID;

        ServerAPI.getInstance().whichitService.getIcons(getIconsRequest, new Callback<GetIconsRsult>()
        {
            @Override
            public void failure(RetrofitError error)
            {
                // Handled as a reply without icons: asked again a few times, then touch is on.
                updateDataAfterServerResponse();
            }

            @Override
            public void success(GetIconsRsult getIconsRsult, Response response)
            {
                // Stored before the common handler runs, which reads it from the static field.
                iconsFromServer = getIconsRsult;
                updateDataAfterServerResponse();
            }
        });
    }

    /**
     * Returns null when no page carries that position's tag yet.
     */
    private IconsImageView getViewAtPosition(int i)
    {
        return (IconsImageView) pager.findViewWithTag(String.format(imagePosition, i));
    }

    /**
     * Linear search over the pages for the first whose frame tag equals frameID; returns null when
     * none matches or the tag is missing.
     */
    private IconsImageView getViewByFrame(String frameID)
    {
        IconsImageView iiv = null;
        final int loopCount = pager.getChildCount();
        for (int i = 0; i < loopCount; i++)
        {
            iiv = getViewAtPosition(i);
            String iiv_frameID = (String) iiv.getTag(R.id.TAG_FRAME_ID);
            if (iiv_frameID != null && iiv_frameID.equals(frameID))
            {
                return iiv;
            }
        }

        return null;
    }

    /**
     * Reverses showTrashArea: paging comes back and the dock is raised over the trash area. It is
     * reached from a finger lift, a drag end, a drag exit and both drop handlers, so it can run
     * several times for one drag.
     */
    public void hideTrashArea()
    {
        pager.setPagingEnabled(true);
        fl_bottom_dock.bringToFront();
        mDropTrash.setVisibility(View.INVISIBLE);
        mDropTrash.clearAnimation();
        mDropTrash.startAnimation(trashAreaFadeOutAnimation);
        mDropTrash.invalidate();
    }

    /**
     * Both animations are built once and reused on every show and hide of the trash area.
     */
    private void initAnimations()
    {
        trashAreaFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        trashAreaFadeInAnimation.setInterpolator(new AccelerateInterpolator(0.5f));
        trashAreaFadeInAnimation.setDuration(FadeInAnimationDuration);
        trashAreaFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        trashAreaFadeOutAnimation.setInterpolator(new DecelerateInterpolator(0.5f));
        trashAreaFadeOutAnimation.setDuration(FadeInAnimationDuration);
    }

    /**
     * Lays out the dock icons in a grid. Landscape puts all icons in one row with margin (W - size
     * * count) / count / 2; at W 1920, size 108 and 12 icons that is (1920 - 1296) / 12 / 2 = 26.
     * Portrait uses min(count / 2, W / size) columns; at W 1080, size 108 and 12 icons that is
     * min(6, 10) = 6 and margin (1080 - 648) / 6 / 2 = 36.
     */
    private void initIconRow()
    {

        fillIconsImages();

        lin_icon_row.setAlignmentMode(GridLayout.ALIGN_MARGINS);

        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        int iconCount = IconsImageView.iconsImages.size();
        int iconInRow = iconCount;
        int margin;
        if (!isPortrait())
        {
            lin_icon_row.setRowCount(1);
            lin_icon_row.setColumnCount(iconCount);
            margin = (screenWidth - (iconSizeInPx * iconCount)) / iconCount / 2;

        }
        else
        {
            int maxIconInRow = screenWidth / iconSizeInPx;
            iconInRow = Math.min((iconCount / 2), maxIconInRow);
            lin_icon_row.setColumnCount(iconInRow);
            margin = (screenWidth - (iconSizeInPx * iconInRow)) / iconInRow / 2;

        }

        final int loopCount = IconsImageView.iconsImages.size();
        for (int i = 0; i < loopCount; i++)
        {
            ImageView iv_icon = new ImageView(this);

            ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(iconSizeInPx, iconSizeInPx);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(mlp);

            // The last icon of each row keeps the full right margin and the others lose 4 px; with
            // 6 columns that is i = 5 and i = 11.
            if (((i + 1) % iconInRow) == 0)
            {
                lp.setMargins(margin, 2, margin, 2);
            }
            else
            {
                lp.setMargins(margin, 2, margin - 4, 2);
            }

            iv_icon.setLayoutParams(lp);
            iv_icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            iv_icon.setImageDrawable(IconsImageView.iconsImages.get(i));

            iv_icon.setOnLongClickListener(this);
            iv_icon.setOnTouchListener(this);

            // The plain tag marks the view as a dock icon for onTouch; the keyed tag carries its
            // 1-based icon id, which duplicateView copies.
            iv_icon.setTag("ICON");

            iv_icon.setTag(R.id.TAG_ICON_ID, Integer.valueOf(i + 1));
            lin_icon_row.addView(iv_icon);
        }

        fl_bottom_dock.bringToFront();

    }

    /**
     * Creates the adapter and opens on the whichit's selected frame, or on page 1 when
     * frame_selected is negative. The offscreen limit equals the frame count, so every page stays
     * built; the loops that walk all pages by position tag depend on that.
     */
    private void initPager()
    {
        pager = (CustomViewPager) mContainer.getViewPager();
        adapter = new MyPagerAdapter();
        pager.setAdapter(adapter);
        pager.setBackgroundColor(Color.TRANSPARENT);

        mContainer.setBackgroundColor(Color.TRANSPARENT);
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setHorizontalFadingEdgeEnabled(true);
        pager.setFadingEdgeLength(-20);
        pager.setClipChildren(false);

        int i = WhichitActivity.whichit.frame_selected >= 0 ? WhichitActivity.whichit.frame_selected : 1;
        pager.setCurrentItem(i);
        // Runs once after the container is measured and gives the pager a square size. Portrait
        // uses 90% of the container width and sets the upper filler to (screen height - title bar
        // - page - 2 * icon size) / 2; at 1920 high, no title bar, page 972 and icon 108 that is
        // (1920 - 972 - 216) / 2 = 366. Landscape uses screen height - (icon + 14) - title bar -
        // 20, so 1080 - 122 - 20 = 938.
        mContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {

            @Override
            public void onGlobalLayout()
            {
                Rect rectgle = new Rect();
                Window window = ((Activity) current_activity).getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
                int StatusBarHeight = rectgle.top;
                int contentViewTop = window.findViewById(android.R.id.content).getTop();
                // Distance from the bottom of the status bar to the top of the content view, taken
                // as the title bar height.
                int TitleBarHeight = contentViewTop - StatusBarHeight;

                int pageSize;

                if (isPortrait())
                {
                    pageSize = (int) (mContainer.getWidth() - (mContainer.getWidth() * 0.10));

                    TextView tvUpperFill = (TextView) findViewById(R.id.icons_upper_fill);
                    TextView view = (TextView) findViewById(R.id.icons_bottom_fill);
                    int height = ( getWindowManager().getDefaultDisplay().getHeight() - TitleBarHeight - pageSize - (iconSizeInPx*2)) / 2;
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

                    tvUpperFill.setLayoutParams(lp);

                }
                else
                {
                    int gridHeight = iconSizeInPx + 14;
                    pageSize = getWindowManager().getDefaultDisplay().getHeight() - gridHeight - TitleBarHeight - 20;
                }

                ViewGroup.LayoutParams lp = pager.getLayoutParams();
                lp.width = pageSize;
                lp.height = pageSize;
                pager.setLayoutParams(lp);

                // Remmeber to remove the observer, due to it will loop
                // forever
                mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);


                // With a non-zero rotation the margin is 10% of the width left beside the page; a
                // 1920 px container and 938 px page give (1920 - 938) * 0.10 = 98.
                int pageMargin = 0;
                if (!(rotation==0))
                {
                    pageMargin = (int) ((mContainer.getWidth() - pageSize) * 0.10);
                }
                pager.setPageMargin(pageMargin);

                // Sizes the trash area to the container width and the dock height so it covers the
                // dock while shown.
                mDropTrash.setLayoutParams(new FrameLayout.LayoutParams(mContainer.getWidth(), lin_icon_row.getHeight()));

            }
        });
        initPagerListener();

    }

    /**
     * Keeps only the selected page registered as a drop target, so a dragged icon can land only on
     * the frame on screen.
     */
    private void initPagerListener()
    {
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener()
        {
            public void onPageScrollStateChanged(int arg0)
            {
                // Do nothing
            }

            public void onPageScrolled(int arg0, float arg1, int arg2)
            {
                // Draw the view
                mContainer.invalidate();
            }

            public void onPageSelected(final int position)
            {

                // The add and remove calls are posted to the UI thread.
                IconActivity.this.runOnUiThread(new Runnable()
                {

                    public void run()
                    {
                        final int loopCount = pager.getChildCount();
                        for (int i = 0; i < loopCount; i++)
                        {
                            if (i != position)
                                mDragController.removeDropTarget(getViewAtPosition(i));
                            else
                                mDragController.addDropTarget(getViewAtPosition(i));
                        }
                    }

                });
            }

        };

        mContainer.getViewPager().setOnPageChangeListener(listener);

    }

    /**
     * Compares the display's width and height; a square display counts as landscape.
     */
    private boolean isPortrait()
    {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Display display = getWindowManager().getDefaultDisplay();
        final boolean bIsPortrait = display.getWidth() < display.getHeight();
        return bIsPortrait;
    }

    /**
     * Tells the server that the current user has seen the given user's icons on this whichit. Both
     * outcomes are ignored.
     */
    private void markUserIconsInServer(String userIDToPerformActionOn)
    {
        MarkIconsAsRead request = new MarkIconsAsRead();
        request.UserID = mCurrentUserId;
        request.Token = mCurrentToken;
        request.WhichitID = WhichitActivity.whichit.WhichitID;
        request.UserIDToPerformActionOn = userIDToPerformActionOn;
        ServerAPI.getInstance().whichitService.markIcons(request, new Callback<DefaultEnumResult>()
        {
            @Override
            public void failure(RetrofitError error)
            {

            }

            @Override
            public void success(DefaultEnumResult defaultEnumResult, Response response)
            {

            }
        });
    }

    /**
     * Submits before finishing, and lowers the flag first so finish does not submit a second time.
     */
    public void onBackButton(View v)
    {
        if (iconsChanged)
        {
            iconsChanged = false;
            submitIcons();
        }
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon);

        // The trash area starts invisible and appears only while a placed icon is pressed.
        DropSpot ds = (DropSpot) findViewById(R.id.drop_spot_trash);
        ds.setVisibility(View.INVISIBLE);

        // Reads user id, token and sizes before getDataFromExtra, which may build the screen right
        // away.
        setupActivityBeforeData();

        getDataFromExtra();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Last of the three submit points; iconsChanged is already false if the back button or
        // finish sent the placements.
        if (iconsChanged)
        {
            iconsChanged = false;
            submitIcons();
        }
    }

    /**
     * Starts a drag only when long-click dragging is enabled and the view is still in touch mode.
     */
    @Override
    public boolean onLongClick(View v)
    {
        if (mLongClickStartsDrag)
        {
            // Make sure we are still dragging, not just jumping in again
            if (v.isInTouchMode())
            {
                return startDrag(v);
            }
        }
        // If we get here, return false to indicate that we have not taken
        // care of the event.
        return false;
    }

    /**
     * Waits for the first server response. A press on a dock icon sends a copy flying to the
     * current page unless the user is at the cap; a press on any other view, in practice a placed
     * copy, shows the trash area and starts a drag. Lifting the finger hides the trash area. Only
     * the drag path returns true.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (!mTouchStratsDrag)
        {
            return false;
        }

        boolean bResult = false;

        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN)
        {
            if (v.getTag() == "ICON")
            {

                currentImageIndex = pager.getCurrentItem();
                // The cap is checked on the current page for the current user only, so each frame
                // has its own count of 9.
                if (getCurrentView().getIconCountForUser(mCurrentUserId) < MaxIconForImage)
                {
                    iconsChanged = true;
                    View duplicatedView = duplicateView(v);

                    int[] posLoc = new int[2];
                    v.getLocationOnScreen(posLoc);

                    Rect imageRect = new Rect();
                    getCurrentView().getGlobalVisibleRect(imageRect);

                    // The target is the centre of the page's visible rectangle in window
                    // coordinates, while the start comes from the icon's screen position.
                    int xPos = imageRect.centerX();
                    int yPos = imageRect.centerY();

                    // The drag layer is raised and enabled only during the flight;
                    // MyAnimationListener disables it at the end.
                    mDragLayer.bringToFront();
                    mDragLayer.setEnabled(true);

                    mDragLayer.addView(duplicatedView);
                    mDragController.addDropTarget(getCurrentView());

                    duplicatedView.setVisibility(View.VISIBLE);
                    iconsChanged = true;
                    animateViewMove(duplicatedView, posLoc[0], xPos, posLoc[1], yPos);
                }
                else
                {
                    showToastToUser();
                }
            }
            else
            {
                iconsChanged = true;

                showTrashArea();
                bResult = startDrag(v);
            }
        }
        if (action == MotionEvent.ACTION_UP)
        {
            hideTrashArea();
        }
        return bResult;
    }

    /**
     * A non-empty userIdForShowIcons wins; otherwise the whichit's creator gets SHOW and anyone
     * else GIVE. The user id is "" when none is stored, which matches no creator and gives GIVE.
     */
    private void setActivityMode()
    {
        if (userIdForShowIcons != null && !userIdForShowIcons.isEmpty())
            mode = activityMode.SHOW_USER;
        else if (mCurrentUserId.equals(WhichitActivity.whichit.Creator.UserID))
            mode = activityMode.SHOW;
        else
            mode = activityMode.GIVE;
    }

    /**
     * Hides the trash area when the drag controller reports a drag end; drag start needs nothing
     * because onTouch already showed it.
     */
    private void setDragListener()
    {

        mDragController.setDragListener(new DragController.DragListener()
        {
            @Override
            public void onDragEnd()
            {
                hideTrashArea();
            }

            @Override
            public void onDragStart(DragSource source, Object info, int dragAction)
            {

            }

        });
    }

    /**
     * Prepares everything that does not depend on the whichit: screen density (-1 means not yet
     * read), fullscreen and a hidden top bar in landscape, icon size, static context and view
     * references. User id and token come from shared preferences and default to "".
     */
    private void setupActivityBeforeData()
    {
        if (Conv.mDensity == -1)
            Conv.mDensity = getApplicationContext().getResources().getDisplayMetrics().density;

        rotation = getWindowManager().getDefaultDisplay().getRotation();
        if (!this.isPortrait())
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        iconSizeInPx = this.isPortrait() ? (getWindowManager().getDefaultDisplay().getWidth() / 10) : (getWindowManager().getDefaultDisplay().getHeight() / 10);

        IconActivity.current_activity = this;

        // Keeps the first instance ever stored and ignores later ones.
        IconActivity.mIconActivity = IconActivity.mIconActivity == null ? this : IconActivity.mIconActivity;

        fl_bottom_dock = (HorizontalScrollView) findViewById(R.id.bottomScrollView);
        lin_icon_row = (GridLayout) findViewById(R.id.LayoutIconRow);
        fl_bottom_dock.setFillViewport(true);


        mContainer = (PagerContainer) findViewById(R.id.pager_container);

        if (users == null)
            users = new ArrayList<ProfilePictureView>();

        if (!isPortrait())
        {
            final RelativeLayout iconTop = (RelativeLayout) findViewById(R.id.iconTop);
            iconTop.setVisibility(View.GONE);
        }

        mCurrentUserId = getSharedPreferences("com.whichit", Context.MODE_PRIVATE).getString("com.whichit.UserID", "");
        mCurrentToken = getSharedPreferences("com.whichit", Context.MODE_PRIVATE).getString("com.whichit.Token", "");

        initAnimations();
    }

    /**
     * Creates the drag controller and wires the trash area. A drop on the trash expects the drag
     * layer as the first extra item and the dropped ImageView as the second; the view is detached
     * and taken from the current user's icons on the current page.
     */
    private void setupDragAndDrop()
    {
        mDragController = new DragController(this);

        mDropTrash = (DropSpot) findViewById(R.id.drop_spot_trash);
        mDropTrash.setDropSpotEventListner(new IDropSpotEvents()
        {
            @Override
            public void OnDragExit(Object... extraData)
            {
                hideTrashArea();
            }

            @Override
            public void OnDrop(Object... extraData)
            {
                DragLayer parentView = (DragLayer) extraData[0];
                ImageView iv = (ImageView) extraData[1];
                parentView.removeView(iv);
                getCurrentView().removeIconForUser(mCurrentUserId, iv);

                hideTrashArea();
            }
        });

        mDragLayer = (MyAbsoluteLayout) findViewById(R.id.animateLayer);
        mDragLayer.invalidate();

        setDragListener();
    }

    /**
     * Adds one profile view per giver to the dock grid and to the static users list, and remembers
     * the first. A giver whose view fails is logged and skipped, and index counts only the views
     * that were added, so the indices stay consecutive.
     */
    private void setupUsersImages()
    {
        int index = 0;
        if (!isPortrait())
        {
            lin_icon_row.setRowCount(1);
        }
        else
        {
            lin_icon_row.setRowCount(1);
        }
        final int loopCounter = iconsFromServer.IconsGaveByUser.size();

        for (int i = 0; i < loopCounter; i++)
        {
            try
            {
                final IconsGiver giver = iconsFromServer.IconsGaveByUser.get(i);

                ProfilePictureView ppv = createNewUserImage(index, giver);
                users.add(ppv);
                lin_icon_row.addView(ppv);

                ppv.setEnabled(true);

                if (i == 0)
                    firstUserIcons = ppv;

                index++;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }


    /**
     * Fills the cap into the max_icon_message text, so it reports 9.
     */
    private void showToastToUser()
    {
        String message = getResources().getString(R.string.max_icon_message);
        message = String.format(message, MaxIconForImage);
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Paging is turned off so dragging sideways does not change the page. The trash area is set up
     * again on every show with the current page and drag controller, so a drop acts on the frame
     * on screen.
     */
    private void showTrashArea()
    {
        pager.setPagingEnabled(false);
        mDropTrash.setVisibility(View.VISIBLE);
        mDropTrash.bringToFront();
        mDropTrash.clearAnimation();
        mDropTrash.setup(getCurrentView(), mDragController, 0);
        mDropTrash.startAnimation(trashAreaFadeInAnimation);
    }

    /**
     * The dragged view doubles as its own drag info, with the current page as the drag source; it
     * always reports the event as handled.
     */
    public boolean startDrag(View v)
    {
        View dragInfo = v;
        mDragController.startDrag(v, getCurrentView(), dragInfo, DragController.DRAG_ACTION_MOVE);
        return true;
    }

    /**
     * Collects only the current user's icons from every page and sends them all in one request.
     * A failed request is told in a toast; the result is otherwise ignored.
     */
    private void submitIcons()
    {
        ArrayList<IconLocation> allIconsForUser = new ArrayList<IconLocation>();
        // Walks every page by position tag; this works because initPager keeps all pages built.
        final int loopCount = pager.getChildCount();
        for (int i = 0; i < loopCount; i++)
        {
            allIconsForUser.addAll(getViewAtPosition(i).getIconsFromView(mCurrentUserId));
        }

        SubmitIconsObject submit = new SubmitIconsObject();
        submit.WhichitIconsLocations = allIconsForUser;
        submit.UserID = mCurrentUserId;
        submit.Token = mCurrentToken;
        submit.WhichitID = WhichitActivity.whichit.WhichitID;

        ServerAPI.getInstance().whichitService.submitIcons(submit, new Callback<DefaultEnumResult>()
        {
            @Override
            public void failure(RetrofitError error)
            {
                // The screen is closing; the user is told the placements were not saved.
                Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void success(DefaultEnumResult defaultEnumResult, Response response)
            {

            }
        });
        // Sent when the request is made, whatever its outcome.
        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Give Icons", null);

    }

    /**
     * Common end of both request callbacks. With a reply and a built UI: success fills all pages,
     * makes the current page a drop target in GIVE, and in the show modes builds the profile row
     * and selects its first entry; any other result shows the server's message. Without a reply,
     * or before the UI is ready, the request is repeated up to 3 times but only if the whichit has
     * icons, so at most 4 requests go out.
     */
    private void updateDataAfterServerResponse()
    {
        if (iconsFromServer != null && uiReady)
        {
            if (iconsFromServer.Result == Constant.ResultStatus.Success.getKey())
            {

                final int loopCount = pager.getChildCount();
                for (int i = 0; i < loopCount; i++)
                {
                    fillViewIcons(getViewAtPosition(i));
                }

                if (mode == activityMode.GIVE)
                    mDragController.addDropTarget(getCurrentView());

                if (mode == activityMode.SHOW || mode == activityMode.SHOW_USER)
                {
                    setupUsersImages();
                    if (firstUserIcons != null)
                        firstUserIcons.performClick();

                    // The list is captured so the thread keeps its reference after finish sets the
                    // static field to null.
                    final ArrayList<ProfilePictureView> tmpUsers = users;

                    new Thread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            try
                            {
                                // Retries the profile image loads at 200, 600 and 1400 ms: the
                                // wait starts at 200 and doubles after each pass to 400, 800 and
                                // 1600, ending after 3000 ms.
                                long waitTime = 200;
                                // wait until user view is created.
                                Thread.sleep(waitTime);
                                final int usersCount = tmpUsers.size();
                                final int tryCount = 3;
                                for (int i = 0; i < tryCount; i++)
                                {
                                    for (int j = 0; j < usersCount; j++)
                                    {
                                        tmpUsers.get(j).reTryImageLoad();
                                    }

                                    waitTime *= 2;
                                    Thread.sleep(waitTime);
                                }

                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }

                        }
                    }).start();

                }
            }
            else
                Toast.makeText(this, iconsFromServer.ErrorMessage, Toast.LENGTH_SHORT).show();
        }
        else if (WhichitActivity.whichit.TotalIcons > 0 && getIconTryCount < 3)
        {
            getIconTryCount++;
            getIconsFromServer();
        }

        // Touch handling stays off until a server response, or a failed request, has been handled
        // here at least once.
        mTouchStratsDrag = true;
    }

    /*
    * mark the current image view as selected
    * */
    private void updateSelectedUserAndFrame(ProfilePictureView ppv)
    {
        // if there already frame selected needs to dismiss it
        if (!currentFrameID.isEmpty())
        {
            // Clears the highlight of the frame chosen for the previous profile, if its page is
            // found.
            IconsImageView iiv = getViewByFrame(currentFrameID);
            if (iiv != null)
                iiv.setSelectedImage(ImageSelectedType.NONE);
        }

        // get the users selected frame id and mark the image view
        String userFrame = ppv.getSelectedFrameId();
        // Only a non-empty frame id moves currentFrameID; when the new user has none, the old page
        // is cleared but its id stays recorded.
        if (userFrame != null && !userFrame.isEmpty())
        {
            IconsImageView iiv = getViewByFrame(userFrame);
            currentFrameID = userFrame;
            if (iiv != null)
                iiv.setSelectedImage(ImageSelectedType.GIVE);
        }

        // The selection mark moves from the old profile view to the new one; clicking the same
        // view again only sets its mark once more.
        if (selectedProfileView != ppv)
        {
            if (selectedProfileView != null)
                selectedProfileView.removeSelectedMark();
            selectedProfileView = ppv;
        }

        selectedProfileView.setSelectedMark();
    }

    /**
     * GIVE lets the current user place icons, SHOW is the creator's view of all givers, and
     * SHOW_USER comes from userIdForShowIcons.
     */
    private enum activityMode
    {
        GIVE, SHOW, SHOW_USER
    }

    /**
     * Finishes the flight of one icon copy: it is hidden and the drag layer disabled, then a
     * posted step moves it from the drag layer onto the current page and shows it with a short
     * Tada effect. Posting delays the change to the view tree until the animation callback has
     * returned.
     */
    private class MyAnimationListener implements Animation.AnimationListener
    {
        private View animatedView;

        public MyAnimationListener(View animated_view)
        {
            animatedView = animated_view;
        }

        public void onAnimationEnd(Animation animation)
        {
            animatedView.clearAnimation();
            mDragLayer.setEnabled(false);

            animatedView.setVisibility(View.INVISIBLE);

            new Handler().post(new Runnable()
            {
                public void run()
                {
                    IconsImageView currentView = getCurrentView();
                    mDragLayer.removeView(animatedView);
                    mDragLayer.invalidate();

                    // Keeps the copy's size and passes half the page width and height as its
                    // position; on a 972 px page that is 486, 486.
                    MyAbsoluteLayout.LayoutParams lp = new MyAbsoluteLayout.LayoutParams(animatedView.getWidth(), animatedView.getHeight(), currentView.getWidth() / 2, currentView.getHeight() / 2);

                    currentView.addView(animatedView, lp);
                    animatedView.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.Tada).duration(200).playOn(animatedView);
                }
            });
        }

        public void onAnimationRepeat(Animation animation)
        {
        }

        public void onAnimationStart(Animation animation)
        {

        }
    }

    /**
     * Builds one IconsImageView per frame of the shared whichit; the page view itself is the key
     * object, which isViewFromObject checks by identity.
     */
    private class MyPagerAdapter extends PagerAdapter
    {

        public void destroyItem(ViewGroup container, int position, Object object)
        {
        }

        @Override
        public int getCount()
        {
            return WhichitActivity.whichit.Frames.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            final Frame currentFrame = WhichitActivity.whichit.Frames[position];

            final String smallUrl,picUrl;

            // Prefers the CDN URLs and falls back to the plain ones when they are null, for the
            // small and the full picture separately.
            if (currentFrame.CdnSmallPictureUrl != null)
                smallUrl = currentFrame.CdnSmallPictureUrl;
            else
                smallUrl = currentFrame.SmallPictureUrl;

                if (currentFrame.CdnPictureUrl != null)
                    picUrl = currentFrame.CdnPictureUrl;
                else
                    picUrl = currentFrame.PictureUrl;

                // Each page is built with the shared drag controller, so it exists only after
                // setupDragAndDrop has run.
                final IconsImageView dragLayer = new IconsImageView(IconActivity.current_activity, null, smallUrl,
                        mDragController,picUrl, currentFrame.FrameID);
                // A drop on a page hides the trash area that onTouch showed for the drag.
                dragLayer.setDropSpotEventListner(new IDropSpotEvents()
                {
                    @Override
                    public void OnDragExit(Object... extraData)
                    {

                    }

                    @Override
                    public void OnDrop(Object... extraData)
                    {
                        hideTrashArea();
                    }
                });


                // The whichit's preselected frame is highlighted only in GIVE; in the show modes
                // highlighting follows the selected profile.
                if(WhichitActivity.whichit.frame_selected == position && mode == activityMode.GIVE)
                {
                    dragLayer.setSelectedImage(ImageSelectedType.GIVE);
                }

                // This tag is how getViewAtPosition finds the page later.
                dragLayer.setTag(String.format(imagePosition, position));
                container.addView(dragLayer);
                return dragLayer;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }
}
