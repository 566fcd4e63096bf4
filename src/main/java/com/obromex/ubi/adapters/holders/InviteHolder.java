/*
 * Holds the title, subtitle, count and resend button views of an invite row as public fields, so
 * the adapter sets their text and click handling directly.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obromex.ubi.customviews.TypefacedButton;
import com.selective.drive.R;

public class InviteHolder extends RecyclerView.ViewHolder {

    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView countView;
    public final TypefacedButton resendButton;

    public InviteHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.title);
        subtitleView = (TextView) itemView.findViewById(R.id.sub_title);
        countView = (TextView) itemView.findViewById(R.id.count);
        resendButton = (TypefacedButton) itemView.findViewById(R.id.btnResend);
    }

}
