// Stand-in for Firebase Instance ID (needs the Play services app and Google's servers): the token of this install.
package com.google.firebase.iid;

public interface InstanceIdResult {

	String getToken();
}
