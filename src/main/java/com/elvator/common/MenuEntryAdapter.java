/*
 * Adapts a list of MenuEntry rows to plain TextViews for a ListView, drawing the text, the
 * description, the icon and a highlight for one selected position. The list is held by reference,
 * not copied, so its owner (ListTouchFormActivity's mItemList) changes rows in place and calls
 * setSelected or notifyDataSetChanged to redraw.
 */
package com.elvator.common;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows a list of MenuEntry rows: the icon, the text and the description under it. The row
 * reached by the keys is highlighted.
 */
public class MenuEntryAdapter extends BaseAdapter {
    private final Context context;
    private final List<? extends MenuEntry> entries;
    /**
     * -1 highlights no row.
     */
    private int selected = -1;

    public MenuEntryAdapter(Context context, List<? extends MenuEntry> entries) {
        this.context = context;
        this.entries = entries;
    }

    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public MenuEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps its last row's settings, so every property, the background
        // included, is set again below.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        MenuEntry entry = entries.get(position);
        String item = entry.getItem(), des = entry.getDescription();
        view.setText(TextUtils.isEmpty(des) ? item : item + "\n" + des);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        view.setPadding(16, 16, 16, 16);
        // An icon id of 0 clears any drawable left by a recycled row.
        view.setCompoundDrawablesWithIntrinsicBounds(entry.getIconResourceId(), 0, 0, 0);
        view.setBackgroundColor(position == selected ? Color.DKGRAY : Color.TRANSPARENT);
        return view;
    }
}
