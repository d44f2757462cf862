package es.calvira.taxi;

import es.zenravia.net.NetUtils;
import es.zenravia.utils.GeneralUtils;
import es.calvira.server.model.STLocation;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class encodes all the messages that can be sent between the Taxi terminal and the central
 * unit.
 */
public class TaxiProtocolEncoder {

	/**
	 * The type byte is 0x8N, where N is the low 4 bits of msgType, so msgType 0x1A is acknowledged
	 * as 0x8A. A null msgType fails on unboxing.
	 */
	public static byte[] encodeAck(Integer msgType){
		ByteBuffer bb = ByteBuffer.allocate(2);
		
		// STX 0x23
		bb.put((byte) 0x23);
		// 0x8 : Ack, message type in the last 4 bits
		byte packetType = (byte) 0x80;
		packetType = (byte) ((msgType & 0xFF) & 0x0F | packetType);
		bb.put(packetType);
		
		return NetUtils.stuffingThreaded((byte) 0x23, bb);
	}
	
	public static byte[] encodePending(Integer number){
		// Six bytes are STX, type and one int. Every allocation here assumes intToByteArray yields
		// 4 bytes, and a longer array would overflow the buffer.
		ByteBuffer bb = ByteBuffer.allocate(6);
		
		// STX 0x23
		bb.put((byte) 0x23);
		// 0xC: Pending
		byte packetType = (byte) 0xC0;
		bb.put(packetType);

		bb.put(GeneralUtils.intToByteArray(number));
		
		return NetUtils.stuffingThreaded((byte) 0x23, bb);
	}
	
	public static byte[] encodeUserAck(Integer msgType, Integer userId) {
		ByteBuffer bb = ByteBuffer.allocate(6);
		
		// STX 0x23
		bb.put((byte) 0x23);
		// 0xB : user Ack, message type in the last 4 bits
		byte packetType = (byte) 0xB0;
		packetType = (byte) ((msgType & 0xFF) & 0x0F | packetType);
		bb.put(packetType);
		
		bb.put(GeneralUtils.intToByteArray(userId));
		
		return NetUtils.stuffingThreaded((byte) 0x23, bb);
	}
	/**
	 * Constructs the login info packet for the taxi terminal.
	 * @param imei
	 * @param taxiId
	 * @return
	 */
	public static byte[] encodeLogin(String imei, Integer taxiId){
		// 13 bytes are STX, type, 7 IMEI bytes and the 4-byte taxi id.
		ByteBuffer bb = ByteBuffer.allocate(13);
		
		// STX 0x23
		bb.put((byte) 0x23);
		
		// 0000: taxi login
		byte packetType = 0x00;
		bb.put(packetType);
		
		// The IMEI must be a plain decimal number, or NumberFormatException is thrown. Only its
		// low 56 bits are sent, big-endian, which holds any 15-digit number.
		long IMEI = Long.parseLong(imei);
		bb.put((byte) (IMEI >> 48));
		bb.put((byte) (IMEI >> 40));
		bb.put((byte) (IMEI >> 32));
		bb.put((byte) (IMEI >> 24));
		bb.put((byte) (IMEI >> 16));
		bb.put((byte) (IMEI >> 8));
		bb.put((byte) IMEI);

		bb.put(GeneralUtils.intToByteArray(taxiId));
		
		return NetUtils.stuffingThreaded((byte) 0x23, bb);
	}
	
	public static byte[] encodeWebUserLogin(Integer userId){
		// STX + type + 7 IMEI bytes + user id + 0
		ByteBuffer bb = ByteBuffer.allocate(17);
		
		// STX 0x23
		bb.put((byte) 0x23);
		
		byte packetType = 0x20;
		bb.put(packetType);
		
		// Seven zero bytes fill the IMEI slot, keeping the 17-byte layout of encodeUserLogin.
		long IMEI = 0L;
		bb.put((byte) (IMEI >> 48));
		bb.put((byte) (IMEI >> 40));
		bb.put((byte) (IMEI >> 32));
		bb.put((byte) (IMEI >> 24));
		bb.put((byte) (IMEI >> 16));
		bb.put((byte) (IMEI >> 8));
		bb.put((byte) IMEI);

		bb.put(GeneralUtils.intToByteArray(userId));
		//WEBAPP
		bb.put(GeneralUtils.intToByteArray(0));
		
		return NetUtils.stuffingThreaded((byte) 0x23, bb);
	}
	/**
	 * This layout has no IMEI field: 10 bytes are STX, type 0xA0 (web user login), user id and
	 * phone.
	 */
	public static byte[] encodeWebUserLogin(Integer userId, Integer phone){
		ByteBuffer bb = ByteBuffer.allocate(10);
		
		// STX 0x23
		bb.put((byte) 0x23);
		
		byte packetType = (byte) 0xA0;
		bb.put(packetType);
		
		bb.put(GeneralUtils.intToByteArray(userId));
		//WEBAPP
		bb.put(GeneralUtils.intToByteArray(phone));
		
		return NetUtils.stuffingThreaded((byte) 0x23, bb);
	}
	/**
	 * Constructs the login info packet for the terminal app user.
	 * @param imei
	 * @param userId
	 * @param phone
	 * @return
	 */
	public static byte[] encodeUserLogin(String imei, Integer userId, Integer phone){
		ByteBuffer bb = ByteBuffer.allocate(17);
		
		// STX 0x23
		bb.put((byte) 0x23);
		
		// 0010: user login
		byte packetType = 0x20;
		bb.put(packetType);
		
		long IMEI = Long.parseLong(imei);
		bb.put((byte) (IMEI >> 48));
		bb.put((byte) (IMEI >> 40));
		bb.put((byte) (IMEI >> 32));
		bb.put((byte) (IMEI >> 24));
		bb.put((byte) (IMEI >> 16));
		bb.put((byte) (IMEI >> 8));
		bb.put((byte) IMEI);

		bb.put(GeneralUtils.intToByteArray(userId));
		bb.put(GeneralUtils.intToByteArray(phone));
		
		return NetUtils.stuffingThreaded((byte) 0x23, bb);
	}

	/**
	 * Constructs a Logout packet with the specified information.
	 * @param physId Physical Unit Id to logout.
	 * @param cause logout cause, sent in the last 4 bits of the packet type.
	 * @return
	 */
	public static byte[] encodeLogout(Integer physId, Integer cause){
		ByteBuffer bb = ByteBuffer.allocate(6);
		
		// STX 0x23
		bb.put((byte) 0x23);
		
		// 0001 and the Logout cause is defined by its last 4 bits
		byte packetType = 0x10;
		// Only the low 4 bits of cause fit beside the type nibble, so cause 18 is sent as 2.
		packetType = (byte) (packetType | (cause & 0xFF & 0x0F));
		bb.put(packetType);

		bb.put(GeneralUtils.intToByteArray(physId));
		
		return NetUtils.stuffingThreaded((byte) 0x23, bb);
	}

	/**
	 * Constructs a logout Packet for the terminal app user with the specified information.
	 * @param userId Web User Id to logout.
	 * @param cause logout cause, sent in the last 4 bits of the packet type.
	 * @return
	 */
	public static byte[] encodeUserLogout(Integer userId, Integer cause){
		ByteBuffer bb = ByteBuffer.allocate(6);
		
		// STX 0x23
		bb.put((byte) 0x23);
		
		// 0011 and the Logout cause is defined by its last 4 bits
		byte packetType = 0x30;
		packetType = (byte) (packetType | (cause & 0xFF & 0x0F));
		bb.put(packetType);

		bb.put(GeneralUtils.intToByteArray(userId));
		
		return NetUtils.stuffingThreaded((byte) 0x23, bb);
	}

	/**
	 * Constructs a Service Status packet with the specified information.
	 * @param physId physical unit id of the logged taxi.
	 * @param srvId Service id.
	 * @param status
	 * @param cause bit to set the cause in cancel and annul statuses.
	 * @return
	 */
	public static byte[] encodeServiceStatus(Integer physId, Integer srvId, Integer status, Integer cause){
		ByteBuffer bb;
		// Statuses 3 and 7 add one cause byte. This size and the condition before the cause put
		// must stay in step, or the buffer overflows or ends with an unwritten zero byte.
		if((status == TaxiConstants.SERVICE_ANULED) || (status == TaxiConstants.SERVICE_CANCELED)){
			bb = ByteBuffer.allocate(11);//cause is only needed for this service status
		}else{
			bb = ByteBuffer.allocate(10);
		}
		
		// STX 0x23
		bb.put((byte) 0x23);
		
		// 0110 and the serv status is defined by its last 4 bits
		byte packetType = 0x60;
		// Status must be 0..15, because only its low nibble is sent.
		packetType = (byte) (packetType | (status & 0xFF & 0x0F));
		bb.put(packetType);

		bb.put(GeneralUtils.intToByteArray(physId));
		bb.put(GeneralUtils.intToByteArray(srvId));
		
		if((status == TaxiConstants.SERVICE_ANULED) || (status == TaxiConstants.SERVICE_CANCELED)){
			bb.put((byte) (cause & 0xFF));
		}
		
		return NetUtils.stuffingThreaded((byte) 0x23, bb);
	}

	/**
	 * Constructs a Service Status packet with the specified information.
	 * @param userId id of the logged user.
	 * @param physId physical unit id of the logged taxi.
	 * @param srvId Service id.
	 * @param status
	 * @param cause bit to set the cause in cancel and annul statuses.
	 * @return
	 */
	public static byte[] encodeUserServiceStatus(Integer userId, Integer physId, Integer srvId, Integer status, Integer cause){
		ByteBuffer bb;
		if((status == TaxiConstants.SERVICE_ANULED) || (status == TaxiConstants.SERVICE_CANCELED)){
			bb = ByteBuffer.allocate(15);//cause is only needed for this service status
		}else{
			bb = ByteBuffer.allocate(14);
		}
		
		// STX 0x23
		bb.put((byte) 0x23);
		// 0111 and the serv status is defined by its last 4 bits
		byte packetType = 0x70;
		packetType = (byte) (packetType | (status & 0xFF & 0x0F));
		bb.put(packetType);

		bb.put(GeneralUtils.intToByteArray(userId));
		// srvId is written before physId, the reverse of the parameter order.
		bb.put(GeneralUtils.intToByteArray(srvId));
		bb.put(GeneralUtils.intToByteArray(physId));
		

		if((status == TaxiConstants.SERVICE_ANULED) || (status == TaxiConstants.SERVICE_CANCELED)){
			bb.put((byte) (cause & 0xFF));
		}
		
		return NetUtils.stuffingThreaded((byte) 0x23, bb);
	}

	/**
	 * Constructs the Taxi Status packet including the info about the physical unit and the
	 * status.
	 * @param physId
	 * @param status
	 * @return
	 */
	public static byte[] encodeTaxiStatus(Integer physId, Integer status){
		ByteBuffer bb = ByteBuffer.allocate(6);
		
		// STX 0x23
		bb.put((byte) 0x23);
		// 0101 and the status is defined by its last 4 bits
		byte packetType = 0x50;
		packetType = (byte) (packetType | (status & 0xFF & 0x0F));
		bb.put(packetType);
		
		bb.put(GeneralUtils.intToByteArray(physId));
		
		return NetUtils.stuffingThreaded((byte) 0x23, bb);
	}
	
	/**
	 * Constructs a Position Log packet with the specified information.
	 * @param physId
	 * @param position
	 * @return
	 */
	public static byte[] encodePosition(int physId, STLocation position){
		// 32 bytes are STX, type, id 4, latitude 8, longitude 8, altitude and course 3, speed 2
		// and date 5.
		ByteBuffer bb = ByteBuffer.allocate(32);
		
		// STX 0x23
		bb.put((byte) 0x23);
		
		// 0x04, position log
		byte packetType = 0x40;
		bb.put(packetType);
		
		bb.put(GeneralUtils.intToByteArray(physId));
		
		bb.put(getEncodedDouble(position.getLatitude()));
		bb.put(getEncodedDouble(position.getLongitude()));
		int altitude = (int)position.getAltitude();
		int course = position.getBearing();
		// Altitude and course share 3 bytes: a sign bit, altitude bits 13..0, then course bits
		// 8..0. Altitude 300 with course 270 gives 0x02 0x59 0x0E. Nine course bits cover 0..359.
		byte byteToPut = (altitude < 0) ? (byte) 0x80 : 0x00;
		byteToPut = (byte) ((Math.abs(altitude) >> 7) & 0x7F | byteToPut);
		bb.put(byteToPut);
		byteToPut = (byte) (((Math.abs(altitude) << 1) & 0xFE)|((course >> 8) & 0x01));
		bb.put(byteToPut);
		byteToPut = (byte) (course & 0xFF);
		bb.put(byteToPut);
		int speed = position.getSpeed();
		// Speed is sent as its low 16 bits, big-endian.
		byteToPut = (byte) (speed >> 8);
		bb.put(byteToPut);
		byteToPut = (byte) (speed);
		bb.put(byteToPut);
		bb.put(getEncodedDate(position.getTime()));
		return NetUtils.stuffingThreaded((byte) 0x23, bb);
	}

	/**
	 * Constructs a Position Log packet with the specified information and the webapp id.
	 * @param userId
	 * @param taxiId
	 * @param lat
	 * @param lon
	 * @param datetime
	 * @return
	 */
	public static byte[] encodeUserPosition(int userId, int taxiId, double lat, double lon, Date datetime){
		// 31 bytes are STX, type, user id, taxi id, latitude 8, longitude 8 and date 5.
		ByteBuffer bb = ByteBuffer.allocate(31);
		
		// STX 0x23
		bb.put((byte) 0x23);
		
		// 0x09, user position log
		byte packetType = (byte) 0x90;
		bb.put(packetType);
		
		bb.put(GeneralUtils.intToByteArray(userId));
		bb.put(GeneralUtils.intToByteArray(taxiId));
		
		bb.put(getEncodedDouble(lat));
		bb.put(getEncodedDouble(lon));
		// A null datetime throws NullPointerException.
		bb.put(getEncodedDate(datetime.getTime()));
		return NetUtils.stuffingThreaded((byte) 0x23, bb);
	}
	
	
	/**
	 * Packs a timestamp into 40 bits: day 5, month 4, year 14, hour 5, minute 6 and second 6. The
	 * month is zero-based as in Calendar.MONTH, so January is 0.
	 */
	private static byte[] getEncodedDate(long datetime) {
		ByteBuffer bb = ByteBuffer.allocate(5);
		
		Date date = new Date(datetime);
		// Fields are read in GMT, so the server's own time zone does not change the bytes.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTime(date);
		
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		now.setTime(new Date());
		// A timestamp on a later GMT day than today (a later year, or a later day of this year) is
		// moved back one day at a time until it is not, and its time of day stays. Day 200 with
		// today being day 198 is sent as day 198; a day of last year stays as it is.
		while(c.get(Calendar.YEAR) > now.get(Calendar.YEAR) || (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& c.get(Calendar.DAY_OF_YEAR) > now.get(Calendar.DAY_OF_YEAR))){
			c.add(Calendar.DAY_OF_MONTH, -1);
		}
		int dd = c.get(Calendar.DAY_OF_MONTH);
		int mm = c.get(Calendar.MONTH);
		int yyyy = c.get(Calendar.YEAR);
		int hh = c.get(Calendar.HOUR_OF_DAY);
		int mi =c.get(Calendar.MINUTE);
		int ss =c.get(Calendar.SECOND);
		
		byte byteToPut = (byte) ((dd & 0x1F) << 3 | ((mm & 0x0E) >> 1) & 0x07);
		bb.put(byteToPut);
		byteToPut = (byte) ((mm & 0x01) << 7 | (yyyy >> 7) & 0x7F);
		bb.put(byteToPut);
		byteToPut = (byte) ((yyyy & 0x07F) << 1 | (hh >> 4) & 0x01);
		bb.put(byteToPut);
		byteToPut = (byte) ((hh & 0x0F) << 4 | (mi >> 2) & 0x0F);
		bb.put(byteToPut);
		byteToPut = (byte) ((mi & 0x03) << 6 | (ss & 0x3F));
		bb.put(byteToPut);
		return bb.array();
	}

	/**
	 * Encodes a number in 8 bytes. Two bytes hold the integer part as sign and magnitude (bit 15
	 * is the sign, 15 bits of magnitude). Six bytes hold the first 14 fractional digits as an
	 * integer. -3.25 gives 0x80 0x03 and then 25000000000000.
	 */
	protected static byte[] getEncodedDouble(double decimalNumber) {

		ByteBuffer bb = ByteBuffer.allocate(8);
		int parteEntera = (int) decimalNumber;
		byte byteToPut;
		boolean negative = false;
		// The test is on the double, not on the integer part, so -0.5 still sets the sign bit with
		// a zero magnitude.
		if(decimalNumber < 0){
			parteEntera = parteEntera * -1;
			byteToPut = (byte) (0x80 | (parteEntera >> 8) & 0x7F);
			bb.put(byteToPut);
			byteToPut = (byte) (parteEntera & 0xFF);
			bb.put(byteToPut);
			negative = true;
		}else{
			byteToPut = (byte) (parteEntera >> 8);
			byteToPut = (byte) ( byteToPut & 0x7F);
			bb.put(byteToPut);
			byteToPut = (byte) (parteEntera);
			bb.put(byteToPut);
		}
		
		// Restoring the sign keeps the difference below at the input's sign, so its string starts
		// with "-0." and three characters are skipped.
		if (negative) {
			parteEntera = parteEntera * -1;
		}
		String parteDecimal;

		// decimal digits of the fractional part, written without exponent (0.0005 is
		// "0.00050", not "5.0E-4"), skipping "0." or "-0."
		parteDecimal = BigDecimal.valueOf(decimalNumber - parteEntera).toPlainString();
		parteDecimal = parteDecimal.substring(((negative)?3:2));
		parteDecimal = parteDecimal.split("E")[0];
		long parteDecimalLong;
		// Shorter strings are padded on the right with zeros so every value scales to 14 digits:
		// "25" becomes 25000000000000.
		if(parteDecimal.length() <= 14){
			while (parteDecimal.length() < 14) {
				parteDecimal = parteDecimal + "0";
			}
			parteDecimalLong = Long.parseLong(parteDecimal);
		}else{
			parteDecimalLong = Long.parseLong(parteDecimal.substring(0, 14));
		}
		// The largest 14-digit value, 99999999999999, is below 2^48, so six big-endian bytes hold
		// it.
		bb.put((byte) (parteDecimalLong >> 40));
		bb.put((byte) (parteDecimalLong >> 32));
		bb.put((byte) (parteDecimalLong >> 24));
		bb.put((byte) (parteDecimalLong >> 16));
		bb.put((byte) (parteDecimalLong >> 8));
		bb.put((byte) (parteDecimalLong));

		return bb.array();
	}
}
