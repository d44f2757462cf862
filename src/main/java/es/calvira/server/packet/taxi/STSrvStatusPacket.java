/*
 * Carries a cab's service status and cause; it never requests client notification, and its wire
 * form comes from TaxiProtocolEncoder.
 */
package es.calvira.server.packet.taxi;

import es.calvira.taxi.TaxiProtocolEncoder;

/**
 * Packet object that represents about status packet.
 */
public class STSrvStatusPacket extends STTaxiPacket {

	private int status;
	private int cause;

	public void setStatus(int status) {
		this.status = status;
	}
	public int getStatus() {
		return status;
	}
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
		StringBuilder b = new StringBuilder();
		b.append("[SRV_STATUS");
		// cabid is left out when the id is zero or negative, so cab 0 with service 12 and status 3
		// gives "[SRV_STATUS;service=12;status=3]". The cause never appears in the text.
		if(getCabId() > 0)
			b.append(";cabid=" + getCabId());
		b.append(";service=" + getIdService());
		b.append(";status=" + getStatus());
		b.append("]");
		return b.toString();
	}

	@Override
	public byte[] getBytes() {
		return TaxiProtocolEncoder.encodeServiceStatus(getCabId(), getIdService(), status, cause);
	}

}
