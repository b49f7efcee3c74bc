// Stand-in for Play Services' GcmListenerService. No GCM reaches it; a push is simulated by
// starting the service with an Intent: onMessageReceived(from, data) then runs on a worker thread
// (as the real one), where from = the Intent's String extra "from" and data = all the Intent's
// extras (message keys as sent, e.g. "T", "D", "message"). The service stops itself afterwards.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(() -> {
            if (intent != null)
                onMessageReceived(intent.getStringExtra("from"), intent.getExtras());
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
