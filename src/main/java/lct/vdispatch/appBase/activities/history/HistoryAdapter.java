/*
 * Adapts a live Realm collection of trips into history rows that show departure time and pickup
 * address, the date, and a third line shown only for cancelled trips. getView inflates a row once
 * and keeps its views in a ViewHolder stored as the row's tag. populate then refills those views
 * for whichever trip the recycled row now shows.
 */
package lct.vdispatch.appBase.activities.history;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

class HistoryAdapter extends RealmBaseAdapter<Trip> {
    /**
     * Built once per adapter from DateTimeHelper and reused for every row.
     */
    private final DateTimeFormatter mDateFormat;
    private final DateTimeFormatter mTimeFormat;

    HistoryAdapter(@NonNull Context context, @Nullable OrderedRealmCollection<Trip> data) {
        super(context, data);
        mDateFormat = DateTimeHelper.getDateFormatterForDisplay();
        mTimeFormat = DateTimeHelper.getTimeFormatterForDisplay();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_trip, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.populate(getItem(position));
        return convertView;
    }

    class ViewHolder {
        private TextView mTvLine1;
        private TextView mTvLine2;
        private TextView mTvLine3;

        ViewHolder(View convertView) {
            mTvLine1 = (TextView) convertView.findViewById(R.id.tvLine1);
            mTvLine2 = (TextView) convertView.findViewById(R.id.tvLine2);
            mTvLine3 = (TextView) convertView.findViewById(R.id.tvLine3);
        }

        void populate(Trip item) {
            // Falls back to the creation time when there is no departure time. HistoryFragment
            // queries only trips whose createdAt is not null, so one of the two is present there.
            Long millisUtc = item.getDepartureAt();
            if (millisUtc == null) {
                millisUtc = item.getCreatedAt();
            }
            // Stored times are UTC millis and are shown in the device's default time zone.
            DateTime departureDt = DateTimeHelper.fromMillisUtc(millisUtc).toDateTime(DateTimeZone.getDefault());
            String line1 = mTimeFormat.print(departureDt) + " from " + item.getFromAddress();
            String line2 = mDateFormat.print(departureDt);
            mTvLine1.setText(line1);
            mTvLine2.setText(line2);

            // Each branch sets visibility explicitly, because a recycled row may still have the
            // line visible from a cancelled trip.
            switch (item.getStatus()) {
                case TripStatus.Cancelled_By_System:
                case TripStatus.Cancelled_By_Passenger:
                    mTvLine3.setVisibility(View.VISIBLE);
                    break;
                default:
                    mTvLine3.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
