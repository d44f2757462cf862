/*
 * Callback through which STTCPSocket hands each received byte block onward.
 */
package es.zenravia.calvira.user.protocol;

public interface STSocketDataRecievedListener {
	public void onDataRecieved(byte[] data);
}
