/*
 * Service packet that adds nothing: never notifies clients and has null text.
 */
package es.calvira.server.packet;

import es.calvira.server.packet.taxi.STTaxiPacket;

public class STServicePacket extends STTaxiPacket {

	@Override
	public boolean hasClientNotification() {
		return false;
	}

	@Override
	public String getNotification() {
		return null;
	}
}
