package es.zenravia.calvira.user.model;

/**
 * A cab seen by the taxi radar. Status 0 is free, any other value occupied. Two positions are
 * equal when they belong to the same cab (same id), wherever it is, so the map only drops the
 * markers of cabs that are no longer reported.
 */
public class STCabPosition {

	private int id;
	private double latitude;
	private double longitude;
	private int status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof STCabPosition)) {
			return false;
		}
		return this.id == ((STCabPosition) o).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
