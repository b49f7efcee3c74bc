/*
 * Collects a name, an optional email, a country dial code and a phone number, checks them, and
 * starts the login request through LoginDialogFragment. A user who is already logged in is sent on
 * to LeftMenuActivity, and this screen finishes; onStart and onResume check login again. The
 * country starts as US (+1), is kept as the tag of the country text view, and is replaced by the
 * result from CountryPickerActivity. The first valid submit asks for RECEIVE_SMS once, and the
 * login then runs right away or from onRequestPermissionsResult, using inputs saved in fields. On
 * success the Listener callback starts the intent the dialog built.
 */
package lct.vdispatch.appBase.activities.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.countryPicker.CountryPickerActivity;
import lct.vdispatch.appBase.activities.leftMenu.LeftMenuActivity;
import lct.vdispatch.appBase.activities.verify.VerificationActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.gcm.GcmHelper;
import lct.vdispatch.appBase.utils.Country;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.KeyboardUtils;
import lct.vdispatch.appBase.utils.Utils;

public class LoginActivity extends BaseActivity implements LoginDialogFragment.Listener {

    private static final int REQUEST_PLAY_SERVICES_RESOLUTION_REQUEST = 10001;
    /**
     * Used to match the CountryPickerActivity result in onActivityResult.
     */
    private static final int REQUEST_COUNTRY_PICKER = 10002;
    /**
     * Used to match the RECEIVE_SMS answer in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_RECIEVE_SMS = 10003;

    public static final String TAG = "LCT LoginActivity";

    private ImageView mImgCountryFlag;
    private TextView mTvCountry;
    private EditText mEtName;
    private EditText mEtEmail;
    private Button mBtnLogin;
    private TextView mTvLogin;
    private EditText mEtPhoneNumber;
    /**
     * Set on the first valid submit, so RECEIVE_SMS is asked at most once per activity instance;
     * later submits log in straight away whatever the earlier answer was.
     */
    private boolean mIsAskedSmsPermission;
    /**
     * Set only when the permission request is actually sent; the permission callback then logs in
     * whether access was granted or denied.
     */
    private boolean mShouldAutoLoginAfterAskForPermission;
    /**
     * Inputs are copied here at submit time because performLogin may run later from the permission
     * callback, after the on-screen fields could have changed.
     */
    private String mName;
    private String mEmail;
    private String mPhoneNational;
    private Country mCountry;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //noinspection deprecation
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A logged-in user goes straight to the menu. The savedInstanceState check keeps a
        // recreated instance from starting the menu again. finish() does not stop onCreate, so it
        // returns here and the setup below is skipped.
        if (UserService.getInstance().isLoggedIn()) {
            if (savedInstanceState == null) {
                Intent intent = new Intent(getApplicationContext(), LeftMenuActivity.class);
                startActivity(intent);
            }
            finish();
            return;
        }



        setContentView(R.layout.activity_login);

        Typeface lightTypeFace = Typeface.createFromAsset(getAssets(),
                "fonts/OpenSans-Light_0.ttf");
        Typeface regularTypeFace = Typeface.createFromAsset(getAssets(),
                "fonts/OpenSans-Regular_0.ttf");


        // Push registration happens only when the Play Services check passes; otherwise the check
        // may show its own UI with this request code.
        if (Utils.checkPlayServicesWithUi(this, REQUEST_PLAY_SERVICES_RESOLUTION_REQUEST)) {
            GcmHelper.getInstance().registerPushNotification(this);
        }

        mImgCountryFlag = (ImageView) findViewById(R.id.img_country_flag);
        mTvCountry = (TextView) findViewById(R.id.et_country);
        mEtEmail = (EditText) findViewById(R.id.et_email);
        mTvLogin = (TextView) findViewById(R.id.text_login);
        mBtnLogin = (Button) findViewById(R.id.btnLogin);
        mEtPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
        mEtName = (EditText) findViewById(R.id.et_name);

        KeyboardUtils.makeHideKeyboardOnTouch(findViewById(R.id.relative_layout));

        mEtName.setTypeface(lightTypeFace);
        mEtEmail.setTypeface(lightTypeFace);
        mBtnLogin.setTypeface(regularTypeFace);
        mEtPhoneNumber.setTypeface(lightTypeFace);
        mTvCountry.setTypeface(lightTypeFace);
        mTvLogin.setTypeface(lightTypeFace);

        // The Country object is stored as the tag of mTvCountry, and btnLogin_Clicked reads it
        // back from there as the selected country.
        Country country = new Country();
        country.setCode("US");
        country.setDialCode("+1");
        mImgCountryFlag.setImageResource(country.getDrawableId());
        mTvCountry.setText(country.getDialCode());
        mTvCountry.setTag(country);


        GcmHelper.getInstance().markAsNotSentTokenToServer(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Finishes this screen if a login has completed since it was created, once it becomes
        // visible again; the finishing check keeps it from calling finish again after onCreate has
        // already finished it.
        if (isActivityFinishingOrDestroyed() == false) {
            if (UserService.getInstance().isLoggedIn()) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isActivityFinishingOrDestroyed() == false) {
            if (UserService.getInstance().isLoggedIn()) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the country picker is handled: a cancelled pick or a null country
        // keeps the previous choice, and an exception while updating the views is printed and
        // ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case REQUEST_COUNTRY_PICKER:
                        Country country = CountryPickerActivity.getCountry(data);
                        if (country != null) {
                            try {
                                mImgCountryFlag.setImageResource(country.getDrawableId());
                                mTvCountry.setText(country.getDialCode());
                                mTvCountry.setTag(country);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The answer itself is not read; once the request came from a submit, login goes ahead
        // whether RECEIVE_SMS was granted or not.
        switch (requestCode) {
            case REQUEST_PERMISSION_RECIEVE_SMS:
                if (mShouldAutoLoginAfterAskForPermission) {
                    performLogin();
                }
                break;
        }
    }

    /**
     * Checks run in order: a name is required, an email is optional but must be valid if given,
     * and a phone number is required and must be valid for the selected country. The first failing
     * check shows a toast and stops.
     */
    public void btnLogin_Clicked(View view) {

        // Continues only when showErrorIfInternetNotAvailable returns false; a failed
        // checkInternet after that only shows a message, and validation still goes on.
        if (DialogUtils.showErrorIfInternetNotAvailable(this) == false) {
            if (Utils.checkInternet(this) == false) {
                DialogUtils.showMessage(this, "Something went wrong, please check your internet connection and try again");
            }

            String name = mEtName.getText().toString().trim();
            String phoneNumber = mEtPhoneNumber.getText().toString().trim();
            String email = mEtEmail.getText().toString().trim();
            Country country = (Country) mTvCountry.getTag();

            if (TextUtils.isEmpty(name)) {
                Toast.makeText(this, "Please enter your name", Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(email) == false && Utils.isValidEmail(email) == false) {
                Toast.makeText(this, "Please enter a valid email", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(phoneNumber)) {
                Toast.makeText(this, "Please enter your phone number", Toast.LENGTH_LONG).show();
            } else if (Utils.isValidPhoneNumber(country, phoneNumber) == false) {
                Toast.makeText(this, "Please enter a valid phone number", Toast.LENGTH_LONG).show();
            } else {
                KeyboardUtils.hideKeyboard(this);

                mName = name;
                mEmail = email;
                mPhoneNational = phoneNumber;
                mCountry = country;

                // Submits after the first one skip the permission step entirely.
                if (mIsAskedSmsPermission) {
                    performLogin();
                } else {
                    mIsAskedSmsPermission = true;
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                        performLogin();
                    } else {
                        mShouldAutoLoginAfterAskForPermission = true;
                        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECEIVE_SMS}, REQUEST_PERMISSION_RECIEVE_SMS);
                    }
                }

            }
        }
    }

    /**
     * Builds the verification arguments from the saved fields. mCountry must already be set, which
     * holds because this is called only after a submit has passed validation. LoginDialogFragment
     * then sends the request under the tag "login_dialog".
     */
    private void performLogin() {
        VerificationActivity.Arguments args = new VerificationActivity.Arguments();
        args.name = mName;
        args.email = mEmail;
        args.phone_region_code = mCountry.getCode();
        args.phone_dial_code = mCountry.getDialCode();
        args.phone_national = mPhoneNational;
        LoginDialogFragment.createAndShow(this, "login_dialog", args);
    }

    /**
     * Any touch that no child view consumes hides the keyboard and is reported as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        KeyboardUtils.hideKeyboard(this);
        return true;
    }

    @Override
    public void onLoginSuccess(LoginDialogFragment sender, Intent nextActivityIntent) {
        startActivity(nextActivityIntent);
    }

    /**
     * The chosen country comes back in onActivityResult under REQUEST_COUNTRY_PICKER.
     */
    public void countryPickerView_Clicked(View ignored) {
        Intent i = new Intent(this, CountryPickerActivity.class);
        startActivityForResult(i, REQUEST_COUNTRY_PICKER);
    }


}
