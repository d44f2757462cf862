// Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptor):
// records the drawable resource it was made from. Not the real library.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** Stand-in only (for tests): the drawable resource id given to BitmapDescriptorFactory.fromResource. */
	public int getResourceId() {
		return resourceId;
	}
}
