/*
 * Fetches a push token for the app's sender id and hands it to GcmHelper.storeToken, which saves
 * it and starts the upload. When the refresh extra is set, the old token is deleted first so a new
 * one is issued. The fetch runs in an AsyncTask, so storeToken is called from onPostExecute; a
 * failed fetch yields null and nothing is stored.
 */
package lct.vdispatch.appBase.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.os.AsyncTaskCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import lct.vdispatch.appBase.R;

public class MyRegIntentService extends IntentService
{
	private static final String TAG = "MyRegIntentService";
	/**
	 * Boolean intent extra; true asks for the existing token to be deleted before fetching.
	 */
	public static final String REFRESH_TOKEN_KEY = "refresh-token-key";

	public MyRegIntentService()
	{
		super("MyRegIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final Context context = getApplicationContext();
		String token = GcmHelper.getInstance().getToken(context);
		// Any stored token ends the work here. A refresh must clear the token beforehand, as
		// registerPushNotification does, or this service does nothing.
		if (!TextUtils.isEmpty(token))
			return;

		final boolean refreshToken = intent.getBooleanExtra(REFRESH_TOKEN_KEY, false);

		AsyncTask<Object, Object, String> task = new AsyncTask<Object, Object, String>()
		{
			@Override
			protected String doInBackground(Object... params)
			{
				String token =  null;

				try
				{
					String senderId = getString(R.string.gcm_defaultSenderId);
					InstanceID instanceID = InstanceID.getInstance(context);
					// Deleting before getToken forces a new token instead of the cached one.
					if (refreshToken)
						instanceID.deleteToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
					token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				return token;
			}

			@Override
			protected void onPostExecute(String token) {
				// Null or empty results are dropped, so the stored token stays empty until the
				// next registration attempt.
				if (!TextUtils.isEmpty(token))
					GcmHelper.getInstance().storeToken(context, token);
			}
		};
		AsyncTaskCompat.executeParallel(task);
	}

} // class
