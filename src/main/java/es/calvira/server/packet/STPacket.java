/*
 * Packet base; getBytes yields null unless a subclass overrides it.
 */
package es.calvira.server.packet;

public  abstract class STPacket{
	
	
	public byte[] getBytes(){
		return null;
	}
	public abstract boolean hasClientNotification();
	public abstract String getNotification();
}
