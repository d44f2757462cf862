/*
 * Carries a user logout with its cause code and encodes both, with the user id, through
 * TaxiProtocolEncoder.encodeUserLogout; it asks for no client notification.
 */
package es.calvira.server.packet.user;

import es.calvira.taxi.TaxiProtocolEncoder;

public class STUserLogoutPacket extends STUserPacket {

	private int cause;

	public void setCause(int cause) {
		this.cause = cause;
	}

	public int getCause() {
		return cause;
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
		return TaxiProtocolEncoder.encodeUserLogout(getUserId(),cause);
	}

}
