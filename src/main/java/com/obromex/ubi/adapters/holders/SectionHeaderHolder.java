/*
 * Holds the title, subtitle, count and container views of a section header row.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selective.drive.R;

public class SectionHeaderHolder extends RecyclerView.ViewHolder {
    /**
     * Views are public final so the adapter can set their text and visibility directly, without
     * setter methods.
     */
    public final LinearLayout containerView;
    public final TextView countView;
    public final TextView subtitleView;
    public final TextView titleView;

    public SectionHeaderHolder(View itemView) {
        super(itemView);

        titleView = (TextView) itemView.findViewById(R.id.title);
        subtitleView = (TextView) itemView.findViewById(R.id.sub_title);
        countView = (TextView) itemView.findViewById(R.id.count);
        containerView = (LinearLayout) itemView.findViewById(R.id.container);
    }
}
