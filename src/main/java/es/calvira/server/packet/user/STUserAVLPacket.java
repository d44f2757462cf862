/*
 * Carries a user's position report (cab id, latitude, longitude and update time) on top of the
 * user id from STUserPacket, and turns it into bytes through
 * TaxiProtocolEncoder.encodeUserPosition. It asks for no client notification, so getNotification
 * returns null.
 */
package es.calvira.server.packet.user;

import es.calvira.taxi.TaxiProtocolEncoder;

import java.util.Date;

public class STUserAVLPacket extends STUserPacket {

	private int cabId;
	
	private Date updateTime;
	
	private double longitude;
	private double latitude;

	public STUserAVLPacket() {
	}

	@Override
	public boolean hasClientNotification() {
		return false;
	}

	@Override
	public String getNotification() {
		return null;
	}

	@Override
	public byte[] getBytes() {
		// The encoder takes latitude before longitude, the reverse of the field order in this
		// class.
		return TaxiProtocolEncoder.encodeUserPosition(getUserId(), getCabId(), latitude, longitude, updateTime);
	}

	public int getCabId() {
		return cabId;
	}

	public void setCabId(int cabId) {
		this.cabId = cabId;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

}
