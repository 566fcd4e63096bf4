/*
 * Builds the home list: a header row, then one colored header per vehicle group, each followed by
 * its vehicles when the group is expanded. updateData groups the vehicles by id in buildGroups and
 * swaps the item decoration. rebuildRows then flattens everything into the rows list, which
 * getItemCount, getItemViewType and binding all read from. Vehicle rows are created and bound by
 * the supplied VehicleRowFactory, while header taps, search text and menu taps are passed to the
 * HomeHeaderListener. Tapping a group header inserts or removes its vehicles in rows in place, so
 * rows and each item's expanded flag must change together.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.model.VehicleGroup;
import com.obromex.ubi.adapters.holders.SearchHeaderHolder;
import com.obromex.ubi.customviews.DividerItemDecoration;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.VehicleFilter;
import com.obromex.ubi.utils.ViewAnimations;
import com.selective.drive.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Created once, on the first construction of any instance, and reused by every later instance.
     */
    private static RecyclerView.ItemDecoration divider, spacer;

    /**
     * The header's search container, captured when the header is bound; it is null until then, and
     * in that case setLoading only records the flag.
     */
    private View progressView;

    /**
     * Lets the caller own vehicle rows: any view type other than 0 (group header) and 2 (home
     * header) is created by createVehicleHolder, and each Vehicle in rows is bound by bindVehicle.
     */
    public interface VehicleRowFactory {
        RecyclerView.ViewHolder createVehicleHolder(ViewGroup parent, int type);
        void bindVehicle(RecyclerView.ViewHolder holder, Vehicle item);
    }

    private Context context;
    private LayoutInflater inflater;
    private Typeface lightFont;
    private Typeface mediumFont;
    private VehicleRowFactory rowFactory;
    private boolean loading;
    private List<Vehicle> vehicles = new ArrayList<>();
    private List<VehicleGroup> vehicleGroups = new ArrayList<>();
    /**
     * Holds the groups that have at least one vehicle, in the order of vehicleGroups, plus the
     * unassigned group last when it is needed; buildGroups rebuilds it from scratch.
     */
    private final ArrayList<VehicleGroupItem> groupItems = new ArrayList<>();
    /**
     * Only its time zone is ever set here, by updateTimeZone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(DateUtils.DATE_TIME_PATTERN, Locale.getDefault());
    private RecyclerView recyclerView;
    /**
     * Flattened adapter data: an Integer for the home header, a VehicleGroupItem for each group
     * header, and Vehicle objects for the contents of expanded groups; getItemViewType picks the
     * type from the class of each entry.
     */
    private final List<Object> rows = new ArrayList<>();
    private com.obromex.ubi.adapters.HomeVehicleAdapter.HomeHeaderListener homeListener;
    private String viewByLabel;

    public HomeAdapter(Context context, VehicleRowFactory rowFactory, RecyclerView recyclerView, List<Vehicle> vehicles, List<VehicleGroup> vehicleGroups, HomeVehicleAdapter.HomeHeaderListener homeListener) {
        initialize(context, rowFactory, recyclerView, vehicles, vehicleGroups, homeListener);
        // Without an explicit label, the header shows the label of the first SortOrder constant.
        VehicleFilter.SortOrder defaultSort = VehicleFilter.SortOrder.values()[0];
        viewByLabel = defaultSort.getLabel(context);
        updateData(vehicles, vehicleGroups);
    }

    public HomeAdapter(Context context, VehicleRowFactory rowFactory, RecyclerView recyclerView, List<Vehicle> vehicles, List<VehicleGroup> vehicleGroups, HomeVehicleAdapter.HomeHeaderListener homeListener, String viewByLabel) {
        initialize(context, rowFactory, recyclerView, vehicles, vehicleGroups, homeListener);
        this.viewByLabel = viewByLabel;
        updateData(vehicles, vehicleGroups);
    }

    private void initialize(Context context, VehicleRowFactory rowFactory, RecyclerView recyclerView, List<Vehicle> vehicles, List<VehicleGroup> vehicleGroups, HomeVehicleAdapter.HomeHeaderListener homeListener) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Sets the format shared through DateUtils to offset zero on every construction, which
        // affects every other user of that format.
        TimeZone timeZone = TimeZone.getTimeZone("GMT+00:00");
        DateUtils.getDateFormat().setTimeZone(timeZone);
        lightFont = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_file_light));
        mediumFont = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_file_medium));
        this.rowFactory = rowFactory;
        this.recyclerView = recyclerView;
        if (divider == null) {
            // The divider uses the home divider drawable with the argument 2, and the spacer uses
            // a transparent color with 5.
            divider = new DividerItemDecoration(context, R.drawable.listview_home_divider, 2);
        }
        if (spacer == null) {
            spacer = new DividerItemDecoration(context, R.color.transparent, 5);
        }
        this.homeListener = homeListener;
    }



    /**
     * Replaces the data and rebuilds groups, decorations and rows. A null vehicles list returns
     * before anything changes. A null groups list returns after storing the new vehicles but
     * without rebuilding, so rows keep their previous content until the next full call.
     */
    public void updateData(List<Vehicle> vehicles, List<VehicleGroup> vehicleGroups) {
        if (vehicles != null) {
            this.vehicles = vehicles;
        } else {
            return;
        }
        if (vehicleGroups != null) {
            this.vehicleGroups = vehicleGroups;
        } else {
            return;
        }
        buildGroups();
        updateDividers();
    }

    /**
     * Example: groups A (id 1) and B (id 2), vehicle v1 in A, v2 in A and B, v3 in none. A gets v1
     * and v2, B gets v2, and v3 goes to the unassigned group, giving A, B, unassigned. A vehicle
     * in several groups appears under each of them.
     */
    private void buildGroups() {
        // Fresh items are created on each call, so their expanded flags start false here and are
        // restored by rebuildRows.
        groupItems.clear();
        for (VehicleGroup group : vehicleGroups) {
            groupItems.add(new VehicleGroupItem(group));
        }
        Iterator<VehicleGroupItem> iter = groupItems.iterator();
        while (iter.hasNext()) {
            VehicleGroupItem item = iter.next();
            List<Vehicle> groupVehicles = new ArrayList<>();
            for (Vehicle vehicle : vehicles) {
                if (vehicle.getGroups().contains(item.getId()))
                    groupVehicles.add(vehicle);
            }
            if (!groupVehicles.isEmpty()) {
                item.setVehicles(groupVehicles);
            } else {
                // Groups with no matching vehicle are dropped, so every remaining item has at
                // least one vehicle.
                iter.remove();
            }
        }
        // Vehicles without any group are collected under a synthetic group
        VehicleGroup unassigned = new VehicleGroup(-100L, "Unassigned", "#ffffff", "","");
        List<Vehicle> groupVehicles = new ArrayList<>();
        for (Vehicle vehicle : vehicles) {
            if (vehicle.getGroups().size()==0)
                groupVehicles.add(vehicle);
        }
        // The unassigned group is added only when some vehicle has no groups, and it is always
        // placed last.
        if(groupVehicles.size()>0){
            VehicleGroupItem viUnassigned = new VehicleGroupItem(unassigned);
            viUnassigned.setVehicles(groupVehicles);
            groupItems.add(viUnassigned);
        }
    }

    /**
     * Removes both decorations first so neither is added twice, then adds the divider when there
     * are no groups or the spacer when there are.
     */
    private void updateDividers () {
        recyclerView.removeItemDecoration(spacer);
        recyclerView.removeItemDecoration(divider);
        if (vehicleGroups.size() == 0) {
            recyclerView.addItemDecoration(divider);
        } else {
            recyclerView.addItemDecoration(spacer);
            // The display time zone is refreshed only when groups exist.
            updateTimeZone();
        }
        // Rows are rebuilt last, so notifyDataSetChanged runs after the decoration change.
        rebuildRows();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Types 2 and 0 come from getItemViewType; every other type goes to the row factory.
        if (type == 2) {
            View v = inflater.inflate(R.layout.item_home_header, parent, false);
            return new SearchHeaderHolder(v);
        } else if (type == 0) {
            View v = inflater.inflate(R.layout.home_drivers_list_group_header, parent, false);
            return new GroupHeaderHolder(v);
        }
        return rowFactory.createVehicleHolder(parent, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatches on the same type codes as onCreateViewHolder, so each holder cast matches the
        // row's class: the header gets the current label, group rows read their item from rows,
        // and all other rows are cast to Vehicle.
        if (getItemViewType(position) == 2) {
            bindHomeHeader((SearchHeaderHolder)viewHolder, viewByLabel);
        } else if (getItemViewType(position) == 0) {
            bindGroupHeader((GroupHeaderHolder) viewHolder, position);
        } else {
            rowFactory.bindVehicle(viewHolder, (Vehicle) rows.get(position));
        }
    }

    /**
     * May be called before the header is bound; bindHomeHeader then reads the flag and shows the
     * container.
     */
    public void setLoading (boolean loading) {
        this.loading = loading;
        if (progressView != null) {
            progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    private void bindHomeHeader(final SearchHeaderHolder holder, String viewByLabel) {
        // Once the user has closed the welcome panel, the stored preference hides it on every
        // later bind. Otherwise the title is the welcome string formatted with the stored first
        // name, which is empty if none is stored.
        if (!UBIApplication.getPreferences().getBoolean("HOME_HEADER_CLOSED", false)) {
            holder.titleView.setText(String.format(UBIApplication.getAppContext().getString(R.string.home_welcome), UBIApplication.getPreferences().getString("first_name", "")));
        } else {
            holder.headerLayout.setVisibility(View.GONE);
        }

        // Closing stores the flag before collapsing, so the panel stays hidden after rebinds and
        // restarts.
        holder.closeButton.setOnClickListener(v -> {
            UBIApplication.getPreferences().edit().putBoolean("HOME_HEADER_CLOSED", true).apply();
            ViewAnimations.collapse(holder.headerLayout);
        });
        holder.viewByValueView.setText(R.string.HomeActivity_driver_groups);
        holder.vehicleGroupedByView.setText(viewByLabel);

        // Both taps only log an analytics event and hand off to the listener; the adapter's own
        // state stays unchanged until the caller updates the data or calls setViewByLabel.
        holder.groupedByLayout.setOnClickListener(view1 -> {
            AnalyticsTracker.trackEvent(context,"Filter click");
            homeListener.initPreferences();
        });

        holder.viewByLayout.setOnClickListener(view1 -> {
            AnalyticsTracker.trackEvent(context, "View by click");
            homeListener.buildMenuItems();
        });

        // This only shows the container; hiding it is left to setLoading through progressView.
        if (loading) {
            holder.searchContainer.setVisibility(View.VISIBLE);
        }
        progressView = holder.searchContainer;

        holder.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A query of one character or none is sent as an empty string. Example: typing "a"
                // sends "", and typing "ab" sends "ab".
                if (editable.length() > 1) {
                    homeListener.onSearchChanged(editable.toString());
                } else {
                    homeListener.onSearchChanged("");
                }
            }
        });

    }

    /**
     * Position 0 is always the home header because rebuildRows adds it first, so only that row is
     * rebound.
     */
    public void setViewByLabel (String viewByLabel) {
        this.viewByLabel = viewByLabel;
        notifyItemChanged(0);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type codes: 2 for the Integer header placeholder, 0 for a group header, 1 for a vehicle.
        if (rows.get(position) instanceof Integer) {
            return 2;
        } else if (rows.get(position) instanceof VehicleGroupItem) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Collects the ids of expanded groups from the current rows before clearing them. The items in
     * groupItems may be new objects, so expansion is carried over by id and reapplied. Example: if
     * group 7 was expanded, the new item with id 7 is marked expanded and its vehicles follow it.
     */
    private void rebuildRows() {
        final Set<Long> selected = new HashSet<>();
        for (Object item : rows) {
            if (item instanceof VehicleGroupItem) {
                VehicleGroupItem groupItem = (VehicleGroupItem)item;
                if (groupItem.isExpanded()) {
                    selected.add(groupItem.getId());
                }
            }
        }
        rows.clear();

        // Integer placeholder marks the home header row
        rows.add(123);
        for (VehicleGroupItem groupItem : groupItems) {
            rows.add(groupItem);
            if (selected.contains(groupItem.getId())) {
                groupItem.setExpanded(true);
                rows.addAll(groupItem.getVehicles());
            }
        }

        notifyDataSetChanged();
    }

    /**
     * A stored zone name wins; otherwise the stored offset is used, and it defaults to offset zero
     * when neither preference exists.
     */
    private void updateTimeZone() {
        String tzName = UBIApplication.getPreferences().getString("time_zone_name", "");
        String tzOffset;
        if (tzName.length() == 0) {
            tzOffset = UBIApplication.getPreferences().getString("time_zone_offset", "GMT+00:00");
        } else {
            tzOffset = tzName;
        }
        dateFormat.setTimeZone(TimeZone.getTimeZone(tzOffset));
    }

    private void bindGroupHeader(GroupHeaderHolder vh, int position) {
        final VehicleGroupItem groupItem = (VehicleGroupItem) rows.get(position);
        vh.titleView.setText(groupItem.getName());
        // Example: a group of 3 vehicles shows "3" in the medium font followed by the plural
        // string in the light font, while a group of 1 uses the singular string.
        vh.subtitleView.setText(UbiTextUtils.buildStyledTextWithSizes(new String[]{"" + groupItem.getVehicles().size(),(groupItem.getVehicles().size() >1 ? context.getString(R.string.HomeActivity_driver_list_n_drivers): context.getString(R.string.HomeActivity_driver_list_n_driver))},
                new Typeface[]{mediumFont, lightFont},
                new float[]{1, 1},
                true));
        ((View)vh.titleView.getParent()).setBackgroundColor(groupItem.getColor());
        // The text color follows AppUtils.isLightColor on the group color: white when it returns
        // true, black otherwise.
        int textColor = AppUtils.isLightColor(groupItem.getColor()) ? Color.WHITE : Color.BLACK;
        vh.titleView.setTextColor(textColor);
        vh.subtitleView.setTextColor(textColor);

        vh.arrowView.clearAnimation();
        Animation arrowAnim = groupItem.isExpanded() ? vh.expandAnimation : vh.collapseAnimation;
        // A zero-duration animation snaps the arrow to the item's current state when a recycled
        // holder is rebound, with no visible rotation.
        arrowAnim.setDuration(0);
        vh.arrowView.startAnimation(arrowAnim);

        // toggleGroup flips the flag first, so the animation chosen afterward matches the new
        // state; it runs for the platform's short animation time.
        vh.itemView.setOnClickListener(view1 -> {
            toggleGroup(groupItem);
            vh.arrowView.clearAnimation();
            Animation arrowAnim1 = groupItem.isExpanded() ? vh.expandAnimation : vh.collapseAnimation;
            arrowAnim1.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
            vh.arrowView.startAnimation(arrowAnim1);
        });
    }

    /**
     * position is the slot right after the group header, and expanding inserts the group's
     * vehicles there. Collapsing removes consecutive Vehicle entries from that slot and stops at
     * the next group header or at the end. Example: for rows [header, A, v1, v2, B], collapsing A
     * removes v1 and v2 from positions 2 and 3.
     */
    private void toggleGroup(VehicleGroupItem vehicleGroupItem) {
        int position = rows.indexOf(vehicleGroupItem) + 1;
        if (!vehicleGroupItem.isExpanded()) {
            rows.addAll(position, vehicleGroupItem.getVehicles());
            notifyItemRangeInserted(position, vehicleGroupItem.getVehicles().size());
        } else {
            Iterator<Object> iter = rows.listIterator(position);
            while (iter.hasNext() && (iter.next() instanceof Vehicle)) {
                iter.remove();
            }
            notifyItemRangeRemoved(position, vehicleGroupItem.getVehicles().size());
        }
        // The flag is flipped only after rows have changed, because the branch above reads the old
        // value.
        vehicleGroupItem.setExpanded(!vehicleGroupItem.isExpanded());
    }

    /**
     * Pairs a VehicleGroup with the vehicles assigned to it and records whether its rows are
     * shown; color, id and name come from the group.
     */
    class VehicleGroupItem {
        private final VehicleGroup group;
        private List<Vehicle> vehicles = new ArrayList<>();
        private boolean expanded;

        private VehicleGroupItem(VehicleGroup group) {
            this.group = group;
            expanded = false;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        public List<Vehicle> getVehicles() {
            return vehicles;
        }

        public void setVehicles(List<Vehicle> vehicles) {
            this.vehicles = vehicles;
        }

        public int getColor() {
            return group.getColorInt();
        }

        public long getId() {
            return group.getId();
        }

        public String getName() {
            return group.getName();
        }
    }

    class GroupHeaderHolder extends RecyclerView.ViewHolder {

        final ImageView arrowView;
        final RotateAnimation collapseAnimation;
        final RotateAnimation expandAnimation;
        final TextView subtitleView;
        final TextView titleView;

        private GroupHeaderHolder(View view) {
            super(view);
            // Both rotations pivot on the arrow's center and hold their end angle through
            // fillAfter; collapse turns from -90 to 90 degrees and expand from 90 to 270.
            collapseAnimation = new RotateAnimation(-90f, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            collapseAnimation.setFillAfter(true);
            expandAnimation = new RotateAnimation(90f, 270, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            expandAnimation.setFillAfter(true);
            titleView = (TextView) view.findViewById(R.id.tvTitle);
            subtitleView = (TextView) view.findViewById(R.id.tvSubtitle);
            arrowView = (ImageView) view.findViewById(R.id.ivArrow);
        }
    }

}
