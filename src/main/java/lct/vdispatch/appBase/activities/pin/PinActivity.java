/*
 * Gates entry behind a four-digit PIN, stored as a SHA-256 hash in private shared preferences.
 * With no stored hash the screen runs a create flow: the first entry is held in memory, and a
 * second entry must match it before the hash is saved. Otherwise each full entry is compared with
 * the stored hash, and wrong attempts are counted in the same preferences. After too many misses,
 * or a confirmed "forget", the PIN and counter are removed, CreditCard records are deleted from
 * Realm and the create flow restarts. A correct entry finishes with RESULT_OK.
 */
package lct.vdispatch.appBase.activities.pin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.realm.Realm;

import java.util.Locale;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.HashUtils;

public class PinActivity extends BaseActivity {
  private static final String TAG = "PinActivity";
  private static final String PIN_CODE_KEY = "PIN";
  private static final String TRY_TIME_KEY = "TRY_TIME";
  /**
   * Wrong attempts allowed; the stored counter reaches at most 9, because the tenth miss clears
   * the PIN instead of storing 10.
   */
  private static final int MAX_TRY_TIME = 10;

  private ViewGroup mPinContainer;
  private ImageView[] mPinImageViews;
  private TextView mTvStepStatus;
  private Button mBtnForget;

  /**
   * Digits entered so far, filled left to right; null means empty, so the first null slot is the
   * next position.
   */
  private Integer[] mPinValues;
  private Drawable mPinEmptyDrawable;
  private Drawable mPinFullDrawable;

  private SharedPreferences mPref;
  private boolean mIsCreating;
  /**
   * Hash of the first entry during creation; non-null means the screen is on the confirm step.
   */
  private String mVerifyingPin;
  private Animation mShakeAnimation;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // FLAG_SECURE keeps this window out of screenshots and non-secure displays.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
        WindowManager.LayoutParams.FLAG_SECURE);
    setContentView(R.layout.activity_pin);

    // views
    mPinContainer = (ViewGroup) findViewById(R.id.pin_container);
    mPinImageViews = new ImageView[4];
    mPinImageViews[0] = (ImageView) findViewById(R.id.imgPin0);
    mPinImageViews[1] = (ImageView) findViewById(R.id.imgPin1);
    mPinImageViews[2] = (ImageView) findViewById(R.id.imgPin2);
    mPinImageViews[3] = (ImageView) findViewById(R.id.imgPin3);
    mBtnForget = (Button) findViewById(R.id.btnForget);
    mTvStepStatus = (TextView) findViewById(R.id.tvStepStatus);

    // variables values
    mPinValues = new Integer[4];
    mPinEmptyDrawable = ContextCompat.getDrawable(this, R.drawable.pin_code_round_empty);
    mPinFullDrawable = ContextCompat.getDrawable(this, R.drawable.pin_code_round_full);
    mPref = getSharedPreferences("lct.app.activities.pin", Context.MODE_PRIVATE);
    mIsCreating = !mPref.contains(PIN_CODE_KEY);
    mVerifyingPin = null;

    // config views
    configViewStep();
  }

  /**
   * Rebuilds the prompt and the Forget button from mIsCreating, mVerifyingPin and the stored try
   * count, so it must run after any of them changes.
   */
  private void configViewStep() {
    if (mIsCreating) {
      mBtnForget.setVisibility(View.INVISIBLE);
      if (TextUtils.isEmpty(mVerifyingPin)) {
        mTvStepStatus.setText(R.string.pin_step_creating);
      } else {
        mTvStepStatus.setText(R.string.pin_step_creating_verifying);
      }
    } else {
      String stepStatus = getString(R.string.pin_step_verifying);
      int tryTime = mPref.getInt(TRY_TIME_KEY, 0);
      if (tryTime > 0) {
        // Shows the tries left, e.g. three stored misses give " (7)"; nothing is appended before
        // the first miss.
        stepStatus += String.format(Locale.US, " (%d)", MAX_TRY_TIME - tryTime);
      }

      mTvStepStatus.setText(stepStatus);
      mBtnForget.setVisibility(View.VISIBLE);
    }
  }

  @Override public void onBackPressed() {
    // On the confirm step, back returns to the first entry instead of closing the screen.
    if (mIsCreating && mVerifyingPin != null) {
      mVerifyingPin = null;
      configViewStep();
      resetPinValues(false);
    } else {
      super.onBackPressed();
    }
  }

  public void btnNumber_Click(View view) {
    // The button label must be a single digit, or Integer.valueOf throws.
    int pin = Integer.valueOf(((TextView) view).getText().toString());
    for (int i = 0; i < 4; i++) {
      if (mPinValues[i] == null) {
        mPinValues[i] = pin;
        mPinImageViews[i].setImageDrawable(mPinFullDrawable);
        // The fourth digit completes the entry; every branch below either finishes or empties the
        // slots.
        if (i == 3) {
          // hash pin string to compare
          String hash = HashUtils.sha256(
              "" + mPinValues[0] + mPinValues[1] + mPinValues[2] + mPinValues[3]);

          if (mIsCreating) {
            if (mVerifyingPin != null) {
              if (TextUtils.equals(mVerifyingPin, hash)) {
                // completed, save and close
                mPref.edit().putString(PIN_CODE_KEY, hash).remove(TRY_TIME_KEY).commit();
                setResult(RESULT_OK);
                finish();
              } else {
                // A mismatch keeps the confirm step and only shakes; back returns to the first
                // entry.
                resetPinValues(true);
              }
            } else {
              // go to verify step
              mVerifyingPin = hash;
              resetPinValues(false);
              configViewStep();
            }
          } else {
            // verify
            if (TextUtils.equals(hash, mPref.getString(PIN_CODE_KEY, null))) {
              // complete, finish
              mPref.edit().remove(TRY_TIME_KEY).commit();
              setResult(RESULT_OK);
              finish();
            } else {
              // wrong pin: count the try, or clear the pin when out of tries
              int tryTime = mPref.getInt(TRY_TIME_KEY, 0);
              // A stored count of 9 means this is the tenth miss; counts 0 to 8 are incremented
              // instead.
              if (tryTime >= MAX_TRY_TIME - 1) {
                if (clearPin()) {
                  resetPinValues(false);
                  configViewStep();
                  Toast.makeText(this, R.string.pin_out_of_max_try_time, Toast.LENGTH_LONG).show();
                } else {
                  // If clearing fails, the activity closes without setting a result here.
                  finish();
                }
              } else {
                mPref.edit().putInt(TRY_TIME_KEY, tryTime + 1).commit();
                resetPinValues(true);
                // update view config
                configViewStep();
              }
            }
          }
        }
        return;
      }
    }
  }

  public void btnClearBack_Clicked(View view) {
    // Removes the most recent digit by scanning from the right; does nothing when all slots are
    // empty.
    for (int i = 3; i >= 0; i--) {
      if (mPinValues[i] != null) {
        mPinValues[i] = null;
        mPinImageViews[i].setImageDrawable(mPinEmptyDrawable);
        return;
      }
    }
  }

  public void btnForget_Clicked(View view) {
    // The Cancel label is on the positive button and does nothing; the OK label is on the negative
    // button and runs clearPin.
    new AlertDialog.Builder(this).setTitle(R.string.pin_alert_forget_title)
        .setMessage(R.string.pin_alert_forget_message)
        .setPositiveButton(R.string.cancel, null)
        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            if (!clearPin()) {
              DialogUtils.showErrorUnknown(PinActivity.this);
            }
          }
        })
        .show();
  }

  /**
   * Deletes every CreditCard object in one Realm transaction, then removes the hash and try
   * counter and switches the screen to the create flow. If any step throws, it logs the error,
   * returns false and skips the remaining steps.
   */
  private boolean clearPin() {
    try {
      Realm realm = getRealmForView();
      realm.executeTransaction(new Realm.Transaction() {
        @Override public void execute(Realm realm) {
          getRealmForView().delete(CreditCard.class);
        }
      });
      mPref.edit().remove(PIN_CODE_KEY).remove(TRY_TIME_KEY).commit();
      resetPinValues(false);
      mIsCreating = true;
      mVerifyingPin = null;
      configViewStep();
      return true;
    } catch (Exception e) {
      Log.e(TAG, "Clear pin error", e);
      return false;
    }
  }

  /**
   * Empties all four slots; when true, it also plays the shake animation, which is loaded once and
   * reused.
   */
  private void resetPinValues(boolean needAnimation) {
    for (int i = 0; i < 4; i++) {
      mPinValues[i] = null;
      mPinImageViews[i].setImageDrawable(mPinEmptyDrawable);
    }

    if (needAnimation) {
      if (mShakeAnimation == null) {
        mShakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
      }
      mPinContainer.startAnimation(mShakeAnimation);
    }
  }
}
