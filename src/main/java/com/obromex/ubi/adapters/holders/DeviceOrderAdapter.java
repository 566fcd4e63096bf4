/*
 * Feeds a swipeable RecyclerView with one row per device order, showing its MEID and a delete
 * control. onCreateViewHolder and onBindViewHolder just forward to the typed create and bind
 * helpers. Delete taps are reported to the DeviceOrderClickListener by adapter position, and the
 * row background marks confirmed orders.
 */
package com.obromex.ubi.adapters.holders;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obromex.dd.networking.model.DeviceOrder;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceOrderAdapter extends com.daimajia.swipe.adapters.RecyclerSwipeAdapter {

    private List<DeviceOrder> orders = new ArrayList<>();
    private final LayoutInflater inflater;
    private Context context;
    private DeviceOrderClickListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDeviceViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDeviceViewHolder((DeviceViewHolder) holder, position);
    }

    /**
     * The list is kept by reference, so the caller's later changes show up once the adapter is
     * notified.
     */
    public DeviceOrderAdapter(Context context, List<DeviceOrder> orders, DeviceOrderClickListener listener) {
        this.orders = orders;
        this.context = context;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    public DeviceViewHolder createDeviceViewHolder(ViewGroup parent, int viewType) {
        DeviceViewHolder result = new DeviceViewHolder(inflater.inflate(R.layout.item_add_device_list, parent, false));
        return result;
    }

    public void bindDeviceViewHolder(DeviceViewHolder holder, int position) {
        holder.setDeviceName(orders.get(position).getMeid());
        // Position is read at click time rather than captured, so it follows rows that moved after
        // binding; RecyclerView returns NO_POSITION (-1) if the row is no longer in the adapter.
        holder.getDeleteButton().setOnClickListener(v -> {
            listener.onDeviceSelected(holder.getAdapterPosition());
        });

        // Confirmed orders get a light red background, all others a light gray one.
        holder.getDeviceNameText().setBackgroundColor(orders.get(position).getConfirmed() ? ContextCompat.getColor(context, R.color.red_light) : ContextCompat.getColor(context, R.color.light_gray_top));
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe layout id, which the swipe library looks up inside each
        // item view.
        return R.id.lSwipe;
    }

    public interface DeviceOrderClickListener {
        void onDeviceSelected(int position);
    }
}
