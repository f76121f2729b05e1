/*
 * Binds a list of frames with their vote results to rows of an adapter view. Each row shows the
 * frame percentage, its vote total, the frame image loaded through UrlToView, and a horizontal
 * RecyclerView of the frame's voters driven by a fresh UserAdapter. getView inflates or reuses a
 * row, keeps a ViewHolder in its tag and passes both to setDataToTheViews. When a click listener
 * is given, the frame image gets that listener and carries its full-size picture URL as its tag.
 */
package com.minodex.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.picasso.Picasso;
import com.minodex.R;
import com.minodex.Server.Recieve.FrameWithVotes;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.UrlToView;

import java.util.ArrayList;

public class VotesFrameAdapter extends ArrayAdapter<FrameWithVotes> {
    /**
     * Static, so every instance shares the Picasso reference set by the most recently constructed
     * adapter.
     */
    private static Picasso picasso;
    int layoutResourceId;
    Context context;
    private SharedPreferences shared_preferences;
    private int CONNECT_RESPONSE = 12;
    private ArrayList<FrameWithVotes> frames;

    private View.OnClickListener mOnClickListener;

    public VotesFrameAdapter(Context context, int layoutResourceId, ArrayList<FrameWithVotes> frames , View.OnClickListener listener) {
        super(context, layoutResourceId, frames);
        this.shared_preferences = context.getSharedPreferences("com.whichit", Context.MODE_PRIVATE);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.frames = frames;
        this.mOnClickListener = listener;

        picasso = ((ApplicationHolder) context.getApplicationContext()).picasso;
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
            holder.hlv_users = (RecyclerView) convertView.findViewById(R.id.ListView);
            holder.iv_frame_image = (SimpleDraweeView) convertView.findViewById(R.id.iv_frame_image);
            holder.tv_perc = (TextView) convertView.findViewById(R.id.tv_frame_percentage);
            holder.tv_vote_count = (TextView) convertView.findViewById(R.id.tv_frame_total_votes);

            // store the holder with the view.
            convertView.setTag(holder);

        } else {
            // we've just avoided calling findViewById() on resource everytime
            // just use the viewHolder
            holder = (ViewHolder) convertView.getTag();
        }

        // Exceptions while binding are caught and dropped, so the row is returned filled only as
        // far as binding got.
        try {

            setDataToTheViews(holder, position);

        } catch (Exception e) {
        }
        return convertView;
    }

    private void setDataToTheViews(ViewHolder holder, final int position) {
        FrameWithVotes frame = frames.get(position);
        // A FramePercentage of 40 shows as '40%'.
        holder.tv_perc.setText(frame.FramePercentage + "%");
        // Regular and temporary-user votes are summed, so 5 and 2 give '7 ' followed by the votes
        // string resource.
        holder.tv_vote_count.setText((frame.TotalVotesForFrame + frame.TotalVotesByTempUsers) + " " + context.getResources().getString(R.string.votes));

        String url;
        // The CDN small URL is used when it is non-null; otherwise the plain small URL is used.
        if(frame.frame.CdnSmallPictureUrl!=null)
        {
            url = frame.frame.CdnSmallPictureUrl;
        }
        else {
            url = frame.frame.SmallPictureUrl;
        }

        UrlToView.FrescoUrlToView(url, holder.iv_frame_image, true, 1.0f);

        // A new UserAdapter and LinearLayoutManager are created on every bind, so the nested list
        // never keeps voters from the row's earlier frame. The adapter uses the frame's own voter
        // list.
        UserAdapter userAdapter = new UserAdapter(context, R.layout.layout_user_item, frame.UsersVotesForFrame);
        LinearLayoutManager linearLayoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        holder.hlv_users.setAdapter(userAdapter);
        holder.hlv_users.setHasFixedSize(true);
        holder.hlv_users.setLayoutManager(linearLayoutManager);
        // The nested list is made visible only when there are voters. An empty list leaves the
        // visibility as it was on this view.
        if(frame.UsersVotesForFrame.size()>0) {
            for (int i = 0; i < frame.UsersVotesForFrame.size(); i++) {
                userAdapter.notifyItemInserted(i);
            }
            holder.hlv_users.setVisibility(View.VISIBLE);
            userAdapter.notifyDataSetChanged();
        }


        // The same listener goes on every row's image. The tag holds this frame's full-size URL,
        // with the CDN URL preferred, for whatever handles the click.
        if (mOnClickListener != null) {
            holder.iv_frame_image.setOnClickListener(mOnClickListener);
            String fullUrl;
            if (frame.frame.CdnPictureUrl!= null) {
                fullUrl = frame.frame.CdnPictureUrl;
            } else {
                fullUrl = frame.frame.PictureUrl;
            }
            holder.iv_frame_image.setTag(fullUrl);


        }

    }


    public static class ViewHolder {
        public RecyclerView hlv_users;
        public TextView tv_perc, tv_vote_count;
        public SimpleDraweeView iv_frame_image;
    }


}
