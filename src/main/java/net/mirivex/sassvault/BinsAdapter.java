/*
 * Adapts a list of printer bins for a spinner-style view, showing each bin's mName in its own row.
 * The closed view and the dropdown both come from getCustomView with the same dropdown layout, so
 * the two look alike.
 */
package net.mirivex.sassvault;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class BinsAdapter extends ArrayAdapter<ReleasePrinter.Bin> {

    /**
     * The same list that was handed to ArrayAdapter, read here directly by position.
     */
    private ArrayList<ReleasePrinter.Bin> mBins;
    LayoutInflater inflater;

    public BinsAdapter(Context context, int layoutResourceID, ArrayList<ReleasePrinter.Bin> bins) {
        super(context, layoutResourceID, bins);
        mBins = bins;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return getCustomView(R.layout.printer_bin_item_dropdown, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return getCustomView(R.layout.printer_bin_item_dropdown, position, convertView, parent);
    }

    public View
    getCustomView(int layoutId, int position, View convertView, ViewGroup parent)
    {
        // Inflates a new row on every call without reusing convertView, and passes parent only for
        // layout params.
        View row = inflater.inflate(layoutId, parent, false);
        TextView name = row.findViewById(R.id.name);
        ReleasePrinter.Bin item = mBins.get(position);
        name.setText(item.mName);
        return row;
    }
}
