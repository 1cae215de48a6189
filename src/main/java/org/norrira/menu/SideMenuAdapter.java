/*
 * Binds a list of side-menu entries to list rows, one row per entry, each showing the entry's
 * label and icon in a reused or newly inflated cell layout.
 */
package org.norrira.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.norrira.R;

class SideMenuAdapter extends ArrayAdapter<SideMenuItem> {
    /**
     * The same list is handed to the superclass; the count and item lookups below read this
     * reference rather than the superclass's storage.
     */
    private final List<SideMenuItem> items;
    private final int layoutResId;

    SideMenuAdapter(Context context, int resource, List<SideMenuItem> objects) {
        super(context, resource, objects);
        layoutResId = resource;
        items = objects;
    }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = convertView;
        // A recycled row is reused as is and only a missing one is inflated, with attachToRoot
        // false because the ListView attaches the row itself.
        if (view == null)
            view = inflater.inflate(layoutResId, parent, false);

        TextView nameView = (TextView) view.findViewById(R.id.item_name);
        ImageView iconView = (ImageView) view.findViewById(R.id.item_icon);
        SideMenuItem item = getItem(position);

        nameView.setText(item.label);
        iconView.setImageResource(item.iconResId);

        return view;
    }

    @Override
    public SideMenuItem getItem(int position) {
        return items.get(position);
    }
}
