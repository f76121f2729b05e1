/*
 * Feeds a RecyclerView with related posts. Each post is drawn by a RelatedWhichitView built in
 * code as a square whose side comes from the related_whichit_size dimension. Binding hands the
 * view its post and installs a click handler that forwards that post to the optional
 * ItemClickListner.
 */
package com.minodex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.minodex.R;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.views.RelatedWhichitView;

import java.util.ArrayList;

public class RelatedWhichitRecycleViewAdapter extends RecyclerView.Adapter<RelatedWhichitRecycleViewAdapter.WhichitViewHolder> {
    Context context;

    ArrayList<Whichit> data = null;
    int layoutResourceId;
    ItemClickListner listner;

    public RelatedWhichitRecycleViewAdapter(Context context, ArrayList<Whichit> array_whichit,
                                            ItemClickListner listner) {

        this.context = context;
        data = array_whichit;
        this.listner = listner;
    }

    @Override
    public WhichitViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        RelatedWhichitView view = new RelatedWhichitView(context);
        int image_size = context.getResources().getDimensionPixelSize(R.dimen.related_whichit_size);
        view.setLayoutParams(new RelativeLayout.LayoutParams(image_size, image_size));
        WhichitViewHolder whichitViewHolder = new WhichitViewHolder(view);
        // Marking the holder non-recyclable makes RecyclerView drop it after use instead of
        // reusing it, so each bind works on a freshly created view.
        whichitViewHolder.setIsRecyclable(false);
        return whichitViewHolder;
    }

    @Override
    public void onBindViewHolder(WhichitViewHolder whichitViewHolder, final int position) {
        // Captured once so the click callback reports the post bound at this moment, not whatever
        // later sits at this position.
        final Whichit whichit = data.get(position);
        whichitViewHolder.view.setWhichit(data.get(position));
        whichitViewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is checked when the tap happens, so passing null to the constructor
                // simply makes taps do nothing.
                if(listner != null){
                    listner.onClick(whichit);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * Callback that receives the tapped post itself rather than its position.
     */
    public interface ItemClickListner {
        public void onClick(Whichit whichit);
    }


    public class WhichitViewHolder extends RecyclerView.ViewHolder {
        protected RelatedWhichitView view;


        public WhichitViewHolder(View v) {
            super(v);
            view = (RelatedWhichitView) v;
        }
    }
}
