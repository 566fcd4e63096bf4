/*
 * Renders the header row of one maintenance group and reports taps on its collapse icon. bind
 * stores the item that onClick later hands to the listener. It also builds a mixed-typeface
 * mileage line and a colored action-count line, and shows selection through the icon tint and the
 * bottom divider. With no listener set, clicks are ignored.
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
import com.obromex.ubi.adapters.fleetitems.MaintenanceItem;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.selective.drive.R;

import java.text.NumberFormat;
import java.util.Locale;

public class MaintenanceHeaderHolder2 extends RecyclerView.ViewHolder implements View.OnClickListener {
	private final Context context;
	private final View topDivider;
	private final TextView headerView;
	private final TextView actionsCountView;
	private final ImageView collapsedIcon;
	private final View bottomDivider;
	/**
	 * Both typefaces are loaded from asset font files in the constructor, once per holder, and
	 * reused on every bind.
	 */
	private final Typeface lightTypeface;
	private final Typeface boldTypeface;

	/**
	 * Set by bind; until the first bind it is null, and a click then passes null to the listener.
	 */
	private MaintenanceItem item;
	private MaintenanceClickListener listener;

	public MaintenanceHeaderHolder2(Context context, View view) {
		super(view);

		this.context = context;

		lightTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_file_light));
		boldTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_file_bold));

		topDivider = view.findViewById(R.id.vwTopDivider);
		headerView = (TextView) view.findViewById(R.id.tvHeader);
		actionsCountView = (TextView) view.findViewById(R.id.tvActionsCount);
		collapsedIcon = (ImageView) view.findViewById(R.id.ivCollapsed);
		// mutate gives this icon its own drawable state, so the color filter set in bind tints
		// only this row and not other views built from the same drawable resource.
		collapsedIcon.getDrawable().mutate();
		collapsedIcon.setOnClickListener(this);
		bottomDivider = view.findViewById(R.id.vwBottomDivider);
	}

	public void bind(MaintenanceItem item, boolean showTopDivider) {
		this.item = item;
		Maintenance maintenance = item.getMaintenance();

		topDivider.setVisibility(showTopDivider ? View.VISIBLE : View.GONE);

		String unit = UnitUtils.isMetricUnits() ? context.getString(R.string.units_kilometer_plural) : context.getString(R.string.miles);
		// The segments are styled light, bold, light. Locale.US integer formatting turns a mileage
		// of 15000 into 15,000 whatever the device locale. The unit is kilometers when UnitUtils
		// reports metric, otherwise miles.
		Spannable headerText = UbiTextUtils.buildStyledText(
			new String[] {
				context.getString(R.string.Maintenances_your),
				NumberFormat.getIntegerInstance(Locale.US).format(maintenance.getDisplayMileage()),
				unit + " " + context.getString(R.string.Maintenances_service),
			},
			new Typeface[] { lightTypeface, boldTypeface, lightTypeface },
			true
		);

		headerView.setText(headerText);

		// The count is bold blue and the following word light black.
		Spannable actionsCountText = UbiTextUtils.buildStyledTextWithColors(
			new String[] {
				String.valueOf(item.getMaintenance().countServiceActions()),
				context.getString(R.string.Maintenances_items),
			},
			new Typeface[] { boldTypeface, lightTypeface },
			new float[] { 1.f, 1.f },
			new Integer[] {
				ContextCompat.getColor(context, R.color.blue),
				ContextCompat.getColor(context, R.color.black),
			}
		);

		actionsCountView.setText(actionsCountText);
		// Selected items get a gray icon and a visible bottom divider; unselected ones get a black
		// icon and no divider.
		collapsedIcon.setColorFilter(item.isSelected() ? ContextCompat.getColor(context, R.color.gray) : ContextCompat.getColor(context, R.color.black));
		bottomDivider.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
	}

	public void setListener(MaintenanceClickListener listener) {
		this.listener = listener;
	}

	public interface MaintenanceClickListener {
		void onItemClick(MaintenanceItem item);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onItemClick(item);
		}
	}
}
