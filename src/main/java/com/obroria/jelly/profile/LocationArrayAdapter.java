/*
 * Shows CityModel display names in a dropdown from a list this adapter holds itself; getCount and
 * getItem read that list, and updateData swaps it and redraws.
 */
package com.obroria.jelly.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obroria.jelly.R;
import com.obroria.jelly.model.CityModel;

import java.util.ArrayList;
import java.util.List;

public class LocationArrayAdapter extends ArrayAdapter<CityModel> {
    private Context context;
    /**
     * Starts empty, so the count is 0 until updateData runs.
     */
    private List<CityModel> items = new ArrayList<>();

    public LocationArrayAdapter(Context ctx) {
        super(ctx, 0);
        this.context = ctx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no view can be reused.
        if (null == convertView) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.dropdown_menu_popup_item, parent, false);
        }

        // The inflated layout's root is cast to TextView, so it must be one.
        CityModel c = getItem(position);
        ((TextView) convertView).setText(c.getDisplayName());

        return convertView;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public CityModel getItem(int position) {
        return this.items.get(position);
    }

    public void updateData(List<CityModel> items) {
        // The caller's list is kept as it is, not copied.
        this.items = items;
        notifyDataSetChanged();
    }
}
