/*
 * Shows a pulsing ripple animation with a status line while a trip has no driver yet. The status
 * line reads as scheduling or as searching, depending on the trip's departure time. The layout,
 * animation and view references exist only when getTrip returns a trip in onCreate, so onStart,
 * onDestroy and back handling null-check them. The cancel button hands off to the inherited
 * cancelTrip.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.skyfishjy.library.RippleBackground;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Shown while the trip is waiting for a driver, or is scheduled for later.
 */
public class PulseEffectActivity extends BaseTrackingTripActivity {

    private RippleBackground mRippleBackground;
    private TextView mTvStatusMessage;
    private ViewStub mViewStubHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Trip trip = getTrip();
        // Without a trip nothing is inflated and every view field stays null.
        if (trip != null) {
            setContentView(R.layout.activity_pulse_effect);

            mRippleBackground = (RippleBackground) findViewById(R.id.content);
            mRippleBackground.startRippleAnimation();
            mTvStatusMessage = (TextView) findViewById(R.id.tvStatusMessage);
            mViewStubHeader = (ViewStub) findViewById(R.id.viewStubHeader);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Trip trip = getTrip();
        if (trip != null && mTvStatusMessage != null && trip.getDepartureAt() != null) {
            DateTime departDt = DateTimeHelper.fromMillisUtc(trip.getDepartureAt());
            // isAfterNow compares instants, so a departure one hour ahead reads "Scheduling..."
            // and one already past reads "Finding you a driver".
            if (departDt.toDateTime(DateTimeZone.getDefault()).isAfterNow()) {
                mTvStatusMessage.setText("Scheduling...");
            } else {
                mTvStatusMessage.setText("Finding you a driver");
            }
            // The header stub is shown only when a departure time exists; making a ViewStub
            // visible inflates it on first use.
            mViewStubHeader.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRippleBackground != null) {
            mRippleBackground.stopRippleAnimation();
            mRippleBackground = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is only allowed for trips with a departure time.
        boolean allowBack = false;
        // A null trip also swallows Back.
        Trip trip = getTrip();
        if (trip != null && trip.getDepartureAt() != null) {
            allowBack = true;
        }
        if (allowBack) {
            super.onBackPressed();
        }
    }

    public void btnCancel_Clicked(View view) {
        cancelTrip();
    }
}
