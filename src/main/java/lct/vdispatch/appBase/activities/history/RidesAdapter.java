/*
 * Adapts a live Realm collection of trips into rows with pickup and destination, date and time, a
 * vehicle thumbnail, and buttons to cancel or track the trip. Listeners on both buttons are
 * attached once when a row's ViewHolder is made. populate tags the buttons with the row's current
 * trip, so a recycled row acts on the trip it now shows. Settings are read once at construction
 * and used to resolve each trip's vehicle thumbnail URL.
 */
package lct.vdispatch.appBase.activities.history;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.commonFragments.CancelTripDialogFragment;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class RidesAdapter extends RealmBaseAdapter<Trip> {
    private final FragmentActivity mActivity;
    /**
     * Read once here, so rows of this adapter do not see settings changed later.
     */
    private final SettingsResponse mSettings;
    private final DateTimeFormatter mDateFormat;
    private final DateTimeFormatter mTimeFormat;

    RidesAdapter(@NonNull FragmentActivity activity, @Nullable OrderedRealmCollection<Trip> data) {
        super(activity, data);
        mActivity = activity;
        // Fixed patterns rather than DateTimeHelper's display formatters. The time pattern gives a
        // 12-hour clock with an AM/PM marker, so 14:05 prints as 02:05 PM.
        mDateFormat = DateTimeFormat.forPattern("MM dd yyyy");
        mTimeFormat = DateTimeFormat.forPattern("hh:mm a");
        mSettings = UserService.getInstance().getSettings();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_active_history_trip, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.populate(getItem(position));
        return convertView;
    }

    private class ViewHolder {
        private TextView mTvFrom;
        private TextView mTvDest;
        private TextView mTvDate;
        private TextView mTvTime;
        private ImageView mImgVehicleIcon;
        private Button mBtnCancelTrip;
        private Button mBtnTrackCar;

        ViewHolder(View convertView) {
            mTvFrom = (TextView) convertView.findViewById(R.id.btnSetFromAddress);
            mTvDest = (TextView) convertView.findViewById(R.id.tvDest);
            mTvDate = (TextView) convertView.findViewById(R.id.tvDate);
            mTvTime = (TextView) convertView.findViewById(R.id.tvTime);

            mImgVehicleIcon = (ImageView) convertView.findViewById(R.id.imgVehicleThumbnail);
            mBtnCancelTrip = (Button) convertView.findViewById(R.id.btnCancelTrip);
            mBtnTrackCar = (Button) convertView.findViewById(R.id.btnTrackCar);

            // The trip is read from the button tag at click time rather than captured here,
            // because this holder is reused for other trips.
            mBtnCancelTrip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Trip trip = (Trip) v.getTag();
                    // context is the adapter's inherited context, which is the same activity
                    // passed to the constructor. The cancel starts only after the user confirms
                    // with Yes; No just dismisses the dialog.
                    new AlertDialog.Builder(context)
                            .setMessage("Are you sure you want to cancel the Trip?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    CancelTripDialogFragment.createAndShow(mActivity,"cancel-trip", trip);
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
            });

            mBtnTrackCar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same tag mechanism as the cancel button to find the trip this row
                    // shows.
                    Trip trip = (Trip) v.getTag();
                    TrackingTripNavigator.getInstance().startNextActivity(mActivity, trip, true);
                }
            });
        }

        void populate(Trip item) {
            mTvFrom.setText(item.getFromAddress());
            mTvDest.setText(item.getToAddress());

            // Falls back to the creation time when there is no departure time. RidesFragment's
            // query requires createdAt to be non-null.
            Long millisUtc = item.getDepartureAt();
            if (millisUtc == null) {
                millisUtc = item.getCreatedAt();
            }
            DateTime dt = DateTimeHelper.fromMillisUtc(millisUtc);
            // Converts the stored UTC instant to the device's default zone before formatting both
            // date and time.
            dt = dt.toDateTime(DateTimeZone.getDefault());
            mTvDate.setText(mDateFormat.print(dt));
            mTvTime.setText(mTimeFormat.print(dt));

            String thumbnailUrl = PlexussUtils.getVehicleThumbnailUrlById(item.getVehicleTypeId(), mSettings);
            if (!TextUtils.isEmpty(thumbnailUrl)) {
                // Glide is bound to the row view's context and loads into this holder's ImageView,
                // which recycled rows share.
                Glide.with(mTvFrom.getContext()).load(thumbnailUrl).into(mImgVehicleIcon);
            } else {
                // Clears an image a recycled row may still show or still be loading from an
                // earlier trip.
                Glide.clear(mImgVehicleIcon);
                mImgVehicleIcon.setImageBitmap(null);
            }

            // Tags are refreshed on every populate, so the button listeners always see this row's
            // current trip.
            mBtnTrackCar.setTag(item);
            mBtnCancelTrip.setTag(item);
        }
    }
}
