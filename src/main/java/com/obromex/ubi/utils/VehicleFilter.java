/*
 * Filters and orders a vehicle list for display and pushes each result to a FilterListener. It
 * holds the full list, an index of vehicles by group id, a SortOrder and a text query, and
 * setVehicles, setQuery and setSortOrder each rerun the whole pass. The pass picks a source list
 * (the selected group, ungrouped vehicles, or all of them), applies the sort order's filter, sorts
 * by its comparator (reversing when descending), and keeps the names that contain the query. The
 * comparators and filters are static and reach callers only through the SortOrder constants.
 */
package com.obromex.ubi.utils;

import android.content.Context;

import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.model.VehicleGroup;
import com.selective.drive.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class VehicleFilter {
    private final FilterListener listener;
    private List<Vehicle> vehicles = new ArrayList<>();
    /**
     * Maps each group id to the vehicles in that group and is rebuilt on every setVehicles. A
     * vehicle with several group ids appears in several lists.
     */
    private Map<Long,List<Vehicle>> vehiclesByGroup = new TreeMap<>();
    private VehicleGroup group;
    private SortOrder sortOrder = SortOrder.NAME_ASCENDING;
    private String query = "";
    private boolean ungroupedOnly = false;

    public VehicleFilter(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * The list is stored as given. With no filter on the active sort order, filteredVehicles sorts
     * this same list in place.
     */
    public void setVehicles(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
        groupVehicles();
        applyFilters();
    }

    private void groupVehicles() {
        vehiclesByGroup = new TreeMap<>();
        for (Vehicle v : vehicles) {
            for (Long gid : v.getGroups()) {
                List<Vehicle> list = vehiclesByGroup.get(gid);
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(v);
                vehiclesByGroup.put(gid, list);
            }
        }
    }

    private List<Vehicle> filteredVehicles() {
        List<Vehicle> vs;
        // A selected group takes precedence over ungroupedOnly, which takes precedence over the
        // full list. An id with no vehicles gives null, which is replaced below by an empty list.
        if (this.group != null) {
            vs = vehiclesByGroup.get(group.getId());
        } else if (ungroupedOnly) {
            vs = ungroupedVehicles();
        } else {
            vs = vehicles;
        }
        if (vs == null) {
            vs = new ArrayList<>();
        }
        // The filter runs before sorting. Filters build new lists, but without one
        // Collections.sort reorders the stored source list itself. When descending is set, the
        // sorted list is reversed afterwards.
        if (sortOrder != null) {
            if (sortOrder.filter != null) {
                vs = sortOrder.filter.filterVehicles(vs);
            }
            if (sortOrder.comparator != null) {
                Collections.sort(vs, sortOrder.comparator);
                if (sortOrder.descending) {
                    Collections.reverse(vs);
                }
            }
        }
        return vs;
    }

    private void applyFilters() {
        List<Vehicle> out = new ArrayList<>();
        for (Vehicle v : filteredVehicles()) {
            // Matching is a case-insensitive substring test on the display name, so an empty query
            // keeps every vehicle. The test runs after sorting, so the sorted order is kept.
            if (v.getDisplayName().toLowerCase().contains(this.query.toLowerCase())) {
                out.add(v);
            }
        }
        listener.onVehiclesFiltered(out);
    }

    public void setQuery(String query) {
        this.query = query;
        applyFilters();
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        applyFilters();
    }

    private List<Vehicle> ungroupedVehicles() {
        List<Vehicle> out = new ArrayList<>();
        for (Vehicle v : vehicles) {
            if (v.getGroups().size() == 0) {
                out.add(v);
            }
        }
        return out;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public interface FilterListener {
        void onVehiclesFiltered(List<Vehicle> vehicles);
    }

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault());

    /**
     * Compares lowercased display names, so "alpha" sorts before "Beta".
     */
    private static final Comparator<Vehicle> nameComparator = (a, b) -> a.getDisplayName().toLowerCase().compareTo(b.getDisplayName().toLowerCase());
    // Newest update first; unparsable dates count as now
    private static final Comparator<Vehicle> recentActivityComparator = (a, b) -> {
        Date dateA;
        try {
            dateA = dateFormat.parse(a.getUpdatedAt());
        } catch (ParseException e) {
            e.printStackTrace();
            dateA = new Date();
        }
        Date dateB;
        try {
            dateB = dateFormat.parse(b.getUpdatedAt());
        } catch (ParseException e) {
            e.printStackTrace();
            dateB = new Date();
        }
        return dateB.compareTo(dateA);
    };

    // Oldest trip start first; unparsable dates count as now
    private static final Comparator<Vehicle> lastDataComparator = (a, b) -> {
        Date dateA;
        try {
            // A null trip start counts as now, just like an unparsable one, so a vehicle with a
            // past trip start sorts ahead of one without a trip start.
            dateA = a.getInTrip() != null ? dateFormat.parse(a.getInTrip()) : new Date();
        } catch (ParseException e) {
            e.printStackTrace();
            dateA = new Date();
        }
        Date dateB;
        try {
            dateB = b.getInTrip() != null ? dateFormat.parse(b.getInTrip()) : new Date();
        } catch (ParseException e) {
            e.printStackTrace();
            dateB = new Date();
        }
        return dateA.compareTo(dateB);
    };

    private static final Comparator<Vehicle> alertsComparator = (a, b) -> {
        Date dateA, dateB;
        dateA = a.getLastAlertDate();
        dateB = b.getLastAlertDate();
        // Vehicles with no alert date sort first. The rest go newest first, so an alert from
        // yesterday comes before one from last week.
        if (dateA == null && dateB == null) {
            return 0;
        } else if (dateA == null) {
            return -1;
        } else if (dateB == null) {
            return 1;
        } else {
            return b.getLastAlertDate().compareTo(a.getLastAlertDate());
        }
    };

    /**
     * Newest location date first.
     */
    private static Comparator<Vehicle> parkedComparator = (a,b) -> b.getLocationDate().compareTo(a.getLocationDate());

    private static final VehicleFilter2 drivingFilter = new VehicleFilter2() {
        @Override
        public List<Vehicle> filterVehicles(List<Vehicle> vehicles) {
              List<Vehicle> out = new ArrayList<>();
              if (vehicles != null) {
                  for (int i = 0; i < vehicles.size(); i++) {
                      // Keeps vehicles with a non-empty trip start or a status of
                      // waiting_for_data. A null input list gives an empty list.
                      if (
                         ((vehicles.get(i).getInTrip() != null && !vehicles.get(i).getInTrip().equalsIgnoreCase("")) ||
                              vehicles.get(i).getEffectiveDeviceStatus().equals("waiting_for_data")
                         )
                    )
                    out.add(vehicles.get(i));
                  }
            }
            // CURRENTLY_DRIVING sorts again afterwards with parkedComparator. Because
            // Collections.sort is stable, this order survives only among vehicles with equal
            // location dates.
            Collections.sort(out, lastDataComparator);
            return out;
         }
          };


    private static final VehicleFilter2 alertsFilter = new VehicleFilter2() {
        @Override
        public List<Vehicle> filterVehicles(List<Vehicle> vehicles) {
            List<Vehicle> out = new ArrayList<>();

            for (Vehicle v : vehicles) {
                if (v.getAlerts() > 0) {
                    out.add(v);
                }
            }

            return out;
        }
    };

    private static final VehicleFilter2 activeFilter = new VehicleFilter2() {
        @Override
        public List<Vehicle> filterVehicles(List<Vehicle> vehicles) {
            List<Vehicle> out = new ArrayList<>();
            for (Vehicle v : vehicles) {
                // Keeps the statuses unplugged, active and parked_with_alert, compared
                // case-sensitively.
                if (v.getEffectiveDeviceStatus().equals("unplugged") ||
                        v.getEffectiveDeviceStatus().equals("active") ||
                        v.getEffectiveDeviceStatus().equals("parked_with_alert")) {
                    out.add(v);
                }
            }
            return out;
        }
    };

    private static VehicleFilter2 notLoggedInFilter = new VehicleFilter2() {
        @Override
        public List<Vehicle> filterVehicles(List<Vehicle> vehicles) {
            List<Vehicle> out = new ArrayList<>();
            for (Vehicle v : vehicles) {
                // Keeps vehicles that are not logged in and have a logout time. An empty string or
                // the literal text "null" counts as no logout time.
                if (!v.isLoggedIn() && v.getLogoutAt() != null && !"".equals(v.getLogoutAt()) && !"null".equals(v.getLogoutAt())) {
                    out.add(v);
                }
            }
            return out;
        }
    };

    /**
     * Each constant pairs a label resource with an optional comparator, an optional filter and a
     * descending flag, and filteredVehicles skips whichever part is null. NOT_LOGGED_IN therefore
     * keeps its filter's input order. Every constant sets descending to false.
     */
    public enum SortOrder {
        RECENTLY_ACTIVE(R.string.HomeActivity_driver_filter_recent_activity, recentActivityComparator, null, false),
        NAME_ASCENDING(R.string.name, nameComparator, null, false),
        PARKED_DATE(R.string.HomeActivity_driver_filter_parked_date, parkedComparator, activeFilter, false),
        CURRENTLY_DRIVING(R.string.HomeActivity_driver_filter_currently_driving, parkedComparator, drivingFilter, false),
        RECENT_ALERTS(R.string.alerts, alertsComparator, alertsFilter, false),
        NOT_LOGGED_IN(R.string.HomeActivity_driver_filter_no_logged_in, null, notLoggedInFilter, false);


        private int labelRes;
        public final Comparator<Vehicle> comparator;
        public final boolean descending;
        public final VehicleFilter2 filter;

        public String getLabel(Context c) {
            return c.getString(labelRes);
        }

        SortOrder(int labelRes, Comparator<Vehicle> comparator, VehicleFilter2 filter, boolean descending) {
            this.labelRes = labelRes;
            this.comparator = comparator;
            this.descending = descending;
            this.filter = filter;
        }
    }
}
