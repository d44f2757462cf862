/*
 * Holds the shared integer codes of the taxi protocol: taxi and service states, message types,
 * logout and cancel causes, limits, and the frame separator. The decoder reads the message type
 * from the high nibble of a frame's second byte and the subtype, such as a service state, from the
 * low nibble, so those codes must stay within 0 to 15.
 */
package es.calvira.taxi;

public class TaxiConstants {
	public static final int TAXI_FREE = 0;
	public static final int TAXI_OCCUPIED = 1;
	public static final int TAXI_OUTOFSERVICE = 2;
	public static final int TAXI_UPDATED_DATA = 3;

	/**
	 * For service-status frames the decoder takes this value from the subtype nibble, and it reads
	 * an extra cause byte only for SERVICE_CANCELED and SERVICE_ANULED.
	 */
	public static final int SERVICE_NEW = 0;
	public static final int SERVICE_UNASSIGNED = 1;
	public static final int SERVICE_ASSIGNED = 2;
	public static final int SERVICE_CANCELED = 3;
	public static final int SERVICE_NULL = 4;
	public static final int SERVICE_PICKEDUP = 5;
	public static final int SERVICE_COMPLETED = 6;
	public static final int SERVICE_ANULED = 7;
	public static final int SERVICE_UNAVAILABLE = 8;
	public static final int SERVICE_UNKNOWN = 9;
	public static final int SERVICE_ALREADY_THERE = 10;
	public static final int SERVICE_ALREADY_THERE_ACK = 11;
	public static final int SERVICE_PENDING = 12;
	

	/**
	 * Each value from 0 to 12 has its own branch in TaxiProtocolDecoder.decodePackets, so a new
	 * type needs a branch there and must fit in four bits.
	 */
	public static final int MSG_TYPE_TAXI_LOGIN = 0;
	public static final int MSG_TYPE_TAXI_LOGOUT = 1;
	public static final int MSG_TYPE_USER_LOGIN = 2;
	public static final int MSG_TYPE_USER_LOGOUT = 3;
	public static final int MSG_TYPE_POSITION = 4;
	public static final int MSG_TYPE_STATUS = 5;
	public static final int MSG_TYPE_SERVICE_STATUS = 6;
	public static final int MSG_TYPE_USER_SERVICE_STATUS = 7;
	public static final int MSG_TYPE_ACK = 8;
	public static final int MSG_TYPE_USER_POSITION = 9;
	public static final int MSG_TYPE_WEB_USER_LOGIN = 10;
	public static final int MSG_TYPE_USER_ACK = 11;
	public static final int MSG_TYPE_PENDING = 12;
	
	
	public static final int VAN = 2;
	public static final int BABE = 3;
	public static final int ECO = 4;
	public static final int AIR = 5;
	public static final int PETS = 0;
	public static final int SIT = 9;
	
	
	public static final int FAV = 6;
	public static final int VISA = 7;
	public static final int AMEX = 8;

	public static final int MINUS = 1;
	// Parametros de tiempo de reserva
	public static final int OUT_OF_TIME = 0;
	
	/**
	 * A taxi or user logout frame carries its cause in the subtype nibble, and the decoder stores
	 * it unchanged.
	 */
	public static final int LOGOUT_LOCATION = 0;
	public static final int LOGOUT_BANNED = 1;
	public static final int LOGOUT_SERVICE_ACTIVE = 2;
	public static final int LOGOUT_USER = 3;

	public static final int CANCEL_TIMEOUT = 0;
	public static final int CANCEL_BREAKDOWN = 1;
	public static final int CANCEL_ACCIDENT = 2;
	public static final int CANCEL_TRAFFIC = 3;
	public static final int CANCEL_NOCAUSE = 4;
	
	public static final int MAX_TAXIS = 3;
	public static final int MAX_RADIO = 10000;
	public static final int RADIO_INC = 2000;
	public static final int MAX_SPEED_STOP = 5;
	
	public static final long MAX_REPLY_TIME = 5000; //mseg
	
	public static final int MAX_REPLY_TIME_UNASSIGNED = 10; //numero de reintentos
	public static final double MIN_WP_DISTANCE = 50; // Minima distancia para volver a coger otro punto de referencia
	public static final int MAX_PENDING_TIME = 300; // En minutos
	
	/**
	 * The decoder casts only the first character to a byte and uses it as the frame delimiter when
	 * destuffing.
	 */
	public static final CharSequence SEPARATOR = "#";
}
