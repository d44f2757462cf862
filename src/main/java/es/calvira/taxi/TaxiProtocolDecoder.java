/*
 * Turns raw bytes received from clients into packet objects. transformData copies the input into a
 * buffer, splits and destuffs it into frames on the first character of TaxiConstants.SEPARATOR,
 * and passes each frame to decodePackets. That method reads the message type and subtype from byte
 * 1 and hands the frame to one private decoder. The decoder reads fields at fixed offsets, fills a
 * packet and appends it to the shared result list. The only state kept is the ip value, which
 * transformData passes on for every frame.
 */
package es.calvira.taxi;

import es.zenravia.net.NetUtils;
import es.calvira.ifaces.protocol.AVLProtocolDecoder;
import es.calvira.server.packet.STPacket;
import es.calvira.server.packet.taxi.STAVLPacket;
import es.calvira.server.packet.taxi.STAckPacket;
import es.calvira.server.packet.taxi.STPendingPacket;
import es.calvira.server.packet.taxi.STSrvStatusPacket;
import es.calvira.server.packet.taxi.STTaxiLoginPacket;
import es.calvira.server.packet.taxi.STTaxiLogoutPacket;
import es.calvira.server.packet.taxi.STTaxiStatusPacket;
import es.calvira.server.packet.user.STUserAVLPacket;
import es.calvira.server.packet.user.STUserAckPacket;
import es.calvira.server.packet.user.STUserLoginPacket;
import es.calvira.server.packet.user.STUserLogoutPacket;
import es.calvira.server.packet.user.STUserSrvStatusPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class TaxiProtocolDecoder implements AVLProtocolDecoder {

	/**
	 * Client address, passed unchanged to decodePackets for each frame that transformData decodes.
	 */
	private String ip;

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getIp() {
		return ip;
	}

	/**
	 * Each destuffed frame is decoded on its own, so a frame that fails or has an unknown type
	 * adds nothing while the others still produce packets. The list is sized for one packet per
	 * frame, which is the most any frame yields.
	 */
	@Override
	public ArrayList<STPacket> transformData(byte[] message) {

		// The input is copied into a buffer rewound to position 0, so decodeStuffing reads it from
		// the first byte.
		ByteBuffer bb = ByteBuffer.allocate(message.length);
		bb.put(message);
		bb.position(0);
		Vector<byte[]> destuffedMessages = NetUtils.decodeStuffing(
				(byte) TaxiConstants.SEPARATOR.charAt(0), bb);
		int numMessages = destuffedMessages.size();
		ArrayList<STPacket> packets = new ArrayList<STPacket>(
				destuffedMessages.size());
		
		for (int i = 0; i < numMessages; i++) {
			packets.addAll(decodePackets(ip, destuffedMessages.get(i)));
		}
		return packets;
	}

	/**
	 * Decodifica un mensaje recibido de las tablets y devuelve los paquetes
	 * resultantes.
	 * 
	 * @param ip
	 *            IP del cliente
	 * @param bs
	 *            Array de bytes de entrada
	 */
	public Collection<STPacket> decodePackets(String ip, byte[] bs) {
		
		ArrayList<STPacket> packets = new ArrayList<STPacket>();
		// Any exception, such as an index out of bounds on a frame shorter than its type needs, is
		// printed, and the list comes back without a packet for this frame. Every decoder adds its
		// packet only as its last step.
		try {

			// Byte 0 is never read. Byte 1 packs the type in its high nibble and the subtype in
			// its low one, so 0x65 gives type 6 (MSG_TYPE_SERVICE_STATUS) and subtype 5
			// (SERVICE_PICKEDUP).
			int msgType = (bs[1] >> 4) & 0xF;
			int msgSubType = (bs[1]) & 0xF;

			switch (msgType) {
			case TaxiConstants.MSG_TYPE_TAXI_LOGIN: {
				decodeLoginPacket(bs, packets);
				break;
			}
			case TaxiConstants.MSG_TYPE_TAXI_LOGOUT: {
				decodeLogoutPacket(msgSubType, bs, packets);
				break;
			}
			case TaxiConstants.MSG_TYPE_USER_LOGIN: {
				decodeUserLoginPacket(bs, packets);
				break;
			}
			case TaxiConstants.MSG_TYPE_WEB_USER_LOGIN:
			{
				decodeWebUserLoginPacket(bs,packets);
				break;
			}
			case TaxiConstants.MSG_TYPE_USER_LOGOUT:{
				decodeUserLogoutPacket(msgSubType,bs, packets);
				break;
			}
			
			case TaxiConstants.MSG_TYPE_POSITION: {
				decodePositionPacket(bs, packets);
				break;
			}
			case TaxiConstants.MSG_TYPE_USER_POSITION: {
				decodeUserPositionPacket(bs, packets);
				break;
			}
			case TaxiConstants.MSG_TYPE_STATUS: {
				decodeTaxiStatusPacket(msgSubType, bs, packets);
				break;
			}
			case TaxiConstants.MSG_TYPE_SERVICE_STATUS:
			{
				decodeServicePacket(msgSubType,bs,packets);
				break;
			}
			case TaxiConstants.MSG_TYPE_USER_SERVICE_STATUS:{
				decodeUserServicePacket(msgSubType,bs,packets);
				break;
			}				
			case TaxiConstants.MSG_TYPE_ACK: {
				decodeAckPacket(msgSubType, bs,packets);
				break;
			}
			case TaxiConstants.MSG_TYPE_USER_ACK:{
				decodeUserAckPacket(msgSubType,bs,packets);
				break;
			}
			case TaxiConstants.MSG_TYPE_PENDING:{
				decodePendingPacket(bs,packets);
				break;
			}
				// Types 13 to 15 are the only nibble values without a branch, and they produce no
				// packet.
				default:
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return packets;
	}

	/**
	 * An acknowledgement carries only the subtype; no byte after byte 1 is read.
	 */
	private void decodeAckPacket(int msgType, byte[] bs, ArrayList<STPacket> packets) {
		STAckPacket packet = new STAckPacket();
		packet.setMsgType(msgType);
		packets.add(packet);		
	}
	
	private void decodePendingPacket(byte[] bs, ArrayList<STPacket> packets) {
		STPendingPacket packet = new STPendingPacket();
		// Bytes 2 to 5 form a signed big-endian int. Only bs[2] is left unmasked, so its sign
		// fills the top bits: 00 00 01 2C gives 300 and FF FF FF FF gives -1. Every 4-byte id
		// below is read with the same pattern.
		int pending = (bs[2]<<24)+((bs[3]&0xFF)<<16)+((bs[4]&0xFF)<<8)+(bs[5]&0xFF);
		packet.setNumber(pending);
		packets.add(packet);		
	}
	

	
	private void decodeUserAckPacket(int msgType, byte[] bs,
			ArrayList<STPacket> packets) {
		
		STUserAckPacket packet = new STUserAckPacket();
		packet.setMsgType(msgType);
		int userId = (bs[2]<<24)+((bs[3]&0xFF)<<16)+((bs[4]&0xFF)<<8)+(bs[5]&0xFF);
		packet.setUserId(userId);
		packets.add(packet);
		
	}

	/**
	 * A taxi logout frame holds the cab id in bytes 2 to 5, and its cause comes from the subtype
	 * nibble.
	 */
	private void decodeLogoutPacket(int msgSubType, byte[] bs, ArrayList<STPacket> packets) {

		int cabId = (bs[2]<<24)+((bs[3]&0xFF)<<16)+((bs[4]&0xFF)<<8)+(bs[5]&0xFF);
		STTaxiLogoutPacket msg = new STTaxiLogoutPacket();
		msg.setCause(msgSubType);
		msg.setCabId(cabId);
		packets.add(msg);
	}
	
	/**
	 * Same layout as the taxi logout, with the user id in place of the cab id.
	 */
	private void decodeUserLogoutPacket(int msgSubType, byte[] bs, ArrayList<STPacket> packets) {
		
		int userId = (bs[2]<<24)+((bs[3]&0xFF)<<16)+((bs[4]&0xFF)<<8)+(bs[5]&0xFF);
		STUserLogoutPacket msg = new STUserLogoutPacket();
		msg.setCause(msgSubType);
		msg.setUserId(userId);
		packets.add(msg);		
	}

	/**
	 * SERVICE_PICKEDUP = 5; SERVICE_COMPLETED =6; SERVICE_ANULED =7;
	 * 
	 * @param serviceStatus
	 * @param bs
	 * @param packets
	 */
	private void decodeServicePacket(int serviceStatus, byte[] bs,
			ArrayList<STPacket> packets) {

		STSrvStatusPacket packet = new STSrvStatusPacket();
		
		int cabId = (bs[2]<<24)+((bs[3]&0xFF)<<16)+((bs[4]&0xFF)<<8)+(bs[5]&0xFF);
		int servId = (bs[6]<<24)+((bs[7]&0xFF)<<16)+((bs[8]&0xFF)<<8)+(bs[9]&0xFF);
		packet.setCabId(cabId);
		packet.setIdService(servId);
		packet.setStatus(serviceStatus);
		// Only SERVICE_CANCELED (3) and SERVICE_ANULED (7) frames carry a cause, read unsigned
		// from byte 10 (0 to 255). For other statuses a 10-byte frame is enough, and the cause
		// keeps the packet's default.
		switch (serviceStatus) {
		case TaxiConstants.SERVICE_CANCELED:
		case TaxiConstants.SERVICE_ANULED:
		{
			int cause = (bs[10] & 0xFF);
			packet.setCause(cause);
			break;
		}
		}
		packets.add(packet);

	}

	/**
	 * Same layout as decodeServicePacket but with the user id first. That moves the service id to
	 * bytes 6 to 9, the cab id to bytes 10 to 13 and the cause byte to 14.
	 */
	private void decodeUserServicePacket(int serviceStatus, byte[] bs,
			ArrayList<STPacket> packets) {
		
		STUserSrvStatusPacket packet = new STUserSrvStatusPacket();
		int userId = (bs[2]<<24)+((bs[3]&0xFF)<<16)+((bs[4]&0xFF)<<8)+(bs[5]&0xFF);
		int servId = (bs[6]<<24)+((bs[7]&0xFF)<<16)+((bs[8]&0xFF)<<8)+(bs[9]&0xFF);
		int cabId = (bs[10]<<24)+((bs[11]&0xFF)<<16)+((bs[12]&0xFF)<<8)+(bs[13]&0xFF);
		packet.setUserId(userId);
		packet.setIdService(servId);
		packet.setCabId(cabId);
		packet.setStatus(serviceStatus);
		switch (serviceStatus) {
		case TaxiConstants.SERVICE_CANCELED:
		case TaxiConstants.SERVICE_ANULED:
		{
			int cause = (bs[14] & 0xFF);
			packet.setCause(cause);
			break;
		}
		}
		packets.add(packet);
	}

	private void decodeLoginPacket(byte[] bs, ArrayList<STPacket> packets) {

		// The IMEI comes from 7 unsigned bytes (2 to 8), 56 bits in all, so the long never goes
		// negative; Long.toString drops any leading zeros.
		long IMEI = ((bs[2] &0xFFL)<<48)|((bs[3]&0xFFL)<<40)|((bs[4]&0xFFL)<<32)|((bs[5]&0xFFL)<<24)|((bs[6]&0xFFL)<<16)|((bs[7]&0xFFL)<<8)|(bs[8]&0xFFL);
			
		String IMEIStr = Long.toString(IMEI);
		
		// The cab id follows the IMEI in bytes 9 to 12.
		int cabId = (bs[9]<<24)+((bs[10]&0xFF)<<16)+((bs[11]&0xFF)<<8)+(bs[12]&0xFF);
		STTaxiLoginPacket msg = new STTaxiLoginPacket();
		msg.setCabId(cabId);
		msg.setIMEI(IMEIStr);
		packets.add(msg);
	}
	
	private void decodeUserLoginPacket(byte[] bs, ArrayList<STPacket> packets) {
		
		long IMEI = ((bs[2] &0xFFL)<<48)|((bs[3]&0xFFL)<<40)|((bs[4]&0xFFL)<<32)|((bs[5]&0xFFL)<<24)|((bs[6]&0xFFL)<<16)|((bs[7]&0xFFL)<<8)|(bs[8]&0xFFL);
		
		String IMEIStr = Long.toString(IMEI);
		
		// User login shares the IMEI layout. The user id follows in bytes 9 to 12, and the phone
		// is a signed 4-byte int in bytes 13 to 16.
		int userId = (bs[9]<<24)+((bs[10]&0xFF)<<16)+((bs[11]&0xFF)<<8)+(bs[12]&0xFF);
		int phone = (bs[13]<<24)+((bs[14]&0xFF)<<16)+((bs[15]&0xFF)<<8)+(bs[16]&0xFF);
		STUserLoginPacket msg = new STUserLoginPacket();
		msg.setUserId(userId);
		msg.setIMEI(IMEIStr);
		msg.setPhone(phone);
		packets.add(msg);
	}
	
	/**
	 * A web login has no IMEI, so the user id and phone move up to bytes 2 to 5 and 6 to 9, and
	 * the packet's IMEI is never set.
	 */
	private void decodeWebUserLoginPacket(byte[] bs,
			ArrayList<STPacket> packets) {
		
		int userId = (bs[2]<<24)+((bs[3]&0xFF)<<16)+((bs[4]&0xFF)<<8)+(bs[5]&0xFF);
		int phone = (bs[6]<<24)+((bs[7]&0xFF)<<16)+((bs[8]&0xFF)<<8)+(bs[9]&0xFF);
		
		STUserLoginPacket msg = new STUserLoginPacket();
		msg.setUserId(userId);
		msg.setPhone(phone);
		packets.add(msg);
		
	}


	/**
	 * The taxi status is the subtype nibble, not a byte of the body.
	 */
	private void decodeTaxiStatusPacket(int status, byte[] bs,
			ArrayList<STPacket> packets) {
		
		int cabId = (bs[2]<<24)+((bs[3]&0xFF)<<16)+((bs[4]&0xFF)<<8)+(bs[5]&0xFF);
		STTaxiStatusPacket msg = new STTaxiStatusPacket();
		msg.setStatus(status);
		msg.setCabId(cabId);
		packets.add(msg);
	}
	
	/**
	 * Layout: cab id in bytes 2 to 5, latitude 6 to 13, longitude 14 to 21, altitude and course 22
	 * to 24, speed 25 to 26, and date and time 27 to 31. A frame therefore needs at least 32
	 * bytes.
	 */
	private void decodePositionPacket(byte[] bs, ArrayList<STPacket> packets){
		
		
		int cabId = (bs[2]<<24)+((bs[3]&0xFF)<<16)+((bs[4]&0xFF)<<8)+(bs[5]&0xFF);

		// Parte entera: 15 bits, el bit alto del primer byte es el signo
		int parteEntera = (((bs[6]&0x7F) << 8) | (bs[7]&0xFF))& 0x7FFF;
		double latitude;
		// The sign applies to the whole degrees only, and the fraction is appended as text below,
		// so -3 with fraction 50000000000000 reads -3.5.
		if((bs[6]&0x80)== 0x80)
			parteEntera = -1 * parteEntera;

		// The fraction is a 48-bit unsigned count in bytes 8 to 13, written as the digits after
		// the point. After left-padding to 14 digits, 41677500000000 gives .41677500000000 and 5
		// gives .00000000000005. A count longer than 14 digits is used without truncation.
		long parteDecimal = ((bs[8]&0xFFL)<<40)|((bs[9]&0xFFL)<<32)|((bs[10]&0xFFL)<<24)|((bs[11]&0xFFL)<<16)|((bs[12]&0xFFL)<<8)|(bs[13]&0xFFL);

		String strParteDecimal = parteDecimal + "";

		// Rellena con ceros a la izquierda hasta 14 digitos decimales
		while (strParteDecimal.length() < 14) {
			strParteDecimal = new StringBuilder("0").append(strParteDecimal)
					.toString();
		}

		// An int cannot hold -0, so when the sign bit is set and the degrees are 0 the minus is
		// added as text. Sign set, degrees 0 and fraction 50000000000000 give "-0.50000000000000",
		// which parses to -0.5.
		latitude = Double.parseDouble(new StringBuilder(((bs[6]&0x80)== 0x80 && parteEntera == 0 ? "-" : "") + parteEntera)
				.append('.').append(strParteDecimal).toString());

		// Longitude uses the same encoding in bytes 14 to 21.
		parteEntera = (((bs[14]&0x7F) << 8) | (bs[15]&0xFF))& 0x7FFF;
		double longitude;
		if((bs[14]&0x80)== 0x80)
			parteEntera = -1 * parteEntera;

		parteDecimal = ((bs[16]&0xFFL)<<40)|((bs[17]&0xFFL)<<32)|((bs[18]&0xFFL)<<24)|((bs[19]&0xFFL)<<16)|((bs[20]&0xFFL)<<8)|(bs[21]&0xFFL);

		strParteDecimal = parteDecimal + "";

		while (strParteDecimal.length() < 14) {
			strParteDecimal = new StringBuilder("0").append(strParteDecimal)
					.toString();
		}

		longitude = Double.parseDouble(new StringBuilder(((bs[14]&0x80)== 0x80 && parteEntera == 0 ? "-" : "") + parteEntera)
				.append('.').append(strParteDecimal).toString());

		int altitude = (((bs[22]&0x7F) << 7)| ((bs[23]>>1)&0x7F))&0x3FFF; // 14 bits pass sign first bit 
		
		// The sign is bit 7 of byte 22. The 14-bit magnitude spans the low 7 bits of byte 22 and
		// the top 7 bits of byte 23, so altitude ranges from -16383 to 16383.
		if((bs[22]&0x80)== 0x80)
			altitude = -1 * altitude;
		// Course is 9 bits, the last bit of byte 23 plus all of byte 24, so it runs from 0 to 511.
		int course = (((bs[23]&0x01) << 8)|(bs[24]&0xFF))&0x1FF; // Quitamos el bit de signo de aqui
		// The shift sign-extends bs[25], but the 0xFFFF mask keeps speed an unsigned 16-bit value.
		int speed = ((bs[25] << 8)|(bs[26]&0xFF))&0xFFFF;
		// Multiplying by 3600 and dividing by 1000 scales by 3.6 in integer arithmetic and
		// truncates: 10 gives 36 and 7 gives 25.
		speed = (speed * 3600) / 1000; // la paso a km/h
		// Date and time fill 40 bits over bytes 27 to 31: day 5 bits, month 4, year 14, hour 5,
		// minute 6 and second 6. Most of these fields straddle a byte boundary.
		int dd = ((bs[27] >> 3) & 0x1F)&0xFF;
		int mm = (((bs[27] << 1) & 0xE) | ((bs[28] >> 7) & 0x1))&0xF;
		int yy = (((bs[28]&0x7F) << 7) | ((bs[29]>>1)&0x7F))&0xFFFF;
		int hh = (((bs[29]&0x1) << 4) | ((bs[30] >> 4) & 0xF))&0x1F;
		int mi = (((bs[30]&0xF) << 2) | ((bs[31] >> 6) & 0x3))&0x3F;
		int ss = bs[31] & 0x3F;

		// The month goes straight into Calendar.MONTH, which counts January as 0. The calendar
		// reads the fields in GMT, as the encoder writes them. It starts from the current time
		// and is lenient, so milliseconds carry over and out-of-range fields roll into
		// neighbouring ones.
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.set(Calendar.DAY_OF_MONTH, dd);
		cal.set(Calendar.MONTH, mm);
		cal.set(Calendar.YEAR, yy);
		cal.set(Calendar.HOUR_OF_DAY, hh);
		cal.set(Calendar.MINUTE, mi);
		cal.set(Calendar.SECOND, ss);

		// Only this taxi position packet carries altitude, course and speed.
		STAVLPacket pos = new STAVLPacket();
		pos.setCabId(cabId);
		pos.setLatitude(latitude);
		pos.setLongitude(longitude);
		pos.setAltitude(altitude);
		pos.setCourse(course);
		pos.setSpeed(speed);
		pos.setUpdateTime(cal.getTime());

		packets.add(pos);
	}
	
	/**
	 * Mirrors decodePositionPacket, shifted four bytes by the leading user id: cab id in bytes 6
	 * to 9, latitude 10 to 17, longitude 18 to 25, and date and time 26 to 30. It has no altitude,
	 * course or speed.
	 */
	private void decodeUserPositionPacket(byte[] bs, ArrayList<STPacket> packets){
		int userId = (bs[2]<<24)+((bs[3]&0xFF)<<16)+((bs[4]&0xFF)<<8)+(bs[5]&0xFF);
		int cabId = (bs[6]<<24)+((bs[7]&0xFF)<<16)+((bs[8]&0xFF)<<8)+(bs[9]&0xFF);
		
		int parteEntera = (((bs[10]&0x7F) << 8) | (bs[11]&0xFF))& 0x7FFF;
		double latitude;
		if((bs[10]&0x80)== 0x80)
			parteEntera = -1 * parteEntera;

		long parteDecimal = ((bs[12]&0xFFL)<<40)|((bs[13]&0xFFL)<<32)|((bs[14]&0xFFL)<<24)|((bs[15]&0xFFL)<<16)|((bs[16]&0xFFL)<<8)|(bs[17]&0xFFL);

		String strParteDecimal = parteDecimal + "";

		while (strParteDecimal.length() < 14) {
			strParteDecimal = new StringBuilder("0").append(strParteDecimal)
					.toString();
		}

		latitude = Double.parseDouble(new StringBuilder(((bs[10]&0x80)== 0x80 && parteEntera == 0 ? "-" : "") + parteEntera)
				.append('.').append(strParteDecimal).toString());

		parteEntera = (((bs[18]&0x7F) << 8) | (bs[19]&0xFF))& 0x7FFF;
		double longitude;
		if((bs[18]&0x80)== 0x80)
			parteEntera = -1 * parteEntera;

		parteDecimal = ((bs[20]&0xFFL)<<40)|((bs[21]&0xFFL)<<32)|((bs[22]&0xFFL)<<24)|((bs[23]&0xFFL)<<16)|((bs[24]&0xFFL)<<8)|(bs[25]&0xFFL);

		strParteDecimal = parteDecimal + "";

		while (strParteDecimal.length() < 14) {
			strParteDecimal = new StringBuilder("0").append(strParteDecimal)
					.toString();
		}

		longitude = Double.parseDouble(new StringBuilder(((bs[18]&0x80)== 0x80 && parteEntera == 0 ? "-" : "") + parteEntera)
				.append('.').append(strParteDecimal).toString());

		int dd = ((bs[26] >> 3) & 0x1F)&0xFF;
		int mm = (((bs[26] << 1) & 0xE) | ((bs[27] >> 7) & 0x1))&0xF;
		int yy = (((bs[27]&0x7F) << 7) | ((bs[28]>>1)&0x7F))&0xFFFF;
		int hh = (((bs[28]&0x1) << 4) | ((bs[29] >> 4) & 0xF))&0x1F;
		int mi = (((bs[29]&0xF) << 2) | ((bs[30] >> 6) & 0x3))&0x3F;
		int ss = bs[30] & 0x3F;

		// Same calendar handling as decodePositionPacket: GMT, the month used as read, and a start
		// from the current time.
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.set(Calendar.DAY_OF_MONTH, dd);
		cal.set(Calendar.MONTH, mm);
		cal.set(Calendar.YEAR, yy);
		cal.set(Calendar.HOUR_OF_DAY, hh);
		cal.set(Calendar.MINUTE, mi);
		cal.set(Calendar.SECOND, ss);

		STUserAVLPacket pos = new STUserAVLPacket();
		pos.setUserId(userId);
		pos.setCabId(cabId);
		pos.setLatitude(latitude);
		pos.setLongitude(longitude);
		pos.setUpdateTime(cal.getTime());

		packets.add(pos);
	}
}
