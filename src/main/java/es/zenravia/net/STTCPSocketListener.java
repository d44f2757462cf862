/*
 * Callbacks STTCPSocketClient fires on each listener when connection state is set.
 */
package es.zenravia.net;

public interface STTCPSocketListener {
	
	public void onSocketConnected();
	public void onSocketDiconnected();

}
