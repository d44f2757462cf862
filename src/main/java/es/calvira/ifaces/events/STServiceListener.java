/*
 * Callback that STService.setStatus invokes with the service after storing the status.
 */
package es.calvira.ifaces.events;

import es.calvira.server.model.STService;

public interface STServiceListener {
	void statusChanged(STService service);
}
