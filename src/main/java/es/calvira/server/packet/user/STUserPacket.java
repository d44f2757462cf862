package es.calvira.server.packet.user;

import es.calvira.server.packet.STPacket;

/**
 * Base of the packets sent to or from an app user; userId is 0 until set.
 */
public abstract class STUserPacket extends STPacket {

	private int userId;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
}
