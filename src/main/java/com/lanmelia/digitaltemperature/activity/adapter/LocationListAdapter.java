/*
 * Adapts the list of saved locations for a list view, taking both the row count and each row's
 * item from the LocationService on every call rather than from the adapter's own array. getView
 * then fills one reusable row with the item's city/state label and country.
 */
package com.lanmelia.digitaltemperature.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmelia.digitaltemperature.LocationService;
import com.lanmelia.digitaltemperature.R;
import com.lanmelia.digitaltemperature.models.Location;

public class LocationListAdapter extends ArrayAdapter<Location> {

    /**
     * Source of all data shown by this adapter; the ArrayAdapter's internal list is never
     * consulted.
     */
    private final LocationService locationService;


    private static class ViewHolder{
        TextView cityStateTextView;
        TextView countryTextView;
    }

    public LocationListAdapter(Context context, LocationService locationService){
        super(context, R.layout.location_list_item);
        this.locationService = locationService;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        ViewHolder viewHolder;
        if (convertView == null){
            viewHolder = new ViewHolder();
            // Inflates a new row only when the list view has none to recycle; the holder keeps the
            // two text views so later reuse skips the findViewById lookups.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.location_list_item, parent, false);
            viewHolder.cityStateTextView = (TextView) convertView.findViewById(R.id.location_name);
            viewHolder.countryTextView = (TextView) convertView.findViewById(R.id.country_text_view);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Location location = getItem(position);
        viewHolder.cityStateTextView.setText(location.getCityStateLabel());
        viewHolder.countryTextView.setText(location.getCountry());
        return convertView;
    }

    @Override
    public int getCount(){
        // Asks the service for its full list each time, so the row count follows the service's
        // current contents.
        return locationService.getLocations().size();
    }

    @Override
    public Location getItem(int position){
        return locationService.getLocation(position);
    }
}
