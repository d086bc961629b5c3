// Stand-in for Google Play services maps (needs the Play services app and Google's servers): a marker icon, here only the hue of the default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	public final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
