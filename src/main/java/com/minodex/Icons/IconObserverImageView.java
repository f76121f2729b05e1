/*
 * An ImageView that belongs to one user. Each update it receives carries a user id, and the view
 * shows itself only when that id matches its own.
 */
package com.minodex.Icons;

import android.content.Context;
import android.widget.ImageView;

import java.util.Observable;
import java.util.Observer;

public class IconObserverImageView extends ImageView implements Observer {

	String userId;

	public IconObserverImageView(Context context, String userId) {
		super(context);
		this.userId = userId;
	}

	@Override
	public void update(Observable arg0, Object arg1) {
		// The argument must be a non-null String; a null argument makes equals throw.
		String inUserId = (String) arg1;
		if(inUserId.equals(userId))
			setVisibility(VISIBLE);
		else
			setVisibility(INVISIBLE);
	}
}
