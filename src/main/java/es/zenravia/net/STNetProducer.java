/*
 * Keeps STNetConsumer objects in a list created on first add; removal reports whether the consumer
 * was present.
 */
package es.zenravia.net;

import java.util.Vector;

public class STNetProducer {
	
	Vector<STNetConsumer> consumers;
	
	public void addConsumer(STNetConsumer c) {
		
		if (consumers == null) {
			consumers = new Vector<STNetConsumer>();
		}
		
		consumers.add(c);
	}
	
	public boolean removeConsumer(STNetConsumer c) {
		
		boolean ret = false;
		
		// Removes one occurrence, since add accepts duplicates.
		if (consumers != null && consumers.contains(c)) {
			consumers.remove(c);
			ret = true;
		}
		
		return ret;
	}
	

}
