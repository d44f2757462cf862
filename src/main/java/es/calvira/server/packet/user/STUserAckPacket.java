package es.calvira.server.packet.user;

/**
 * Acknowledge sent to a user; msgType is the acknowledged type from the 4-bit subtype of the
 * frame header.
 */
public class STUserAckPacket extends STUserPacket {

	private int msgType;

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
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
