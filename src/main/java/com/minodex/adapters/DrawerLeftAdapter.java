/*
 * Builds the left navigation drawer's rows from an array of labels and picks each row's icon by an
 * exact, case-sensitive match on the label. The "My Coupons" row also shows a counter read from
 * shared preferences when that count is positive.
 */
package com.minodex.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minodex.R;

public class DrawerLeftAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] values;
    int layoutResourceId;

    public DrawerLeftAdapter(Context context, int layoutResourceId,
                                 String[] values) {
        super(context, layoutResourceId, values);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.values = values;
    }

    /**
     * Every call inflates a new row and ignores convertView, so any view not set below keeps the
     * layout's defaults.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(layoutResourceId, null);
        TextView textView = (TextView) rowView.findViewById(R.id.tv_drwer_left_text);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.iv_drwer_left_image);
        TextView tv_couter =(TextView) rowView.findViewById(R.id.counterTextView);
        textView.setText(values[position]);

        String s = values[position];
        System.out.println(s);
        // A label outside this chain, or one with different letter case, gets no icon from code.
        if (s.equals("explore")) {
            imageView.setImageResource(R.drawable.menu_explore);
        } else if (s.equals("my favorites")) {
            imageView.setImageResource(R.drawable.menu_my_favorites);

        } else if (s.equals("invite friends")) {
            imageView.setImageResource(R.drawable.menu_invite_friends);

        } else if (s.equals("settings")) {
            imageView.setImageResource(R.drawable.menu_settings);
        } else if (s.equals("My Coupons")) {
            imageView.setImageResource(R.drawable.menu_coupon);
            SharedPreferences preferences = context.getSharedPreferences("com.whichit", 0);
            // numOfCoupons defaults to 0, so a missing value hides the counter; a stored 3 is
            // shown as "3".
            int couponsCounter = preferences.getInt("numOfCoupons", 0);
            if(couponsCounter > 0) {
                tv_couter.setText(couponsCounter + "");
                tv_couter.setVisibility(View.VISIBLE);
            }
            else
                tv_couter.setVisibility(View.GONE);

        } else if (s.equals("about")) {
            imageView.setImageResource(R.drawable.menu_about);
        }

        return rowView;
    }
}
