/*
 * Holds one position report for a cab and renders it as a bracketed, semicolon-separated
 * notification line. Client notification is on by default and can be switched off with
 * setNotification(false). getBytes is not overridden, so it yields null.
 */
package es.calvira.server.packet.taxi;

import es.zenravia.utils.DateUtils;
import es.calvira.server.packet.STVehPacket;

import java.util.Date;

/**
 * Represents a packet for AVL data
 */
public class STAVLPacket extends STVehPacket {

	/**
	 * Date and time of the update
	 */
	private Date updateTime;
	private double longitude;
	private double latitude;
	private double altitude;
	private int speed;
	private int course;

	private boolean stopped;
	private int idleTime;

	/**
	 * True by default, so every new AVL packet requests client notification until turned off.
	 */
	private boolean notification = true;

	/**
	 * Stored and returned only; it does not appear in the notification text.
	 */
	private double kms;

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
	public double getAltitude() {
		return altitude;
	}
	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
	public int getSpeed() {
		return speed;
	}
	public void setSpeed(int speed) {
		this.speed = speed;
	}
	public boolean isStopped() {
		return stopped;
	}
	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}
	public int getIdleTime() {
		return idleTime;
	}
	public void setIdleTime(int idleTime) {
		this.idleTime = idleTime;
	}
	public void setCourse(int course) {
		this.course = course;
	}
	public int getCourse() {
		return course;
	}
	@Override
	public String getNotification() {
		// Builds a line such as "[AVL;vehid=7;datetime=...;latitude=41.36;...;timeStopped=0]" with
		// one key=value pair per field in fixed order. The date is formatted as ddMMyyHHmmss,
		// twelve digits with a two-digit year, and the doubles use Java's default Double
		// formatting.
		String s = "[AVL";

		s += ";vehid=" + getCabId();
		s += ";datetime=" + DateUtils.formatDate(getUpdateTime(), "ddMMyyHHmmss");
		s += ";latitude=" + getLatitude();
		s += ";longitude=" + getLongitude();
		s += ";altitude=" + getAltitude();
		s += ";speed=" + getSpeed();
		s += ";course=" + getCourse();
		s += ";stopped=" + isStopped();
		s += ";timeStopped=" + getIdleTime();
		s += "]";
		return s;
	}
	@Override
	public boolean hasClientNotification() {
		return this.notification;
	}
	public void setNotification(boolean notification) {
		this.notification = notification;
	}
	public void setKms(double kms) {
		this.kms = kms;
	}
	public double getKms() {
		return kms;
	}
}
