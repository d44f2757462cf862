/*
 * Carries a user's service status update (service id, status, cause and cab id) and encodes all of
 * them, with the user id, through TaxiProtocolEncoder.encodeUserServiceStatus.
 */
package es.calvira.server.packet.user;

import es.calvira.taxi.TaxiProtocolEncoder;

public class STUserSrvStatusPacket extends STUserPacket {

	private int idService;
	private int status;
	/**
	 * The decoder sets this only for SERVICE_CANCELED and SERVICE_ANULED frames, so for other
	 * statuses it stays 0.
	 */
	private int cause;
	private int cabId;
	

	public int getIdService() {
		return idService;
	}

	public void setIdService(int idService) {
		this.idService = idService;
	}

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

	public void setCabId(int cabId) {
		this.cabId = cabId;
	}

	public int getCabId() {
		return cabId;
	}

	@Override
	public boolean hasClientNotification() {
		return false;
	}

	@Override
	public String getNotification() {
		// Only service and status appear in the text: service 12 with status 5 gives
		// [SRV_USER_STATUS;service=12;status=5].
		String message = ";service=" + getIdService();
		message += ";status=" + getStatus();
		return "[SRV_USER_STATUS" + message + "]";
	}

	@Override
	public byte[] getBytes() {
		
		return TaxiProtocolEncoder.encodeUserServiceStatus(getUserId(),cabId,idService, status, cause);
	}
}
