// Stand-in for Firebase Instance ID (needs the Play services app and Google's servers): the token is an id made once per install and kept in the app's prefs; no network.
package com.google.firebase.iid;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		try {
			Application app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			SharedPreferences prefs = app.getSharedPreferences("com.google.firebase.iid", 0);
			final String token;
			synchronized (this) {
				if (!prefs.contains("token"))
					prefs.edit().putString("token", UUID.randomUUID().toString()).commit();
				token = prefs.getString("token", "");
			}
			return new Task<InstanceIdResult>(new InstanceIdResult() {
				@Override
				public String getToken() {
					return token;
				}
			}, null);
		} catch (Exception e) {
			return new Task<InstanceIdResult>(null, e);
		}
	}
}
