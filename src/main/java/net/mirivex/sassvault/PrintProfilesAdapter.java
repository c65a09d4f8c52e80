/*
 * Feeds a spinner from a list of PrintProfile objects. The closed spinner and its dropdown both go
 * through getCustomView with the same print_profile_item_dropdown layout, so the two look alike
 * and show only the profile's name.
 */
package net.mirivex.sassvault;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner adapter that shows each print profile's mName, as BinsAdapter does for bins.
 */
public class PrintProfilesAdapter extends ArrayAdapter<PrintProfile> {

    private ArrayList<PrintProfile> mProfiles;
    LayoutInflater inflater;

    public PrintProfilesAdapter(Context context, int layoutResourceID, ArrayList<PrintProfile> profiles) {
        super(context, layoutResourceID, profiles);
        // This is the same list that was handed to the superclass, so position indexes line up
        // with the items ArrayAdapter reports.
        mProfiles = profiles;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return getCustomView(R.layout.print_profile_item_dropdown, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return getCustomView(R.layout.print_profile_item_dropdown, position, convertView, parent);
    }

    public View
    getCustomView(int layoutId, int position, View convertView, ViewGroup parent)
    {
        // convertView is ignored, so every call inflates a fresh row. Passing false for
        // attachToRoot leaves the spinner to add the row itself.
        View row = inflater.inflate(layoutId, parent, false);
        TextView name = row.findViewById(R.id.name);
        name.setText(mProfiles.get(position).mName);
        return row;
    }
}
