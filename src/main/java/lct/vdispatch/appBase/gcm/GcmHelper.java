/*
 * Keeps the push token and a "sent" flag in private SharedPreferences, and uploads the token to
 * the server as a profile update once per token. registerPushNotification reuses a stored token if
 * there is one; otherwise it starts MyRegIntentService, which fetches a token and passes it to
 * storeToken. When the stored token changes, storeToken clears the flag and triggers
 * sendTokenToServer. Only one upload is tracked at a time in mSendingTokenToServerCall, and any
 * token change cancels it. A reply sets the flag only if its call is still the tracked one and the
 * token is unchanged.
 */
package lct.vdispatch.appBase.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GcmHelper
{
    private static final String TAG = "GcmHelper";
    private static final String TOKEN_KEY = "token";
    private static final String SENT_KEY = "sent";
    /**
     * Created eagerly, so every caller of getInstance shares the same in-flight call and
     * preferences.
     */
    private static final GcmHelper sInstance = new GcmHelper();
    /**
     * The one upload in progress, or null. The callbacks clear it only when it still equals their
     * own call, so a late reply from a cancelled call cannot drop a newer one.
     */
    private Call<ProfileUpdateResponseModel> mSendingTokenToServerCall;

    // Instance

    private GcmHelper()
    {

    }

    public static GcmHelper getInstance()
    {
        return sInstance;
    }

    // Helpers

    private static boolean isGooglePlayServicesAvailable(Context context)
    {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(context);
        return (result == ConnectionResult.SUCCESS);
    }

    /**
     * A null context falls back to the application context. The preference file is named after
     * TAG.
     */
    private static SharedPreferences getPref(Context context)
    {
        if (context == null)
            context = App.getAppContext();
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    // Public

    public String getToken(Context context)
    {
        // Returns null until a token has been stored, and again after a refresh clears it.
        return getPref(context).getString(TOKEN_KEY, null);
    }

    public void registerPushNotification(Context context)
    {
        registerPushNotification(context, false);
    }

    /**
     * Does nothing without Play services. Exceptions are printed and swallowed, so callers never
     * see a failure.
     */
    public void registerPushNotification(Context context, boolean refresh)
    {
        try
        {
            if (context == null)
                context = App.getAppContext();

            if (isGooglePlayServicesAvailable(context))
            {
                // Clearing the token matters because MyRegIntentService returns early while a
                // token is stored. Clearing through storeToken(null) also cancels any upload and
                // resets the sent flag.
                if (refresh)
                    storeToken(context, null);

                else
                {
                    String token = getToken(context);
                    if (!TextUtils.isEmpty(token))
                    {
                        // A stored token needs no new fetch; this only retries the upload, which
                        // sendTokenToServer skips if it is already sent.
                        sendTokenToServer(context);
                        return;
                    }
                }

                // Start IntentService to register this application with GCM.
                Intent intent = new Intent(context, MyRegIntentService.class);
                if (refresh)
                    intent.putExtra(MyRegIntentService.REFRESH_TOKEN_KEY, true);

                context.startService(intent);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Cancelling first also stops a pending success reply from setting the flag: after the cancel
     * the tracked call is null, so that reply's call no longer matches.
     */
    public void markAsNotSentTokenToServer(Context context)
    {
        cancelSendingToken();
        SharedPreferences pref = getPref(context);
        pref.edit().putBoolean(SENT_KEY, false).commit();
    }

    /**
     * Acts only on a real change; TextUtils.equals treats two nulls as equal. For example, with
     * "abc" stored, storing "abc" does nothing, while storing null cancels the upload, clears the
     * token and the flag, and uploads nothing.
     */
    void storeToken(Context context, String token)
    {
        SharedPreferences pref = getPref(context);
        String oldToken = pref.getString(TOKEN_KEY, null);
        if (!TextUtils.equals(token, oldToken))
        {
            cancelSendingToken();
            pref.edit().putString(TOKEN_KEY, token).putBoolean(SENT_KEY, false).commit();
            if (!TextUtils.isEmpty(token))
                sendTokenToServer(context);
        }
    }

    /**
     * Each guard returns silently: an upload already running, no logged-in user, no token, or the
     * token already sent. A later registerPushNotification or storeToken retries.
     */
    private void sendTokenToServer(final Context context)
    {
        if (mSendingTokenToServerCall != null)
            return;

        UserResponse user = UserService.getInstance().getCurrentUser();
        if (user == null)
            return;

        final SharedPreferences pref = getPref(context);
        final String token = pref.getString(TOKEN_KEY, null);
        if (TextUtils.isEmpty(token) || pref.getBoolean(SENT_KEY, false))
            return;

        cancelSendingToken();

        ProfileUpdateRequestModel model = new ProfileUpdateRequestModel();
        model.init(context);
        // The request is filled by init from the context. If its push token field comes out empty,
        // nothing is sent and the sent flag stays false.
        if (TextUtils.isEmpty(model.device_push_token))
            return; // Invalid Push Token

        Principal principal = UserService.getInstance().getPrincipal(context, user);
        mSendingTokenToServerCall = PlexsussServiceFactory.create(principal).profileUpdate(model);
        mSendingTokenToServerCall.enqueue(new Callback<ProfileUpdateResponseModel>() {
            @Override
            public void onResponse(Call<ProfileUpdateResponseModel> call, Response<ProfileUpdateResponseModel> response)
            {
                try
                {
                    ProfileUpdateResponseModel model = response.body();
                    // Only a body with code 1 counts as success; anything else is logged, and the
                    // flag stays false for a later retry.
                    if ((model == null) || (model.code != 1))
                    {
                        if (response.errorBody() != null)
                            Log.e(TAG, response.errorBody().toString());
                    }
                    else
                    {
                        UserResponse user = UserService.getInstance().getCurrentUser();
                        // The returned user is saved only when the response belongs to the same
                        // user.
                        if ((user != null) && (user.id == response.body().user.id))
                            UserService.getInstance().saveCurrentUser(response.body().user);

                        // Stops a stale reply from marking the current token as sent. If the token
                        // changed from A to B during the upload, A's reply no longer matches
                        // getToken and returns here.
                        if ((mSendingTokenToServerCall != call) || !TextUtils.equals(token, getToken(context)))
                            return;

                        pref.edit().putBoolean(SENT_KEY, true).apply();
                    }
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "send token", ex);
                }
                finally
                {
                    // Runs on success, error and exception alike, so the slot is freed and a later
                    // send can start.
                    if (mSendingTokenToServerCall == call)
                        mSendingTokenToServerCall = null;
                }
            }

            @Override
            public void onFailure(Call<ProfileUpdateResponseModel> call, Throwable t)
            {
                // Failures include cancellation. The flag stays false, so the next registration
                // retries.
                if (mSendingTokenToServerCall == call)
                    mSendingTokenToServerCall = null;
            }
        });
    }



    private void cancelSendingToken()
    {
        if (mSendingTokenToServerCall != null)
        {
            mSendingTokenToServerCall.cancel();
            mSendingTokenToServerCall = null;
        }
    }


} // class
