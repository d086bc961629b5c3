// Stand-in for Firebase Cloud Messaging (needs the Play services app and Google's servers): a Service whose onNewToken and onMessageReceived the app overrides; here only a caller or a test calls them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onNewToken(String token) {
	}

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
