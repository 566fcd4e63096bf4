/*
 * RecyclerView adapter with one row per MechanicInfo. Every holder shares the listener given at
 * construction, and all rows use a single layout.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obromex.dd.networking.model.MechanicInfo;
import com.obromex.ubi.adapters.holders.MechanicHolder;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;

public class MechanicListAdapter extends RecyclerView.Adapter<MechanicHolder> {

    private final MechanicHolder.MechanicListener listener;
    private final LayoutInflater inflater;
    private List<MechanicInfo> mechanics;

    public MechanicListAdapter(Context context, MechanicHolder.MechanicListener listener) {
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.mechanics = new ArrayList<>();
    }

    public void setMechanics(List<MechanicInfo> mechanics) {
        // The caller's list is stored as is and the RecyclerView is not notified. The caller has
        // to trigger a refresh after calling this.
        this.mechanics = mechanics;
    }

    public List<MechanicInfo> getMechanics() {
        // Returns the same list object the adapter reads from, so changes made through it change
        // the rows shown.
        return mechanics;
    }

    @Override
    public MechanicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listener is set once, when the holder is created. Rebinding a recycled holder only
        // changes its data.
        MechanicHolder holder = new MechanicHolder(inflater.inflate(R.layout.find_mechanic_item, parent, false));
        holder.setListener(listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(MechanicHolder holder, int position) {
        holder.bindMechanic(mechanics.get(position));
    }

    @Override
    public int getItemCount() {
        return mechanics.size();
    }
}
