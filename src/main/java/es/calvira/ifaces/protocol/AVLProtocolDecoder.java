package es.calvira.ifaces.protocol;

import es.calvira.server.packet.STPacket;

import java.util.ArrayList;

/**
 *  Represents an object that acts as decoder of a protocol 
 */
public interface AVLProtocolDecoder {
	/**
	 * One payload may decode into several packets.
	 */
	ArrayList<STPacket> transformData(byte[] payload);
}
