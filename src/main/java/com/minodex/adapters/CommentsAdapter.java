/*
 * Binds each Comment in the list to a reused row view and wires its taps: the avatar opens the
 * author's profile, the rotate icon opens the icon screen for that author, and the delete icon
 * sends a delete request and drops the comment from the list at once. getView creates a row and
 * its ViewHolder only when none is passed in, then setDataToTheViews fills it and attaches
 * listeners that capture the row's position. User ID, token and connected flag come from the
 * "com.whichit" preferences. The same list is handed to the superclass, so removing from
 * comments_array changes the rows shown after notifyDataSetChanged.
 */
package com.minodex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.minodex.R;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Recieve.Whichit.Comment;
import com.minodex.Server.Send.DeleteComment;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.DateTimeParse;
import com.minodex.Utils.FillUserHeader;
import com.minodex.Utils.LinkHelper;
import com.minodex.Utils.UrlToView;
import com.minodex.activities.IconActivity;
import com.minodex.activities.UserActivity;
import com.minodex.activities.WhichitActivity;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommentsAdapter extends ArrayAdapter<Comment> {

    private DefaultResult status;
    private int CONNECT_RESPONSE = 12;
    Context context;
    private ArrayList<Comment> comments_array;

    int layoutResourceId;

    private SharedPreferences shared_preferences;

    public CommentsAdapter(Context context, int layoutResourceId,
                                 ArrayList<Comment> comments) {
        super(context, layoutResourceId, comments);
        shared_preferences = context.getSharedPreferences("com.whichit", Context.MODE_PRIVATE);

        this.layoutResourceId = layoutResourceId;

        this.context = context;
        this.comments_array = comments;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only a freshly inflated row gets a ViewHolder; a recycled row already carries one in its
        // tag, so the findViewById lookups run once per row view.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout parameters on the row's root element are not
            // applied.
            convertView = inflater.inflate(layoutResourceId, null);
            ViewHolder holder = new ViewHolder();
            holder.tv_comment_name = (TextView) convertView.findViewById(R.id.tv_comment_name);
            holder.tv_comment_text = (TextView) convertView.findViewById(R.id.tv_comment_text);
            holder.tv_comment_time = (TextView) convertView.findViewById(R.id.tv_comment_time);
            holder.iv_comment_photo = (ImageView) convertView.findViewById(R.id.iv_comment_photo);
            holder.iv_comment_uesr_picture = (ImageView) convertView.findViewById(R.id.iv_comment_uesr_picture);
            holder.iv_comment_rotate = (ImageView) convertView.findViewById(R.id.iv_comment_rotate);
            holder.iv_comment_delete = (ImageView) convertView.findViewById(R.id.iv_comment_delete);

            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // Any exception thrown while binding, such as one from a comment with no Author, is
        // dropped here, and the row is returned with whatever was set before it.
        try{
            setDataToTheViews(holder, position);
        } catch (Exception e){
        }

        return convertView;
    }

    private void setDataToTheViews(final ViewHolder holder, final int position) {

        // The user name gets an "@" in front, e.g. UserName "abc" is shown as "@abc".
        holder.tv_comment_name.setText("@"+comments_array.get(position).Author.UserName);
        holder.tv_comment_text.setText(comments_array.get(position).CommentText);
        // Links are added before LinkHelper.Hashtagfy runs on the same text; a comment with icons
        // later replaces this text.
        Linkify.addLinks(holder.tv_comment_text, Linkify.ALL);
        LinkHelper.Hashtagfy(holder.tv_comment_text);

        DateTimeParse time = new DateTimeParse();
        holder.tv_comment_time.setText(time.getTimePassedStr(comments_array.get(position).CommentPublishDate, ""));

        UrlToView url_to_view = new UrlToView(context);

        // The picture loads through the Picasso instance on the application, which must be an
        // ApplicationHolder; without a picture the view is set to GONE, so a recycled row shows no
        // earlier image and takes no space.
        if( comments_array.get(position).CommentPictureUrl!= null)
        {
            holder.iv_comment_photo.setVisibility(View.VISIBLE);
            ApplicationHolder application = (ApplicationHolder) context.getApplicationContext();
            Picasso picasso = application.picasso;
            picasso.load(comments_array.get(position).CommentPictureUrl).into(holder.iv_comment_photo);

        }
        else
        {
            holder.iv_comment_photo.setVisibility(View.GONE);
        }

        if( comments_array.get(position).Author.SmallProfilePictureUrl!= null)
        {
            // The default avatar is set first, so a recycled row does not show the previous
            // author's picture while UrlToView loads this one.
            holder.iv_comment_uesr_picture.setImageResource(R.drawable.contacts_avatar);
            url_to_view.setImageOnImageView(comments_array.get(position).Author.SmallProfilePictureUrl, holder.iv_comment_uesr_picture, true);
        }
        else
        {
            holder.iv_comment_uesr_picture.setImageResource(R.drawable.contacts_avatar);
        }

        // The stored UserID defaults to an empty string, so when none is stored any author with a
        // non-empty ID opens a profile. The cast for the slide transition requires the context to
        // be an Activity.
        holder.iv_comment_uesr_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open the author's profile unless it is the current user
                if(!shared_preferences.getString("com.whichit.UserID", "").equals(comments_array.get(position).Author.UserID)){
                    Intent intent_user = new Intent(context, UserActivity.class);
                    intent_user.putExtra("UserID", comments_array.get(position).Author.UserID);

                    FillUserHeader user_header = new FillUserHeader(comments_array.get(position).Author);

                    context.startActivity(intent_user);
                    ((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }

            }
        });

        // For a comment with icons, the text set above, links included, is replaced by the
        // gave_icons string and the rotate icon is shown.
        if( comments_array.get(position).CommentWithIcons == false)
        {
            holder.iv_comment_rotate.setVisibility(View.GONE);
        }else{
            holder.tv_comment_text.setText(R.string.gave_icons);
            holder.iv_comment_rotate.setVisibility(View.VISIBLE);

        }

        holder.iv_comment_rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon screen opens only when the connected flag is true; the author's ID
                // reaches it through the static IconActivity.userIdForShowIcons, so that must be
                // set before startActivity.
                if(shared_preferences.getBoolean("com.whichit.connected", false )) {

                    IconActivity.userIdForShowIcons=comments_array.get(position).Author.UserID;
                    Intent iconActivity = new Intent(context,IconActivity.class);
                    context.startActivity(iconActivity);

                }

            }
        });

        holder.iv_comment_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // WhichitActivity.whichit must be non-null when delete is tapped, since its
                // WhichitID goes into the request with the stored user ID and token.
                DeleteComment obj = new DeleteComment();
                obj.CommentID = comments_array.get(position).CommentID;
                obj.UserID = shared_preferences.getString("com.whichit.UserID", "");
                obj.Token = shared_preferences.getString("com.whichit.Token", "");
                obj.WhichitID = WhichitActivity.whichit.WhichitID;

                // The request is sent asynchronously and the comment is removed locally right
                // away; a failed request still leaves it gone from the list.
                threadDeleteComment(obj);

                // position is the index captured at bind time; notifyDataSetChanged rebinds the
                // visible rows so listeners capture shifted indices, e.g. after removing index 2
                // the comment formerly at 3 is bound with position 2.
                comments_array.remove(position);

                holder.iv_comment_delete.setVisibility(View.GONE);


                notifyDataSetChanged();

            }
        });
    }

    /**
     * A "Success" result shows a confirmation toast and is kept in status; any other result shows
     * nothing, and a RetrofitError is ignored.
     */
    private void threadDeleteComment(DeleteComment obj) {

        ServerAPI.getInstance().whichitService.deleteComment(obj,new Callback<DefaultResult>() {
            @Override
            public void success(DefaultResult status_holder, Response response) {

                status = status_holder;

                if(status!=null){
                    if(status.Result.equals("Success")) {

                        Toast.makeText(context, "Comment Deleted", Toast.LENGTH_LONG).show();

                    }

                }

            }
            @Override
            public void failure(RetrofitError error) {

            }

        });

    }

    /**
     * Caches a row's child views in its tag so getView does not repeat the lookups when the row is
     * reused.
     */
    static public class ViewHolder {
        public TextView tv_comment_name;
        public TextView tv_comment_text;
        public TextView tv_comment_time;
        public ImageView iv_comment_photo;
        public ImageView iv_comment_uesr_picture;
        public ImageView iv_comment_rotate;
        public ImageView iv_comment_delete;

    }

}
