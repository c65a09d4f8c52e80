package com.example.android.supportv7.widget.decorator;

import android.content.Context;

/**
 * Stand-in for the support-library sample's divider decoration (outside code that no registry
 * serves): hands on to the served androidx DividerItemDecoration.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
