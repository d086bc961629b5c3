// Stand-in for Google Play services maps (needs the Play services app and Google's servers): the map's switches, which change nothing here.
package com.google.android.gms.maps;

public final class UiSettings {

	public void setAllGesturesEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
