// Stand-in for Google Play services maps (needs the Play services app and Google's servers): makes marker icons.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
