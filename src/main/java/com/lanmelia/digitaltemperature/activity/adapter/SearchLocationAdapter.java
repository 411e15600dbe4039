package com.lanmelia.digitaltemperature.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmelia.digitaltemperature.R;
import com.lanmelia.digitaltemperature.network.FetchLocationsTask;

/*
** SearchLocationAdapter acts as a data adapter for location search results.
 */
public class SearchLocationAdapter extends ArrayAdapter<FetchLocationsTask.SearchLocation>{

    /**
     * Caches the two text views of one row; stored as the row's tag so a recycled row can be
     * filled without searching its view tree again.
     */
    private static class ViewHolder{
        TextView cityStateTextView;
        TextView countryTextView;
    }

    /*
    ** Constructor to create the location adapter and pass the Context object
     */
    public SearchLocationAdapter(Context context){
        // The layout id passed here matches the one inflated in getView, so both adapters render
        // identical rows.
        super(context, R.layout.location_list_item);
    }

    /*
    ** Implementation of the view creation method.  This method reuses rows where possible.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        ViewHolder viewHolder;
        if (convertView == null){
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.location_list_item, parent, false);
            viewHolder.cityStateTextView = (TextView) convertView.findViewById(R.id.location_name);
            viewHolder.countryTextView = (TextView) convertView.findViewById(R.id.country_text_view);
            convertView.setTag(viewHolder);
        }else{
            // A non-null convertView was created by this method earlier, so its tag is always a
            // ViewHolder.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // getItem is not overridden, so the result comes from the items added to this adapter.
        FetchLocationsTask.SearchLocation location = getItem(position);

        viewHolder.cityStateTextView.setText(location.getCityStateLabel());
        viewHolder.countryTextView.setText(location.getCountryLabel());

        return convertView;
    }
}
