/*
 * Login packet carrying a device IMEI; it produces no client notification and has null
 * notification text.
 */
package es.calvira.server.packet.taxi;

import es.calvira.server.packet.STVehPacket;

public class STTaxiLoginPacket extends STVehPacket {

	private String IMEI;

	public String getIMEI() {
		return IMEI;
	}

	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}

	@Override
	public boolean hasClientNotification() {
		return false;
	}

	@Override
	public String getNotification() {
		return null;
	}




}
