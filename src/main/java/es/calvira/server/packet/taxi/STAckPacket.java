package es.calvira.server.packet.taxi;

import es.calvira.server.packet.STPacket;

/**
 * Acknowledge of a message; msgType is the type being acknowledged, taken from the 4-bit subtype
 * of the frame header.
 */
public class STAckPacket extends STPacket {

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
