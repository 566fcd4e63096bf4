/*
 * Shows a sorted list of users in a pull-to-refresh list and opens an editor when one is tapped.
 * The host's SpiceManager runs all requests. A refresh calls loadUsers, which asks for the full
 * user list, keeps only users whose role is dispatch, shows them and saves the full list with a
 * second request. If that request fails or returns null, it falls back to a request for dispatch
 * and owner users and shows whatever that returns, unfiltered. onResume starts the refresh
 * indicator and sets the activity title.
 */
package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.obromex.dd.request.MultiNameRequest;
import com.obromex.dd.request.SaveUsersRequest;
import com.obromex.dd.networking.request.EventListRequest;
import com.obromex.dd.networking.responses.UsersResponse;
import com.obromex.dd.networking.model.User;
import com.obromex.ubi.adapters.UserListAdapter;
import com.obromex.ubi.customviews.BGARefreshLayoutWithHolder;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.Collections;

public class UserManagementFragment extends Fragment implements UserListAdapter.UserSelectListener {
    public static final String TAG = "hm";

    private SpiceManager spiceManager;

    private BGARefreshLayoutWithHolder refreshLayout;
    private UserListAdapter adapter;
    /**
     * Empty list handed to the adapter when the view is built; this fragment never adds to it, and
     * new data reaches the adapter through updateUsers.
     */
    private final ArrayList<User> users = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            // The cast requires the host to be a MainActivity; if no activity is attached yet,
            // spiceManager stays null and later requests cannot run.
            spiceManager = ((MainActivity) getActivity()).spiceManager;
        }
    }

    public static UserManagementFragment newInstance() {
        return new UserManagementFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_managment, container, false);

        refreshLayout = v.findViewById(R.id.lRefresh);
        // Pulling down calls loadUsers; this delegate is the only place in the class that starts a
        // load.
        refreshLayout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                loadUsers();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                // Returning false turns off load-more, since the list always arrives whole from
                // one request.
                return false;
            }
        });

        RecyclerView recyclerView = v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Built in onCreateView, so onCreate must already have set spiceManager for the adapter to
        // receive it.
        adapter = new UserListAdapter(users, spiceManager, getFragmentManager(), this, getActivity());
        recyclerView.setAdapter(adapter);

        return v;
    }

    private void loadUsers() {
        // The indicator stays on until a non-null first response arrives or the fallback request
        // finishes, whatever the fallback's outcome.
        setRefreshing(true);
        spiceManager.execute(new EventListRequest(0, 0, null, null), new RequestListener<UsersResponse>() {
            @Override
            public void onRequestSuccess(UsersResponse response) {
                handleResponse(response);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // The error is reported first and the fallback runs afterwards, so the user can
                // see an error and still get a list.
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                loadDispatchAndOwners();
            }

            public void handleResponse(UsersResponse response) {
                if (response != null) {
                    setRefreshing(false);
                    ArrayList<User> dispatchUsers = new ArrayList<>();
                    // Only users whose role equals dispatch exactly are kept; the comparison is
                    // case-sensitive, and a null role is skipped because the literal is the
                    // receiver.
                    for (User user : response.getUsers()) {
                        if ("dispatch".equals(user.getRole())) {
                            dispatchUsers.add(user);
                        }
                    }
                    showUsers(dispatchUsers);
                    // Saves every returned user, not just the shown ones; the null listener means
                    // its outcome is not observed.
                    spiceManager.execute(new SaveUsersRequest(response.getUsers()), null);
                } else {
                    loadDispatchAndOwners();
                }
            }
        });
    }

    private void showUsers(ArrayList<User> users) {
        // Sorts the given list in place by first name joined to last name, ignoring case. Example:
        // Ann Lee gives annlee and anna Bell gives annabell; at the fourth letter a comes before
        // l, so anna Bell is listed first. A null name part joins as the text null.
        Collections.sort(users, (lhs, rhs) -> (lhs.getFirstName() + lhs.getLastName()).compareToIgnoreCase(rhs.getFirstName() + rhs.getLastName()));
        adapter.updateUsers(users);
    }

    private void loadDispatchAndOwners() {
        spiceManager.execute(
                new MultiNameRequest("dispatch", "owner"),
                new RequestListener<UsersResponse>() {
                    @Override
                    public void onRequestSuccess(UsersResponse response) {
                        handleResponse(response);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        setRefreshing(false);
                    }

                    public void handleResponse(UsersResponse response) {
                        setRefreshing(false);
                        if (response != null) {
                            // No role filter is applied here, so owners are listed along with
                            // dispatch users.
                            showUsers(response.getUsers());
                        }
                    }
                }
        );
    }

    private void setRefreshing(boolean refreshing) {
        if (refreshing) {
            refreshLayout.beginRefreshing();
        } else {
            refreshLayout.endRefreshing();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setTitleText(getResources().getString(R.string.title_system_users));
        }
        // Only the indicator is started here; loadUsers itself is reached through the layout's
        // refresh delegate.
        setRefreshing(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onUserSelected(User user) {
        // Replaces this screen in content_frame with the editor in UPDATE mode; adding it to the
        // back stack lets Back return here, where onResume starts the refresh indicator again.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame,
                        CreateEditUserFragment.newInstance(user, CreateEditUserFragment.Mode.UPDATE, "", 0L, R.id.content_frame, false, true, null),
                        CreateEditUserFragment.TAG)
                .addToBackStack(CreateEditUserFragment.TAG)
                .commit();
    }
}
