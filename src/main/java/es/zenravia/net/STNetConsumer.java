/*
 * Callback that takes one piece of data of any type.
 */
package es.zenravia.net;

public interface STNetConsumer {
	
	public void consumeData(Object data); 

}
