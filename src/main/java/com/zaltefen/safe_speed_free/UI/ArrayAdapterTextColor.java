/*
 * String adapter that paints every row's text in one color, white by default, both in the
 * collapsed view and in the dropdown list; the stock ArrayAdapter builds or reuses each row and
 * this class recolors it afterwards.
 */
package com.zaltefen.safe_speed_free.UI;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ArrayAdapterTextColor extends ArrayAdapter<String> {

    private int textColor = Color.WHITE;

    public ArrayAdapterTextColor(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
    }

    /**
     * Sets text color for each drop down item
     */
    public void setTextColor(int textColor){
        // Takes effect only as rows are next bound through getView or getDropDownView; rows
        // already on screen keep their color until the adapter rebinds them.
        this.textColor = textColor;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getDropDownView(position, convertView, parent);
        v.setTextColor(textColor);
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getView(position, convertView, parent);
        v.setTextColor(textColor);
        return v;
    }
}
