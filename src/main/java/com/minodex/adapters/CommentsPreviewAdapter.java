/*
 * Fills comment rows without a ViewHolder: each bind looks up the row's child views again, shows
 * the author's full name and plain comment text, and loads both images through UrlToView. Tapping
 * the avatar always opens the author's profile, the rotate icon opens the icon screen when the
 * connected flag is set, and the delete icon sends a delete request and removes the comment
 * locally before the server answers. The server's result is reported by toast.
 */
package com.minodex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.minodex.R;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Recieve.Whichit.Comment;
import com.minodex.Server.Send.DeleteComment;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.FillUserHeader;
import com.minodex.Utils.UrlToView;
import com.minodex.activities.IconActivity;
import com.minodex.activities.UserActivity;
import com.minodex.activities.WhichitActivity;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommentsPreviewAdapter extends ArrayAdapter<Comment> {

    private int CONNECT_RESPONSE = 12;
    Context context;
    private ArrayList<Comment> comments_array;

    int layoutResourceId;

    private SharedPreferences shared_preferences;

    public CommentsPreviewAdapter(Context context, int layoutResourceId,
                           ArrayList<Comment> comments) {
        super(context, layoutResourceId, comments);
        // Holds the stored user ID, token and connected flag read by the click listeners.
        shared_preferences = context.getSharedPreferences("com.whichit", Context.MODE_PRIVATE);

        this.layoutResourceId = layoutResourceId;

        this.context = context;
        this.comments_array = comments;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A passed-in convertView is filled again with the comment at this position.
        View row_view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against the list as parent without attaching, so the row root's layout
            // parameters apply while the list itself adds the returned view.
            row_view = inflater.inflate(layoutResourceId, parent, false);
        }
        setDataToTheViews(row_view, position);

        return row_view;
    }

    private void setDataToTheViews(View convertView, final int position) {
        // Child views are looked up on every bind, for new and recycled rows alike.
        TextView tv_comment_name = (TextView) convertView.findViewById(R.id.tv_comment_name);
        TextView tv_comment_text = (TextView) convertView.findViewById(R.id.tv_comment_text);
        ImageView iv_comment_photo = (ImageView) convertView.findViewById(R.id.iv_comment_photo);
        ImageView iv_comment_uesr_picture = (ImageView) convertView.findViewById(R.id.iv_comment_uesr_picture);
        ImageView iv_comment_rotate = (ImageView) convertView.findViewById(R.id.iv_comment_rotate);
        ImageView iv_comment_delete = (ImageView) convertView.findViewById(R.id.iv_comment_delete);

        // FullName is shown as is, with no "@" prefix and no link processing of the text below.
        tv_comment_name.setText(comments_array.get(position).Author.FullName);
        tv_comment_text.setText(comments_array.get(position).CommentText);

        UrlToView url_to_view = new UrlToView(context);

        if( comments_array.get(position).CommentPictureUrl != null)
        {
            iv_comment_photo.setVisibility(View.VISIBLE);
            // The image is cleared before loading, so a recycled row does not keep the previous
            // comment's picture while UrlToView fetches this one.
            iv_comment_photo.setImageBitmap(null);
            url_to_view.setImageOnImageView(comments_array.get(position).CommentPictureUrl, iv_comment_photo, false);
        }else{
            iv_comment_photo.setVisibility(View.GONE);
        }

        // Without a profile URL the image view shows the default avatar, as its layout defines.
        if( comments_array.get(position).Author.SmallProfilePictureUrl != null)
        {
            // Cleared for the same reason as the comment picture, before the author's image is
            // fetched.
            iv_comment_uesr_picture.setImageBitmap(null);
            url_to_view.setImageOnImageView(comments_array.get(position).Author.SmallProfilePictureUrl, iv_comment_uesr_picture, true);
        }else{
            iv_comment_uesr_picture.setImageResource(R.drawable.contacts_avatar);
        }

        // There is no check against the stored user ID, so a user's own comment opens their
        // profile too; the context must be an Activity for the transition cast.
        iv_comment_uesr_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent_user = new Intent(context, UserActivity.class);
                intent_user.putExtra("UserID", comments_array.get(position).Author.UserID);

                FillUserHeader user_header = new FillUserHeader(comments_array.get(position).Author);

                context.startActivity(intent_user);
                ((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

            }
        });

        // The rotate icon shows only for a comment with icons.
        if( comments_array.get(position).CommentWithIcons == true)
        {
            iv_comment_rotate.setVisibility(View.VISIBLE);
        }else{
            iv_comment_rotate.setVisibility(View.GONE);
        }

        iv_comment_rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(shared_preferences.getBoolean("com.whichit.connected", false )) {

                    // IconActivity reads the author's ID from this static field, so it is set
                    // before the activity starts.
                    IconActivity.userIdForShowIcons = comments_array.get(position).Author.UserID;
                    Intent iconActivity = new Intent(context, IconActivity.class);
                    context.startActivity(iconActivity);

                }

            }
        });

        iv_comment_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // WhichitActivity.whichit must be non-null when delete is tapped, since its
                // WhichitID goes into the request with the stored user ID and token.
                DeleteComment obj = new DeleteComment();
                obj.CommentID = comments_array.get(position).CommentID;
                obj.UserID = shared_preferences.getString("com.whichit.UserID", "");
                obj.Token = shared_preferences.getString("com.whichit.Token", "");
                obj.WhichitID = WhichitActivity.whichit.WhichitID;

                threadDeleteComment(obj);

                // Removal happens before the server answers; notifyDataSetChanged rebinds the rows
                // so each listener captures its updated position.
                comments_array.remove(position);

                notifyDataSetChanged();

            }
        });
    }

    /**
     * A "Success" result shows a confirmation, any other result shows the server's Result text as
     * is, and a null body shows the network_error string; a RetrofitError shows nothing and the
     * comment stays removed locally.
     */
    private void threadDeleteComment(DeleteComment obj) {

        ServerAPI.getInstance().whichitService.deleteComment(obj,new Callback<DefaultResult>() {
            @Override
            public void success(DefaultResult status_holder, Response response) {

                if(status_holder!=null){
                    if(status_holder.Result.equals("Success")) {
                        Toast.makeText(context, "Comment Deleted", Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(context, status_holder.Result, Toast.LENGTH_LONG).show();

                    }

                }else{
                    Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }

            }
            @Override
            public void failure(RetrofitError error) {

            }

        });

    }

}
