/*
 * Adapter that shows the enabled vehicle types from the user's settings in a RecyclerView and
 * tracks one selected type. The constructor filters the settings list and preselects the first
 * remaining entry. setSelectedPosition changes the selection and rebinds all rows. Each
 * ViewHolder's populate then loads the thumbnail through Glide and highlights the row whose type
 * is the selected one.
 */
package lct.vdispatch.appBase.activities.bookCab;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;

class VehicleTypesAdapter extends RecyclerView.Adapter<VehicleTypesAdapter.ViewHolder> {
    private final ArrayList<VehicleTypeResponse> mVehicleTypes;
    /**
     * Read once when the adapter is built, so later changes to the settings are not reflected. The
     * value is dereferenced in the constructor without a null check.
     */
    private final SettingsResponse mSettings = UserService.getInstance().getSettings();
    private VehicleTypeResponse mSelectedVehicleType;

    VehicleTypesAdapter(Context context) {
        final ArrayList<VehicleTypeResponse> vehicleTypes;
        if (mSettings.vehicle_types != null) {
            vehicleTypes = new ArrayList<>(mSettings.vehicle_types.size());
            for (VehicleTypeResponse vt : mSettings.vehicle_types) {
                // Keeps only types whose disabled flag is explicitly false. For flags null, true
                // and false, only the third type is kept, because a null flag fails the first
                // check.
                if (vt.disabled != null && !vt.disabled) {
                    vehicleTypes.add(vt);
                }
            }
        } else {
            vehicleTypes = new ArrayList<>();
        }
        this.mVehicleTypes = vehicleTypes;
        if (mVehicleTypes.size() > 0) {
            // When no type survives the filter, the selection stays null and
            // getSelectedVehicleType returns null.
            mSelectedVehicleType = mVehicleTypes.get(0);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_vehicle_type_info, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VehicleTypeResponse vehicleType = mVehicleTypes.get(position);
        holder.populate(vehicleType);
    }

    @Override
    public int getItemCount() {
        return mVehicleTypes.size();
    }

    /**
     * Out-of-range positions, including negatives, are ignored and the selection is left
     * unchanged. A full data-set change is needed because both the old and the new selected rows
     * must repaint their background.
     */
    public void setSelectedPosition(int position) {
        if (position >= 0 && position < mVehicleTypes.size()) {
            mSelectedVehicleType = mVehicleTypes.get(position);
            notifyDataSetChanged();
        }
    }

    public VehicleTypeResponse getSelectedVehicleType() {
        return mSelectedVehicleType;
    }

    /**
     * Returns the ids in the same order as the displayed rows, covering only the enabled types.
     */
    public ArrayList<Integer> getVehicleTypeIds() {
        final ArrayList<Integer> vehicleTypeIds = new ArrayList<>(mVehicleTypes.size());
        for (VehicleTypeResponse vt : mVehicleTypes) {
            vehicleTypeIds.add(vt.id);
        }
        return vehicleTypeIds;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTvName;
        ImageView mImgIcon;

        ViewHolder(View itemView) {
            super(itemView);
            mTvName = (TextView) itemView.findViewById(R.id.tvVehicleName);
            mImgIcon = (ImageView) itemView.findViewById(R.id.imgVehicleThumbnail);
        }

        void populate(VehicleTypeResponse vehicleType) {
            // The thumbnail field is resolved into a URL together with the settings. An empty or
            // null result takes the fallback branch below.
            final String thumbnail = PlexussUtils.getVehicleThumbnailUrl(vehicleType.thumbnail, mSettings);
            if (!TextUtils.isEmpty(thumbnail)) {
                Glide.with(itemView.getContext()).load(thumbnail)
                        .placeholder(R.drawable.ic_vehicle_default)
                        .into(mImgIcon);
            } else {
                // Clearing cancels any Glide load still pending on this recycled view, so a late
                // image from an earlier row cannot overwrite the fallback icon.
                Glide.clear(mImgIcon);
                mImgIcon.setImageResource(
                        R.drawable.car_icon);
            }
            mTvName.setText(vehicleType.name);
            // Compares by reference, which works because the selection is always one of the
            // objects held in mVehicleTypes.
            if (vehicleType == mSelectedVehicleType) {
                itemView.setBackgroundColor(Color.parseColor("#009697"));
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
