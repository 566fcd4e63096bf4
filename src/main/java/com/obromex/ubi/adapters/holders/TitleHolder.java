/*
 * Shows a section title with an optional top divider and capitalizes the first letter of the
 * title.
 */
package com.obromex.ubi.adapters.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selective.drive.R;

public class TitleHolder extends RecyclerView.ViewHolder {

    private final View topDivider;
    private final TextView titleView;

    public TitleHolder(Context context, View v) {
        super(v);

        topDivider = v.findViewById(R.id.vwTopDivider);
        titleView = (TextView) v.findViewById(R.id.tvTitle);
    }

    public void bindTitle(String title, boolean showTopDivider){
        topDivider.setVisibility(showTopDivider ? View.VISIBLE : View.GONE);

        // Only titles longer than one character are changed; for example "oil change" becomes "Oil
        // change", while a single character is shown as given.
        if(title.length() > 1){
            title = title.substring(0, 1).toUpperCase() + title.substring(1);
        }
        titleView.setText(title);
    }

}
