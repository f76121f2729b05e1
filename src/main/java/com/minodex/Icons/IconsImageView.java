/*
 * A drag layer that shows one framed picture and places icons for each user on it at fractional
 * positions. A small image first loads into the child ImageView, and a large image later replaces
 * it through a Picasso Target. Server data arrives through fillIconsFromServer, which rebuilds
 * each user's icons. showIconsForUser then notifies every observer icon, so only the chosen user's
 * icons become visible. getIconsFromView reverses the placement and turns each icon's pixel offset
 * back into fractions of the width and height.
 */
package com.minodex.Icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.minodex.R;
import com.minodex.Server.Recieve.IconsGiver;
import com.minodex.Server.SendRecieve.IconLocation;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.activities.IconActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Observable;

public class IconsImageView extends DragLayer {

	/**
	 * Shared by all instances and indexed by icon number minus one, so it must hold at least as
	 * many drawables as the largest icon number placed, or get throws.
	 */
	public static ArrayList<Drawable> iconsImages = new ArrayList<Drawable>();
	/**
	 * Filled once from the icons_resource string array by the first full constructor to run, then
	 * reused by every later instance.
	 */
	public static String[] imagedIds;
	ImageView imageView;
	String imageUrl;
	Context context;
	ImageSelectedType selectedType;
	/**
	 * Maps each user id to the icon views currently placed for that user; placeIconsOnImage
	 * replaces an entry and does not merge into it.
	 */
	Hashtable<String, ArrayList<ImageView>> iconsForUsers;
	IconObservable iconsObservers;
	String frameId;
    private Picasso picasso;


	/**
	 * This constructor leaves imageView, picasso, iconsForUsers and iconsObservers null, so the
	 * other methods need the full constructor.
	 */
	public IconsImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public IconsImageView(Context context, AttributeSet attrs, String smallImageUrl,
			DragController dragger, String imageUrl,String frameId) {
		super(context, attrs);
		this.imageUrl = imageUrl;
		this.context = context;
		setDragController(dragger);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		imageView = new ImageView(context);

        // The application context must be an ApplicationHolder, or this cast throws.
        picasso = ((ApplicationHolder)context.getApplicationContext()).picasso;
        // The small image is a quick first picture; the large image requested below replaces it
        // when it arrives.
        picasso.load(smallImageUrl).into(imageView);

		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.frameId = frameId;
		setTag(R.id.TAG_FRAME_ID, frameId);
		setPadding(8, 8, 8, 8);
		imageView.setBackgroundResource(R.drawable.icons_image_non_selected_give);
		addView(imageView);
        // The imageDownload field can be used here because field initializers run before the
        // constructor body.
        picasso.load(imageUrl).into(imageDownload);
		iconsForUsers = new Hashtable<String, ArrayList<ImageView>>();
		iconsObservers = new IconObservable();

		// The static list is only created when it is null, so drawables added by earlier instances
		// are kept.
		if (iconsImages == null) {
			iconsImages = new ArrayList<Drawable>();
		}
		if(imagedIds==null)
		{
			imagedIds=context.getResources().getStringArray(R.array.icons_resource);
		}
		

	}

	public void fillIconsFromServer(ArrayList<IconsGiver> serverIconsForUsers, View.OnTouchListener dragListener) {
		for(IconsGiver iconsGiver: serverIconsForUsers)
		{
			placeIconsOnImage(dragListener,iconsGiver);
		}
	}
	public void placeIconsOnImage(View.OnTouchListener dragListener,
			IconsGiver iconsGiver) {
		// The user's old views are removed first, so placing the same giver twice does not leave
		// duplicate icons.
		clearIconsForUsr(iconsGiver.UserID);
		if(iconsGiver.IconsLocations != null)
		{
			ArrayList<ImageView> icons = new ArrayList<ImageView>();
			for (IconLocation iconLocation : iconsGiver.IconsLocations) {
				// Only locations for this view's frame are placed; frame ids are compared as
				// strings, and frameId must not be null.
				if(iconLocation.FrameID!=null && iconLocation.FrameID.toString().equals(frameId.toString())){
					IconObserverImageView newIcon = new IconObserverImageView(
							context, iconsGiver.UserID);
					// icon numbers are 1-based; 0 falls back to the first icon
					int i = iconLocation.IconNumber == 0 ? 1
							: iconLocation.IconNumber;
					// For example, IconNumber 3 shows iconsImages.get(2), while 0 is treated as 1
					// and shows index 0.
					newIcon.setImageDrawable(iconsImages.get(i - 1));
					newIcon.setTag(R.id.TAG_ICON_ID, i);
					// Icons start hidden, and only showIconsForUser with this user's id makes them
					// visible.
					newIcon.setVisibility(INVISIBLE);
					// Positions are fractions of this layer's current size: Horizontal 0.25 on a
					// 400 px wide layer gives x = 100. Before layout the width and height are 0,
					// so every icon lands at (0, 0).
					int newX = (int) (getWidth() * iconLocation.Horizontal);
					int newY = (int) (getHeight() * iconLocation.Vertical);
					newIcon.setTag(R.id.TAG_ICON_USER_ID,iconsGiver.UserID);
					if (dragListener != null)
						newIcon.setOnTouchListener(dragListener);
					addView(newIcon);
					// The absolute-layout params pin the icon's top-left corner at (newX, newY)
					// with a square of IconActivity.iconSizeInPx; updateViewLayout can only apply
					// them after addView.
					MyAbsoluteLayout.LayoutParams lp = new MyAbsoluteLayout.LayoutParams(
							IconActivity.iconSizeInPx, IconActivity.iconSizeInPx, newX, newY);
					// Registering the icon as an observer is what lets a later showIconsForUser
					// reach it.
					iconsObservers.addObserver(newIcon);
					updateViewLayout(newIcon, lp);
					icons.add(newIcon);

				}
			}
			iconsForUsers.put(iconsGiver.UserID, icons);

		}
	}

	/**
	 * Removes the views from the layer but leaves the map entry and the observer registrations as
	 * they are.
	 */
	private void clearIconsForUsr(String userID) {
		ArrayList<ImageView> listForUser = iconsForUsers.get(userID);
		if(listForUser!=null){
			for (ImageView imageView : listForUser) {
				removeView(imageView);
			}
		}
	}

	/**
	 * setChanged is protected in Observable, which is why the subclass exposes it; without that
	 * call, notifyObservers does nothing. Each observer icon then compares the id and sets its own
	 * visibility.
	 */
	public void showIconsForUser(String userId) {
		iconsObservers.setUserIdChanged();
		iconsObservers.notifyObservers(userId);
		invalidate();
	}

	/**
	 * Creates a list the first time a user is seen; for a known user, put stores the same list
	 * object again.
	 */
	public void addIconToUser(String userId, ImageView icon) {
		ArrayList<ImageView> list;
		if (iconsForUsers.containsKey(userId)) {
			list = iconsForUsers.get(userId);
		} else {
			list = new ArrayList<ImageView>();
		}
		list.add(icon);
		iconsForUsers.put(userId, list);
	}

	/**
	 * Only drops the view from the map; the view stays attached to the layer.
	 */
	public void removeIconForUser(String userId, ImageView icon) {
		ArrayList<ImageView> icons = iconsForUsers.get(userId);
		if (icons != null)
			icons.remove(icon);
	}

	public int getIconCountForUser(String userId) {
		return iconsForUsers.containsKey(userId) ? iconsForUsers.get(userId)
				.size() : 0;
	}

	/**
	 * SHOW has no case here, so it changes nothing. NONE also requests the large image again
	 * through the same Target.
	 */
	public void setSelectedImage(ImageSelectedType selectedType) {
		switch (selectedType) {
		case GIVE:
			imageView
					.setBackgroundResource(R.drawable.icons_image_selected_give);
			invalidate();
			break;
		case NONE:
			imageView
					.setBackgroundResource(R.drawable.icons_image_non_selected_give);
            picasso.load(imageUrl).into(imageDownload);
			invalidate();
			break;
		}
	}

	class IconObservable extends Observable {

		public void setUserIdChanged() {
			setChanged();
		}

	}

	/**
	 * Kept in a field, so the Target stays reachable for as long as this view does.
	 */
	private Target imageDownload = new Target() {

        @Override
        public void onPrepareLoad(Drawable arg0) {

        }

        @Override
        public void onBitmapLoaded(Bitmap arg0, Picasso.LoadedFrom loadedFrom) {
            imageView.setImageBitmap(arg0);
            imageView.invalidate();
        }

        @Override
        public void onBitmapFailed(Drawable arg0) {
            // On failure only a log line is written, and whatever image the view already holds
            // stays.
            Log.d("icons", "large image failed");
        }
    };

	/**
	 * Reverses the placement math: a left of 100 on a 400 px wide layer gives Horizontal 0.25. An
	 * unknown user gives an empty list. The cast needs every icon to carry an Integer TAG_ICON_ID,
	 * which placeIconsOnImage sets; icons added through addIconToUser must carry one too.
	 */
	public ArrayList<IconLocation> getIconsFromView(String userId) {
		ArrayList<ImageView> iconsOnPage = iconsForUsers.get(userId);
		ArrayList<IconLocation> icons = new ArrayList<IconLocation>();
		if(iconsOnPage!=null)
		{
			for (ImageView icon : iconsOnPage) {
				IconLocation iconLoc = new IconLocation();
				iconLoc.FrameID = frameId;
				iconLoc.Horizontal = ((float)icon.getLeft())/getWidth();
				iconLoc.Vertical = ((float)icon.getTop())/getHeight();
				iconLoc.IconNumber= (Integer) icon.getTag(R.id.TAG_ICON_ID);
				icons.add(iconLoc);
			}
		}

		return icons;
	}
}
