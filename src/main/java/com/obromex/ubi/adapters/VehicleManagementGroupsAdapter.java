/*
 * Manages which vehicles belong to one selected group. Its rows list the group's assigned
 * vehicles, then a single heading row, then the vehicles outside the group. setData partitions the
 * vehicles per group into VehicleGroupWrapper objects, and rebuildItems must then be called to lay
 * out the selected group's rows. Tapping a vehicle row moves it across the heading into name order
 * and updates the wrapper's lists, the group's vehicle ids and the vehicle's own group ids. The
 * change is then reported through GroupAssignListener, while the bindingInProgress flag keeps
 * refresh and row clicks from acting during a bind.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.model.VehicleGroup;
import com.obromex.ubi.utils.MapIconUtils;
import com.selective.drive.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class VehicleManagementGroupsAdapter extends com.daimajia.swipe.adapters.RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

	private final Context context;
	private final LayoutInflater inflater;
	private final GroupAssignListener listener;
	/**
	 * Holds one wrapper per group, rebuilt by rebuildGroups each time setData applies a full set
	 * of data.
	 */
	private final ArrayList<VehicleGroupWrapper> groupWrappers = new ArrayList<>();
	private List<Vehicle> vehicles = new ArrayList<>();
	private List<VehicleGroup> groups = new ArrayList<>();
    /**
     * Vehicles in no group that have a non-empty name, recomputed at the end of rebuildGroups.
     */
    private ArrayList<Vehicle> unassignedVehicles;
    private VehicleGroup selectedGroup;
	/**
	 * Flat row list for the selected group, made of Vehicle objects plus one String that serves as
	 * the heading row.
	 */
	private final List<Object> listItems = new ArrayList<>();
    /**
     * True while onBindViewHolder runs, and refresh and row clicks do nothing while it is set. It
     * starts true until the first heading holder is created or the first bind ends.
     */
    private boolean bindingInProgress = true;

	private VehicleGroupWrapper selectedWrapper;

	public VehicleManagementGroupsAdapter(Context context, List<Vehicle> vehicles, VehicleGroup
			selectedGroup, List<VehicleGroup> groups, GroupAssignListener listener) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
		setData(vehicles, selectedGroup, groups);
	}

	/**
	 * Each argument is applied only if those before it are non-null. Vehicles alone are stored if
	 * selectedGroup is null, and vehicles plus selectedGroup if groups is null. Only with all
	 * three non-null are the groups stored and regrouped. The row list is not rebuilt here.
	 */
	public void setData(List<Vehicle> vehicles, VehicleGroup selectedGroup, List<VehicleGroup> groups) {
		if (vehicles != null) {
			this.vehicles = vehicles;
			if (selectedGroup != null) {
				this.selectedGroup = selectedGroup;
				if (groups != null) {
					this.groups = groups;
					rebuildGroups();
				}
			}
		}
	}

	private void rebuildGroups() {
		groupWrappers.clear();
		for (VehicleGroup group : groups) {
			groupWrappers.add(new VehicleGroupWrapper(group));
		}
		// Sorts every vehicle into assigned or unassigned for each group by checking the vehicle's
		// group ids; an empty side keeps the wrapper's default empty list.
		for (VehicleGroupWrapper groupWrapper : groupWrappers) {
			ArrayList<Vehicle> assignedVehicles = new ArrayList<>();
			// This local list shadows the field of the same name, which is filled separately
			// below.
			ArrayList<Vehicle> unassignedVehicles = new ArrayList<>();
			for (Vehicle vehicle : vehicles) {
				if (vehicle.getGroups().contains(groupWrapper.getGroupId())) {
					assignedVehicles.add(vehicle);
				} else {
					unassignedVehicles.add(vehicle);
				}
			}
			if (!assignedVehicles.isEmpty()) {
				groupWrapper.setAssignedVehicles(assignedVehicles);
			}
			if (!unassignedVehicles.isEmpty()) {
				groupWrapper.setUnassignedVehicles(unassignedVehicles);
			}
		}

        unassignedVehicles = new ArrayList<>();
        for (Vehicle vehicle : vehicles) {
            if (vehicle.getGroups().size() == 0 && !TextUtils.isEmpty(vehicle.getName())) {
                unassignedVehicles.add(vehicle);
            }
        }
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// View type 0 is the heading row; creating it also clears bindingInProgress.
		if (viewType == 0) {  // heading
			View view = inflater.inflate(R.layout.row_item_assign_heading, parent, false);
			bindingInProgress = false;
			return new HeadingHolder(view);
		} else {
			View view = inflater.inflate(R.layout.item_vehicle_group_child, parent, false);
			return new VehicleRowHolder(view);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindingInProgress = true;
		// Heading rows are not bound; only vehicle rows are.
		if (getItemViewType(position) != 0) {
			bindVehicleRow((VehicleRowHolder) holder, position);
		}
        bindingInProgress = false;
	}

    @Override
    public int getItemCount() {
        return listItems.size();
    }

	@Override
	public int getItemViewType(int position) {
		if (listItems.get(position) instanceof String) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.lSwipe;
	}

	public void onReleased() {
		// do nothing
	}

	public void rebuildItems() {
		listItems.clear();
		for (VehicleGroupWrapper vehicleGroupWrapper : groupWrappers) {
			// Only the wrapper matching the selected group contributes rows. With 2 assigned and 3
			// unassigned vehicles, positions 0 and 1 are assigned, 2 is the heading, and 3 to 5
			// are unassigned. If no wrapper matches, the list stays empty and selectedWrapper
			// keeps its previous value.
			if (selectedGroup.getId() == vehicleGroupWrapper.getGroupId()) {
                selectedWrapper = vehicleGroupWrapper;
				listItems.addAll(vehicleGroupWrapper.getAssignedVehicles());
                listItems.add(context.getString(R.string.select_driver_assign_label));
				listItems.addAll(vehicleGroupWrapper.getUnassignedVehicles());
			}
		}

        notifyDataSetChanged();
	}

    private void toggleAssignment(int position) {
        // The heading row is never toggled.
        if (listItems.get(position) instanceof String) {
            return;
        }
        notifyItemRemoved(position);
        Vehicle vehicle = (Vehicle) listItems.get(position);
        // A position beyond the assigned count falls in the unassigned section, since the heading
        // sits at the index equal to that count.
        if (position > selectedWrapper.getAssignedVehicles().size()) {
            selectedWrapper.getGroup().getVehicleIds().add(vehicle.getVehicleId());
            listener.onAssign(selectedWrapper, vehicle.getVehicleId());
            // The unassigned index is the position minus the assigned count minus one for the
            // heading: with 2 assigned, position 4 maps to unassigned index 1.
            selectedWrapper.getUnassignedVehicles().remove(position - selectedWrapper.getAssignedVehicles().size() - 1);
            listItems.remove(position);
            // The insert index is computed before the vehicle joins the assigned list, and it
            // equals the row position because assigned rows start at 0.
            int insertPosition = findInsertPosition(selectedWrapper.getAssignedVehicles(), vehicle);
            listItems.add(insertPosition, vehicle);
            notifyItemInserted(insertPosition);
            if (!vehicle.getGroups().contains(selectedWrapper.getGroup().getId())) {
                vehicle.getGroups().add(selectedWrapper.getGroup().getId());
            }
            // The vehicle is added at the same index as its row, so the wrapper list and listItems
            // stay in the same order.
            selectedWrapper.getAssignedVehicles().add(insertPosition, vehicle);
        } else {
            // In the assigned section, the position equals the index in the assigned list.
            selectedWrapper.getGroup().getVehicleIds().remove(vehicle.getVehicleId());
            listener.onUnassign(selectedWrapper, ((Vehicle) listItems.get(position)).getVehicleId());
            selectedWrapper.getAssignedVehicles().remove(position);
            listItems.remove(position);
            int insertPosition = findInsertPosition(selectedWrapper.getUnassignedVehicles(), vehicle);
            // Unassigned rows start after the shrunken assigned list plus the heading. Take
            // assigned [A, B] and unassigned [C, D]: tapping B leaves assigned [A], and if B sorts
            // before C it lands at 1 + 1 + 0 = 2.
            listItems.add(selectedWrapper.getAssignedVehicles().size() + 1 + insertPosition, vehicle);
            notifyItemInserted(selectedWrapper.getAssignedVehicles().size() + 1 + insertPosition);
            vehicle.getGroups().remove(selectedWrapper.getGroup().getId());
            selectedWrapper.getUnassignedVehicles().add(insertPosition, vehicle);
        }
    }

    public void refresh() {
        try {
            // A full refresh is skipped during a bind, and any exception it throws is ignored.
            if (!bindingInProgress) {
                notifyDataSetChanged();
            }
        } catch (Exception ignore) {}
    }

    private void bindVehicleRow(VehicleRowHolder holder, final int position) {
        Vehicle vehicle = (Vehicle) listItems.get(position);
        holder.nameView.setText(vehicle.getName());
        // Falls back to the setup text when the full car name is empty or only spaces.
        if(!TextUtils.isEmpty(vehicle.getFullCarName().replace(" ", "")))
            holder.carView.setText(vehicle.getFullCarName());
        else
            holder.carView.setText(context.getResources().getString(R.string.setup_vehicles));

        MapIconUtils.loadImageInto(holder.profileImage, vehicle.getPhoto());

        bindGroupChips(holder, vehicle);

        // Selected for rows in the assigned section; the heading's index equals the assigned count
        // and is never bound here.
        holder.addIcon.setSelected(position <= selectedWrapper.getAssignedVehicles().size());

        // The adapter position is read at click time, since rows shifted by toggleAssignment are
        // not all rebound.
        holder.itemView.setOnClickListener(view -> {
            int adapterPosition = holder.getAdapterPosition();
            if (!bindingInProgress && adapterPosition != RecyclerView.NO_POSITION) {
                toggleAssignment(adapterPosition);
            }
        });
    }

	private void bindGroupChips(VehicleRowHolder holder, Vehicle vehicle) {

		// Holders are reused, so old chips are removed before new ones are added.
		holder.groupsContainer.removeAllViews();

		// A vehicle in no group gets a single gray unassigned chip.
		if (vehicle.getGroups().size() == 0) {
			View view = inflater.inflate(R.layout.member_of_group, holder.groupsContainer, false);
			ImageView colorView = (ImageView) view.findViewById(R.id.member_of_group_color);
			colorView.setColorFilter(Color.GRAY);
			TextView nameView = (TextView) view.findViewById(R.id.member_of_group_name);
			nameView.setText(context.getString(R.string.unassigned));
			holder.groupsContainer.addView(view);
		} else {
			for (Long groupId : vehicle.getGroups()) {
				View view = inflater.inflate(R.layout.member_of_group, holder.groupsContainer, false);

				VehicleGroup group = null;
				// Searches the known groups linearly for this id; an id with no match shows a
				// light gray chip labelled unknown.
				for (VehicleGroup suspect : groups) {
					if (suspect.getId() == groupId) {
						group = suspect;
						break;
					}
				}

				ImageView colorView = (ImageView) view.findViewById(R.id.member_of_group_color);
				colorView.setColorFilter(group != null ? group.getColorInt() : Color.LTGRAY);
				TextView nameView = (TextView) view.findViewById(R.id.member_of_group_name);
				nameView.setText(group != null ? group.getName() : context.getString(R.string._unknown));

				holder.groupsContainer.addView(view);
			}
		}

	}

	public VehicleGroupWrapper getSelectedWrapper() {
		return selectedWrapper;
	}

    /**
     * Returns the first index whose vehicle sorts after the given one by name, or the list size if
     * none does. Equal names go after the existing ones, and an empty list gives 0. For names Ann
     * and Cy, Bo goes at index 1.
     */
    private int findInsertPosition(List<Vehicle> vehicles, Vehicle vehicle) {
        for (int i = 0; i < vehicles.size(); i++) {
            int comparison = vehicles.get(i).compareByName(vehicle);
            if (comparison > 0) {
                return i;
            }
        }
        return vehicles.size();
    }

    public interface GroupAssignListener {
		void onAssign(VehicleGroupWrapper wrapper, long vehicleId);
		void onUnassign(VehicleGroupWrapper wrapper, long vehicleId);
	}
    
    /**
     * Pairs a group with its assigned and unassigned vehicle lists; toggleAssignment edits these
     * lists in place so they mirror the adapter rows.
     */
    public static class VehicleGroupWrapper implements Parcelable {

        private List<Vehicle> assignedVehicles = new ArrayList<>();
        private List<Vehicle> unassignedVehicles = new ArrayList<>();
        private final VehicleGroup group;

        private VehicleGroupWrapper(VehicleGroup group) {
            this.group = group;
        }

        private List<Vehicle> getUnassignedVehicles() {
            return unassignedVehicles;
        }

        private void setUnassignedVehicles(List<Vehicle> unassignedVehicles) {
            this.unassignedVehicles = unassignedVehicles;
        }

        public List<Vehicle> getAssignedVehicles() {
            return assignedVehicles;
        }

        public void setAssignedVehicles(List<Vehicle> assignedVehicles) {
            this.assignedVehicles = assignedVehicles;
        }
        public VehicleGroup getGroup() {
            return group;
        }

        public long getGroupId() {
            return group.getId();
        }

        public String getGroupName() {
            return group.getName();
        }

        public String getGroupCode() {
            return group.getColor();
        }

		/**
		 * Parcelable
		 */

		private VehicleGroupWrapper(Parcel parcel) {
			// Fields are read in the same order writeToParcel writes them: the group, then
			// assigned vehicles, then unassigned vehicles.
			group = parcel.readParcelable(VehicleGroup.class.getClassLoader());
			assignedVehicles = parcel.createTypedArrayList(Vehicle.CREATOR);
			unassignedVehicles = parcel.createTypedArrayList(Vehicle.CREATOR);
		}

		public static final Parcelable.Creator<VehicleGroupWrapper> CREATOR = new Parcelable.Creator<VehicleGroupWrapper>() {
			public VehicleGroupWrapper createFromParcel(Parcel in) {
				return new VehicleGroupWrapper(in);
			}

			public VehicleGroupWrapper[] newArray(int size) {
				return new VehicleGroupWrapper[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int i) {
			parcel.writeParcelable(group, i);
			parcel.writeTypedList(assignedVehicles);
			parcel.writeTypedList(unassignedVehicles);
		}
	}

	class HeadingHolder extends RecyclerView.ViewHolder {

		final TextView colorView;
		final TextView teamNameView;
		final TextView teamCountView;
		final ImageView addIcon;

		private HeadingHolder(View view) {
			super(view);
			colorView = (TextView) view.findViewById(R.id.color_group);
			teamNameView = (TextView) view.findViewById(R.id.tv_team_name);
			teamCountView = (TextView) view.findViewById(R.id.tv_team_count);
			addIcon = (ImageView) view.findViewById(R.id.iv_add_ic);
		}
	}

	/**
	 * Holder for a vehicle row; the selected state of addIcon marks membership in the selected
	 * group.
	 */
	class VehicleRowHolder extends RecyclerView.ViewHolder {

		final CircleImageView profileImage;
		final TextView nameView;
		final TextView carView;
		final ViewGroup groupsContainer;
		final View divider;
        final ImageView addIcon;

		private VehicleRowHolder(View view) {
			super(view);
			profileImage = (CircleImageView) view.findViewById(R.id.profile_image);
			nameView = (TextView) view.findViewById(R.id.tv_vehicle_name);
            carView = (TextView) view.findViewById(R.id.tv_vehicle_car);
			groupsContainer = (ViewGroup) view.findViewById(R.id.vehicle_groups_container);
			divider = view.findViewById(R.id.divider);
            addIcon = (ImageView) view.findViewById(R.id.iv_add_ic);
		}
	}

}
