package es.calvira.taxi;

public class TaxiUtils {
	/**
	 * Codes 3 and 7 are the service statuses for which the encoder appends a cause byte. Codes
	 * outside 0..9 give NOT_DEFINED.
	 */
	public static String getServiceStatusDesc(int statusCode){
		String statusStr = "";
		switch (statusCode) {
		case 0:
			statusStr = "NEW";
			break;
		case 1:
			statusStr = "UNASSIGNED";
			break;
		case 2:
			statusStr = "ASSIGNED";
			break;
		case 3:
			statusStr = "CANCELED";
			break;
		case 4:
			statusStr = "NULL";
			break;
		case 5:
			statusStr = "PICKEDUP";
			break;
		case 6:
			statusStr = "COMPLETED";
			break;
		case 7:
			statusStr = "ANULED";
			break;
		case 8:
			statusStr = "UNAVAILABLE";
			break;
		case 9:
			statusStr = "UNKNOWN";
			break;
		default:
			statusStr = "NOT_DEFINED";
			break;
		}
		return statusStr;
	}
}
