/*
 * Builds one key/value row view from the tab_row layout for a given parent; the caller must add
 * the returned view itself.
 */
package com.dalravik.music4shared;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TabRow {

    private final LayoutInflater inflater;
    private final ViewGroup viewGroup;

    public TabRow(LayoutInflater inflater, ViewGroup viewGroup) {
        this.inflater = inflater;
        this.viewGroup = viewGroup;
    }

    /*
     * This method add view to tabulator
     */
    public View add(String rowKey, String rowValue) {
        // Passing false means viewGroup only supplies layout parameters and the row is not
        // attached yet.
        View rowView = inflater.inflate(R.layout.tab_row, viewGroup, false);

        TextView tabKey = rowView.findViewById(R.id.rowkey);
        TextView tabValue = rowView.findViewById(R.id.rowvalue);

        tabKey.setText(rowKey);
        tabValue.setText(rowValue);
        return rowView;
    }
}
