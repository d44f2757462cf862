/*
 * Maps a service status code from TaxiConstants to a fixed upper-case name, with NOT_DEFINED for
 * any code that no case matches.
 */
package es.calvira.taxi;

public class TaxiUtils {
	/**
	 * Each case label must be a compile-time constant int, and two statuses sharing one value
	 * would stop this switch from compiling.
	 */
	public static String getServiceStatusDesc(int statusCode){
		String statusStr = "";
		switch (statusCode) {
		case TaxiConstants.SERVICE_NEW:
			statusStr = "NEW";
			break;
		case TaxiConstants.SERVICE_UNASSIGNED:
			statusStr = "UNASSIGNED";
			break;
		case TaxiConstants.SERVICE_ASSIGNED:
			statusStr = "ASSIGNED";
			break;
		case TaxiConstants.SERVICE_CANCELED:
			statusStr = "CANCELED";
			break;
		case TaxiConstants.SERVICE_NULL:
			statusStr = "NULL";
			break;
		case TaxiConstants.SERVICE_PICKEDUP:
			statusStr = "PICKEDUP";
			break;
		case TaxiConstants.SERVICE_COMPLETED:
			statusStr = "COMPLETED";
			break;
		case TaxiConstants.SERVICE_ANULED:
			statusStr = "ANULED";
			break;
		case TaxiConstants.SERVICE_UNAVAILABLE:
			statusStr = "UNAVAILABLE";
			break;
		case TaxiConstants.SERVICE_UNKNOWN:
			statusStr = "UNKNOWN";
			break;
		// An unlisted code ends here, so the method never returns the empty starting string.
		default:
			statusStr = "NOT_DEFINED";
			break;
		}
		return statusStr;
	}
}
