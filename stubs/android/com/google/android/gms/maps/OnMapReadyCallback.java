// Stand-in for Google Play services maps (needs the Play services app and Google's servers): told when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

	void onMapReady(GoogleMap googleMap);
}
