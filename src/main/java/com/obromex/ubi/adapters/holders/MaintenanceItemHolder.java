/*
 * Shows one maintenance action row with the same three-state look as MaintenanceActionHolder, but
 * for MaintenanceActionRow items. Row taps are reported to a MaintenanceItemListener.
 */
package com.obromex.ubi.adapters.holders;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obromex.dd.networking.model.MaintenanceAction;
import com.obromex.ubi.adapters.fleetitems.MaintenanceActionRow;
import com.selective.drive.R;

public class MaintenanceItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private final Context context;
    private MaintenanceActionRow item;

    private MaintenanceItemListener listener;
    private final TextView nameView;
    private final ImageView checkedView;
    private final View dividerView;

    public MaintenanceItemHolder(Context context, View v) {
        super(v);
        this.context = context;
        v.setOnClickListener(this);
        nameView = (TextView) v.findViewById(R.id.tvMaintenanceName);
        checkedView = (ImageView) v.findViewById(R.id.ivChecked);
        dividerView = v.findViewById(R.id.vwBottomDivider);
    }

    /**
     * A non-repair action is black with the check icon INVISIBLE, so the title keeps its place. A
     * completed repair is green and checked, and an open repair is gray and checked only if the
     * row is selected. The divider is GONE when it is not wanted.
     */
    public void bindItem(MaintenanceActionRow item, boolean showDivider){
        this.item = item;
        MaintenanceAction action = item.getAction();

        nameView.setText(action.getTitle());

        if(!action.isRepairAction()){
            nameView.setTextColor(ContextCompat.getColor(context, R.color.black));
            checkedView.setVisibility(View.INVISIBLE);
        } else if(action.isCompleted()){
            nameView.setTextColor(ContextCompat.getColor(context, R.color.green));
            checkedView.setActivated(true);
            checkedView.setVisibility(View.VISIBLE);
        } else {
            nameView.setTextColor(ContextCompat.getColor(context, R.color.gray));
            checkedView.setActivated(item.isSelected());
            checkedView.setVisibility(View.VISIBLE);
        }

        dividerView.setVisibility(showDivider ? View.VISIBLE : View.GONE);
    }

    public void setListener(MaintenanceItemListener listener) {
        this.listener = listener;
    }

    /**
     * Sends the row held since the last bindItem; taps are dropped while no listener is set.
     */
    @Override
    public void onClick(View v) {
        if(listener != null){
            listener.onItemClicked(item);
        }
    }

    public interface MaintenanceItemListener{
        void onItemClicked(MaintenanceActionRow item);
    }

}
