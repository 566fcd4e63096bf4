/*
 * Caches the views of a list row with a title, two subtitle lines and an icon. They are looked up
 * once in the constructor and handed to the caller through getters for filling.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selective.drive.R;

public class TitleSubtitleHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView subtitle2View;
    private final ImageView iconView;

    /**
     * findViewById returns null for an id absent from the inflated layout, so a layout without the
     * second subtitle or the icon yields null from those getters.
     */
    public TitleSubtitleHolder(View view) {
        super(view);
		titleView = (TextView) view.findViewById(R.id.tvTitle);
        subtitleView = (TextView) view.findViewById(R.id.tvSubTitle);
		subtitle2View = (TextView) view.findViewById(R.id.tvSubTitle2);
		iconView = (ImageView) view.findViewById(R.id.imageIcon);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

	public TextView getSubtitle2View() {
		return subtitle2View;
	}

	public ImageView getIconView() {
		return iconView;
	}
}
