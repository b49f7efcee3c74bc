/*
 * Handles incoming push messages by their "T" value. With no type, the "message" text becomes a
 * notification. "MSG" shows the "D" text only while the app has no foreground activities. "JD1"
 * parses "D" as JSON trip details and saves them through AppDataHelper. Other types are ignored,
 * and any exception is printed and swallowed.
 */
package lct.vdispatch.appBase.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.leftMenu.LeftMenuActivity;
import lct.vdispatch.appBase.busServices.AppDataHelper;
import lct.vdispatch.appBase.busServices.GsonFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;

public class MyGcmListenerService extends GcmListenerService
{
	private static final String TAG = "MyGcmListenerService";

	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		// A null bundle is ignored without a notification.
		if (data != null)
		{
			try
			{
				String type = data.getString("T");
				if (TextUtils.isEmpty(type))
				{
					String message = data.getString("message");

					sendNotification(message);
				}
				else
				{
					// Types other than the cases below fall through the switch and do nothing.
					switch (type)
					{
						case "MSG":
						{
							App application = App.getAppContext();
							// While an activity is in the foreground, no notification is posted
							// for this message.
							if (!application.hasForegroundActivities())
							{
								String payload = data.getString("D");
								sendNotification(payload);
							}
							break;
						}

						case "JD1":
						{
							String payload = data.getString("D");

							// Gson returns null for a null payload, which the check below treats
							// the same as a payload with no trip.
							TripDetailsResponseModel model = GsonFactory.create().fromJson(payload, TripDetailsResponseModel.class);
							if ((model != null) && (model.trip != null))
							{
								boolean save = true;
								// Statuses not listed here keep save as true, so they are stored
								// whether or not drivers are present.
								switch (model.trip.status)
								{
									case TripStatus.Assigned:
									case TripStatus.At_Passenger_location:
									case TripStatus.Pickup_Passenger:
										// Trips in these states are only saved when they have drivers
										if ((model.drivers == null) || (model.drivers.size() == 0))
										{
											save = false;
										}
										break;
								}
								if (save)
									AppDataHelper.saveTripDetailsResponseModel(model);
							}
							break;
						}
					}
				}

			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	// Shows a notification with the given message

	private void sendNotification(String message)
	{
		// A null or empty message posts nothing.
		if (!TextUtils.isEmpty(message))
		{
			Intent intent = new Intent(this, LeftMenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// FLAG_ONE_SHOT makes the pending intent usable only once; tapping opens
			// LeftMenuActivity with CLEAR_TOP.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

			Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getString(R.string.app_Name)).setContentText(message).setAutoCancel(true).setSound(defaultSoundUri).setContentIntent(pendingIntent).setPriority(Notification.PRIORITY_HIGH);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// The fixed id 0 makes each new notification replace the previous one instead of
			// stacking.
			notificationManager.notify(0, notificationBuilder.build());
		}
	}

} // class
