// Stand-in for Firebase Cloud Messaging (needs the Play services app and Google's servers): a received message, built from its data map; it has no sender.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {

	private final Map<String, String> data;

	public RemoteMessage(Map<String, String> data) {
		this.data = data;
	}

	public String getFrom() {
		return null;
	}

	public Map<String, String> getData() {
		return data;
	}
}
