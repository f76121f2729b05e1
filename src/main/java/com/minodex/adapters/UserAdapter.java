/*
 * Shows a list of users in a RecyclerView, with each row holding an avatar and a display name, and
 * opens UserActivity for a tapped user. onCreateViewHolder inflates a row and attaches one click
 * listener that reads the holder's user field. onBindViewHolder replaces that field each time the
 * holder is rebound, so a tap acts on the user currently shown. The adapter keeps a reference to
 * the caller's list and reports its size directly.
 */
package com.minodex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.minodex.R;
import com.minodex.Server.Recieve.UserBasicInfo;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.CircleTransform;
import com.minodex.Utils.FillUserHeader;
import com.minodex.activities.UserActivity;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {

    private ArrayList<UserBasicInfo> users;
    Context context;
    int layoutResourceId;
    private SharedPreferences shared_preferences;
    private int CONNECT_RESPONSE = 12;
    /**
     * Read once at construction; taps on this user's own row do nothing.
     */
    private String currentUserID;

    public UserAdapter(Context context, int layoutResourceId, ArrayList<UserBasicInfo> allContacts) {
        this.shared_preferences = context.getSharedPreferences("com.whichit", Context.MODE_PRIVATE);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.users = allContacts;
        this.currentUserID = ((ApplicationHolder) context.getApplicationContext()).getUserID();
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(layoutResourceId, null);
        final UserViewHolder holder = new UserViewHolder(layout);
        holder.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing for a user without an ID. currentUserID must be non-null, since
                // equals is called on it.
                if (holder.user.UserID != null && !UserAdapter.this.currentUserID.equals(holder.user.UserID)) {

                    Intent intent_user = new Intent(context, UserActivity.class);
                    intent_user.putExtra("UserID", holder.user.UserID);
                    // FillUserHeader is constructed with the tapped user before the activity
                    // starts.
                    new FillUserHeader(holder.user);
                    // The transition call that follows casts context to Activity, so this adapter
                    // needs an Activity context whenever rows can be tapped.
                    context.startActivity(intent_user);
                    ((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                }
            }

        };
        layout.setOnClickListener(holder.listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(final UserViewHolder holder, final int i) {
        UserBasicInfo user = users.get(i);
        String url = user.SmallProfilePictureUrl;
        holder.setUser(user);
        // StringUtils.isEmpty is true for both null and an empty string, and either case falls
        // back to the bundled avatar.
        if (!StringUtils.isEmpty(url)) {
            int whichitColor = context.getResources().getColor(R.color.new_font_whichit);
            // Picasso shows contacts_avatar until the transformed image is loaded into the view.
            CircleTransform circleTransform = new CircleTransform(whichitColor, 2);

            ((ApplicationHolder) context.getApplicationContext())
                    .picasso
                    .load(url)
                    .transform(circleTransform)
                    .placeholder(R.drawable.contacts_avatar)
                    .into(holder.userImage);
        } else {
            // Setting the avatar explicitly also replaces any image left from the holder's earlier
            // user.
            holder.userImage.setImageResource(R.drawable.contacts_avatar);
        }
        // Names starting with '+' are shown as they are, and all others get an '@' prefix, so
        // 'abc' becomes '@abc'. UserName must be non-null.
        holder.userName.setText(user.UserName.startsWith("+")?user.UserName:"@" + user.UserName );
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        protected ImageView userImage;
        protected TextView userName;
        protected UserBasicInfo user;
        protected View.OnClickListener listener;

        public UserViewHolder(View v) {
            super(v);
            userImage = (ImageView) v.findViewById(R.id.iv_user_image);
            userName = (TextView) v.findViewById(R.id.tv_user_name);
        }

        public void setUser(UserBasicInfo inUser){
           user = inUser;
        }

    }
}
