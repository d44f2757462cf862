// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Marker): a marker of
// the stand-in GoogleMap keeping its position and icon; remove() takes it off its map.
// Not the real library.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> mapMarkers;
	private LatLng position;
	private BitmapDescriptor icon;

	/** Made by the stand-in GoogleMap.addMarker; mapMarkers is that map's list of markers. */
	public Marker(List<Marker> mapMarkers, MarkerOptions options) {
		this.mapMarkers = mapMarkers;
		this.position = options.getPosition();
		this.icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	/** Stand-in only (for tests): the icon last given, or null for the default pin. */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void remove() {
		mapMarkers.remove(this);
	}
}
