/*
 * Backs a grid of modules. Each cell inflates item_module_grid and shows labels[position] together
 * with icons[position]. Only the label array sets the count, so a null label array gives an empty
 * grid, and a null or shorter icon array leaves the extra cells without an image.
 */
package com.dordatia.operator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordatia.operator.R;

/**
 * Grid of home-screen modules: one icon with its label per cell, labels[i] with icons[i].
 */
public class ModuleListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final String[] labels;
    private final int[] icons;

    public ModuleListAdapter(Context context, String[] labels, int[] icons) {
        this.inflater = LayoutInflater.from(context);
        this.labels = labels;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        return labels == null ? 0 : labels.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the label string, not the icon.
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_module_grid, parent, false);
        }
        ImageView icon = ViewHolder.get(convertView, R.id.moduleIconIv);
        TextView label = ViewHolder.get(convertView, R.id.moduleNameTv);
        label.setText(labels[position]);
        if (icons != null && position < icons.length) {
            icon.setImageResource(icons[position]);
        } else {
            // The image is cleared because a recycled cell would otherwise keep the icon of the
            // cell it showed before.
            icon.setImageDrawable(null);
        }
        return convertView;
    }
}
