package lct.vdispatch.appBase.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService
{
	@Override
	public void onTokenRefresh()
	{
		try
		{
			// The stored token is cleared first, because MyRegIntentService does nothing while a
			// token is stored.
			GcmHelper.getInstance().storeToken(this, null);

			// Fetch updated Instance ID token and notify our app's server of any changes (if applicable).
			Intent intent = new Intent(this, MyRegIntentService.class);
			intent.putExtra(MyRegIntentService.REFRESH_TOKEN_KEY, true);
			startService(intent);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

} // class
