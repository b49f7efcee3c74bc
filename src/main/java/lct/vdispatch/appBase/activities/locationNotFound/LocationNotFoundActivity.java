package lct.vdispatch.appBase.activities.locationNotFound;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.utils.LocationManagerUtils;
import lct.vdispatch.appBase.utils.Utils;

/**
 * Explains that the app needs location. It offers the location settings while location services
 * are off and asks for the permission while it is missing. It closes once the permission is
 * granted and a location is known or the services are on, the state LeftMenuActivity opens it for.
 */
public class LocationNotFoundActivity extends BaseActivity {
    private static final int REQUEST_PERMISSION_FINE_LOCATION = 1;
    private View mBtnTurnOnLocation;
    private View mBtnAllowLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_not_found);
        mBtnTurnOnLocation = findViewById(R.id.btnTurnOnLocation);
        mBtnAllowLocation = findViewById(R.id.btnAllowLocation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateState();
    }

    private void updateState() {
        boolean granted = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean enabled = Utils.isLocationServiceEnabled(this);
        if (granted && (enabled || LocationManagerUtils.getInstance().getLastLocation() != null)) {
            finish();
            return;
        }
        mBtnTurnOnLocation.setVisibility(enabled ? View.GONE : View.VISIBLE);
        mBtnAllowLocation.setVisibility(granted ? View.GONE : View.VISIBLE);
    }

    public void onTurnOnLocationClick(View view) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void onAllowLocationClick(View view) {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_FINE_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_FINE_LOCATION && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // "Never ask again" was chosen: only the app's settings page can grant it now.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } else {
            updateState();
        }
    }

    @Override
    public void onBackPressed() {
        // With location services off the main screen would open this screen again at once, so
        // Back leaves the app instead.
        if (Utils.isLocationServiceEnabled(this)) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }
}
