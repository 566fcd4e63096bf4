/*
 * Shows a vehicle's saved destinations in a swipeable list and, while the search box holds text,
 * switches the same list to place suggestions fetched near the vehicle. Every request runs through
 * the host activity's SpiceManager. On resume the saved limits load, and a destinations sync
 * request chained after them refreshes the list again. On view creation the vehicle loads, fills
 * the header and re-runs the current search. searchQuery is the shared switch: when it is
 * non-empty, the adapter's count, items, row types and click handling all use addressResults, and
 * otherwise they use destinationItems.
 */
package com.obromex.ubi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.request.LimitsRequest;
import com.obromex.dd.request.VehicleRequest;
import com.obromex.dd.networking.model.ArrivalType;
import com.obromex.dd.networking.model.DestinationItem;
import com.obromex.dd.networking.model.LimitsArray;
import com.obromex.dd.networking.model.PlacePrediction;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.request.DeleteLimitRequest;
import com.obromex.dd.networking.request.FetchNearbyRequest;
import com.obromex.dd.networking.request.FetchSummaryRequest;
import com.obromex.dd.networking.request.LocationRequest2;
import com.obromex.dd.networking.responses.LimitResponse;
import com.obromex.dd.networking.responses.RecallListResponse;
import com.obromex.dd.networking.responses.VehicleSpecResponse;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;

public class DestinationFragment extends Fragment {

    public static final String TAG = DestinationFragment.class.getSimpleName();
    public static final String LIMIT_KEY = TAG + ".LIMIT";
    /**
     * Created once in onCreate and kept across view recreations because the instance is retained;
     * onCreateView gives it a fresh inflater.
     */
    private DestinationAdapter adapter;
    @BindView(R.id.address_search)
    EditText mSearchAddress;
    @BindView(R.id.progressLogging)
    ProgressBar progress;
    /**
     * Rows shown while the search box is empty; cleared and refilled in place and never
     * reassigned, so the adapter always reads this same list object.
     */
    private ArrayList<DestinationItem> destinationItems;
    /**
     * Place suggestions shown while searchQuery is non-empty; a non-empty search result replaces
     * this list with the response's list.
     */
    private ArrayList<PlacePrediction> addressResults;
    /**
     * An empty string means list mode and any text means search mode; it starts empty so getCount
     * works before any typing.
     */
    private String searchQuery = "";
    /**
     * Created on the main thread in onCreate, so the debounced searchRunnable posted to it runs on
     * the UI thread.
     */
    private Handler handler;

    /**
     * Taken from DestinationActivity in onCreateView; it must be set before onViewCreated and
     * onResume execute requests.
     */
    private SpiceManager spiceManager;

    /**
     * Read from the "_id" argument that newInstance writes; it stays 0 when there are no
     * arguments.
     */
    private long vehicleId;
    /**
     * Null until the vehicle request succeeds; until then searchRunnable searches around (0, 0).
     */
    private Vehicle vehicle;
    /**
     * Last limits whose destination list was non-null; deleteItem and both navigation paths read
     * its destination list.
     */
    private LimitsArray limits;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the lists, adapter and handler across configuration
        // changes, so onCreate runs once for each fragment.
        setRetainInstance(true);
        Bundle bundle = getArguments();

        destinationItems = new ArrayList<>();

        if (bundle != null) {
            vehicleId = bundle.getLong("_id");
        }

        handler = new Handler();
        addressResults = new ArrayList<>();
        adapter = new DestinationAdapter();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the details screen shows any changes made
        // there.
        loadDestinations();
    }


    /**
     * Loads in two steps: a LimitsRequest fills the list first, and only on its success a
     * LocationRequest2 sync for destinations starts, whose result replaces the list again through
     * refreshListener. A failure of either request goes to NetworkErrorHandler and leaves the
     * progress view as it is.
     */
    private void loadDestinations() {
        Log.i("LimitsFragment", "getlimits");
        showProgress();

        // Handles the second, sync request; it is declared first so the first request's success
        // callback can pass it on.
        RequestListener refreshListener = new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                onRefreshed((LimitResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            }

            public void onRefreshed(LimitResponse response) {
                setLimits(response.getLimits());
                hideProgress();
            }
        };
        spiceManager.execute(new LimitsRequest(vehicleId, LocationRequest2.SyncType.DESTINATIONS), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                onLimitsLoaded((LimitResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            }

            public void onLimitsLoaded(LimitResponse response) {
                setLimits(response.getLimits());
                // When limits arrived, progress is hidden, and then it is shown again at once for
                // the sync request that follows.
                if (response.getLimits() != null) {
                    hideProgress();
                }
                showProgress();
                spiceManager.execute(
                        new LocationRequest2(vehicleId, LocationRequest2.SyncType.DESTINATIONS),
                        refreshListener
                );
            }
        });
    }

    /**
     * The limits field and the visible list are replaced only when both the limits and their
     * destinations are non-null, so a null result keeps the old limits and rows.
     */
    private void setLimits(LimitsArray limits) {
        // The list is cleared and refilled rather than reassigned, because the adapter reads the
        // destinationItems field directly.
        if (destinationItems != null && limits != null && limits.getDestinations() != null) {
            this.limits = limits;
            destinationItems.clear();
            destinationItems.addAll(this.limits.getDestinations());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the vehicle id under "_id", the key onCreate reads back.
     */
    public static DestinationFragment newInstance(long vehicleId) {
        DestinationFragment fragment = new DestinationFragment();
        Bundle args = new Bundle();
        args.putLong("_id", vehicleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_destination, container, false);

        // Must run before the views are used, since mSearchAddress and progress are null until the
        // binding is made.
        ButterKnife.bind(this, view);
        // Gives the adapter this inflater, so generateView has one even if the adapter's
        // constructor found no activity.
        adapter.inflater = inflater;

        // The host must be a DestinationActivity; the cast fails for any other activity.
        if (getActivity() != null)
            spiceManager = ((DestinationActivity) getActivity()).spiceManager;

        ListView listView = (ListView) view.findViewById(R.id.listView_search_address);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        // Only onTextChanged acts, so every edit, including setText calls made from code, goes
        // through onSearchTextChanged.
        mSearchAddress.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onSearchTextChanged(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fetches the vehicle for the header and the search centre; once it arrives, the current
        // text is searched again so suggestions use the vehicle's position instead of (0, 0).
        spiceManager.execute(new VehicleRequest(vehicleId), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                onVehicleLoaded((Vehicle) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            }

            public void onVehicleLoaded(Vehicle reloadedVehicle) {
                vehicle = reloadedVehicle;
                bindVehicleHeader(view);
                onSearchTextChanged(mSearchAddress.getText());
            }
        });
    }

    /**
     * Debounces search: each non-empty edit cancels every pending Handler message and posts
     * searchRunnable 300 ms later, so typing "abc" quickly sends a single request for "abc".
     * Emptying the box clears the suggestions and returns the adapter to saved destinations. Both
     * paths notify the adapter because switching mode alone changes getCount and the row type.
     */
    private void onSearchTextChanged(CharSequence query) {
        if (query.length() > 0) {
            searchQuery = query.toString();
            // Passing null removes all queued callbacks and messages, not only searchRunnable.
            handler.removeCallbacksAndMessages(null);
            AnalyticsTracker.trackEvent(getActivity(), "Search destination address");
            handler.postDelayed(searchRunnable, 300L);
            adapter.notifyDataSetChanged();
        } else {
            searchQuery = "";
            addressResults.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the time-period button and fills the name and photo; it reads vehicle, so it is called
     * only after the vehicle request succeeds.
     */
    private void bindVehicleHeader(View rootView) {
        ImageView mPhotoImageView = (ImageView) rootView.findViewById(R.id.imagePhoto);
        rootView.findViewById(R.id.btnTimePeriod).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.tvName)).setText(vehicle.getDisplayName());
        MapIconUtils.loadImageInto(mPhotoImageView, vehicle.getPhoto());
    }

    /**
     * Starts the rotate animation with a fixed 1000 ms duration on the bar and makes the bar
     * visible.
     */
    private void showProgress() {
        Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        rotation.setDuration(1000);
        progress.startAnimation(rotation);
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only while the bar is visible, so a second call does nothing.
     */
    private void hideProgress() {
        if(progress.getVisibility() == View.VISIBLE) {
            progress.setVisibility(View.GONE);
            progress.clearAnimation();
        }
    }

    /**
     * Resolves a chosen suggestion to coordinates with FetchSummaryRequest, then opens details for
     * a new DestinationItem at that location, built with the fixed first argument 500.0 and the
     * given address.
     */
    private void showAddressDetails(final String placeId, final String address) {
        spiceManager.execute(new FetchSummaryRequest(placeId), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                onSummaryLoaded((VehicleSpecResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            }

            public void onSummaryLoaded(VehicleSpecResponse response) {
                hideKeyboard();
                if (response != null) {
                    // The latitude and longitude from the result's geometry are cast from double
                    // to float; the transaction goes on the back stack so Back returns to this
                    // list.
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, DestinationDetailsFragment.newInstance(
                                    new DestinationItem(
                                            500.0,
                                            (float)response.getVehicleSpec().getResult().getGeometry().getLocation().getLatitude(),
                                            (float)response.getVehicleSpec().getResult().getGeometry().getLocation().getLongitude(),
                                            address), vehicleId, limits.getDestinations()))
                            .addToBackStack(DestinationDetailsFragment.TAG)
                            .commit();
                    // Clearing the box fires onSearchTextChanged with empty text, so the list is
                    // back in saved-destinations mode when the user returns.
                    mSearchAddress.setText("");
                }
            }
        });
    }

    /**
     * Needs the activity to reach the input service, and does nothing when detached.
     */
    private void hideKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchAddress.getWindowToken(), 0);
        }
    }

    /**
     * position indexes whichever list the adapter shows, so the handler picks the list by checking
     * searchQuery the same way getItem does.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (searchQuery.length() > 0) { // if you click on search result
                PlacePrediction place = addressResults.get(position);
                // The first term is always read, and a second term, if present, is appended after
                // a comma: terms "Main St" and "Springfield" fill the box with "Main St,
                // Springfield".
                String mainAddress = place.getTerms().get(0).getValue();
                String secondaryAddress = null;
                if (place.getTerms().size() > 1) {
                    secondaryAddress = place.getTerms().get(1).getValue();
                }
                if( secondaryAddress != null) {
                    mSearchAddress.setText(mainAddress + ", " + secondaryAddress);
                } else {
                    mSearchAddress.setText(mainAddress);
                }
                // setText also queues a debounced search for the new text; the cursor is then
                // moved to the end of it.
                mSearchAddress.setSelection(mSearchAddress.getText().length());
                // The prediction's reference is passed as the place id and its main text as the
                // address.
                showAddressDetails(place.getReference(), place.getMainText());
            } else { // if you click on existing spec
                hideKeyboard();
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, DestinationDetailsFragment.newInstance(destinationItems.get(position),
                                vehicleId, limits.getDestinations()))
                        .addToBackStack(DestinationDetailsFragment.TAG)
                        .commit();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any queued debounced search so no request starts after the fragment is destroyed.
        handler.removeCallbacks(searchRunnable);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Maps a trigger type key through ArrivalType to its string resource label.
     */
    private String getTypeLabel(String type) {
        return getString(ArrivalType.fromKey(type).getLabelResId());
    }

    /**
     * Serves two row kinds from one list view, chosen by searchQuery: TYPE_ADDRESS rows come from
     * addressResults and TYPE_SPEC rows from destinationItems. BaseSwipeAdapter calls generateView
     * to build a row and fillValues to bind it, and the lSwipe id names the swipe layout in each
     * row.
     */
    public class DestinationAdapter extends BaseSwipeAdapter {

        private LayoutInflater inflater;

        private DestinationAdapter() {
            if (getActivity() != null)
                inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return (searchQuery.length() > 0 ? addressResults.size() : destinationItems.size());
        }

        @Override
        public Object getItem(int position) {
            return (searchQuery.length() > 0 ? addressResults.get(position) : destinationItems.get(position));
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id only matches an item until the list changes.
            return position;
        }

        final int TYPE_SPEC = 0;
        final int TYPE_ADDRESS = 1;

        /**
         * All rows share one type at any moment, because the type depends on searchQuery alone and
         * not on the position.
         */
        @Override
        public int getItemViewType(int position) {
            return (searchQuery.length() > 0 ? TYPE_ADDRESS : TYPE_SPEC);
        }

        @Override
        public int getViewTypeCount() {
            // Two types let the list view recycle address rows and spec rows separately.
            return 2;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.lSwipe;
        }

        @Override
        public void fillValues(int position, View convertView) {
            if (getItemViewType(position) == TYPE_SPEC) {
                bindSpecView(position, convertView);
            } else {
                bindAddressView(position, convertView);
            }
        }

        /**
         * Inflates the layout for the current type and stores a matching holder in the row's tag;
         * fillValues casts that tag back, so the tag's holder type must match getItemViewType.
         */
        @Override
        public View generateView(int position, ViewGroup convertView) {
            View rowView;

            if (getItemViewType(position) == TYPE_ADDRESS) {
                rowView = inflater.inflate(R.layout.destination_address_item, convertView, false);
                AddressViewHolder holder = new AddressViewHolder();
                holder.addressText = (TextView) rowView.findViewById(R.id.tvAddress);
                rowView.setTag(holder);
            } else {
                rowView = inflater.inflate(R.layout.destination_spec_item, convertView, false);
                final SpecViewHolder holder = new SpecViewHolder();
                holder.nameText = (TextView) rowView.findViewById(R.id.tvName);
                holder.typeText = (TextView) rowView.findViewById(R.id.tvType);
                holder.deleteButton = (Button) rowView.findViewById(R.id.btnDelete);
                rowView.setTag(holder);
            }

            return rowView;
        }

        private void bindAddressView(int position, View convertView) {
            AddressViewHolder holder = (AddressViewHolder) convertView.getTag();
            PlacePrediction prediction = addressResults.get(position);
            holder.addressText.setText(prediction.getDescription());
        }

        /**
         * Shows the address and the upper-cased type label. The delete button is re-enabled on
         * each bind because a recycled row may still be disabled from an earlier delete.
         */
        private void bindSpecView(final int position, View convertView) {
            SpecViewHolder holder = (SpecViewHolder) convertView.getTag();
            final DestinationItem item = destinationItems.get(position);
            holder.nameText.setText(item.getAddress());
            holder.typeText.setText(getTypeLabel(item.getTriggerTypeName()).toUpperCase());
            holder.deleteButton.setEnabled(true);
            holder.deleteButton.setOnClickListener(v -> {
                AnalyticsTracker.trackEvent(getActivity(), "Remove destination from list");
                // Disabled at once so a second tap cannot send another delete for the same item.
                holder.deleteButton.setEnabled(false);
                // Collects every other destination, compared with equals, and passes that list to
                // deleteItem together with the item and its row position.
                ArrayList<DestinationItem> updLimits = new ArrayList<>();
                for (DestinationItem elem : destinationItems) {
                    if (!elem.equals(item)) {
                        updLimits.add(elem);
                    }
                }
                deleteItem(updLimits, item, position);
            });
        }

    }

    /**
     * Asks the server to delete one destination, and hides progress on success and on failure. On
     * true the row is removed from the local database and from limits, destinationItems is rebuilt
     * from limits, and open swipe rows are closed before the refresh. On false a toast names the
     * address.
     */
    private void deleteItem(final ArrayList<DestinationItem> updLimits, final DestinationItem item, final int position) {
        showProgress();
        Log.i("SPEC ct, ??", "" + updLimits.size());
        spiceManager.execute(new DeleteLimitRequest(vehicleId, item), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                onDeleted((Boolean) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideProgress();
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            }

            public void onDeleted(Boolean isDeleted) {
                hideProgress();
                if (isDeleted) {
                    UBIApplication.getDatabase().deleteDestination(vehicleId, item.getId());
                    destinationItems.clear();
                    // The item is removed from the limits list by equals, and destinationItems is
                    // then refilled from that list.
                    limits.getDestinations().remove(item);
                    destinationItems.addAll(limits.getDestinations());
                    // Closing all swiped rows keeps an open row from staying open over a different
                    // item once the rows shift.
                    adapter.closeAllItems();
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.dest_item) + item.getAddress() + getResources().getString(R.string.could_not_be_deleted), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Runs on the main thread after the 300 ms debounce. It reads the box text at run time rather
     * than searchQuery, and searches around the vehicle's position, or (0, 0) before the vehicle
     * has loaded.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            double lat = vehicle != null ? vehicle.getLatitude() : 0;
            double lng = vehicle != null ? vehicle.getLongitude() : 0;
            spiceManager.execute(
                    new FetchNearbyRequest(mSearchAddress.getText().toString(), lat, lng),
                    new RequestListener() {
                        @Override
                        public void onRequestSuccess(Object o) {
                            showAddresses((RecallListResponse) o);
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                        }

                        public void showAddresses(RecallListResponse recallListResponse) {
                            // A non-empty result replaces addressResults with the response's own
                            // list, and an empty one clears the current list; the adapter
                            // refreshes in both cases.
                            if (recallListResponse.getRecalls().size() > 0) {
                                addressResults.clear();
                                addressResults = recallListResponse.getRecalls();
                                adapter.notifyDataSetChanged();
                            } else {
                                addressResults.clear();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
        }
    };

    /**
     * Caches a spec row's views; generateView stores one holder in each row's tag.
     */
    class SpecViewHolder {
        TextView nameText;
        TextView typeText;
        Button deleteButton;
    }

    class AddressViewHolder {
        TextView addressText;
    }
}
