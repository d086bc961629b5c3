// Stand-in for Google Play services maps (needs the Play services app and Google's servers): a marker on the map, keeping its icon and whether its info window is shown.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private BitmapDescriptor icon;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
		title = options.getTitle();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	/**
	 * getIcon exists only in this stub.
	 */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
