package es.calvira.server.model;

/**
 * A point in degrees, e.g. the pick-up point of a service.
 */
public class STPosition {

	private double latitude;
	private double longitude;

	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
