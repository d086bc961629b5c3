// Stand-in for Google Play services maps (needs the Play services app and Google's servers): the smallest box holding the points included.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public LatLng getCenter() {
		return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
	}

	public static final class Builder {

		private double sud = Double.POSITIVE_INFINITY, nord = Double.NEGATIVE_INFINITY;
		private double ovest = Double.POSITIVE_INFINITY, est = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng punto) {
			sud = Math.min(sud, punto.latitude);
			nord = Math.max(nord, punto.latitude);
			ovest = Math.min(ovest, punto.longitude);
			est = Math.max(est, punto.longitude);
			return this;
		}

		/**
		 * With no point included, this gives infinite corners; the library throws.
		 */
		public LatLngBounds build() {
			return new LatLngBounds(new LatLng(sud, ovest), new LatLng(nord, est));
		}
	}
}
