/*
 * Inflates the given row layout for each entry and fills its image and text from the two arrays at
 * the same position.
 */
package org.norrira.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.norrira.R;

/**
 * Spinner adapter showing each icon with its text in the given row layout; icons and texts are
 * parallel arrays.
 */
public class IconTextAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int[] icons;
    private final String[] texts;
    private final int layout;

    /**
     * The tag names the caller in the log.
     */
    public IconTextAdapter(Context context, int[] icons, String[] texts, int layout, String tag) {
        this.inflater = LayoutInflater.from(context);
        this.icons = icons;
        this.texts = texts;
        this.layout = layout;
        // The message says country spinner whatever the caller; only the tag varies.
        android.util.Log.d(tag, "country spinner with " + texts.length + " entries");
    }

    @Override
    public int getCount() {
        // The count comes from texts, so icons must be at least as long; a shorter icons array
        // throws ArrayIndexOutOfBoundsException in getView.
        return texts.length;
    }

    @Override
    public Object getItem(int position) {
        return texts[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled in place; the layout must hold an ImageView with id flag and
        // a TextView with id name.
        View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        ((ImageView) view.findViewById(R.id.flag)).setImageResource(icons[position]);
        ((TextView) view.findViewById(R.id.name)).setText(texts[position]);
        return view;
    }
}
