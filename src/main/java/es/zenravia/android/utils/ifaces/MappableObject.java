package es.zenravia.android.utils.ifaces;

import org.json.JSONObject;

/**
 * An object that is sent to the server as JSON, under the name getObjectName gives.
 */
public interface MappableObject {

	public String getObjectName();

	public JSONObject toJson();
}
