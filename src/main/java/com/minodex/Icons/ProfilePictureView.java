/*
 * An avatar ImageView for one user in a grid. It starts with a bundled avatar and swaps in a
 * circle-cropped picture that Picasso fetches from a URL. getRoundedCornerBitmap can draw a
 * coloured ring around the current picture: the icon_show_unseen colour serves as a dot, and the
 * new_following colour as a selection mark. Every load path shares the loaded flag and the
 * profilePicture field. setSelectedMark, removeSelectedMark and reTryImageLoad start a new
 * download only while no download has succeeded; otherwise they work from the stored bitmap.
 */
package com.minodex.Icons;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.minodex.R;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.CircleTransform;
import com.minodex.activities.IconActivity;

public class ProfilePictureView extends ImageView {
    private static final String TAG = "ProfilePiView";
    /**
     * Holds the last plain picture: the bundled avatar at first, then the downloaded circle
     * bitmap. Ringed versions are drawn from it and never stored back into it.
     */
    Bitmap profilePicture;
	String userId;
	/**
	 * Records whether the unseen ring should be drawn once the picture is ready; removeDot clears
	 * it.
	 */
	private boolean showDot;
    Context context;
	private String selectedFrameId="";

    /**
     * The grid margin on each side, passed to setMargins as raw pixels.
     */
    static final int margin = 6;
    /**
     * Only a successful download sets this, and it decides whether the mark and retry methods
     * download again.
     */
    private boolean loaded;
    String profilePictureUrl;

    /**
     * This constructor leaves context, userId and profilePicture null; the other methods expect
     * the full constructor.
     */
    public ProfilePictureView(Context context) {
        super(context);

    }

	public ProfilePictureView(Context context, String profilePicutreUrl,
			String userId, boolean newIconsFromUser, int index) {
		super(context);
        showDot=newIconsFromUser;
        this.context=context;
        selectedFrameId =new String();
        // The bundled avatar stays on screen until a download succeeds, and it remains there if
        // the download fails.
        profilePicture = BitmapFactory.decodeResource(getResources(),
                    R.drawable.contacts_avatar);
        profilePictureUrl=profilePicutreUrl;
        this.userId = userId;
        setImageBitmap(profilePicture);
        loaded=false;

		// A square of IconActivity.iconSizeInPx, wrapped in GridLayout params so the margins take
		// effect inside a support GridLayout.
		ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(IconActivity.iconSizeInPx,
                IconActivity.iconSizeInPx);
		GridLayout.LayoutParams lp = new GridLayout.LayoutParams(mlp);
		lp.setMargins(margin, margin, margin, margin); 
		setLayoutParams(lp);
		setEnabled(false);
        setScaleType(ScaleType.CENTER_INSIDE);
        Log.d(TAG,"Image url : "+profilePicutreUrl);
        // Without a URL there is no download, so a requested dot is drawn on the bundled avatar at
        // once.
        if(profilePicutreUrl != null) {
            // A final alias of this, for use inside the anonymous Target.
            final ProfilePictureView view = this;
            Picasso picasso= ((ApplicationHolder)context.getApplicationContext()).picasso;
            picasso.load(profilePictureUrl)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.top_user_icon01)
                    .into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                            // The plain bitmap is stored before any ring is added, so showDot and
                            // removeDot can work from it.
                            profilePicture=bitmap;
                            view.setImageBitmap(bitmap);
                            setScaleType(ScaleType.CENTER_INSIDE);
                            view.profilePicture=bitmap;
                            Log.d(TAG, "load success");
                            loaded=true;
                            // A dot requested before the download finished is drawn here on the
                            // new picture, unless removeDot has cleared showDot in the meantime.
                            if(showDot)
                                showDot();
                        }

                        @Override
                        public void onBitmapFailed(Drawable drawable) {
                            Log.d(TAG, "load error");
                        }

                        @Override
                        public void onPrepareLoad(Drawable drawable) {

                        }
                    });
        }
        else if(showDot)
            showDot();
	}

	

	public String getUserId() {
		return userId;
	}
	/**
	 * Draws a ring in the unseen colour with a 4 dp border. The result is shown but not kept in
	 * profilePicture, so removeDot can go back to the plain picture.
	 */
	public void showDot() {
        if(profilePicture != null) {
            Bitmap newImageBitmap=getRoundedCornerBitmap(profilePicture, getResources().getColor(R.color.icon_show_unseen), 30, 4, context);
            setImageBitmap(newImageBitmap);
            setScaleType(ScaleType.CENTER_INSIDE);
            Log.d(TAG, "load success");
        }
	}
	/**
	 * showDot is cleared first, so a download still running will not add the ring when it lands.
	 */
	public void removeDot() {
        showDot=false;
        // If a URL exists but no bitmap is stored, there is nothing to restore yet, so the method
        // returns.
        if(profilePictureUrl != null && profilePicture==null) {
            Log.d(TAG,"remove dot before load complete");
            return;
        }
        // With no stored picture at all, the placeholder avatar is used instead.
        if(profilePicture == null) {
            Log.d(TAG, "remove dot when null");
            profilePicture = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.top_user_icon01);
        }
        setImageDrawable(new BitmapDrawable(getResources(), profilePicture));
        invalidate();

	}

	public String getSelectedFrameId() {
		return selectedFrameId;
	}

	public void setSelectedFrameId(String selectedFrameId) {
		this.selectedFrameId = selectedFrameId;
	}

    /**
     * Downloads only if no earlier download succeeded. The result is applied through
     * runOnUiThread, so the context must be an Activity or the cast throws.
     */
    public void reTryImageLoad() {
        if(!loaded && profilePictureUrl != null) {
            final ProfilePictureView view = this;
            Picasso picasso= ((ApplicationHolder)context.getApplicationContext()).picasso;
            picasso.load(profilePictureUrl)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.top_user_icon01)
                    .into(new Target() {
                        @Override
                        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                            final Bitmap pic=bitmap;
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.setImageBitmap(pic);
                                    setScaleType(ScaleType.CENTER_INSIDE);
                                    view.profilePicture = pic;
                                    Log.d(TAG, "load success");
                                    loaded = true;
                                }
                            });

                        }

                        @Override
                        public void onBitmapFailed(Drawable drawable) {
                            Log.d(TAG, "load error");
                        }

                        @Override
                        public void onPrepareLoad(Drawable drawable) {

                        }
                    });
        }
    }

    /**
     * Before a successful load, this downloads the picture and then also clears the background and
     * padding. After a load, it only shows the stored plain picture and leaves the background and
     * padding unchanged.
     */
    public void removeSelectedMark() {
        if(!loaded && profilePictureUrl != null) {
            final ProfilePictureView view = this;
            Picasso picasso= ((ApplicationHolder)context.getApplicationContext()).picasso;
            picasso.load(profilePictureUrl)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.top_user_icon01)
                    .into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                            view.setImageBitmap(bitmap);
                            view.profilePicture = bitmap;
                            setScaleType(ScaleType.CENTER_INSIDE);
                            Log.d(TAG, "load success");
                            loaded = true;
                            view.setBackgroundColor(0);
                            view.setPadding(0, 0, 0, 0);
                        }

                        @Override
                        public void onBitmapFailed(Drawable drawable) {
                            Log.d(TAG, "load error");
                        }

                        @Override
                        public void onPrepareLoad(Drawable drawable) {

                        }
                    });
        }
        else {
            setImageBitmap(profilePicture);
            setScaleType(ScaleType.CENTER_INSIDE);
        }
    }

    /**
     * Works the same way as removeSelectedMark but draws a ring in the new_following colour. The
     * downloaded plain bitmap is stored first, so the mark can be removed later.
     */
    public void setSelectedMark() {
        if(!loaded && profilePictureUrl != null) {
            final ProfilePictureView view = this;
            Picasso picasso= ((ApplicationHolder)context.getApplicationContext()).picasso;
            picasso.load(profilePictureUrl)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.top_user_icon01)
                    .into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                            profilePicture=bitmap;
                            Bitmap newImageBitmap = getRoundedCornerBitmap(bitmap,getResources().getColor(R.color.new_following),30,4,context);
                            view.setImageBitmap(newImageBitmap);

                            setScaleType(ScaleType.CENTER_INSIDE);
                            invalidate();
                            Log.d(TAG, "load success");
                            loaded = true;
                        }

                        @Override
                        public void onBitmapFailed(Drawable drawable) {
                            Log.d(TAG, "load error");
                        }

                        @Override
                        public void onPrepareLoad(Drawable drawable) {

                        }
                    });
        }
        else {
            // Draws from the stored bitmap, which after the full constructor is at least the
            // bundled avatar.
            Bitmap newImageBitmap = getRoundedCornerBitmap(profilePicture, getResources().getColor(R.color.new_following), 30, 4, context);
            setImageBitmap(newImageBitmap);
            setScaleType(ScaleType.CENTER_INSIDE);
        }
    }
	/**
	 * Crops the bitmap to a rounded outline, then strokes a border in the given colour onto the
	 * copy; the input bitmap itself is not drawn on.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int color, int cornerDips, int borderDips, Context context) {
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
	            bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    // The radius is half the bitmap width and is then treated as dp, so at density 2 a 100 px
	    // wide picture asks for a 100 px radius.
	    int radius = bitmap.getWidth()/2;
	    
	    int borderSizePx = (int) TypedValue.applyDimension(
	            TypedValue.COMPLEX_UNIT_DIP, 
	            borderDips, 
	            context.getResources().getDisplayMetrics());
	    // The rounding comes from half the width converted as dp; the cornerDips parameter is not
	    // read here.
	    int cornerSizePx = (int) TypedValue.applyDimension(
	            TypedValue.COMPLEX_UNIT_DIP, 
	            radius, 
	            context.getResources().getDisplayMetrics());
	    
	    // prepare canvas for transfer
	    Paint paint = new Paint();
	    // The opaque white only marks the shape; its colour does not survive the SRC_IN step.
	    final int color2 = 0xFFFFFFFF;
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    final RectF rectF = new RectF(rect);
	    paint.setAntiAlias(true);
	    paint.setColor(color2);
	    paint.setStyle(Paint.Style.FILL);
	    // Clearing to fully transparent keeps everything outside the shape transparent.
	    canvas.drawARGB(0, 0, 0, 0);
	    canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);
	    // draw bitmap
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    // With SRC_IN, the bitmap is kept only where the white shape was drawn, which crops it to
	    // the rounded outline.
	    canvas.drawBitmap(bitmap, rect, rect, paint);
	    
        // The same paint is reused, so SRC_IN still applies and the stroke colour lands only where
        // pixels are already opaque.
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The border width is borderDips in pixels; for example, 4 dp at density 2 gives 8 px, and
        // half of the stroke falls outside the shape.
        paint.setStrokeWidth(borderSizePx);
        canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);
	    
	    return output;
	}
	
	
	
}
