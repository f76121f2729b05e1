package com.minodex.Utils;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of fragments that need the signed-in user: fills currentUserID and currentUserToken from
 * the "com.whichit" prefs when attached, before onCreateView.
 */
public class WhBaseFragment extends Fragment {

	protected String currentUserID;
	protected String currentUserToken;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		currentUserID = context.getSharedPreferences("com.whichit", Context.MODE_PRIVATE).getString("com.whichit.UserID", "");
		currentUserToken = context.getSharedPreferences("com.whichit", Context.MODE_PRIVATE).getString("com.whichit.Token", "");
	}
}
