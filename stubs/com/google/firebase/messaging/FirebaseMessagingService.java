// Stand-in for Firebase's FirebaseMessagingService: the served client needs Google Play services
// and Firebase's servers. Started with an intent, it builds the message from the intent's extras
// as Firebase delivers them ("from", "gcm.notification.body", the rest as data) and hands it on.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    private static final String BODY = "gcm.notification.body";

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            // Other gcm. and google. keys stay in data; Firebase leaves them out.
            if (!key.equals("from") && !key.equals(BODY)) data.put(key, String.valueOf(extras.get(key)));
        }
        String body = extras.getString(BODY);
        onMessageReceived(new RemoteMessage(extras.getString("from"), data,
                body == null ? null : new RemoteMessage.Notification(body)));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
