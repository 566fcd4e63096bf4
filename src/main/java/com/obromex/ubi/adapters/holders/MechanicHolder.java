/*
 * Shows a mechanic entry with icon, name, review count, address, optional phone and rating. Taps
 * on the name, address and phone rows become three separate listener callbacks. The constructor
 * attaches each click handler to the parent of a text view, and the handlers read the listener and
 * mechanic fields only at tap time, so setListener and bindMechanic may run after construction and
 * each later bind changes what a tap reports.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obromex.dd.networking.model.MechanicInfo;
import com.selective.drive.R;

public class MechanicHolder extends RecyclerView.ViewHolder {

    private MechanicListener listener;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView reviewCountView;
    private final TextView phoneView;
    private final TextView addressView;
    private final RatingBar ratingBar;
    private MechanicInfo mechanic;

    public MechanicHolder(View v) {
        super(v);
        iconView = (ImageView) v.findViewById(R.id.imageIcon);
        titleView = (TextView) v.findViewById(R.id.tvTitle);
        reviewCountView = (TextView) v.findViewById(R.id.tvReviewCount);
        phoneView = (TextView) v.findViewById(R.id.tvPhone);
        addressView = (TextView) v.findViewById(R.id.tvAddress);
        ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
        ((View) titleView.getParent()).setOnClickListener(view -> {
            if (listener != null) {
                listener.onMechanicClicked(mechanic);
            }
        });

        ((View) addressView.getParent()).setOnClickListener(view -> {
            if (listener != null) {
                listener.onAddressClicked(mechanic);
            }
        });

        ((View) phoneView.getParent()).setOnClickListener(view -> {
            if (listener != null) {
                listener.onPhoneClicked(mechanic);
            }
        });
    }

    public void setListener(MechanicListener listener) {
        this.listener = listener;
    }

    /**
     * The phone's parent row is hidden with GONE when the number equals the empty string, so the
     * row collapses; any other value is shown and the row is made visible again, which matters
     * when a holder is reused for a different mechanic.
     */
    public void bindMechanic(MechanicInfo mechanic){
        this.mechanic = mechanic;

        iconView.setImageBitmap(mechanic.getMarkerIcon());

        titleView.setText(mechanic.getName());

        reviewCountView.setText(String.valueOf(mechanic.getReviewsCount()));

        addressView.setText(mechanic.getVicinity());

        if (!mechanic.getPhoneNumber().equals("")) {
            phoneView.setText(mechanic.getPhoneNumber());
            ((View)phoneView.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View)phoneView.getParent()).setVisibility(View.GONE);
        }

        ratingBar.setRating(mechanic.getRating());
    }

    /**
     * Each callback receives the mechanic from the last bind, or null if a tap comes before any
     * bind.
     */
    public interface MechanicListener {
        void onMechanicClicked(MechanicInfo mechanic);
        void onAddressClicked(MechanicInfo mechanic);
        void onPhoneClicked(MechanicInfo mechanic);
    }

}
