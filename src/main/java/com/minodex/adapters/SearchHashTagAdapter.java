/*
 * Lists hashtags from a search, each with a follow toggle. getView reuses rows through a
 * ViewHolder tag and fills them via setDataToTheViews, which shows the tag name with a leading "#"
 * and picks the button image from the stored relationship status. Tapping the button flips that
 * status in the item at once and refreshes the button. It then sends the follow or unfollow
 * request on a new background thread, using the user ID and token saved in shared preferences.
 */
package com.minodex.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.minodex.Constant;
import com.minodex.R;
import com.minodex.Server.Recieve.HashTagWithRelStatus;
import com.minodex.Server.Recieve.StatusBetweenUsersResult;
import com.minodex.Server.Send.PerformActionOnUserObj;
import com.minodex.Utils.ApplicationHolder;

import java.util.ArrayList;

public class SearchHashTagAdapter extends ArrayAdapter<HashTagWithRelStatus> {
    private final ArrayList<HashTagWithRelStatus> hash_array;
    private final Context context;
    int layoutResourceId;

    private SharedPreferences shared_preferences;
    private ApplicationHolder application;
    private PerformActionOnUserObj perform_action_on_user;
    private StatusBetweenUsersResult status;


    public SearchHashTagAdapter(Context context,
                                int layoutResourceId,
                                ArrayList<HashTagWithRelStatus> HashTags) {
        super(context, layoutResourceId, HashTags);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.hash_array = HashTags;

        // Preferences file that holds the saved user ID and token read on each tap.
        shared_preferences = this.context.getSharedPreferences("com.whichit", Context.MODE_PRIVATE);
        application = ((ApplicationHolder) context.getApplicationContext());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            convertView = inflater.inflate(layoutResourceId, null);

            // well set up the ViewHolder
            holder = new ViewHolder();
            holder.btHashTagFollow = (ImageButton) convertView.findViewById(R.id.bt_follow_action);
            holder.tvHashTagName = (TextView) convertView.findViewById(R.id.tv_hashtag_description);

            // store the holder with the view.
            convertView.setTag(holder);

        } else {
            // we've just avoided calling findViewById() on resource everytime
            // just use the viewHolder
            holder = (ViewHolder) convertView.getTag();
        }

        try {

            setDataToTheViews(holder, position);

        } catch (Exception e) {
        }
        notifyDataSetChanged();
        return convertView;
    }

    private void setDataToTheViews(ViewHolder holder,final int position) {
        String hashTagText = hash_array.get(position).Description;
        // Adds "#" only when the text contains none anywhere: "food" becomes "#food", while
        // "#food" and "a#b" stay as they are.
        if(hashTagText.indexOf("#") == -1){
            hashTagText = "#"+hashTagText;
        }
        holder.tvHashTagName.setText(hashTagText);

        setFollowButtonStatus(hash_array.get(position).StatusBetweenUserAndHashTag, holder.btHashTagFollow);
        // A new listener is set on every bind, so on a reused row the captured position always
        // matches the item currently shown.
        holder.btHashTagFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final HashTagWithRelStatus hashTag = hash_array.get(position);
                // Status 0 means the tag is not followed, so the tap follows it; any other value
                // unfollows. The field is then set to 1 or 0 to match, before the request is sent.
                Constant.UserAction action = (hashTag.StatusBetweenUserAndHashTag == 0)? Constant.UserAction.FollowOnHashTag:Constant.UserAction.UnfollowOnHashTag;

                hashTag.StatusBetweenUserAndHashTag = (short)(action.equals(Constant.UserAction.FollowOnHashTag)? 1:0);
                // Credentials are read at tap time, so values saved after the list was built are
                // picked up.
                final String userId = shared_preferences.getString("com.whichit.UserID", "");
                final String userToken = shared_preferences.getString("com.whichit.Token", "");
                final Constant.UserAction action_final = action;
                // The request runs off the UI thread; the button and the stored status change
                // right away without waiting for its result.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        hashTag.doActionOnHashtag(userId, userToken, action_final);
                    }
                }).start();


                setFollowButtonStatus(hashTag.StatusBetweenUserAndHashTag, (ImageButton) v);
            }
        });
    }


    /**
     * Shows the follow image when the status equals the ordinal of RelationshipStatus.Strangers,
     * and the following image for every other value.
     */
    private void setFollowButtonStatus(short status_with_hash, ImageButton bt_user_follow) {
        bt_user_follow.setImageResource((status_with_hash == Constant.RelationshipStatus.Strangers.ordinal()) ? R.drawable.hashtag_follow_button_selector : R.drawable.hashtag_following_button_selector);
    }

    /**
     * Holds the two child views of a row so findViewById runs only when a row is inflated.
     */
    public static class ViewHolder {
        public TextView tvHashTagName;
        public ImageButton btHashTagFollow;
    }
}
