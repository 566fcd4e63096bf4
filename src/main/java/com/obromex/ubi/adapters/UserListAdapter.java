/*
 * Shows a list of users beneath a fixed header row, with swipe actions on each user row. Adapter
 * position 0 is the header, so user rows read users at position minus one, and the item count is
 * the user count plus one. Deleting a user removes the row at once and sends a delete request
 * through the SpiceManager. If the request fails the user is put back; if it succeeds a device
 * reset request follows. The header offers an add button that opens the user creation screen, and
 * tapping a row reports the user to the UserSelectListener.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.request.ResetDeviceRequest;
import com.obromex.dd.networking.model.User;
import com.obromex.dd.networking.request.DeleteItemRequest;
import com.obromex.ubi.CreateEditUserFragment;
import com.obromex.ubi.adapters.holders.AssignUserHeaderHolder;
import com.obromex.ubi.adapters.holders.UserViewHolder;
import com.obromex.ubi.customviews.SearchBar;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.ViewAnimations;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;

public class UserListAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

    public interface UserSelectListener{
        void onUserSelected(User user);
    }

    private Context context;
    private ArrayList<User> users;
    private final SpiceManager spiceManager;
    private final UserSelectListener listener;
    private final FragmentManager fragmentManager;

    public UserListAdapter(ArrayList<User> users, SpiceManager spiceManager,
                           FragmentManager fragmentManager, UserSelectListener listener, Context context) {
        this.users = users;
        this.spiceManager = spiceManager;
        this.fragmentManager = fragmentManager;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // Type 0 is produced only for position 0 by getItemViewType; every other position gets a
        // user row.
        if (type == 0){
            return new AssignUserHeaderHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_instructions_user_header, viewGroup, false));
        } else {
            return new UserViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.user_managment_list_item, viewGroup, false));
        }
    }

    /**
     * The adapter keeps the passed list itself, and later deletes and restores edit that same
     * list.
     */
    public void updateUsers(ArrayList<User> users){
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // Dispatches on the holder's class rather than on the position.
        if (vh instanceof UserViewHolder) {
            bindUserRow((UserViewHolder)vh, position);
        } else if (vh instanceof AssignUserHeaderHolder) {
            bindHeader((AssignUserHeaderHolder) vh);
        }
    }

    private void bindHeader(final AssignUserHeaderHolder holder) {
        // Once the user has closed it, the intro panel stays hidden on later binds because of the
        // stored preference.
        if (!UBIApplication.getPreferences().getBoolean("DRIVER_HEADER_CLOSED", false)) {
            holder.titleView.setText(R.string.manage_system_users);
            holder.bodyView.setText(R.string.invite_system_users);
        } else {
            holder.headerLayout.setVisibility(View.GONE);
        }

        holder.searchBar.setAddButtonVisibility(true);
        holder.searchBar.setSearchStringCallback(new SearchBar.SearchStringCallback() {
            // Search text is ignored, and the search bar is hidden below, leaving only the add
            // button in use.
            @Override
            public void onSearchTextChanged(String str) {

            }

            @Override
            public void onAddClicked() {
                // Opens the form in CREATE mode with "dispatch" and no user, replacing the content
                // frame and adding to the back stack so that back returns to this list.
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, CreateEditUserFragment.newInstance(null, CreateEditUserFragment.Mode.CREATE,"dispatch", 0L,R.id.content_frame, false, null), CreateEditUserFragment.TAG)
                        .addToBackStack(CreateEditUserFragment.TAG)
                        .commit();
            }
        });

        holder.searchBar.setSearchBarVisibility(false);
        // Stores the flag before collapsing, so the panel stays hidden after rebinds.
        holder.closeButton.setOnClickListener(v -> {
            UBIApplication.getPreferences().edit().putBoolean("DRIVER_HEADER_CLOSED", true).apply();
            ViewAnimations.collapse(holder.headerLayout);
        });
    }

    private void bindUserRow(UserViewHolder vh, int position) {
        // Position 0 is the header row
        final User user =  users.get(position - 1);
        vh.setVehicleId(user.getId());
        vh.getNameText().setText(user.getFirstName()+" "+user.getLastName());
        // Maps the known role strings to localized labels; any other role shows an empty label.
        switch (user.getRole()){
            case "owner":
                vh.getRoleText().setText(context.getString(R.string.driver_role_owner));
                break;
            case "dispatch":
                vh.getRoleText().setText(context.getString(R.string.driver_role_dispatch));
                break;
            case "customer":
                vh.getRoleText().setText(context.getString(R.string.driver_role_customer));
                break;
            case "restricted":
                vh.getRoleText().setText(context.getString(R.string.driver_role_restricted));
                break;
            case "driver":
                vh.getRoleText().setText(context.getString(R.string.driver));
                break;
            default:
                vh.getRoleText().setText("");
                break;

        }
        // Swiping is turned off for owner rows and on for all others; both states are set on each
        // bind because holders are reused.
        if (user.getRole().equals("owner")) {
            vh.getSwipeLayout().setSwipeEnabled(false);
        } else {
            vh.getSwipeLayout().setSwipeEnabled(true);
        }
        // Rows without a usable photo value fall back to the car icon.
        if(!UbiTextUtils.isNullOrEmptyOrNullString(user.getPhoto())){
            MapIconUtils.loadImageInto(vh.getUserImage(), user.getPhoto());
        } else {
            vh.getUserImage().setImageResource(R.drawable.car_icon);
        }

        vh.getHasVehicleView().setVisibility(user.hasVehicle() ? View.VISIBLE : View.GONE);
        vh.getDeleteButton().setOnClickListener((v) -> {
            // The row is removed from the list and the view is notified before the server request
            // is sent; a failed request puts the row back.
            users.remove(position-1);
            notifyItemRemoved(position);
            // Rows after the removed one are rebound so they pick up their new positions.
            notifyItemRangeChanged(position - 1, users.size());

            spiceManager.execute(new DeleteItemRequest(user.getId()), new RequestListener<String>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    // The index is clamped to the current list size in case the list has shrunk
                    // meanwhile. Example: a row bound at position 3 is restored at index 2, or at
                    // index 1 if only one user remains, and the adapter is told about position
                    // index plus one.
                    int index = Math.min(position - 1, users.size());
                    users.add(index, user);
                    notifyItemInserted(index + 1);
                    notifyItemRangeChanged(index + 1, users.size() - index);
                    NetworkErrorHandler.handleSpiceException(spiceException, context, "");
                }

                @Override
                public void onRequestSuccess(String result) {
                    handleResponseText(result);
                }

                public void handleResponseText(String result) {
                    // A successful delete is followed by a reset request for the same id, sent
                    // without a listener, so its result is not handled.
                    spiceManager.execute(new ResetDeviceRequest(user.getId()), null);
                }
            });
        });
        vh.getContentLayout().setOnClickListener(v -> listener.onUserSelected(user));

    }

    @Override
    public int getItemCount() {
        // One extra row for the header.
        return users.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        return R.id.lSwipe;
    }
}
