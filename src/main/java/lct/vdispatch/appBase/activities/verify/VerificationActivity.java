/*
 * Runs phone verification for a user whose details arrive as serialized Arguments: a code typed in
 * or read from an SMS is sent through UpdateProfileDialogFragment as a profile update carrying
 * that code. SMS capture has two stages. beginVerification registers a process-wide
 * VerifyCodeBroadcastReceiver on the application context, which stores found codes in private
 * preferences through saveSmsVerificationCode and signals a local broadcast. The activity listens
 * for that broadcast while resumed, and handleSmsVerifyCode reads and removes the stored code. The
 * static sSmsReceiver prevents double registration and is cleared by endVerification on destroy or
 * after success, when the next screen starts and this one finishes.
 */
package lct.vdispatch.appBase.activities.verify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.leftMenu.LeftMenuActivity;
import lct.vdispatch.appBase.activities.profile.UpdateProfileDialogFragment;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.utils.AppViewUtils;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.KeyboardUtils;

public class VerificationActivity extends BaseActivity implements UpdateProfileDialogFragment.Listener {

    private static final String ARGS_KEY = "args";
    private static final String SMS_VERIFY_CODE_KEY = "sms_verify_code";
    private static final String SMS_VERIFY_ACTION_KEY = "sms_verify";

    /**
     * Serializable so the whole set travels as one intent extra; onCreate finishes when it is
     * absent.
     */
    public static class Arguments implements Serializable {
        public long user_id;
        public String access_token;
        public String name;
        public String email;
        public String phone_verify_hashcode;
        public String phone_dial_code;
        public String phone_region_code;
        public String phone_national;
    }

    public static Intent createIntent(Context context, Arguments args) {

        Intent intent = new Intent(context, VerificationActivity.class);
        intent.putExtra(ARGS_KEY, args);

        return intent;
    }

    /**
     * The code is stored even when null or short (null clears it), but the local broadcast is sent
     * only for codes of at least six characters.
     */
    static void saveSmsVerificationCode(Context appContext, String code) {

        // A null context falls back to the application context from App.
        if (appContext == null) appContext = App.getAppContext();

        // Save to preference
        SharedPreferences pref = getSharedPreferences(appContext);
        // Keeping the code in preferences means a code that arrives while the screen is paused is
        // not lost; handleSmsVerifyCode reads it on the next resume.
        pref.edit().putString(SMS_VERIFY_CODE_KEY, code).apply();

        // Send to local broadcast
        Intent newVerifyCodeIntent = new Intent(SMS_VERIFY_ACTION_KEY);
        newVerifyCodeIntent.putExtra(SMS_VERIFY_CODE_KEY, code);

        if (!TextUtils.isEmpty(code) && code.length() >= 6) {
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(newVerifyCodeIntent);
        }
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // The file name is the class's simple name, shared by the static saver and the activity's
        // reader.
        String name = VerificationActivity.class.getSimpleName();
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * One receiver for the whole process; non-null means it is currently registered.
     */
    private static VerifyCodeBroadcastReceiver sSmsReceiver = null;

    public static void beginVerification(Context context, boolean clear) {

        Context appContext = context.getApplicationContext();

        // Passing clear erases any leftover code so an old one is not submitted automatically.
        if (clear) saveSmsVerificationCode(appContext, null);//Clear the last code

        // Already registered, so repeated calls from onCreate and onResume register only once.
        if (sSmsReceiver != null) {
            return;
        }
        try {
            VerifyCodeBroadcastReceiver smsReceiver = new VerifyCodeBroadcastReceiver();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
                // Registered on the application context so it outlives the activity until
                // endVerification, and with the BROADCAST_SMS permission so only senders holding
                // it can deliver.
                appContext.registerReceiver(smsReceiver, new android.content.IntentFilter(SMS_RECEIVED),
                        android.Manifest.permission.BROADCAST_SMS, null);
            } else {
                String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
                appContext.registerReceiver(smsReceiver, new android.content.IntentFilter(SMS_RECEIVED),
                        android.Manifest.permission.BROADCAST_SMS, null);
            }

            sSmsReceiver = smsReceiver;
        } catch (Throwable ex) {
            // On failure sSmsReceiver stays null, so the next call tries to register again.
            ex.printStackTrace();
        }
    }

    public static void endVerification(Context context) {
        if (sSmsReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(sSmsReceiver);
                // The field is cleared only after a successful unregister; if that throws, it
                // stays set and later begin calls return early.
                sSmsReceiver = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private boolean checkVerifyCode(String code) {
        return !TextUtils.isEmpty(code) && code.length() >= 6 && "".length() == 0;
    }

    private Arguments mArgs;
    private EditText mEtCode;
    private Button mBtnVerify;
    private TextView mTvConfirmation, mTvVerification;
    private View mLyBackButton;
    /**
     * True while a code read from SMS is being animated into the field; it blocks manual verify
     * and further SMS handling until the animation callback runs.
     */
    private boolean mIsPendingVerify;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which comes later.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = this.getIntent();
        mArgs = (Arguments) intent.getSerializableExtra(ARGS_KEY);

        if (mArgs == null) {
            // Finishing here skips setContentView, so view fields stay null; handleSmsVerifyCode
            // checks mEtCode for this case.
            finish();

        } else {
            setContentView(R.layout.activity_verification);

            mTvConfirmation = (TextView) this.findViewById(R.id.text_confirmation);
            mLyBackButton = this.findViewById(R.id.img_back);

            mTvVerification = (TextView) this.findViewById(R.id.text_verification);
            mEtCode = (EditText) this.findViewById(R.id.etCode);
            mBtnVerify = (Button) this.findViewById(R.id.btnVerify);

            Typeface lightTypeFace = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light_0.ttf");
            Typeface regularTypeFace = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular_0.ttf");

            mBtnVerify.setTypeface(regularTypeFace);
            mTvConfirmation.setTypeface(lightTypeFace);
            mTvVerification.setTypeface(regularTypeFace);

            KeyboardUtils.makeHideKeyboardOnTouch(this.findViewById(R.id.lyRoot));
            // Started without clearing, so a code already stored stays available.
            beginVerification(this, false);
        }

    }

    /**
     * Tracks the local receiver so pause and destroy unregister it only once.
     */
    private boolean mIsLocalBroadcastManagerRegistered;

    @Override
    protected void onResume() {
        super.onResume();

        // Calling again on resume registers the SMS receiver again if endVerification ran or an
        // earlier registration failed.
        beginVerification(this, false);
        KeyboardUtils.hideKeyboard(this);

        if (!mIsLocalBroadcastManagerRegistered) {
            mIsLocalBroadcastManagerRegistered = true;
            IntentFilter filter = new IntentFilter(SMS_VERIFY_ACTION_KEY);
            LocalBroadcastManager.getInstance(this).registerReceiver(mVerifyCodeBroadcastReceiver, filter);
        }

        // Picks up a code that was saved while the screen was not resumed.
        handleSmsVerifyCode();
    }


    @Override
    protected void onPause() {
        super.onPause();

        if (mIsLocalBroadcastManagerRegistered) {
            mIsLocalBroadcastManagerRegistered = false;
            // The local listener is active only while resumed; codes arriving meanwhile wait in
            // preferences.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mVerifyCodeBroadcastReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The SMS receiver is removed whenever the activity is destroyed.
        endVerification(this);

        if (mIsLocalBroadcastManagerRegistered) {
            mIsLocalBroadcastManagerRegistered = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mVerifyCodeBroadcastReceiver);
        }
    }

    public void btnVerify_Clicked(View view) {
        // Clicks are ignored while an SMS code is being animated in, and when offline an error is
        // shown instead.
        if (mIsPendingVerify) return;
        if (DialogUtils.showErrorIfInternetNotAvailable(this)) return;

        String code = mEtCode.getText().toString();

        if (code.length() == 0) {
            Toast.makeText(this, "Please fill the verification code", Toast.LENGTH_SHORT).show();

        } else if (!TextUtils.isEmpty(mArgs.phone_verify_hashcode) && !checkVerifyCode(code)) {
            Toast.makeText(this, "The verification code is wrong", Toast.LENGTH_SHORT).show();

        } else {
            performVerify(code);
        }

    }

    private void performVerify(String code) {

        // A visible dialog means a request is in flight, so double taps do not send a second one.
        if (isVerifyRunning()) return;

        KeyboardUtils.hideKeyboard(this);

        ProfileUpdateRequestModel requestModel = new ProfileUpdateRequestModel();
        requestModel.init(this);

        // Profile fields are copied from the arguments and the entered code goes out as
        // phone_verify_code.
        requestModel.name = mArgs.name;
        requestModel.email = mArgs.email;
        requestModel.phone_dial_code = mArgs.phone_dial_code;
        requestModel.phone_national = mArgs.phone_national;
        requestModel.phone_region_code = mArgs.phone_region_code;
        requestModel.phone_verify_code = code;

        // The request is authenticated with the user id and token from the arguments.
        Principal principal = Principal.create(this);

        principal.user_id = mArgs.user_id;
        principal.access_token = mArgs.access_token;

        // The tag must match the one isVerifyRunning looks up.
        UpdateProfileDialogFragment.createAndShow(this, "verify_dialog", "Verifying..", principal, requestModel);
    }

    private boolean isVerifyRunning() {

        boolean isRunning = false;

        FragmentManager fragmentManager = this.getSupportFragmentManager();

        if (fragmentManager != null) {

            Fragment fragment = fragmentManager.findFragmentByTag("verify_dialog");

            // The dialog counts as running only while visible; one added but not yet shown does
            // not block a new request.
            if (fragment != null && fragment.isVisible()) {
                isRunning = true;
            }
        }

        return isRunning;
    }

    @Override
    public void onUpdateProfileSuccess(UpdateProfileDialogFragment sender, ProfileUpdateResponseModel responseModel, Intent nextActivityIntent) {
        // The SMS receiver is removed before leaving the screen.
        endVerification(this);

        if (nextActivityIntent == null) {
            // With no next screen from the dialog, the left menu screen is opened.
            nextActivityIntent = new Intent(this, LeftMenuActivity.class);
        }

        this.startActivity(nextActivityIntent);
        this.finish();
    }

    @Override
    public void onUpdateProfileFailedAuthentication(UpdateProfileDialogFragment sender, ProfileUpdateResponseModel responseModel) {
        // Failed authentication is shown as a wrong code, and the screen stays open for another
        // try.
        Toast.makeText(this, "The verification code is wrong", Toast.LENGTH_SHORT).show();
    }


    /**
     * The local broadcast is only a signal; the code itself is read from preferences in
     * handleSmsVerifyCode.
     */
    private BroadcastReceiver mVerifyCodeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            VerificationActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleSmsVerifyCode();
                }
            });
        }
    };

    private void handleSmsVerifyCode() {

        // When any guard fails the code stays in preferences, so a later resume or broadcast can
        // still use it.
        if (mEtCode == null || mIsPendingVerify || isVerifyRunning() || !isActivityResumed() || isActivityFinishingOrDestroyed()) {
            return;
        }

        SharedPreferences pref = getSharedPreferences(this);

        final String code = pref.getString(SMS_VERIFY_CODE_KEY, null);

        if (TextUtils.isEmpty(code)) return;

        // The code is removed before checking, so each stored code is used once even if it fails
        // the check.
        pref.edit().remove(SMS_VERIFY_CODE_KEY).apply();

        if (checkVerifyCode(code)) {
            mIsPendingVerify = true;

            // The code is written into the field through the animation helper; when that finishes,
            // the flag is cleared and verification starts.
            AppViewUtils.setTextAnimation(mEtCode, code, 100, new Runnable() {
                @Override
                public void run() {
                    mIsPendingVerify = false;
                    performVerify(code);
                }
            });
        }
    }
}
