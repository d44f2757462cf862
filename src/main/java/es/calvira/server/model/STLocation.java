package es.calvira.server.model;

/**
 * A taxi's position fix as TaxiProtocolEncoder.encodePosition sends it: coordinates in degrees,
 * altitude in metres, bearing in degrees (0..359), speed as sent, time in epoch milliseconds.
 */
public class STLocation {

	private double latitude;
	private double longitude;
	private double altitude;
	private int bearing;
	private int speed;
	private long time;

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
	public double getAltitude() {
		return altitude;
	}
	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
	public int getBearing() {
		return bearing;
	}
	public void setBearing(int bearing) {
		this.bearing = bearing;
	}
	public int getSpeed() {
		return speed;
	}
	public void setSpeed(int speed) {
		this.speed = speed;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
}
