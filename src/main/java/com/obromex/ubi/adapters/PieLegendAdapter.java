/*
 * ListView-style adapter that builds one legend row per spec. Each row shows a colour swatch, a
 * label, the trip count and the distance, each count with a singular or plural unit label.
 * Recycled row views carry their LegendHolder in the view tag. Metric or imperial display is
 * chosen from UnitUtils.isMetricUnits each time a row is bound.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obromex.dd.networking.model.CategoriesStateSpec;
import com.obromex.ubi.adapters.holders.LegendHolder;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.selective.drive.R;

import java.util.ArrayList;

/**
 * Legend rows for the pie chart, one per spec. The colour and label come from the ColorProvider,
 * keyed by spec.getTagId().
 */
public class PieLegendAdapter extends BaseAdapter {
    private ArrayList<CategoriesStateSpec> specs;
    /**
     * Used to get the inflater and to look up every unit and trip string.
     */
    private Context context = null;
    private ColorProvider colorProvider;

    public PieLegendAdapter(Context context, ArrayList<CategoriesStateSpec> specs, ColorProvider colorProvider) {
        this.context = context;
        this.specs = specs;
        this.colorProvider = colorProvider;
    }

    public void setSpecs(ArrayList<CategoriesStateSpec> specs) {
        // Replaces the list and redraws the rows.
        this.specs = specs;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        LegendHolder holder;
        // The inflater is looked up on every call, even when a recycled view makes it unneeded.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated and given its holder as a tag. A recycled view gets its holder
        // back from the tag, so every row view has to come from this method.
        if (v == null) {
            v = inflater.inflate(R.layout.pie_legend_item, viewGroup, false);
            holder = new LegendHolder(v);
            v.setTag(holder);
        } else {
            holder = (LegendHolder) v.getTag();
        }
        CategoriesStateSpec spec = specs.get(i);
        holder.getColorSwatch().setBackgroundColor(colorProvider.createBadgeIcon(spec.getTagId()));
        holder.getTagView().setText(colorProvider.requestStoragePermission(spec.getTagId()));
        holder.getTripsView().setText(String.valueOf(spec.getTripsCount()));
        // The singular form is used only for exactly one trip, so 0 shows as plural.
        holder.getTripsTitleView().setText(spec.getTripsCount() == 1 ? context.getString(R.string.trip) : context.getString(R.string.trips));
        if (UnitUtils.isMetricUnits()) {
            // In metric, the distance is shown as returned, and the plural label is used unless it
            // equals 1.
            holder.getMileageView().setText(String.valueOf(spec.getDistance()));
            holder.getMileageTitleView().setText(spec.getDistance() == 1 ? context.getString(R.string.units_Kilometer) : context.getString(R.string.units_Kilometer_plural));
        } else {
            // spec.getDistance() is in kilometres. It is converted and rounded before the unit's plural form
            // is chosen, so 1.4 km ≈ 0.87 mi → 1 "mile".
            int mileage = UbiTextUtils.roundToInt(UnitUtils.kmToMiles(spec.getDistance()), 0);
            holder.getMileageView().setText(String.valueOf(mileage));
            holder.getMileageTitleView().setText(mileage == 1 ? context.getString(R.string.mile_) : context.getString(R.string.miles_));
        }
        return v;
    }

    @Override
    public int getCount() { return specs.size(); }

    @Override
    public Object getItem(int position) { return specs.get(position); }

    /**
     * The item id is the spec's tag id for a valid position, and -1 otherwise.
     */
    @Override
    public long getItemId(int position) { return position < specs.size() ? specs.get(position).getTagId() : -1; }

    /**
     * Supplies a colour int (first method) and a label string (second method) for a tag id, as
     * used in getView.
     */
    public interface ColorProvider {
        int createBadgeIcon(int id);

        String requestStoragePermission(int id);
    }
}
