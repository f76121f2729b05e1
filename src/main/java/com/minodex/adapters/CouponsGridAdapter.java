/*
 * Feeds an expandable list of coupon cards: a title part shows the creator's cover photo,
 * round-cropped profile picture, name and offer, and a content part shows the coupon image,
 * description, expiry and three buttons. getTitleView and getContentView fill those parts, caching
 * child views in a ViewHolder tag and loading images through the application's Picasso instance.
 * Button taps go to the CouponsForUserFragment when one was given, and otherwise to the adapter's
 * context, which must then be a CouponsForUserActivity.
 */
package com.minodex.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.ExpandableListItemAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.minodex.Constant;
import com.minodex.R;
import com.minodex.Server.Recieve.CouponResponse;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.CouponActions;
import com.minodex.Utils.CircleTransform;
import com.minodex.Utils.DateTimeParse;
import com.minodex.Utils.RoundCornerTransform;
import com.minodex.activities.CouponsForUserActivity;
import com.minodex.activities.CouponsForUserFragment;

import java.util.List;

public class CouponsGridAdapter extends ExpandableListItemAdapter<CouponResponse> {

    private List<CouponResponse> coupons;
    private LayoutInflater inflater;
    private Picasso picasso;
    private Transformation ct;
    private Transformation rct;
    private CouponsForUserFragment fragment;

    public CouponsGridAdapter(Context context, CouponsForUserFragment parentFragment, List<CouponResponse> objects) {
        // The superclass inflates coupon_expandable_card and uses couponCardTitle and
        // couponCardContent as the containers for the title and content parts.
        super(context, R.layout.coupon_expandable_card, R.id.couponCardTitle, R.id.couponCardContent, objects);
        fragment = parentFragment;
        coupons = objects;
        inflater = LayoutInflater.from(context);
        picasso = ((ApplicationHolder) context.getApplicationContext()).picasso;
        int whichcolor = context.getResources().getColor(R.color.new_font_whichit);
        // Profile pictures are cropped by this circle transform, built with the new_font_whichit
        // color.
        ct = new CircleTransform(whichcolor,2);

        rct = new RoundCornerTransform(30, 10);
    }

    @Override
    public int getCount() {
        // A null list yields zero rows instead of throwing.
        if (coupons != null)
            return coupons.size();
        return 0;
    }

    @Override
    public View getTitleView(int position, View convertView, ViewGroup parent) {
        // Title views are looked up inside the card layout passed as parent
        View view = parent;
        // The holder is cached on the card's tag, so the lookups run once per card and later binds
        // reuse it.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.tv_user_name = (TextView) view.findViewById(R.id.userNameTextView);
            holder.tv_offer = (TextView) view.findViewById(R.id.offerTextView);
            holder.iv_cover_image = (ImageView) view.findViewById(R.id.coverImageView);
            holder.iv_profile_image = (ImageView) view.findViewById(R.id.profileImageView);
            view.setTag(holder);

        }
        CouponResponse coupon = coupons.get(position);
        // Placeholders show until Picasso finishes, so a reused card does not keep the previous
        // creator's images while the new ones load.
        picasso.load(coupon.Creator.GetCoverPhotoUrl()).placeholder(R.drawable.cover_android).into(holder.iv_cover_image);
        picasso.load(coupon.Creator.GetProfilePicUrl(Constant.ImageSize.small)).placeholder(R.drawable.contacts_avatar).transform(ct).into(holder.iv_profile_image);
        holder.tv_user_name.setText(coupon.Creator.FullName);
        holder.tv_offer.setText(coupon.Offer);



        // Only the couponCardTitleView child is returned, not the whole card.
        return view.findViewById(R.id.couponCardTitleView);
    }

    @Override
    public View getContentView(int position, View convertView, ViewGroup parent) {
        // With no convertView the card passed as parent is filled; the position goes under the
        // TAG_COUPON_ITEM key, separate from the holder tag.
        if(convertView==null)
            convertView=parent;
        convertView.setTag(R.id.TAG_COUPON_ITEM, position);

        if(convertView==null)
            Log.d("message", "test");
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.tv_validity = (TextView) convertView.findViewById(R.id.validTextView);
            holder.tv_description = (TextView) convertView.findViewById(R.id.descriptiontextView);
            holder.iv_coupon_image = (ImageView) convertView.findViewById(R.id.couponImageView);
            holder.ib_delete = (ImageButton) convertView.findViewById(R.id.couponSaveButton);
            holder.ib_share = (ImageButton) convertView.findViewById(R.id.couponShareButton);
            holder.ib_show = (ImageButton) convertView.findViewById(R.id.couponRedeemButton);
            convertView.setTag(holder);

        }
        final CouponResponse coupon = coupons.get(position);
        // A new listener is made on each bind and captures this coupon, so the buttons of a reused
        // view act on the coupon now shown.
        View.OnClickListener listener = new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // CouponsForUserActivity has no fragment: its own handlers find the coupon by the id
                // in the button's tag.
                if (fragment == null) {
                    view.setTag(coupon.CouponID);
                    CouponsForUserActivity screen = (CouponsForUserActivity) inflater.getContext();
                    // In this path couponSaveButton deletes, couponRedeemButton displays, and any
                    // other button, which here is the share button, shares.
                    if (view.getId() == R.id.couponSaveButton) screen.OnCouponDelete(view);
                    else if (view.getId() == R.id.couponRedeemButton) screen.OnCouponDisplay(view);
                    else CouponActions.ShareCoupon(screen, coupon);
                    return;
                }
                // Each button id maps to one fragment handler; an id not listed does nothing.
                switch (view.getId())
                {
                    case R.id.couponShareButton:
                        fragment.OnCouponShare(coupon);
                        break;

                    case R.id.couponSaveButton:
                        fragment.OnCouponDelete(coupon);
                        break;
                    case R.id.couponRedeemButton:
                        fragment.OnCouponDisplay(coupon);
                        break;

                }
            }
        };
        holder.ib_delete.setOnClickListener(listener);
        holder.ib_show.setOnClickListener(listener);
        holder.ib_share.setOnClickListener(listener);
        // The expiration date is formatted by DateTimeParse and shown after "Valid until ".
        String validity = DateTimeParse.getDateFromString(coupon.ExpirationDate);
        picasso.load(coupon.CdnSmallCouponImageUrl).into(holder.iv_coupon_image);
        holder.tv_description.setText(coupon.Description);
        holder.tv_validity.setText("Valid until " + validity);


        // When the card itself was filled only its couponCardContentView child is returned; a
        // supplied convertView is returned whole.
        if (convertView == parent)
            return convertView.findViewById(R.id.couponCardContentView);
        else
            return convertView;
    }

    /**
     * One holder type serves both parts: getTitleView fills the title fields and getContentView
     * the content fields, each on the view it tags.
     */
    public static class ViewHolder {
        public ImageButton ib_delete;
        public ImageButton ib_share;
        public ImageButton ib_show;
        public TextView tv_validity;
        public TextView tv_description;
        public TextView tv_user_name;
        public TextView tv_offer;
        public ImageView iv_coupon_image;
        public ImageView iv_cover_image;
        public ImageView iv_profile_image;
    }

}
