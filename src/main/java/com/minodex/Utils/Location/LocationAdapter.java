/*
 * List adapter that renders an array of PlacesResult entries into rows of the given layout, each
 * showing a place name, an area line and an icon. Rows are recycled: on first inflation a
 * ViewHolder caching the three child views is stored as the row's tag, and it is read back
 * whenever Android passes in a convertView. Remote icons load through the Picasso instance held by
 * the ApplicationHolder application object.
 */
package com.minodex.Utils.Location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.minodex.R;
import com.minodex.Utils.ApplicationHolder;

//list view custom adapter
public class LocationAdapter extends ArrayAdapter<PlacesResult>{

    Context context;
    PlacesResult[] places_result = null;
    int layoutResourceId;
    Picasso picasso;

    public LocationAdapter(Context context, int layoutResourceId, PlacesResult[] places_result)
    {
        super(context, layoutResourceId, places_result);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.places_result = places_result;
        // The application context must be an ApplicationHolder, or this cast throws
        // ClassCastException.
        picasso = ((ApplicationHolder)context.getApplicationContext()).picasso;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        ViewHolder holder = null;

        // Child views are looked up only for a newly inflated row; a recycled row already carries
        // its holder in the tag.
        if(row == null)
        {
            holder = new ViewHolder();
            LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            row = inflater.inflate(layoutResourceId, parent, false);

            holder.locationName = (TextView)row.findViewById(R.id.tv_location_name);
            holder.locationArea = (TextView)row.findViewById(R.id.tv_location_street);
            holder.locationIcon = (ImageView)row.findViewById(R.id.iv_location_icon);

            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }
        // The position indexes the same array given to super, so it ranges from 0 to length minus
        // 1.
        PlacesResult place_result = places_result[position];

        //the place name
        holder.locationName.setText(place_result.name);

        //the area
        if(place_result.vicinity != null){
            // vicinity is preferred when present; otherwise formatted_address is shown, and if
            // that is also null the text ends up empty.
            holder.locationArea.setText(place_result.vicinity);
        } else {
            holder.locationArea.setText(place_result.formatted_address);
        }

        // Every branch sets the icon, so a recycled row never keeps the previous place's image; an
        // empty or null URL uses the default drawable directly.
        if (place_result.icon != null && place_result.icon.length()>0) {
            picasso.load(place_result.icon).placeholder(R.drawable.add_location).into(holder.locationIcon);
        } else {
            holder.locationIcon.setImageResource(R.drawable.add_location);
        }

        return row;
    }

    /**
     * Static, so it holds no reference to the adapter; one instance lives in each row's tag.
     */
    private static class ViewHolder
    {
        TextView locationName;
        TextView locationArea;
        ImageView locationIcon;
    }
}
