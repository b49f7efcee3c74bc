/*
 * Tracks a trip on a map with driver, vehicle, price, status and ETA details, and offers cancel,
 * call and locate actions. onCreate closes at once without a trip; otherwise it binds the views
 * and requests the map. onMapReady then adds the pickup, drop-off and driver markers and frames
 * the camera. Each later onTripDetailsChanged call moves and retitles those same markers and
 * refreshes the texts, but is skipped while the map is not ready. The ETA on the driver marker is
 * the distance from driver to pickup divided by a configured speed.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.exceptions.RealmException;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.Const;
import lct.vdispatch.appBase.utils.GeoMath;
import lct.vdispatch.appBase.utils.Utils;

public class TrackDriverActivity extends BaseTrackingTripActivity
        implements OnMapReadyCallback {

    private static final String TAG = TrackDriverActivity.class.getSimpleName();

    private TextView mTvStatusMessage;
    private TextView mTvVehicleName;
    private TextView mTvVehiclePlate;
    private TextView mTvDriverName;
    private CircleImageView mImgDriverAvatar;
    private ImageView mImgVehicleIcon;
    private Button mBtnCancelTrip;
    private Button mBtnCallDriver;
    private TextView mTvPriceValue;

    private RelativeLayout mLyCarDetails;
    private RelativeLayout mLyBottom;

    /**
     * Null until onMapReady; onTripDetailsChanged and imgDriverAvatar_Clicked do nothing while it
     * is null.
     */
    private GoogleMap mGoogleMap;
    /**
     * The three markers are created in onMapReady and afterwards only moved, shown, hidden or
     * retitled by onTripDetailsChanged.
     */
    private Marker mDriverMarker;
    private Marker mFromMarker;
    private Marker mToMarker;
    private MarkerOptions user_options;
    private SupportMapFragment mMapFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a trip the activity closes before any view lookup, so no field here is set.
        if (getTrip() == null) {
            finish();
        } else {
            setContentView(R.layout.activity_tracking_driver);
            mTvStatusMessage = (TextView) findViewById(R.id.tvStatusMessage);
            mImgDriverAvatar = (CircleImageView) findViewById(R.id.imgDriverAvatar);
            mTvVehicleName = (TextView) findViewById(R.id.tvVehicleName);
            mBtnCancelTrip = (Button) findViewById(R.id.btnCancelTrip);
            mTvVehiclePlate = (TextView) findViewById(R.id.tvCarPlateNo);
            mTvDriverName = (TextView) findViewById(R.id.tvDriverName);
            mTvPriceValue = (TextView) findViewById(R.id.tvPriceValue);
            mBtnCallDriver = (Button) findViewById(R.id.btnCallDriver);
            mLyCarDetails = (RelativeLayout) findViewById(R.id.lyCarDetails);
            mLyBottom = (RelativeLayout) findViewById(R.id.lyBottom);

            mMapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map_track_driver);
            // Map setup continues in onMapReady once the map is available.
            mMapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        // The my-location layer is turned on when either fine or coarse location permission has
        // been granted; with neither it stays off.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
            mGoogleMap.setMyLocationEnabled(true);
        }
        mGoogleMap.getUiSettings().setCompassEnabled(true);
        // All three markers start hidden at the same fixed placeholder position, so each exists
        // even when the trip lacks that point; only the pickup marker can be dragged.
        MarkerOptions fromOption = new MarkerOptions().draggable(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon3))
                .position(new LatLng(37.09024, -95.712891))
                .visible(false);
        MarkerOptions toOption = new MarkerOptions().draggable(false)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon2))
                .position(new LatLng(37.09024, -95.712891))
                .visible(false);
        MarkerOptions driverOption = new MarkerOptions().draggable(false)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon))
                .position(new LatLng(37.09024, -95.712891))
                .visible(false);
        LatLng fromPosition = null;
        LatLng toPosition = null;
        LatLng driverPosition = null;
        Trip trip = getTrip();
        if (trip.getFromLat() != null && trip.getFromLon() != null) {
            fromPosition = new LatLng(trip.getFromLat(), trip.getFromLon());
            fromOption.position(fromPosition)
                    .visible(true);
        }
        if (trip.getToLat() != null && trip.getToLon() != null) {
            toPosition = new LatLng(trip.getToLat(), trip.getToLon());
            toOption.position(toPosition)
                    .visible(true);
        }
        // A driver position is used only for an assigned status and only when both coordinates are
        // present.
        if (TripStatus.isAssigned(trip.getStatus())) {
            Driver driver = trip.getCurrentOrPreviousDriver();
            if (driver != null && driver.getLat() != null && driver.getLon() != null) {
                driverPosition = new LatLng(driver.getLat(), driver.getLon());
                driverOption.position(driverPosition)
                        .visible(true);
            }
        }

        // Markers are added whether visible or not, so later updates can reuse them without
        // creating any.
        mFromMarker = mGoogleMap.addMarker(fromOption);
        mFromMarker.setSnippet("From Address");
        mToMarker = mGoogleMap.addMarker(toOption);
        mToMarker.setSnippet("To Address");
        mDriverMarker = mGoogleMap.addMarker(driverOption);
        // With both endpoints the camera fits them, plus the driver if known, inside a 70 dp
        // margin converted to pixels.
        if (fromPosition != null && toPosition != null) {
            LatLngBounds.Builder bdb = new LatLngBounds.Builder();
            bdb.include(fromPosition);
            bdb.include(toPosition);
            if (driverPosition != null) {
                bdb.include(driverPosition);
            }
            int padding = (int) Utils.dp2Px(70, this);
            CameraUpdate move = CameraUpdateFactory.newLatLngBounds(bdb.build(), padding);
            mGoogleMap.moveCamera(move);
        } else if (fromPosition != null) {
            float zoom = Const.MAP_DEFAULT_ZOOM;
            CameraPosition cmp = mGoogleMap.getCameraPosition();
            if (cmp != null && cmp.zoom > 14) {
                zoom = cmp.zoom;
            }
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(fromPosition, zoom));
        }
    }

    @Override
    public void onBackPressed() {
        // Ignore back button
    }

    @Override
    protected void onTripDetailsChanged(Trip trip) {
        // The superclass runs first; the rest applies only once the map and its markers exist.
        super.onTripDetailsChanged(trip);
        if (mGoogleMap != null) {
            // A missing coordinate hides the marker rather than leaving it at its old position.
            if (trip.getFromLat() != null && trip.getFromLon() != null) {
                mFromMarker.setPosition(new LatLng(trip.getFromLat(), trip.getFromLon()));
                mFromMarker.setVisible(true);
                mFromMarker.setTitle(trip.getFromAddress());
            } else {
                mFromMarker.setVisible(false);
            }
            if (trip.getToLat() != null && trip.getToLon() != null) {
                mToMarker.setPosition(new LatLng(trip.getToLat(), trip.getToLon()));
                mToMarker.setVisible(true);
                mToMarker.setTitle(trip.getToAddress());
            } else {
                mToMarker.setVisible(false);
            }
            String statusMsg = null;
            Driver driver = trip.getCurrentOrPreviousDriver();
            boolean enabledCancelBtn = true;
            // Statuses with no case here, such as the cancelled ones, leave statusMsg null, so the
            // status text keeps its previous value and the cancel button stays enabled.
            switch (trip.getStatus()) {
                case TripStatus.Unknown:
                case TripStatus.Scheduling:
                case TripStatus.Dispatching:
                case TripStatus.Assigning:
                case TripStatus.Dispatch_Stopped:
                    statusMsg = "Finding a driver";
                    break;
                case TripStatus.Assigned:
                {
                    // The message names the driver by id, falling back to a generic text when the
                    // id is null or empty.
                    if (driver != null && !TextUtils.isEmpty(driver.getId())) {
                        statusMsg = "Waiting for " + driver.getId();
                    } else {
                        statusMsg = "Waiting for the Driver";
                    }
                    break;
                }
                case TripStatus.At_Passenger_location:
                {
                    statusMsg = "Driver is at your location.";
                    break;
                }
                case TripStatus.Not_Found_Passenger:
                    statusMsg = "No show.";
                    break;
                case TripStatus.Pickup_Passenger:
                case TripStatus.Completed_By_Driver:
                case TripStatus.Completed_By_Passenger:
                case TripStatus.Completed:
                    statusMsg = "Passenger has been picked up.";
                    // Once the passenger is picked up or the trip is complete, the cancel button
                    // is disabled.
                    enabledCancelBtn = false;
                    break;
            }

            if (mBtnCancelTrip != null) {
                mBtnCancelTrip.setEnabled(enabledCancelBtn);
            }

            String mapTitle = null;
            // settings may be null and is checked before each of its fields is read below.
            SettingsResponse settings = UserService.getInstance().getSettings();
            if (TripStatus.isAssigned(trip.getStatus()) && driver != null) {
                String avatarUrl = PlexussUtils.getDriverAvatarUrl(driver.getAvatar(), settings);
                // The avatar is loaded only for a non-empty URL; otherwise the image view keeps
                // what it showed.
                if (!TextUtils.isEmpty(avatarUrl)) {
                    // Load driver avatar
                    Glide.with(this)
                            .load(avatarUrl)
                            .into(mImgDriverAvatar);

                }

                if (driver.getLat() != null && driver.getLon() != null) {
                    mDriverMarker.setPosition(new LatLng(driver.getLat(), driver.getLon()));
                    mDriverMarker.setVisible(true);
                    // Update ETA on title
                    if (trip.getStatus() <= TripStatus.At_Passenger_location) {
                        Double fromLat = trip.getFromLat();
                        Double fromLon = trip.getFromLon();
                        if (fromLat != null && fromLon != null) {
                            // Calculate duration
                            double milesPerHour = 10;
                            // Speed defaults to 10 mph unless settings supply miles_per_hour.
                            if (settings != null && settings.miles_per_hour != null) {
                                milesPerHour = settings.miles_per_hour;
                            }
                            double distanceInMiles = GeoMath.distanceInMiles(
                                    driver.getLat(), driver.getLon(),
                                    fromLat, fromLon);
                            // Minutes are miles divided by mph times 60, rounded: 2.5 miles at 10
                            // mph gives 15 mins.
                            int mins = (int) Math.round(distanceInMiles / milesPerHour * 60);

                            // Display min 1 mins
                            if (trip.getStatus() != TripStatus.At_Passenger_location) {
                                // A driver still on the way never shows 0: 0.05 miles at 10 mph is
                                // 0.3, rounds to 0 and is raised to 1, while at the passenger's
                                // location 0 mins can show.
                                mins = Math.max(1, mins);
                            }
                            mapTitle = mins+" mins";
                        }
                    }
                }

                mTvDriverName.setText(driver.getName());
                // The trip's vehicle type is looked up by id in settings.vehicle_types, taking the
                // first match. It stays null when the trip has no type, settings are missing or
                // nothing matches.
                VehicleTypeResponse vehicleType = null;
                if (trip.getVehicleTypeId() != null && settings != null &&
                        settings.vehicle_types != null) {
                    for (VehicleTypeResponse response : settings.vehicle_types) {
                        if (response.id == trip.getVehicleTypeId().intValue()) {
                            vehicleType = response;
                            break;
                        }
                    }
                }
                String vehicleName = null;
                String vehiclePlate = null;
                // The name falls back from the driver's vehicle name to the type name, then to
                // "Any".
                if (!TextUtils.isEmpty(driver.getVehicleName())) {
                    vehicleName = driver.getVehicleName();
                } else if (vehicleType != null) {
                    vehicleName = vehicleType.name;
                } else {
                    vehicleName = "Any";
                }
                // The plate falls back to "N/A" only when a vehicle type was found; otherwise it
                // stays null and the plate view gets no text.
                if (!TextUtils.isEmpty(driver.getVehiclePlate())) {
                    vehiclePlate = driver.getVehiclePlate();
                } else if (vehicleType != null) {
                    vehiclePlate = "N/A";
                }

                mTvVehicleName.setText(vehicleName);
                mTvVehiclePlate.setText(vehiclePlate);
            }

            // Show ETA on map title
            if (mDriverMarker != null) {
                // mapTitle is null whenever no ETA was computed, which clears any previous title;
                // the info window is requested whatever the status.
                mDriverMarker.setTitle(mapTitle);
                mDriverMarker.showInfoWindow();
            }

            // Show Trip Price or fare
            if (trip.getPrice() != null) {
                // The final price wins over the estimate; with neither, the price text keeps its
                // previous value.
                mTvPriceValue.setText("$" + trip.getPrice());
            } else if (trip.getEstimatePrice() != null) {
                mTvPriceValue.setText("$" + trip.getEstimatePrice());
            }

            // Show status message
            if (mTvStatusMessage != null) {
                if (statusMsg != null) {
                    // Update total ETA to status message
                    if (mapTitle != null) {
                        // The ETA is appended, for example "Driver is at your location. (ETA 0
                        // mins)".
                        statusMsg += " (ETA "+mapTitle+")";
                    }
                    mTvStatusMessage.setText(statusMsg);
                }
            }

        }
    }

    public void btnCancel_Clicked(View view) {
        cancelTrip();
    }

    public void btnCallDriver_Clicked(View view) {
        // Any failure while building or starting the dial intent is caught and only printed.
        try {
            Trip trip = getTrip();
            // Only assigned trips offer a number; ACTION_DIAL opens the dialer with the number
            // filled in rather than placing the call.
            if (trip != null && TripStatus.isAssigned(trip.getStatus())) {
                Driver driver = trip.getCurrentOrPreviousDriver();
                if (driver != null) {
                    String phoneNumber = driver.getPhone();
                    if (TextUtils.isEmpty(phoneNumber)) {
                        // An empty or null phone number shows a toast instead.
                        Toast.makeText(this, "No number found", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        Uri phoneUri = Uri.parse("tel:" + phoneNumber);
                        if (phoneUri != null) {
                            callIntent.setData(phoneUri);
                            startActivity(callIntent);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void imgDriverAvatar_Clicked(View view) {
        // Before the map is ready a tap does nothing.
        if (mGoogleMap != null) {
            try {
                Trip trip = getTrip();
                if (trip != null) {
                    // Unlike the call button, no status check is made here.
                    Driver driver = trip.getCurrentOrPreviousDriver();
                    if (driver != null) {
                        if (driver.getLat() != null && driver.getLon() != null) {
                            // Same zoom rule as onMapReady: the current zoom is kept only when it
                            // is above 14.
                            float zoom = Const.MAP_DEFAULT_ZOOM;
                            CameraPosition cmp = mGoogleMap.getCameraPosition();
                            if (cmp != null && cmp.zoom > 14) {
                                zoom = cmp.zoom;
                            }
                            CameraUpdate move = CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(driver.getLat(), driver.getLon()), zoom);
                            mGoogleMap.animateCamera(move);
                        }
                    }
                }
            } catch (RealmException e) {
                // Realm errors are only printed, while any other exception is shown to the user as
                // a toast.
                e.printStackTrace();
            } catch (Exception e) {
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
