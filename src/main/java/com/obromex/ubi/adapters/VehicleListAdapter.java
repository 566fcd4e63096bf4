/*
 * RecyclerView adapter that lists vehicles, one row each, showing MEID, name and status in
 * parentheses from a single layout. Holder creation and binding are public so a caller can reuse
 * them. measureItemHeight uses the same creation path to size a row.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.adapters.holders.VehicleHolder;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;

public class VehicleListAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final List<Vehicle> vehicles;

    public VehicleListAdapter(List<Vehicle> vehicles, Context context) {
        this.context = context;
        // A null list becomes an empty one. A non-null list is kept as is, so the caller's later
        // changes show up once the adapter is notified.
        this.vehicles = vehicles == null ? new ArrayList<>() : vehicles;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates to createHolder, which ignores viewType, so every row uses the same layout.
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((VehicleHolder) holder, position);
    }

    public VehicleHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_meid, parent, false);
        return new VehicleHolder(v);
    }

    public void bindHolder(VehicleHolder holder, int position) {
        Vehicle v = vehicles.get(position);
        holder.meidView.setText(v.getMeid());
        holder.nameView.setText(v.getName());
        // The status is wrapped in parentheses: "Active" becomes "(Active)".
        holder.statusView.setText("(" + v.getStatusText() + ")");
    }

    @Override
    public int getItemCount() {
        return vehicles.size();
    }

    /**
     * Inflates a throwaway holder with no parent to read one row's height. Both dimensions are
     * measured with unspecified measure specs.
     */
    public int measureItemHeight() {
        // A null parent means the row is inflated without layout parameters from a container.
        VehicleHolder holder = createHolder(null, 0);
        holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return holder.itemView.getMeasuredHeight();
    }
}
