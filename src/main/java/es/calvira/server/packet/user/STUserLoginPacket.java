package es.calvira.server.packet.user;

/**
 * Login of an app user. IMEI stays null for web logins, which carry none.
 */
public class STUserLoginPacket extends STUserPacket {

	private String IMEI;
	private int phone;

	public String getIMEI() {
		return IMEI;
	}

	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}

	public int getPhone() {
		return phone;
	}

	public void setPhone(int phone) {
		this.phone = phone;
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
