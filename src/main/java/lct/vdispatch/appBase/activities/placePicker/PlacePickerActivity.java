/*
 * Hosts the Google Play Services place picker in a bare full-screen activity and returns the
 * chosen place to its own caller. The picker is launched shortly after first creation. Its result
 * is copied into a PlaceInfo and returned under the "place" extra with RESULT_OK. A failure or
 * cancel ends with RESULT_CANCELED, and callers read the value through getPlace.
 */
package lct.vdispatch.appBase.activities.placePicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;

import lct.vdispatch.appBase.models.PlaceInfo;

/**
 * Show place picker for user pick
 */
public class PlacePickerActivity extends FragmentActivity {
  /**
   * Request code checked in onActivityResult; results with other codes are ignored there.
   */
  private static final int REQUEST_PLACE_PICKER = 1001;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Window features must be requested before content is added; no layout is ever set, so only
    // the picker is shown.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Launches only on first creation, so a recreated activity does not open the picker again; a
    // result from the earlier launch still arrives through onActivityResult.
    if (savedInstanceState == null) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          showPlacePicker();
        }
      }, 100);

    }
  }

  private void showPlacePicker() {
    try {
      PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
      Intent intent = intentBuilder.build(this);
      startActivityForResult(intent, REQUEST_PLACE_PICKER);
    } catch (GooglePlayServicesRepairableException rEx) {
      // Lets the user resolve the Play Services problem; dismissing the dialog closes this
      // activity without a result being set.
      Dialog dialog = GooglePlayServicesUtil.getErrorDialog(rEx.getConnectionStatusCode(), this, 0);
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
          try {
            finish();
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      });
      dialog.show();
    } catch (GooglePlayServicesNotAvailableException naEx) {
      Toast.makeText(this, "Google Play Services is not available.", Toast.LENGTH_LONG).show();
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case REQUEST_PLACE_PICKER:
        // When the user backs out or the picker returns no place, control falls through to the
        // cancel result below.
        if (resultCode == RESULT_OK) {
          Place place = PlacePicker.getPlace(this, data);
          if (place != null) {
            PlaceInfo placeInfo = new PlaceInfo();
            // If the place cannot be copied into a PlaceInfo, the caller also gets
            // RESULT_CANCELED.
            if (placeInfo.updateFromPlace(place)) {
              Intent intent = new Intent();
              intent.putExtra("place", placeInfo);
              setResult(RESULT_OK, intent);
              finish();
              return;
            }

            setResult(RESULT_CANCELED);
            finish();
            return;
          }
        }

        setResult(RESULT_CANCELED);
        finish();
        break;
    }

  }

  /**
   * Returns null when there is no result intent or no "place" extra, e.g. after a cancel.
   */
  public static PlaceInfo getPlace(Intent data) {
    return data == null ? null : (PlaceInfo) data.getSerializableExtra("place");
  }
}
