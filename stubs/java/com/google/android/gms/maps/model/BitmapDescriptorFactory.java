// Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptorFactory):
// makes icon descriptors that only remember their resource id. Not the real library.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
