/*
 * Packet base carrying a cab id visible within this package.
 */
package es.calvira.server.packet;

public abstract class STVehPacket extends STPacket {

	int cabId;

	public void setCabId(int cabId) {
		this.cabId = cabId;
	}

	public int getCabId() {
		return cabId;
	}
}
