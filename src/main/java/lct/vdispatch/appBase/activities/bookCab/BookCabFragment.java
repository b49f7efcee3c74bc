/*
 * Drives the booking screen. It shows a map where the rider chooses a pickup and a destination,
 * sees a fare estimate for the selected vehicle type and nearby drivers, and then hands the trip
 * to SubmitTripActivity. Places arrive either from PlacePickerActivity through onActivityResult or
 * from a map tap that is reverse-geocoded into a set-address box. Both paths end in setFromPlace
 * or setToPlace, which refresh the views and restart the estimate. Booking state lives in mData,
 * which is saved in the instance state bundle, while the map, markers and the latest background
 * task of each kind are held in fields. Three AsyncTask subclasses do the slow work on their own
 * threads and write back to fields and views in onPostExecute. A driver-and-settings update starts
 * on resume and reschedules itself through mHandler while the fragment stays resumed.
 */
package lct.vdispatch.appBase.activities.bookCab;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.placePicker.PlacePickerActivity;
import lct.vdispatch.appBase.activities.submitTrip.SubmitTripActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DriverResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;
import lct.vdispatch.appBase.commonFragments.LocationConsumerFragment;
import lct.vdispatch.appBase.gcm.GcmHelper;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.models.PlaceInfo;
import lct.vdispatch.appBase.utils.Const;
import lct.vdispatch.appBase.utils.ItemClickSupport;
import lct.vdispatch.appBase.utils.KeyboardUtils;
import lct.vdispatch.appBase.utils.Utils;

import retrofit2.Response;

public class BookCabFragment extends LocationConsumerFragment implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMapClickListener {
    /**
     * Request codes that tell onActivityResult whether a picked place is the pickup or the
     * destination.
     */
    private static final int REQUEST_CHOOSE_FROM_ADDRESS = 1001;
    private static final int REQUEST_CHOOSE_TO_ADDRESS = 1002;
    /**
     * Posts the delayed address-box close and the next driver update onto the thread that created
     * the fragment, where views may be touched.
     */
    private final Handler mHandler = new Handler();
    /**
     * Booking state passed to SubmitTripActivity. It is saved under "data" in onSaveInstanceState
     * and restored or created in onCreateView.
     */
    private BookCabSessionData mData;
    private View mLyRideInfo;
    private TextView mTvFromText;
    private TextView mTvToText;
    private ImageView mImgSubmit;
    private ImageView mImgRefreshEstimatePrice;
    private RecyclerView mVehicleTypesRecyclerView;
    private VehicleTypesAdapter mVehicleTypeAdapter;
    private TextView mTvEstimateFare;
    private RelativeLayout mLyEstimateFare;
    private ProgressBar mPgbEstimatePrice;
    private View mLySetAddressBox;
    private Button mBtnSetFromAddress;
    private Button mBtnSetToAddress;
    private Button mBtnCancelSetAddress;
    private TextView mTvSetAddressQuestion;
    private TextView mTvSetAddressValue;
    private ImageView mImgClearFrom;
    private ImageView mImgClearTo;
    

    private GoogleMap mGoogleMap;
    /**
     * Set once the camera has been moved to the user's position or to chosen addresses, so later
     * location fixes in onLocationChanged no longer move it.
     */
    private boolean mMovedMapToMyLocation;
    private Marker mFromMarker;
    private Marker mToMarker;
    /**
     * Pin shown where the map was tapped. It is hidden rather than removed when the set-address
     * box closes, and it is reused for the next tap.
     */
    private Marker mSetAddressMarker;
    private View mLyFrom;
    private View mLyTo;

    /**
     * Latest background task of each kind. A new estimate or lookup cancels the previous one, and
     * a cancelled AsyncTask skips onPostExecute, so a stale result does not reach the views.
     */
    private GetPlaceForSetAddressBoxAsyncTask mLastGetPlaceForSetAddressBoxAsyncTask;
    private EstimateAsyncTask mLastEstimateAsyncTask;
    private AppUpdateAsyncTask mLastAppUpdateAsyncTask;
    /**
     * Driver markers keyed by driver id, so each update can move, add or drop single markers
     * instead of redrawing them all.
     */
    private HashMap<String, Marker> mNearDriverMarkers;
    private ArrayList<DriverResponse> mNearDrivers;
    /**
     * Place found for the tapped point. It is null while the lookup runs, which keeps the set
     * buttons from reusing an older place.
     */
    private PlaceInfo mSetAddressBoxPlaceInfo;
    /**
     * Set when a place is picked before the map exists, so onMapReady fits the camera to the
     * addresses instead of the user's location.
     */
    private boolean mWillAdjustMapToAddresses;
    /**
     * Estimate results keyed by vehicle type id. Null means there is no usable answer (not
     * started, running, failed or cleared); an empty array means the server answered with no
     * results, which startSubmit reports as no drivers found.
     */
    private SparseArray<TripEstimateResponseModel.EstimateResult> mEstimateResults;
    /**
     * True after an estimate request failed or returned a code other than 1. It shows the refresh
     * icon and lets a tap on the fare retry.
     */
    private boolean mIsEstimateError;

    /**
     * Runs each command on a new thread, so lookups, estimates and updates run side by side
     * instead of queueing on the single serial executor that AsyncTask.execute uses by default.
     */
    private Executor mLongRunningExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            if (command != null) {
                new Thread(command).start();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The view the base class returns is not used; this fragment inflates its own layout
    	// below.
    	super.onCreateView(inflater, container, savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View view = inflater.inflate(R.layout.fragment_book_cab, container, false);
        Typeface openSansBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Bold_2.ttf");

        mLyRideInfo = view.findViewById(R.id.lyRideInfo);

        mImgClearFrom = (ImageView) view.findViewById(R.id.imgClearFrom);
        mImgClearTo = (ImageView) view.findViewById(R.id.imgClearTo);
        mPgbEstimatePrice = (ProgressBar) view.findViewById(R.id.pgbEstimatePrice);
        mLyEstimateFare = (RelativeLayout) view.findViewById(R.id.lyPrice);

        mLySetAddressBox = view.findViewById(R.id.lySetAddressBox);
        mBtnSetFromAddress = (Button) view.findViewById(R.id.btnSetFromAddress);
        mBtnSetToAddress = (Button) view.findViewById(R.id.btnSetToAddress);
        mBtnCancelSetAddress = (Button) view.findViewById(R.id.btnCancelSetAddress);
        mTvSetAddressQuestion = (TextView) view.findViewById(R.id.tvSetAddressQuestion);
        mTvSetAddressValue = (TextView) view.findViewById(R.id.tvSetAddressValue);

        mTvEstimateFare = (TextView) view.findViewById(R.id.tvEstimateFare);
        mTvEstimateFare.setTypeface(openSansBold);
        mImgRefreshEstimatePrice = (ImageView) view.findViewById(R.id.imgRefreshEstimatePrice);

        mLyFrom = view.findViewById(R.id.lyFrom);
        mLyTo = view.findViewById(R.id.lyTo);
        
        mTvFromText = (TextView) view.findViewById(R.id.tvFromText);
        mTvToText = (TextView) view.findViewById(R.id.tvToText);
        mImgSubmit = (ImageView) view.findViewById(R.id.imgSubmit);

        // Progress and refresh icons start hidden; updateEstimatePriceToViews and the estimate
        // task toggle them later.
        mPgbEstimatePrice.setVisibility(View.GONE);
        mImgRefreshEstimatePrice.setVisibility(View.GONE);

        mVehicleTypesRecyclerView = (RecyclerView) view.findViewById(R.id.vehicleTypesRecyclerView);
        mVehicleTypeAdapter = new VehicleTypesAdapter(getActivity());
        mVehicleTypesRecyclerView.setAdapter(mVehicleTypeAdapter);

        // Choosing a vehicle type sends no new request: the price is read from the results already
        // held for every type.
        ItemClickSupport.addTo(mVehicleTypesRecyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                mVehicleTypeAdapter.setSelectedPosition(position);
                updateEstimateValueForSelectedVehicle();
                updateEstimatePriceToViews();
            }
        });

        mImgClearFrom.setOnClickListener(this);
        mImgClearTo.setOnClickListener(this);
        mTvFromText.setOnClickListener(this);
        mTvToText.setOnClickListener(this);
        mBtnCancelSetAddress.setOnClickListener(this);
        mBtnSetFromAddress.setOnClickListener(this);
        mBtnSetToAddress.setOnClickListener(this);
        mImgSubmit.setOnClickListener(this);
        mTvEstimateFare.setOnClickListener(this);
        mImgRefreshEstimatePrice.setOnClickListener(this);

        // Called with null before the map exists, so it only hides the box and its buttons and
        // does not touch mGoogleMap.
        initializeSetAddressBox(null);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // Reset for the new map, so the camera is moved once more when the map or the first
        // location fix arrives.
        mMovedMapToMyLocation = false;
        // onMapReady runs later, so the updates below must work with mGoogleMap still null;
        // markers are drawn once the map is ready.
        mapFragment.getMapAsync(this);

        // mData keeps its value in the field when this fragment instance only recreates its view;
        // a bundle, when present, replaces it.
        if (savedInstanceState != null) {
            mData = (BookCabSessionData) savedInstanceState.getSerializable("data");
        }
        if (mData != null) {
            // A trip was submitted and the view was rebuilt, so both places are cleared and the
            // flag is reset. onStart then finds the flag false and does nothing more.
            if (mData.bookcab_fragment_submitted) {
                mData.bookcab_fragment_submitted = false;
                setFromPlace(null);
                setToPlace(null);
            } else {
                updateFromPlaceToViews();
                updateToPlaceToViews();
                updateEstimatePriceToViews();
            }
        } else {
            mData = new BookCabSessionData();
        }
        // Restarts an estimate for a restored pair of places that has no price, for example when
        // the screen was saved while the request was still running.
        if (mData.estimatePrice == null && mData.fromPlace != null && mData.toPlace != null) {
            startEstimatePrice();
        }
        
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole session, including places and estimate, is stored as one Serializable.
        outState.putSerializable("data", mData);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Returning from a submitted trip keeps the pickup and clears only the destination, which
        // also resets the estimate.
        if (mData.bookcab_fragment_submitted) {
            mData.bookcab_fragment_submitted = false;
            setToPlace(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardUtils.hideKeyboard(getActivity());
        // Not forced, so a driver update still running from before is left to finish instead of
        // being restarted.
        startAppUpdateAsyncTask(false);
    }

    @Override
    public void onPause() {
        // Cancelling here stops the update loop: a cancelled task skips onPostExecute and so
        // schedules no next run. A run posted earlier still fires, but startAppUpdateAsyncTask
        // starts nothing while the fragment is not resumed.
        stopAppUpdateAsyncTask();
        super.onPause();
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onDestroyView() {
        if (mVehicleTypesRecyclerView != null) {
            // Removes the item-click support added to this recycler view in onCreateView, since
            // the view is going away.
            ItemClickSupport.removeFrom(mVehicleTypesRecyclerView);
        }
        stopAppUpdateAsyncTask();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        stopAppUpdateAsyncTask();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves both places unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CHOOSE_FROM_ADDRESS:
                    setFromPlace(PlacePickerActivity.getPlace(data));
                    // Without a map, the camera move is deferred to onMapReady through
                    // mWillAdjustMapToAddresses.
                    if (mGoogleMap != null) {
                        AdjustViewPortOfMapViewToAddresses();
                    } else {
                        mWillAdjustMapToAddresses = true;
                    }
                    break;
                case REQUEST_CHOOSE_TO_ADDRESS:
                    setToPlace(PlacePickerActivity.getPlace(data));
                    if (mGoogleMap != null) {
                        AdjustViewPortOfMapViewToAddresses();
                    } else {
                        mWillAdjustMapToAddresses = true;
                    }
                    break;
            }
        }
    }

    /**
     * Frames the chosen places. With both set, the camera jumps to a box around them with 70 dp
     * padding; with one set, it animates to that point at the current zoom; with none set, nothing
     * happens.
     */
    private void AdjustViewPortOfMapViewToAddresses() {
        if (mGoogleMap != null) {
            LatLng fromLatLng = null;
            LatLng toLatLng = null;
            if (mData.fromPlace != null) {
                fromLatLng = new LatLng(mData.fromPlace.lat, mData.fromPlace.lon);
            }
            if (mData.toPlace != null) {
                toLatLng = new LatLng(mData.toPlace.lat, mData.toPlace.lon);
            }
            if (fromLatLng != null || toLatLng != null) {
                if (fromLatLng != null && toLatLng != null) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(fromLatLng);
                    builder.include(toLatLng);
                    int padding = (int) Utils.dp2Px(70, getActivity());
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                    mGoogleMap.moveCamera(cameraUpdate);
                } else {
                    float zoom = Const.MAP_DEFAULT_ZOOM;
                    CameraPosition pos = mGoogleMap.getCameraPosition();
                    // A missing camera position or a zoom of 0 falls back to
                    // Const.MAP_DEFAULT_ZOOM; a current zoom of 15, for example, stays 15.
                    if (pos != null && pos.zoom > 0) {
                        zoom = pos.zoom;
                    }
                    if (fromLatLng != null) {
                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(fromLatLng, zoom));
                    } else {
                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(toLatLng, zoom));
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.imgSubmit) {
            startSubmit();
        } else if (viewId == R.id.imgClearFrom) {
            setFromPlace(null);
        } else if (viewId == R.id.imgClearTo) {
            setToPlace(null);
        } else if (viewId == R.id.btnSetFromAddress) {
            // Until the tapped point's address arrives, mSetAddressBoxPlaceInfo is null and only
            // the box is closed; the set buttons are hidden then anyway.
            if (mSetAddressBoxPlaceInfo != null) {
                setFromPlace(mSetAddressBoxPlaceInfo);
            }
            initializeSetAddressBox(null);
        } else if (viewId == R.id.btnSetToAddress) {
            if (mSetAddressBoxPlaceInfo != null) {
                setToPlace(mSetAddressBoxPlaceInfo);
            }
            initializeSetAddressBox(null);
        } else if (viewId == R.id.btnCancelSetAddress) {
            initializeSetAddressBox(null);
        } else if (viewId == R.id.tvFromText) {
            startPlacePicker(REQUEST_CHOOSE_FROM_ADDRESS);
        } else if (viewId == R.id.tvToText) {
            startPlacePicker(REQUEST_CHOOSE_TO_ADDRESS);
        } else if (viewId == R.id.tvEstimateFare || viewId == R.id.imgRefreshEstimatePrice) {
            if (mIsEstimateError) {
                if (mLastEstimateAsyncTask == null && mData.fromPlace != null && mData.toPlace != null) {
                    startEstimatePrice();
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        // A set-address pin from an earlier map is removed and nulled, so the next tap adds a new
        // pin on this map.
        if (mSetAddressMarker != null) {
            mSetAddressMarker.remove();
            mSetAddressMarker = null;
        }
        // Place and driver markers of an earlier map are dropped the same way and, like places
        // restored or picked before this map was ready, drawn on this map below.
        if (mFromMarker != null) {
            mFromMarker.remove();
            mFromMarker = null;
        }
        if (mToMarker != null) {
            mToMarker.remove();
            mToMarker = null;
        }
        if (mNearDriverMarkers != null) {
            for (Marker m : mNearDriverMarkers.values()) {
                m.remove();
            }
            mNearDriverMarkers = null;
        }

        // The my-location layer is enabled only when either location permission is granted;
        // otherwise the map runs without the user's position dot.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleMap.setMyLocationEnabled(true);
        }
        mGoogleMap.getUiSettings().setCompassEnabled(true);
        mGoogleMap.setOnMapClickListener(this);
        // Draws places and drivers that were set before the map existed, now that markers can be
        // created.
        updateFromPlaceToViews();
        updateToPlaceToViews();
        updateNearDriversToViews();

        // Chosen addresses take priority over the user's position. Either way, the flag stops
        // later location fixes from moving the camera.
        if (mWillAdjustMapToAddresses) {
            mWillAdjustMapToAddresses = false;
            mMovedMapToMyLocation = true;
            AdjustViewPortOfMapViewToAddresses();
        } else {
            // When there is no fix yet, onLocationChanged moves the camera on the first fix
            // instead.
            Location loc = getCurrentLocation();
            if (loc != null) {
                mMovedMapToMyLocation = true;
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), Const.MAP_DEFAULT_ZOOM));
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (mGoogleMap != null) {
            if (latLng == null) {
                // A null point only closes the box.
                initializeSetAddressBox(null);
            } else {
                // Centers the map on the tap and opens the box, which starts the address lookup
                // for that point.
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                initializeSetAddressBox(latLng);
            }
        }
    }

    @Override
    protected void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // Acts only on the first fix after the map is ready and before the camera has moved. It
        // centers the map there and forces a driver update right away.
        if (!mMovedMapToMyLocation && mGoogleMap != null && location != null) {
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), Const.MAP_DEFAULT_ZOOM));
            mMovedMapToMyLocation = true;
            startAppUpdateAsyncTask(true);
        }
    }

    private void startSubmit() {
        if (mData != null) {
            // Only the pickup is required. A trip without a destination is submitted without an
            // estimate, because startEstimatePrice then leaves mEstimateResults null.
            if (mData.fromPlace == null) {
                Toast.makeText(getActivity(), "Please select Pickup location.", Toast.LENGTH_SHORT).show();
            } else if (mData.estimatePrice == null && mEstimateResults != null) {
                if (mEstimateResults.size() > 0) {
                    Toast.makeText(getActivity(), "Please select other vehicle type.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Can not find drivers for this trip", Toast.LENGTH_SHORT).show();
                }
            } else {
                // The selected type is copied into mData just before submitting, so it travels
                // with the session passed to SubmitTripActivity.
                mData.vehicleType = mVehicleTypeAdapter.getSelectedVehicleType();
                Intent intent = SubmitTripActivity.createIntent(getActivity(), mData);
                startActivity(intent);
                // Read by onStart or onCreateView when the user comes back, which then clears the
                // destination or both places.
                mData.bookcab_fragment_submitted = true;
            }
        }
    }

    private void startPlacePicker(int requestCode) {
        try {
            Intent intent = new Intent(getActivity(), PlacePickerActivity.class);
            // Results come back through onActivityResult with the same request code.
            startActivityForResult(intent, requestCode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Start AsyncTask estimate trip
     */
    private void startEstimatePrice() {
        // Cancelling the older request keeps its late answer from overwriting the results for the
        // new places.
        if (mLastEstimateAsyncTask != null) {
            mLastEstimateAsyncTask.cancel(true);
            mLastEstimateAsyncTask = null;
        }
        // Both places are needed. Otherwise every estimate state is cleared and the fare label
        // shows its plain text.
        if (mData != null && mData.fromPlace != null && mData.toPlace != null) {
            Principal principal = UserService.getInstance().getCurrentPrincipal(getActivity());
            PlaceInfo fromPlace = mData.fromPlace;
            PlaceInfo toPlace = mData.toPlace;

            TripEstimateRequestModel requestModel = new TripEstimateRequestModel();
            //update common properties
            requestModel.init(getActivity());
            //update properties of trip.
            requestModel.from_address = fromPlace.address;
            requestModel.from_lat = fromPlace.lat;
            requestModel.from_lon = fromPlace.lon;
            requestModel.to_address = toPlace.address;
            requestModel.to_lat = toPlace.lat;
            requestModel.to_lon = toPlace.lon;
            // Asks for a price for every type in the adapter, so switching types later needs no
            // new request.
            requestModel.vehicle_type_ids = mVehicleTypeAdapter.getVehicleTypeIds();


            // executeOnExecutor calls onPreExecute on this thread first, which clears the old
            // estimate and shows the progress bar before the request goes out.
            mLastEstimateAsyncTask = new EstimateAsyncTask();
            mLastEstimateAsyncTask.executeOnExecutor(mLongRunningExecutor, principal, requestModel);
        } else {
            if (mData != null) {
                mData.estimatePrice = null;
            }
            mEstimateResults = null;
            mIsEstimateError = false;
            updateEstimatePriceToViews();
        }
    }

    /**
     * Sets the destination, or clears it when given null. The old price is cleared and shown
     * before the new estimate starts, and any open set-address box is closed along with its
     * lookup.
     */
    private void setToPlace(PlaceInfo place) {
        mData.toPlace = place;
        mData.estimatePrice = null;
        updateToPlaceToViews();
        updateEstimatePriceToViews();
        initializeSetAddressBox(null);
        startEstimatePrice();
    }

    /**
     * Same steps as setToPlace, for the pickup.
     */
    private void setFromPlace(PlaceInfo place) {
        mData.fromPlace = place;
        mData.estimatePrice = null;
        updateFromPlaceToViews();
        updateEstimatePriceToViews();
        initializeSetAddressBox(null);
        startEstimatePrice();
    }

    /**
     * Null removes every driver marker; a list is matched against the existing markers by driver
     * id.
     */
    private void setNearDrivers(ArrayList<DriverResponse> drivers) {
        mNearDrivers = drivers;
        updateNearDriversToViews();
    }

    /**
     * Updates values of mData.fromPlace to Views (from markers on map, TextView tvFromText)
     */
    private void updateFromPlaceToViews() {
        // The views are null until onCreateView has found them, so calls made earlier change
        // nothing.
        if (mTvFromText != null) {
            if (mData != null && mData.fromPlace != null) {
                mTvFromText.setText(mData.fromPlace.address);
                // The text is set even before the map exists; the marker is created on the first
                // update after onMapReady.
                if (mGoogleMap != null) {
                    LatLng latLng = new LatLng(mData.fromPlace.lat, mData.fromPlace.lon);
                    if (mFromMarker == null) {
                        MarkerOptions options = new MarkerOptions().position(latLng).draggable(true).icon(
                                BitmapDescriptorFactory.fromResource(R.drawable.location_icon3));
                        mFromMarker = mGoogleMap.addMarker(options);
                    } else {
                        mFromMarker.setPosition(latLng);
                        mFromMarker.setVisible(true);
                    }
                }
            } else {
                // The marker is hidden, not removed, and is moved and shown again for the next
                // pickup.
                mTvFromText.setText(null);
                if (mFromMarker != null) {
                    mFromMarker.setVisible(false);
                }
            }
        }
    }

    /**
     * Updates values of mData.toPlace to Views (from markers on map and TextView tvToText)
     */
    private void updateToPlaceToViews() {
        if (mTvToText != null) {
            if (mData != null && mData.toPlace != null) {
                mTvToText.setText(mData.toPlace.address);
                // As for the pickup, the destination marker is created only once a map exists, and
                // it is hidden rather than removed when cleared.
                if (mGoogleMap != null) {
                    LatLng latLng = new LatLng(mData.toPlace.lat, mData.toPlace.lon);
                    if (mToMarker == null) {
                        MarkerOptions options = new MarkerOptions().position(latLng).draggable(true).icon(
                                BitmapDescriptorFactory.fromResource(R.drawable.location_icon2));
                        mToMarker = mGoogleMap.addMarker(options);
                    } else {
                        mToMarker.setPosition(latLng);
                        mToMarker.setVisible(true);
                    }
                }
            } else {
                mTvToText.setText(null);
                if (mToMarker != null) {
                    mToMarker.setVisible(false);
                }
            }
        }
    }

    /**
     * assigned estimate value to current data.
     */
    private void updateEstimateValueForSelectedVehicle() {
        // Reads the price of the selected vehicle type from the held results. It stays null with
        // no results, no selected type or no entry for that type. For example, results for type
        // ids 1 and 3 with type 2 selected give null, which the fare label shows as "so far" and
        // startSubmit rejects.
        if (mData != null) {
            Double price = null;
            if (mVehicleTypeAdapter != null && mEstimateResults != null) {
                VehicleTypeResponse vehicleType = mVehicleTypeAdapter.getSelectedVehicleType();
                if (vehicleType != null) {
                    TripEstimateResponseModel.EstimateResult estimateResult = mEstimateResults.get(vehicleType.id);
                    if (estimateResult != null) {
                        price = estimateResult.price;
                    }
                }
            }

            // Always overwritten, so a price from a previously selected type does not linger.
            mData.estimatePrice = price;
        }

    }

    /**
     * Updates value of mData.estimatePrice to Views (progressbar, tvEstimateFare)
     */
    private void updateEstimatePriceToViews() {
        // Both icons are hidden first, so only the refresh icon after an error is shown again
        // here; the estimate task shows the progress bar itself.
        if (mTvEstimateFare != null && mData != null) {
            mImgRefreshEstimatePrice.setVisibility(View.GONE);
            mPgbEstimatePrice.setVisibility(View.GONE);
            // A missing price has three texts: an error with the refresh icon, results without
            // this type ("so far"), or no results at all. A price of 12.5 shows as "Estimate Fare:
            // $12.5".
            if (mData.estimatePrice == null) {
                if (mIsEstimateError) {
                    mTvEstimateFare.setText("Estimate Fare");
                    mImgRefreshEstimatePrice.setVisibility(View.VISIBLE);
                } else {
                    if (mEstimateResults != null) {
                        mTvEstimateFare.setText("Estimate Fare: so far");
                    } else {
                        mTvEstimateFare.setText("Estimate Fare");
                    }
                }
            } else {
                mTvEstimateFare.setText("Estimate Fare: $" + mData.estimatePrice);
            }
        }
    }

    /**
     * Updates mSetAddressBox when user add marker, base on mSetAddressMarker
     */
    private void initializeSetAddressBox(final LatLng latLng) {
        // A lookup for an earlier tap is cancelled, so its address cannot fill the box for the new
        // point and its delayed close does nothing.
        if (mLastGetPlaceForSetAddressBoxAsyncTask != null) {
            mLastGetPlaceForSetAddressBoxAsyncTask.cancel(true);
            mLastGetPlaceForSetAddressBoxAsyncTask = null;
        }

        // The set buttons stay hidden until the lookup delivers an address.
        mBtnSetFromAddress.setVisibility(View.INVISIBLE);
        mBtnSetToAddress.setVisibility(View.INVISIBLE);
        mBtnCancelSetAddress.setVisibility(View.INVISIBLE);
        // A non-null point needs the map, because it adds or moves the pin; it is passed only from
        // onMapClick, after mGoogleMap has been checked.
        if (latLng != null) {
            mTvSetAddressValue.setText("Loading ...");
            mLySetAddressBox.setVisibility(View.VISIBLE);
            if (mSetAddressMarker == null) {
                //Add new marker for user
                MarkerOptions options = new MarkerOptions().position(latLng).
                        draggable(true).
                        icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
                mSetAddressMarker = mGoogleMap.addMarker(options);
            } else {
                mSetAddressMarker.setPosition(latLng);
                mSetAddressMarker.setVisible(true);
            }
            mSetAddressBoxPlaceInfo = null;
            mLastGetPlaceForSetAddressBoxAsyncTask = new GetPlaceForSetAddressBoxAsyncTask();
            mLastGetPlaceForSetAddressBoxAsyncTask.executeOnExecutor(mLongRunningExecutor, latLng);
        } else {
            // Null closes the box and hides the pin, keeping the marker for reuse.
            mLySetAddressBox.setVisibility(View.INVISIBLE);
            if (mSetAddressMarker != null) {
                mSetAddressMarker.setVisible(false);
            }
        }
    }

    /**
     * Updates markers of mNearDriverMarkers to map when AppUpdate
     */
    private void updateNearDriversToViews() {
        // Without a map nothing changes; onMapReady calls this again to draw the current list.
        if (mGoogleMap != null) {
            if (mNearDrivers == null) {
                if (mNearDriverMarkers != null) {
                    for (Marker m : mNearDriverMarkers.values()) {
                        m.remove();
                    }
                    mNearDriverMarkers = null;
                }
            } else {
                if (mNearDriverMarkers == null) {
                    mNearDriverMarkers = new HashMap<>();
                }
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.location_icon);
                HashSet<String> allIds = new HashSet<>();
                // duyet danh drivers de update markers
                for (DriverResponse car : mNearDrivers) {
                    // Every listed id is kept, and markers whose ids are missing from the new list
                    // are removed below. For example, markers for a and b with drivers b and c
                    // move b, add c and remove a.
                    allIds.add(car.id);
                    Marker marker = mNearDriverMarkers.get(car.id);
                    if (marker == null) {
                        MarkerOptions options = new MarkerOptions().position(new LatLng(car.lat, car.lon)).icon(icon);
                        marker = mGoogleMap.addMarker(options);
                        mNearDriverMarkers.put(car.id, marker);
                    } else {
                        marker.setPosition(new LatLng(car.lat, car.lon));
                    }
                }
                //xoa moi markers ko co
                for (String id : new ArrayList<String>(mNearDriverMarkers.keySet())) {
                    if (!allIds.contains(id)) {
                        Marker marker = mNearDriverMarkers.remove(id);
                        marker.remove();
                    }
                }
            }
        }
    }

    /**
     * Starts request list of drivers and show the to views
     *
     * @param force true to start request anyway
     */
    private void startAppUpdateAsyncTask(boolean force) {
        // A forced call cancels and replaces any earlier task. An unforced call returns while a
        // task is pending or running, so onResume does not start a second loop beside it.
        if (mLastAppUpdateAsyncTask != null) {
            if (force) {
                mLastAppUpdateAsyncTask.cancel(true);
                mLastAppUpdateAsyncTask = null;
            } else if (mLastAppUpdateAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                return;
            }
        }
        // Starts only while resumed, so timer runs posted before a pause start nothing.
        if (mLastAppUpdateAsyncTask == null && isResumed()) {
            mLastAppUpdateAsyncTask = new AppUpdateAsyncTask();
            mLastAppUpdateAsyncTask.executeOnExecutor(mLongRunningExecutor);
        }
    }

    /**
     * Stops AsyncTask of requesting list of drivers
     */
    private void stopAppUpdateAsyncTask() {
        // Cancelling a running task also prevents its onPostExecute, and with it the next
        // scheduled run.
        if (mLastAppUpdateAsyncTask != null) {
            mLastAppUpdateAsyncTask.cancel(true);
            mLastAppUpdateAsyncTask = null;
        }
    }

    /**
     * Looks up the address of a tapped map location and shows it in the set-address box
     */
    class GetPlaceForSetAddressBoxAsyncTask extends AsyncTask<LatLng, Void, PlaceInfo> {
    	
        @Override
        protected PlaceInfo doInBackground(LatLng... params) {
            PlaceInfo result = null;
            try {
                Geocoder coder = new Geocoder(App.getAppContext());
                // The lookup is skipped once the fragment is detached from its activity.
                if (params != null && params.length >= 1 && getActivity() != null) {
                    LatLng location = params[0];
                    // Asks for at most one address for the tapped point.
                    List<Address> addresses = coder.getFromLocation(location.latitude, location.longitude, 1);
                    
                    if (addresses != null && addresses.size() != 0) {
                        Address address = addresses.get(0);
                        if (address != null) {
                            result = new PlaceInfo();
                            // A place is kept only when updateFromAddress accepts the address. It
                            // gets the tapped coordinates, not the address's own.
                            if (result.updateFromAddress(address)) {
                                result.lat = location.latitude;
                                result.lon = location.longitude;
                            } else {
                                result = null;
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                // Any error ends with a null result, which leads to the not-found message.
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(PlaceInfo aPlaceInfo) {
            if (aPlaceInfo == null) {
                //displays message when don't found address of location
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // isCancelled here belongs to the enclosing lookup task, so a newer tap,
                        // which cancels that task, keeps this delayed run from closing the new
                        // box.
                        if (!isCancelled()) {
                            try {
                                initializeSetAddressBox(null);
                                Toast.makeText(getActivity(), "Can not found address", Toast.LENGTH_SHORT).show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }, 500);
            } else {
                // The box may have been closed meanwhile; the address is then dropped and the set
                // buttons stay hidden.
                if (mLySetAddressBox.getVisibility() == View.VISIBLE) {
                    mTvSetAddressValue.setText(aPlaceInfo.address);
                    mBtnCancelSetAddress.setVisibility(View.VISIBLE);
                    mBtnSetFromAddress.setVisibility(View.VISIBLE);
                    mBtnSetToAddress.setVisibility(View.VISIBLE);
                    mSetAddressBoxPlaceInfo = aPlaceInfo;
                }
            }
            // AsyncTask calls onPostExecute only for tasks that were not cancelled. This finished
            // task clears the field only if no newer lookup has replaced it. A task that found no
            // address stays in the field, so a newer tap still cancels its delayed close.
            if (aPlaceInfo != null && mLastGetPlaceForSetAddressBoxAsyncTask == this) {
                mLastGetPlaceForSetAddressBoxAsyncTask = null;
            }
        }
    }

    /**
     * Requests fare estimates of the trip for each vehicle type
     */
    class EstimateAsyncTask extends AsyncTask<Object, Void, TripEstimateResponseModel> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the calling thread before the request, so the stale price, results and error
            // flag are gone before the progress bar appears.
            mData.estimatePrice = null;
            mEstimateResults = null;
            mIsEstimateError = false;
            mPgbEstimatePrice.setVisibility(View.VISIBLE);
            mImgRefreshEstimatePrice.setVisibility(View.INVISIBLE);
            mTvEstimateFare.setText("Estimate Fare: ");
        }

        @Override
        protected TripEstimateResponseModel doInBackground(Object... params) {
            TripEstimateResponseModel responseModel = null;
            if (params != null && params.length >= 2) {
                try {
                    // Parameters are positional: the principal first and the request model second,
                    // as passed by startEstimatePrice.
                    Principal principal = (Principal) params[0];
                    TripEstimateRequestModel requestModel = (TripEstimateRequestModel) params[1];
                    // A synchronous Retrofit call on this task's own thread. An exception, or a
                    // non-2xx response whose body() is null, leaves responseModel null.
                    Response<TripEstimateResponseModel> result = PlexsussServiceFactory.create(principal).tripEstimate(requestModel).execute();
                    if (result != null) {
                        responseModel = result.body();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return responseModel;
        }

        @Override
        protected void onPostExecute(TripEstimateResponseModel responseModel) {
            if (mPgbEstimatePrice != null) {
                mPgbEstimatePrice.setVisibility(View.INVISIBLE);
            }
            // A missing answer or a code other than 1 counts as an error, shown with the refresh
            // icon.
            if (responseModel == null || responseModel.code != 1) {
                mIsEstimateError = true; 
            }
            if (mIsEstimateError) {
                mEstimateResults = null;
            } else {
                // A later result with the same vehicle type id replaces an earlier one.
                mEstimateResults = new SparseArray<>();
                if (responseModel.results != null) {
                    for (TripEstimateResponseModel.EstimateResult result : responseModel.results) {
                        mEstimateResults.put(result.vehicle_type_id, result);
                    }
                }
            }
            // The selected type's price is taken and shown at once; choosing another type later
            // repeats these two steps.
            updateEstimateValueForSelectedVehicle();
            updateEstimatePriceToViews();
            // A task replaced by a newer one leaves the newer task in the field.
            if (mLastEstimateAsyncTask == this) {
                mLastEstimateAsyncTask = null;
            }
        }
    }

    /**
     * Periodically fetches nearby drivers and settings from the server
     */
    class AppUpdateAsyncTask extends AsyncTask<Void, Void, AppUpdateResponseModel> {
        @Override
        protected AppUpdateResponseModel doInBackground(Void... params) {
            AppUpdateResponseModel responseModel = null;
            //Check authentication
            try {
                Context context = App.getAppContext();
                Principal principal = UserService.getInstance().getCurrentPrincipal(context);
                // Without an access token no request is made. The null result skips drivers and
                // settings, but the next run is still scheduled while the fragment is resumed.
                if (principal.access_token == null) {
                    return null;
                }

                AppUpdateRequestModel requestModel = new AppUpdateRequestModel();
                requestModel.init(context);
                // The selected vehicle type, when there is one, is sent with the request.
                VehicleTypeResponse vehicleType = mVehicleTypeAdapter.getSelectedVehicleType(); 
                if (vehicleType != null) {
                    requestModel.vehicle_type_id = vehicleType.id;
                }
                // A task cancelled while preparing stops before the network call.
                if (isCancelled()) {
                    return null;
                }
                //call webservice to get nearby drivers and settings
                Response<AppUpdateResponseModel> response = PlexsussServiceFactory.create(principal).appUpdate(requestModel).execute();
                if (response != null) {
                    responseModel = response.body();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return responseModel;
        }

        @Override
        protected void onPostExecute(AppUpdateResponseModel responseModel) {
            // update UI; markers of drivers
            if (responseModel != null && responseModel.code == 1) {
                // Drivers are replaced only on code 1, while the settings below are applied from
                // any response that carries them.
                setNearDrivers(responseModel.drivers);
            }
            if (responseModel != null) {
                if (responseModel.settings != null) {
                    String tokenExpired = responseModel.settings.device_push_token_expired;
                    if (!TextUtils.isEmpty(tokenExpired)) {
                        // When the server names an expired push token equal to this device's
                        // current token, push registration runs again with its second argument
                        // true.
                        String token = GcmHelper.getInstance().getToken(getActivity());
                        //Re-register device
                        if (TextUtils.equals(token, tokenExpired)) {
                            GcmHelper.getInstance().registerPushNotification(getActivity(), true);
                        }
                    }
                    if (responseModel.settings.is_all) {
                        // Settings are saved only when is_all is true; the saved settings supply
                        // the timer interval below.
                        UserService.getInstance().saveSettings(responseModel.settings);
                    }
                }
            }
            if (isResumed()) {
                // Default interval is 30000 ms (30 seconds). It is replaced by
                // app_update_timer_millis from the saved settings when present, so a value of 5000
                // starts the next update five seconds after this one finished.
                int delay = 30000;
                SettingsResponse settings = UserService.getInstance().getSettings();
                if (settings != null && settings.app_update_timer_millis != null) {
                	
                    delay = settings.app_update_timer_millis;
                }
                // The posted run forces a new task, so it replaces any task that onResume started
                // in the meantime.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startAppUpdateAsyncTask(true);
                    }
                }, delay);
            }
            // Clearing the field lets a later unforced start, such as the one in onResume, begin a
            // new task.
            if (mLastAppUpdateAsyncTask == this) {
                mLastAppUpdateAsyncTask = null;
            }
        }
    }
}
