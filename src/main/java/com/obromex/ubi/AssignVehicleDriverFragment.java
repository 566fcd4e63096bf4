/*
 * Lists vehicles in a pull-to-refresh RecyclerView for the host AssignVehicleDriverActivity, whose
 * SpiceManager it borrows. onCreateView seeds the adapter from the local database. Each onResume
 * starts the refresh layout, and its delegate calls loadVehicles. A successful ListRequest
 * replaces the field and the adapter's list and wires the search bar to the adapter's filter. A
 * failed request only ends the spinner and passes the exception to NetworkErrorHandler, so the
 * database list stays on screen. A custom item animator expands and collapses CreateDriverHolder
 * rows, and a scroll listener tracks scroll direction.
 */
package com.obromex.ubi;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.request.EventListRequest;
import com.obromex.dd.networking.request.ListRequest;
import com.obromex.dd.networking.responses.VehiclesResponse;
import com.obromex.ubi.adapters.AssignDriverAdapter;
import com.obromex.ubi.adapters.holders.CreateDriverHolder;
import com.obromex.ubi.customviews.BGARefreshLayoutWithHolder;
import com.obromex.ubi.customviews.SearchBar;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.ViewAnimations;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;

public class AssignVehicleDriverFragment extends Fragment {


    @BindView(R.id.lRefresh)
    BGARefreshLayoutWithHolder lRefresh;
    @BindView(R.id.assign_vehicle_container)
    RecyclerView recyclerView;
    @BindView(R.id.assign_vehicle_search_bar)
    SearchBar searchBar;

    /**
     * Owned by the host activity; this fragment only executes requests on it and neither starts
     * nor stops it.
     */
    private SpiceManager spiceManager;

    /**
     * The list last given to the adapter: the database copy at first, then each successful network
     * response.
     */
    private List<Vehicle> vehicles;
    private AssignDriverAdapter adapter;

    public static AssignVehicleDriverFragment newInstance() {
        return new AssignVehicleDriverFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be AssignVehicleDriverActivity; any other host throws
        // ClassCastException here.
        if (getActivity() != null) {
            spiceManager = ((AssignVehicleDriverActivity) getActivity()).spiceManager;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_assign_vehicle_driver, container, false);
        ButterKnife.bind(this, view);
        // Filled from the local database and shown until a network load replaces it.
        vehicles = UBIApplication.getDatabase().getVehicles();
        initRecyclerView();


        return view;
    }

    private void initRecyclerView() {
        // The refresh delegate is the only caller of loadVehicles; returning false from the
        // load-more callback means no load-more is started at the bottom of the list.
        lRefresh.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                loadVehicles();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                return false;
            }
        });

        // The adapter starts with the locally stored list; handleVehicles replaces it through setVehicles.
        adapter = new AssignDriverAdapter(getContext(), getFragmentManager(), new ArrayList<>());
        adapter.setVehicles(vehicles);

        DefaultItemAnimator animator = new DefaultItemAnimator() {
            // Only CreateDriverHolder rows get an expand animation, and f(holder) is called once
            // it ends. Other rows are passed to f at once, and returning false tells
            // RecyclerView that no animation is pending.
            @Override
            public boolean animateAppearance(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo preLayoutInfo, RecyclerView.ItemAnimator.ItemHolderInfo postLayoutInfo) {
                if (holder instanceof CreateDriverHolder) {
                    ViewAnimations.expand(holder.itemView, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            dispatchAnimationFinished(holder);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                } else {
                    dispatchAnimationFinished(holder);
                }
                return false;
            }

            // Runs when a row's content changes. The outgoing holder collapses and the incoming
            // one expands if it is a CreateDriverHolder, and any other holder is reported finished
            // at once. Each holder gets its own dispatchAnimationFinished, either immediately or
            // from onAnimationEnd, which RecyclerView needs before it can recycle the view.
            @Override
            public boolean animateChange(RecyclerView.ViewHolder holder, RecyclerView.ViewHolder newHolder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
                if (holder instanceof CreateDriverHolder) {
                    ViewAnimations.collapse(holder.itemView, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            dispatchAnimationFinished(holder);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                } else {
                    dispatchAnimationFinished(holder);
                }

                if (newHolder instanceof CreateDriverHolder) {
                    ViewAnimations.expand(newHolder.itemView, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            dispatchAnimationFinished(newHolder);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                } else {
                    dispatchAnimationFinished(newHolder);
                }

                return false;
            }
        };

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(animator);
        recyclerView.setAdapter(adapter);

        // All three are 200 ms and only affect animations DefaultItemAnimator runs itself;
        // appearance and change go through the overrides above, whose timing comes from
        // ViewAnimations.
        recyclerView.getItemAnimator().setMoveDuration(200);
        recyclerView.getItemAnimator().setAddDuration(200);
        recyclerView.getItemAnimator().setRemoveDuration(200);
        recyclerView.addOnScrollListener(new ScrollListener());

        // The bar and its add button start hidden and nothing in this fragment shows them again,
        // although handleVehicles still installs a filter callback.
        searchBar.setAddButtonVisibility(false);
        searchBar.setVisibility(View.GONE);
    }


    /**
     * Shows the spinner and fetches the vehicle list, and both outcomes end the spinner. An
     * EventListRequest is also sent with a null listener, so its result is not handled here.
     */
    private void loadVehicles() {
        setRefreshing(true);
        spiceManager.execute(new ListRequest(), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleVehicles((VehiclesResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                setRefreshing(false);
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            }

            // The parameter has the same name as the field, so the field must be reached as
            // AssignVehicleDriverFragment.this.vehicles. Setting the same adapter again makes
            // RecyclerView rebind every row. Each success installs a fresh search callback that
            // passes the typed text to adapter.filterVehicles.
            public void handleVehicles(VehiclesResponse vehicles) {
                setRefreshing(false);
                AssignVehicleDriverFragment.this.vehicles = vehicles.getVehicles();
                adapter.setVehicles(AssignVehicleDriverFragment.this.vehicles);
                recyclerView.setAdapter(adapter);
                searchBar.setSearchStringCallback(new SearchBar.SearchStringCallback() {
                    @Override
                    public void onSearchTextChanged(String newText) {
                        adapter.filterVehicles(newText);
                    }

                    @Override
                    public void onAddClicked() {

                    }
                });

            }

        });
        spiceManager.execute(new EventListRequest(), null);
    }

    /**
     * Maps the flag onto the refresh layout's begin and end calls; loadVehicles and its listener
     * call it on both edges.
     */
    private void setRefreshing(boolean refreshing) {
        if (refreshing) {
            lRefresh.beginRefreshing();
        } else {
            lRefresh.endRefreshing();
        }
    }

    /**
     * Each resume logs a screen view and sets the activity title, which again needs an
     * AssignVehicleDriverActivity host. After a 10 ms delay on the main thread it starts the
     * refresh layout, which leads through the delegate to loadVehicles, so returning to this
     * screen reloads the list.
     */
    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreenView(getActivity(), "Vehicles / Driver Screen");
        new Handler().postDelayed(() -> lRefresh.beginRefreshing(), 10);

        if (getActivity() != null)
            ((AssignVehicleDriverActivity) getActivity()).setTitleText(getString(R.string.vehicle_management));

    }

    /**
     * Accumulates vertical scroll distance and toggles a hidden flag once it passes a threshold.
     */
    class ScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Signed sum of dy since the last flip: positive while the list scrolls toward its end,
         * negative toward its start; reset to 0 at each flip.
         */
        private int scrollDistance = 0;
        private boolean isHidden = false;
        /**
         * Pixels of scroll against the current state needed to flip isHidden.
         */
        private static final int HIDE_THRESHOLD = 80;

        /**
         * The threshold is checked before this event's dy is added, so a flip happens on the event
         * after the sum crosses it. Only movement against the current state is summed: negative dy
         * while shown, positive dy while hidden. Example: while shown, dy of -50 then -40 gives
         * -90. The next event sees -90 < -80, so it sets isHidden true, resets the sum to 0, then
         * adds its own dy only if that dy is positive.
         */
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (scrollDistance > HIDE_THRESHOLD && isHidden) {
                isHidden = false;
                scrollDistance = 0;
            } else if (scrollDistance < -HIDE_THRESHOLD && !isHidden) {
                isHidden = true;
                scrollDistance = 0;
            }

            if ((isHidden && dy > 0) || (!isHidden && dy < 0)) {
                scrollDistance += dy;
            }
        }
    }
}
