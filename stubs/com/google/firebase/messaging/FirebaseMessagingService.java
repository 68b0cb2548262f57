// Stand-in for Firebase Cloud Messaging's service base: the app's messaging service extends it and
// is handed each message the push server sends (onMessageReceived) and each new registration token
// (onNewToken); by default both do nothing. Nothing binds to it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
