/*
 * Cab status packet that always requests client notification as "[TAXI_STATUS;cabid=N;status=S]";
 * getBytes stays null.
 */
package es.calvira.server.packet.taxi;

import es.calvira.server.packet.STVehPacket;

public class STTaxiStatusPacket extends STVehPacket {
	private int status;

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public boolean hasClientNotification() {
		return true;
	}

	@Override
	public String getNotification() {
		String s = "[TAXI_STATUS";
		s += ";cabid=" + getCabId();
		s += ";status=" + getStatus();
		s += "]";
		return s;
	}
}
