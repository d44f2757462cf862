package es.zenravia.net;

/**
 * Class that models a Listener to receive data of any type.
 *
 */
public class STNetListener extends STNetProducer {
	
}
