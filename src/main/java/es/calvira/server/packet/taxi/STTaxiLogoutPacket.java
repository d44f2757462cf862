/*
 * Logout packet that always notifies clients with "[TAXI_LOGOUT;cabid=N]" and encodes the cab id
 * and cause through TaxiProtocolEncoder.
 */
package es.calvira.server.packet.taxi;

import es.calvira.taxi.TaxiProtocolEncoder;

public class STTaxiLogoutPacket extends STTaxiPacket {

	private int cause;

	public int getCause() {
		return cause;
	}

	public void setCause(int cause) {
		this.cause = cause;
	}

	@Override
	public boolean hasClientNotification() {
		return true;
	}

	@Override
	public String getNotification() {
		// The cause goes into getBytes but is left out of this text.
		String s = "[TAXI_LOGOUT";
		s += ";cabid=" + getCabId();
		s += "]";
		return s;
	}

	@Override
	public byte[] getBytes() {
		return TaxiProtocolEncoder.encodeLogout(getCabId(), cause);
	}

}
