// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdateFactory):
// makes camera updates for the stand-in GoogleMap. Not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		return new CameraUpdate(cameraPosition);
	}
}
