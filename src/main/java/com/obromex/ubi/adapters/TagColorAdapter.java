/*
 * Shows a list of color swatches, marking the selected color with a tick. Each swatch's TextView
 * carries its color as its view tag. A tap reads that tag back, makes it the selected color,
 * reports it to the TagSelectListener and refreshes the list so the tick moves.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selective.drive.R;

import java.util.ArrayList;

public class TagColorAdapter extends BaseAdapter {

    private ArrayList<Integer> colors = null;
    private Context context = null;
    private TagSelectListener listener = null;
    /**
     * Compared with each list entry by value, so if a color appears twice, both rows show the
     * tick.
     */
    private int selectedColor = 0;
    /**
     * View most recently returned by getView; recycled rows come from convertView instead of being
     * inflated.
     */
    private RelativeLayout currentView = null;

    public TagColorAdapter(TagSelectListener listener,Context context, ArrayList<Integer> colors, int selectedColor) {
		this.listener = listener;
		this.colors = colors;
		this.context = context;
        this.selectedColor = selectedColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            currentView = (RelativeLayout) inflater.inflate(R.layout.trip_tag_list_item, parent,
                    false);
        } else {
            currentView = (RelativeLayout) convertView;
        }

        TextView text = (TextView) currentView.findViewById(R.id.trip_tag_text);
        ImageView imageTick = (ImageView) currentView.findViewById(R.id.tick);
        text.setBackgroundColor(colors.get(position));
        text.setTag(colors.get(position));

        if (selectedColor == colors.get(position)) {
            imageTick.setVisibility(View.VISIBLE);
        } else {
            imageTick.setVisibility(View.GONE);
        }

        // The color is read from the tapped view's tag rather than from the bound position, so the
        // handler always reports the swatch it sits on.
        text.setOnClickListener(v -> {
            TextView txt = (TextView) v;
            selectedColor = (int) txt.getTag();

			listener.onTagSelected(selectedColor);

            notifyDataSetChanged();
        });

        currentView.setTag(position);

        return currentView;
    }

    /**
     * Items are not exposed as objects; row IDs are simply the positions.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getCount() {
        return colors.size();
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

}
