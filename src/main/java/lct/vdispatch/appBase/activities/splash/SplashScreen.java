/*
 * Splash activity that fades in the company name, asks the server for start settings, and then
 * opens the main or login screen. onCreate starts load and schedules startupImpl for 2 seconds
 * later. The response handler stores the settings and sets mIsLoadedSuccess when at least one
 * vehicle type is present. startupImpl navigates only if loading succeeded. Otherwise a later
 * success schedules a fresh run, so the splash lasts at least 2 seconds. mIsLoading keeps load
 * from overlapping itself, and the error layout's Try again button calls load again.
 */
package lct.vdispatch.appBase.activities.splash;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.leftMenu.LeftMenuActivity;
import lct.vdispatch.appBase.activities.login.LoginActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.gcm.GcmHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashScreen extends AppCompatActivity {
    private TextView mTvCompanyName;

    private View mLyError;
    /**
     * True while an appStart call is in flight; cleared in both callbacks.
     */
    private boolean mIsLoading;

    private boolean mIsPending; // the process is pending to open main screen
    private boolean mIsLoadedSuccess; // load app success

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);

        mTvCompanyName = (TextView) findViewById(R.id.tvCompanyName);
        mLyError = findViewById(R.id.lyError);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/SWATRG_.TTF");
        mTvCompanyName.setTypeface(typeface);
        // Hidden at first; the runnable below fades it in from 1000 ms to 1700 ms, unless
        // showError already made it visible.
        mTvCompanyName.setAlpha(0);

        load();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mTvCompanyName.animate()
                        .alpha(1)
                        .setDuration(700)
                        .start();
            }
        }, 1000);

        // Sets the minimum splash time. Example: a success at 800 ms calls startupDelayed(500),
        // which does nothing because a run is already pending, so navigation happens at 2000 ms.
        startupDelayed(2000);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void startupDelayed(long delayMillis) {
        // Only one startup run is queued at a time; postDelayed returns true when the runnable was
        // queued.
        if (!mIsPending) {
            mIsPending = new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startupImpl();
                }
            }, delayMillis);
        }
    }

    private void startupImpl() {
        try {
            if (mIsPending) {
                // Cleared before the success check. Example: the response arrives at 3000 ms,
                // after this run returned early at 2000 ms, so its startupDelayed(500) can queue a
                // new run that navigates at 3500 ms.
                mIsPending = false;
                if (!mIsLoadedSuccess) {
                    return;
                }

                // The login state is read at navigation time, after the response handler has
                // stored the start response.
                if (UserService.getInstance().isLoggedIn()) {
                    Intent mainPage = new Intent(this, LeftMenuActivity.class);
                    startActivity(mainPage);
                } else {
                    Intent loginPage = new Intent(this, LoginActivity.class);
                    startActivity(loginPage);
                }

                this.finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void btnTryAgain_Clicked(View view) {
        load();
    }

    private void load() {
        // A second tap on Try again while a call is running does nothing.
        if (mIsLoading) {
            return;
        }

        UserService userService = UserService.getInstance();
        UserResponse currentUser = userService.getCurrentUser();
        // The principal is built from the stored current user, so a saved session's credentials go
        // with the start request.
        Principal principal = UserService.getInstance()
                .getPrincipal(this, currentUser);

        AppStartRequestModel requestModel = new AppStartRequestModel();
        requestModel.init(this);

        mIsLoading = true;

        final Call<AppStartResponseModel> call = PlexsussServiceFactory.create(principal).appStart(requestModel);
        call.enqueue(new Callback<AppStartResponseModel>() {
            @Override
            public void onResponse(Call<AppStartResponseModel> call, Response<AppStartResponseModel> response) {
                try {
                    mIsLoading = false;

                    // A reply without a body or without settings is shown as an error, whatever
                    // its code.
                    if (response != null && response.body() != null
                            && response.body().settings != null) {

                        AppStartResponseModel responseModel = response.body();
                        switch (responseModel.code) {
                            case 1:
                                // Success
                            case 1000:
                                // invalid access token, but if vehicle types are not empty
                                // we can let user go to login screen
                                userService.saveAppStartResponse(responseModel, responseModel.code == 1000);

                                // Example: with code 1000 and two vehicle types, the settings are
                                // saved with the flag true and the app still proceeds, where a
                                // logged-out user reaches the login screen.
                                if (responseModel.settings.vehicle_types != null
                                        && responseModel.settings.vehicle_types.size() > 0) {
                                    // at least one vehicle type existed, then we can open the main screen
                                    mIsLoadedSuccess = true;
                                    startupDelayed(500);
                                } else {
                                    showError();
                                }

                                //----------------------------------------------------------------
                                // check push token
                                //----------------------------------------------------------------
                                if (!TextUtils.isEmpty(responseModel.settings.device_push_token_expired)) {
                                    if (TextUtils.equals(responseModel.settings.device_push_token_expired,
                                            GcmHelper.getInstance().getToken(SplashScreen.this))) {

                                        // push token expired, register again
                                        GcmHelper.getInstance()
                                                .registerPushNotification(SplashScreen.this, true);
                                    }
                                }
                                break;

                            // Other codes show the error layout. mIsLoading is already
                            // cleared, so Try again can start a new load.
                            default:
                                showError();
                                break;
                        }
                    } else {
                        showError();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<AppStartResponseModel> call, Throwable t) {
                // Clearing the flag lets Try again start a new load.
                mIsLoading = false;
                showError();
            }
        });

        // After 40 seconds the call is cancelled and the error layout shown. Cancelling a call
        // still in flight makes Retrofit call onFailure, which clears mIsLoading.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    call.cancel();
                    showError();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 40000);
    }

    /**
     * Either view may be null; both are checked first.
     */
    private void showError() {
        if (mLyError != null) {
            mLyError.setVisibility(View.VISIBLE);
        }

        // If the error comes before the fade-in starts, the name is shown at once instead of
        // staying invisible.
        if (mTvCompanyName != null && mTvCompanyName.getAlpha() == 0) {
            mTvCompanyName.setAlpha(1);
        }
    }
}
