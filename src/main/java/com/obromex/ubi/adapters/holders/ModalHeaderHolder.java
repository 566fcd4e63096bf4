/*
 * Caches the header views of a modal list: an outer header view, title, body text and close
 * button. They are resolved once in the constructor and exposed as public final fields for the
 * caller to set.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selective.drive.R;

public class ModalHeaderHolder extends RecyclerView.ViewHolder {

    public final View headerView;
    public final TextView titleView;
    public final TextView bodyView;
    public final ImageView closeButton;

    public ModalHeaderHolder(View view) {
        super(view);
        headerView = view.findViewById(R.id.header_view);
        bodyView = (TextView) view.findViewById(R.id.header_body);
        titleView = (TextView) view.findViewById(R.id.header_title);
        closeButton = (ImageView) view.findViewById(R.id.btnClose);
    }
}
