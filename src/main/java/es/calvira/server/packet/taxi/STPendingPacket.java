package es.calvira.server.packet.taxi;

import es.calvira.server.packet.STPacket;

/**
 * Pending frame; number is the 32-bit value carried after the header.
 */
public class STPendingPacket extends STPacket {

	private int number;

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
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
