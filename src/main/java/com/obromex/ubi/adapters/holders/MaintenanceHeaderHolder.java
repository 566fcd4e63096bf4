/*
 * Renders the header of a collapsible maintenance section: a styled line with the service mileage,
 * a completed-items count coloured by progress, and a collapse icon tinted by selection. The
 * constructor loads the light and bold fonts once and wires the icon click. bind stores the
 * section so a later icon tap can pass it to the HeaderClickListener set through setListener.
 */
package com.obromex.ubi.adapters.holders;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obromex.dd.networking.model.Maintenance;
import com.obromex.ubi.adapters.fleetitems.MaintenanceSection;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.selective.drive.R;

import java.text.NumberFormat;
import java.util.Locale;

public class MaintenanceHeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final TextView headerView;
    private final TextView countView;
    private final ImageView collapseIcon;
    private final Context context;
    private final Typeface lightTypeface;
    private final Typeface boldTypeface;
    private final View topDivider;
    private HeaderClickListener listener;
    private MaintenanceSection item;

    public MaintenanceHeaderHolder(Context context, View itemView) {
        super(itemView);

        this.context = context;
        // Both typefaces are loaded from assets once per holder, not on every bind.
        lightTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_file_light));
        boldTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_file_bold));
        topDivider = itemView.findViewById(R.id.vwTopDivider);
        headerView = (TextView) itemView.findViewById(R.id.tvHeader);
        countView = (TextView) itemView.findViewById(R.id.tvCompletedCount);
        collapseIcon = (ImageView) itemView.findViewById(R.id.ivCollapsed);
        // mutate gives this icon its own drawable state, so the colour filter set in bind does not
        // tint other views that share the same drawable.
        collapseIcon.getDrawable().mutate();
        collapseIcon.setOnClickListener(this);
    }

    public void bind(MaintenanceSection maintenanceSection, boolean isTopDividerVisible) {
        item = maintenanceSection;
        Maintenance maintenance = maintenanceSection.getMaintenance();

        topDivider.setVisibility(isTopDividerVisible ? View.VISIBLE : View.GONE);

        String unitName = UnitUtils.isMetricUnits() ? context.getString(R.string.units_kilometer_plural)
                : context.getString(R.string.miles);
        // Three pieces are styled light, bold, light, with the mileage in bold; mileage is grouped
        // with US rules whatever the device locale, so 30000 shows as "30,000".
        String items[] = new String[]{
                context.getString(R.string.Maintenances_your),
                NumberFormat.getIntegerInstance(Locale.US).format(maintenance.getDisplayMileage()),
                unitName + " " + context.getString(R.string.Maintenances_service)
        };
        Typeface [] types = new Typeface[]{lightTypeface, boldTypeface, lightTypeface};

        Spannable formattedString = UbiTextUtils.buildStyledText(items, types, true);
        headerView.setText(formattedString);

        String primaryText;
        String secondaryText;
        int primaryColor;

        // Equal counts, including zero of zero, show the "all" text in green; otherwise completed
        // over total is shown in orange, such as "2/5" for two of five actions.
        if (maintenance.countServiceActions() == maintenance.countCompletedActions()) {
            primaryText = context.getString(R.string._all);
            secondaryText = context.getString(R.string.Maintenances_items_completed);
            primaryColor = ContextCompat.getColor(context, R.color.green);
        } else {
            primaryText = maintenance.countCompletedActions() + "/" + maintenance.countServiceActions();
            secondaryText = context.getString(R.string.Maintenances_items_completed);
            primaryColor = ContextCompat.getColor(context, R.color.orange);
        }

        // Both parts keep normal size (factor 1); only the count takes the progress colour, and
        // the label stays black.
        Spannable formattedCount = UbiTextUtils.buildStyledTextWithColors(new String[]{primaryText, secondaryText},
                new Typeface[]{boldTypeface, lightTypeface},
                new float[]{1f, 1f},
                new Integer[]{primaryColor, ContextCompat.getColor(context, R.color.black)});
        countView.setText(formattedCount);

        // Selected sections get a gray icon, others a black one.
        collapseIcon.setColorFilter(maintenanceSection.isSelected() ?
                ContextCompat.getColor(context, R.color.gray) : ContextCompat.getColor(context, R.color.black));
    }

    public void setListener(HeaderClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Passes the section from the latest bind; taps before setListener are ignored.
        if (listener != null) listener.onHeaderClicked(item);
    }
    public interface HeaderClickListener {
        void onHeaderClicked(MaintenanceSection item);
    }
}
