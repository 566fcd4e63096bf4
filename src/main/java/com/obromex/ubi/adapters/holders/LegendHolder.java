/*
 * Caches the views of one legend row: a color swatch, a tag, and two value-and-title pairs for
 * trip count and mileage. Lookups happen once in the constructor, and the getters hand the views
 * to the caller for filling.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selective.drive.R;

public class LegendHolder extends RecyclerView.ViewHolder {
	/**
	 * These fields are assigned only in the constructor and never replaced, so each getter returns
	 * the same view for the life of the holder.
	 */
	private ImageView colorSwatch;
	private TextView tagView;
	private TextView tripsView;
	private TextView tripsTitleView;
	private TextView mileageView;
	private TextView mileageTitleView;

	public LegendHolder(View view) {
		super(view);
		this.colorSwatch = (ImageView) view.findViewById(R.id.legend_color_swatch);
		this.tagView = (TextView) view.findViewById(R.id.legend_tag);
		this.tripsView = (TextView) view.findViewById(R.id.legend_trips);
		this.tripsTitleView = (TextView) view.findViewById(R.id.legend_trips_title);
		this.mileageView = (TextView) view.findViewById(R.id.legend_milage);
		this.mileageTitleView = (TextView) view.findViewById(R.id.legend_milage_title);
	}

	public ImageView getColorSwatch() {
		return colorSwatch;
	}

	public TextView getTagView() {
		return tagView;
	}

	public TextView getTripsView() {
		return tripsView;
	}

	public TextView getTripsTitleView() {
		return tripsTitleView;
	}

	public TextView getMileageView() {
		return mileageView;
	}

	public TextView getMileageTitleView() {
		return mileageTitleView;
	}
}
