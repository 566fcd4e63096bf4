/*
 * Holds a list row whose only dynamic part is a top divider that the adapter shows or hides per
 * position.
 */
package com.obromex.ubi.adapters.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selective.drive.R;

public class DividerHolder extends RecyclerView.ViewHolder {
    private final View topDivider;

    public DividerHolder(Context context, View itemView) {
        super(itemView);
        topDivider = itemView.findViewById(R.id.vwTopDivider);
    }

    public void setDividerVisible(boolean isTopDividerVisible) {
        // GONE, unlike INVISIBLE, also removes the divider's space from the layout.
        topDivider.setVisibility(isTopDividerVisible ? View.VISIBLE : View.GONE);
    }
}
