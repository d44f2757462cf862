/*
 * Round-trips the taxi protocol: frames built by TaxiProtocolEncoder are joined as one read and
 * passed through TaxiProtocolDecoder.transformData, which must hand back one packet per frame, in
 * order, with every field intact. Ids made only of the separator byte 0x23 force byte stuffing
 * inside each field. Positions check signs, small fractions and time while the default zone is
 * away from GMT. NetUtils is tested for stuffing, its threaded variant, destuffing and splitting,
 * and STTCPSocketClient runs against a loopback ServerSocket to check reads, sends, closes and
 * listener callbacks.
 */
package es.calvira.taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.Test;

import es.calvira.server.model.STLocation;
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
import es.zenravia.net.NetUtils;
import es.zenravia.net.STTCPSocketClient;
import es.zenravia.net.STTCPSocketListener;

/**
 * The taxi protocol. Frames from TaxiProtocolEncoder come back through
 * TaxiProtocolDecoder.transformData; NetUtils stuffing and splitting; STTCPSocketClient on loopback.
 */
public class TaxiProtocolTest {

	/** Ids whose bytes are all the separator 0x23, so every one of them is stuffed. */
	private static final int HASHES = 0x23232323;
	/**
	 * The decimal text of a value whose seven bytes are all 0x23, used as an IMEI.
	 */
	private static final String IMEI_OF_HASHES = String.valueOf(0x23232323232323L);

	/**
	 * Joins frames back to back, the way several can arrive in a single socket read.
	 */
	private static byte[] concat(byte[]... frames) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] f : frames) {
			out.write(f, 0, f.length);
		}
		return out.toByteArray();
	}

	/**
	 * Uses a fresh decoder for each call, so nothing from an earlier decode is involved.
	 */
	private static ArrayList<STPacket> decode(byte[] bytes) {
		return new TaxiProtocolDecoder().transformData(bytes);
	}

	@Test
	public void everyFrameDecodesBackFromOneReadWithStuffing() {
		// Thirteen frames, one per encoder call, go into one buffer. Ids, causes and phone numbers
		// made of 0x23 bytes put separators inside almost every frame body.
		byte[] read = concat(
				TaxiProtocolEncoder.encodeAck(0x1A),
				TaxiProtocolEncoder.encodePending(HASHES),
				TaxiProtocolEncoder.encodeUserAck(TaxiConstants.MSG_TYPE_USER_LOGIN, HASHES),
				TaxiProtocolEncoder.encodeLogin(IMEI_OF_HASHES, 0x23),
				TaxiProtocolEncoder.encodeWebUserLogin(0x2323),
				TaxiProtocolEncoder.encodeWebUserLogin(35, HASHES),
				TaxiProtocolEncoder.encodeUserLogin("356938035643809", HASHES, 611000001),
				TaxiProtocolEncoder.encodeLogout(HASHES, 18),
				TaxiProtocolEncoder.encodeUserLogout(HASHES, TaxiConstants.LOGOUT_BANNED),
				TaxiProtocolEncoder.encodeServiceStatus(35, HASHES, TaxiConstants.SERVICE_CANCELED, 0x23),
				TaxiProtocolEncoder.encodeServiceStatus(HASHES, 7, TaxiConstants.SERVICE_ASSIGNED, 99),
				TaxiProtocolEncoder.encodeUserServiceStatus(1, HASHES, 0x2323, TaxiConstants.SERVICE_ANULED, 0x23),
				TaxiProtocolEncoder.encodeTaxiStatus(HASHES, TaxiConstants.TAXI_OCCUPIED));
		ArrayList<STPacket> p = decode(read);
		assertEquals(13, p.size());

		// encodeAck was given 0x1A but 0xA comes back: as with the logout cause below, only the
		// low nibble of the message type travels.
		assertEquals(0xA, ((STAckPacket) p.get(0)).getMsgType());
		assertEquals(HASHES, ((STPendingPacket) p.get(1)).getNumber());
		STUserAckPacket userAck = (STUserAckPacket) p.get(2);
		assertEquals(TaxiConstants.MSG_TYPE_USER_LOGIN, userAck.getMsgType());
		assertEquals(HASHES, userAck.getUserId());

		STTaxiLoginPacket taxiLogin = (STTaxiLoginPacket) p.get(3);
		assertEquals(IMEI_OF_HASHES, taxiLogin.getIMEI());
		assertEquals(0x23, taxiLogin.getCabId());
		// The one-argument web login carries only a user id. The two-argument form below adds a
		// phone and leaves the IMEI null.
		assertEquals(0x2323, ((STUserLoginPacket) p.get(4)).getUserId());
		STUserLoginPacket web = (STUserLoginPacket) p.get(5);
		assertEquals(35, web.getUserId());
		assertEquals(HASHES, web.getPhone());
		assertNull(web.getIMEI());
		STUserLoginPacket user = (STUserLoginPacket) p.get(6);
		assertEquals("356938035643809", user.getIMEI());
		assertEquals(HASHES, user.getUserId());
		assertEquals(611000001, user.getPhone());

		STTaxiLogoutPacket logout = (STTaxiLogoutPacket) p.get(7);
		assertEquals(HASHES, logout.getCabId());
		assertEquals(2, logout.getCause()); // only the low nibble of 18 travels
		STUserLogoutPacket userLogout = (STUserLogoutPacket) p.get(8);
		assertEquals(HASHES, userLogout.getUserId());
		assertEquals(TaxiConstants.LOGOUT_BANNED, userLogout.getCause());

		STSrvStatusPacket canceled = (STSrvStatusPacket) p.get(9);
		assertEquals(35, canceled.getCabId());
		assertEquals(HASHES, canceled.getIdService());
		assertEquals(TaxiConstants.SERVICE_CANCELED, canceled.getStatus());
		// A canceled status (3) carries a cause byte, here the separator value itself.
		assertEquals(0x23, canceled.getCause());
		STSrvStatusPacket assigned = (STSrvStatusPacket) p.get(10);
		assertEquals(HASHES, assigned.getCabId());
		assertEquals(7, assigned.getIdService());
		assertEquals(TaxiConstants.SERVICE_ASSIGNED, assigned.getStatus());
		assertEquals(0, assigned.getCause()); // no cause byte outside statuses 3 and 7

		STUserSrvStatusPacket anuled = (STUserSrvStatusPacket) p.get(11);
		assertEquals(1, anuled.getUserId());
		assertEquals(HASHES, anuled.getCabId());
		assertEquals(0x2323, anuled.getIdService());
		assertEquals(TaxiConstants.SERVICE_ANULED, anuled.getStatus());
		// Anuled (7) is the other status that carries a cause byte.
		assertEquals(0x23, anuled.getCause());

		STTaxiStatusPacket status = (STTaxiStatusPacket) p.get(12);
		assertEquals(HASHES, status.getCabId());
		assertEquals(TaxiConstants.TAXI_OCCUPIED, status.getStatus());

		// A frame that starts with the separator but is cut off after four bytes must yield no
		// packet, and it must not throw.
		assertEquals(0, decode(new byte[] { 0x23, (byte) 0x62, 0, 0 }).size()); // torn frame
	}

	/**
	 * Builds a taxi fix, with speed in metres per second and time in epoch milliseconds, as the
	 * km/h and time asserts below show.
	 */
	private static STLocation location(double lat, double lon, double alt, int bearing, int speed, long time) {
		STLocation l = new STLocation();
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setBearing(bearing);
		l.setSpeed(speed);
		l.setTime(time);
		return l;
	}

	@Test
	public void positionsDecodeBackWithSignsSmallFractionsAndTime() {
		// The default zone is global to the JVM, so it is saved here and restored in finally for
		// the tests that follow.
		TimeZone saved = TimeZone.getDefault();
		// A host away from GMT: the frame's time must still be the instant that was sent.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
		try {
			// Truncated to whole seconds, since the asserts compare times only to the second.
			long sent = System.currentTimeMillis() / 1000 * 1000;
			// The fixes cover negative values under one degree and fractions with leading zeros
			// such as .0005 and .0009. They also cover negative altitudes, bearing 359 and a
			// longitude past 179 degrees, through both the taxi and the user encoders.
			ArrayList<STPacket> p = decode(concat(
					TaxiProtocolEncoder.encodePosition(0x23, location(41.38791, 2.16992, 300, 270, 10, sent)),
					TaxiProtocolEncoder.encodePosition(HASHES, location(-0.5, -0.1278, -5, 359, 0x2323, sent)),
					TaxiProtocolEncoder.encodePosition(7, location(2.0005, -33.0004, -1200, 0, 0, sent)),
					TaxiProtocolEncoder.encodeUserPosition(1, 35, 40.4168, -3.7038, new Date(sent)),
					TaxiProtocolEncoder.encodeUserPosition(2, 3, -0.0009, 179.0001, new Date(sent))));
			assertEquals(5, p.size());

			STAVLPacket a = (STAVLPacket) p.get(0);
			assertEquals(0x23, a.getCabId());
			assertEquals(41.38791, a.getLatitude(), 1e-9);
			assertEquals(2.16992, a.getLongitude(), 1e-9);
			assertEquals(300, a.getAltitude(), 0);
			assertEquals(270, a.getCourse());
			assertEquals(36, a.getSpeed()); // 10 m/s is read as km/h
			// Compared in whole seconds. A time read back off by the zone offset set above would
			// fail here.
			assertEquals(sent / 1000, a.getUpdateTime().getTime() / 1000);

			STAVLPacket b = (STAVLPacket) p.get(1);
			assertEquals(-0.5, b.getLatitude(), 1e-9);
			assertEquals(-0.1278, b.getLongitude(), 1e-9);
			assertEquals(-5, b.getAltitude(), 0);
			assertEquals(359, b.getCourse());
			// 8995 m/s times 3.6 is 32382 km/h, computed here in integers as 0x2323 * 3600 / 1000.
			assertEquals(0x2323 * 3600 / 1000, b.getSpeed());

			STAVLPacket d = (STAVLPacket) p.get(2);
			assertEquals(2.0005, d.getLatitude(), 1e-9);
			assertEquals(-33.0004, d.getLongitude(), 1e-9);
			assertEquals(-1200, d.getAltitude(), 0);

			STUserAVLPacket u = (STUserAVLPacket) p.get(3);
			assertEquals(1, u.getUserId());
			assertEquals(35, u.getCabId());
			assertEquals(40.4168, u.getLatitude(), 1e-9);
			assertEquals(-3.7038, u.getLongitude(), 1e-9);
			assertEquals(sent / 1000, u.getUpdateTime().getTime() / 1000);

			STUserAVLPacket v = (STUserAVLPacket) p.get(4);
			assertEquals(-0.0009, v.getLatitude(), 1e-9);
			assertEquals(179.0001, v.getLongitude(), 1e-9);
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test(timeout = 20000)
	public void positionsWithFifteenDigitFractionsAndLastYearsDate() {
		// Dec 31 2024 12:00 GMT, day 366: later in its year than today, though a year back.
		long dec31 = 1735646400000L;
		// The same instant goes into a taxi frame and a user frame, so both time decoders are
		// checked against it.
		byte[] taxi = TaxiProtocolEncoder.encodePosition(7, location(2.5, -3.5, 0, 0, 0, dec31));
		byte[] user = TaxiProtocolEncoder.encodeUserPosition(1, 2, 40.5, 3.5, new Date(dec31));
		// The chained assignment writes 0xFF into one byte of each frame. The asserts below expect
		// the longitude, latitude and time they check to come back unchanged.
		taxi[8] = user[20] = (byte) 0xFF; // the 48-bit fractions now hold 15 digits
		ArrayList<STPacket> p = decode(concat(taxi, user));
		assertEquals(2, p.size());
		STAVLPacket a = (STAVLPacket) p.get(0);
		assertEquals(-3.5, a.getLongitude(), 1e-9);
		// The time must come back to the same second even though its day of the year lies ahead of
		// today's.
		assertEquals(dec31 / 1000, a.getUpdateTime().getTime() / 1000);
		STUserAVLPacket u = (STUserAVLPacket) p.get(1);
		assertEquals(40.5, u.getLatitude(), 1e-9);
		assertEquals(dec31 / 1000, u.getUpdateTime().getTime() / 1000);
	}

	@Test
	public void netUtilsStuffsDestuffsAndSplits() {
		byte stx = '#';
		// Stuffing doubles each separator after the leading one, so "#a#b" becomes "#a##b". With
		// the flag false, the input has no leading separator and its inner separator is doubled.
		assertEquals("#a##b", new String(NetUtils.stuffing(stx, ByteBuffer.wrap("#a#b".getBytes()))));
		assertEquals("a##b", new String(NetUtils.stuffing(stx, ByteBuffer.wrap("a#b".getBytes()), false)));
		// The threaded stuffing cuts the frame in six parts: separators on every cut come out the same.
		for (String s : new String[] { "#", "#a", "#a#", "#########", "#ab#cd#ef#gh#ij#kl#mn##", "#abcdefghijklmnopqrstu#" }) {
			// Each input must match the sequential result byte for byte. The first three are
			// shorter than six bytes, and the rest put separators at or near the part boundaries.
			assertArrayEquals(s, NetUtils.stuffing(stx, ByteBuffer.wrap(s.getBytes())),
					NetUtils.stuffingThreaded(stx, ByteBuffer.wrap(s.getBytes())));
		}

		// A single separator opens a new frame and a doubled one stands for one literal separator.
		// So "#a##b" gives "#a#b", "#c####d" gives "#c##d" and "#e##" gives "#e#".
		Vector<byte[]> frames = NetUtils.decodeStuffing(stx, ByteBuffer.wrap("#a##b#c####d#e##".getBytes()));
		assertEquals(3, frames.size());
		assertEquals("#a#b", new String(frames.get(0)));
		assertEquals("#c##d", new String(frames.get(1)));
		assertEquals("#e#", new String(frames.get(2)));

		byte[] one = TaxiProtocolEncoder.encodeTaxiStatus(HASHES, 2);
		byte[] two = TaxiProtocolEncoder.encodeAck(3);
		byte[] three = TaxiProtocolEncoder.encodeLogout(0x23, 1);
		// splitMessages returns each frame still stuffed, equal to what the encoder produced,
		// whatever the order of frames whose ids are all separators.
		Vector<byte[]> split = NetUtils.splitMessages(stx, ByteBuffer.wrap(concat(one, two, three)));
		assertEquals(3, split.size());
		assertArrayEquals(one, split.get(0));
		assertArrayEquals(two, split.get(1));
		assertArrayEquals(three, split.get(2));
		split = NetUtils.splitMessages(stx, ByteBuffer.wrap(concat(three, one, two)));
		assertEquals(3, split.size());
		assertArrayEquals(three, split.get(0));
		assertArrayEquals(one, split.get(1));
		assertArrayEquals(two, split.get(2));
		// A lone separator counts as no frame at all.
		assertEquals(0, NetUtils.splitMessages(stx, ByteBuffer.wrap(new byte[] { stx })).size());
	}

	/** Collects what the client reads and the connect / disconnect calls. */
	private static class Client extends STTCPSocketClient implements STTCPSocketListener {
		/**
		 * Written from the client's thread and read from the test thread.
		 */
		final ByteArrayOutputStream read = new ByteArrayOutputStream();
		/**
		 * Synchronized because the callbacks may run on the client's thread while the test thread
		 * reads the list.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		Client(int port) {
			// Connects to the loopback address with '#' as the frame separator.
			super("127.0.0.1", port, (byte) '#');
			// The client listens to itself, so its own connect and disconnect calls land in
			// events.
			setSocketListener(this);
		}

		@Override
		protected void treatStrData(byte[] strData) {
			read.write(strData, 0, strData.length); // synchronized
		}

		@Override
		public void onSocketConnected() {
			events.add("connected");
		}

		@Override
		public void onSocketDiconnected() {
			events.add("disconnected");
		}
	}

	/**
	 * Polls the condition every 10 ms and fails the test if it is still false after 10 seconds.
	 */
	private static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@Test
	public void socketClientConnectsReadsSendsAndCloses() throws Exception {
		// Port 0 lets the system pick a free port; the backlog of one and the loopback address
		// keep the server local to this test.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			final Client client = new Client(server.getLocalPort());
			Thread thread = new Thread(client);
			thread.start();
			Socket peer = server.accept();
			// Waits for the output stream before asserting, since the client connects on its own
			// thread and sends need the stream.
			waitUntil(() -> client.getOut() != null);
			assertTrue(client.isConnected());

			final byte[] all = concat(TaxiProtocolEncoder.encodeUserServiceStatus(1, 101, HASHES, 2, 0),
					TaxiProtocolEncoder.encodeUserLogout(1, TaxiConstants.LOGOUT_SERVICE_ACTIVE));
			// Two frames go out in one write. The client hands the raw bytes to treatStrData, so
			// the test waits for the exact byte count rather than a frame count.
			peer.getOutputStream().write(all);
			waitUntil(() -> client.read.size() == all.length);
			assertArrayEquals(all, client.read.toByteArray());

			byte[] login = TaxiProtocolEncoder.encodeWebUserLogin(1, HASHES);
			assertTrue(client.send(login));
			byte[] got = new byte[login.length];
			InputStream in = peer.getInputStream();
			// A single read may return fewer bytes than asked, so reading continues until the
			// whole frame has arrived.
			for (int n = 0; n < got.length;) {
				n += in.read(got, n, got.length - n);
			}
			assertArrayEquals(login, got);

			// Closing from the test thread must end the client's run loop within five seconds. The
			// disconnect must be reported after the earlier connect.
			client.closeSocket();
			thread.join(5000);
			assertFalse(thread.isAlive());
			assertFalse(client.isConnected());
			assertEquals("connected", client.events.get(0));
			assertTrue(client.events.contains("disconnected"));
			peer.close();
		} finally {
			server.close();
		}

		// The peer going away ends the read loop and reports the disconnect too.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			final Client client = new Client(server.getLocalPort());
			Thread thread = new Thread(client);
			thread.start();
			// Accepting and closing at once leaves the client reading the end of the stream.
			server.accept().close();
			thread.join(5000);
			assertFalse(thread.isAlive());
			assertFalse(client.isConnected());
			assertEquals("disconnected", client.events.get(client.events.size() - 1));
		} finally {
			server.close();
		}

		// Nothing listening: no connection, the listener hears the disconnect.
		int port = server.getLocalPort();
		Client refused = new Client(port);
		Client second = new Client(port); // a second listener hears it as well
		// Listeners are added, not replaced: the first client still hears its own events alongside
		// the second.
		refused.addSocketListener(second);
		// run is called on this thread and returns once the connection fails. No connected event
		// is heard, only the disconnect.
		refused.run();
		assertFalse(refused.isConnected());
		assertEquals(Collections.singletonList("disconnected"), refused.events);
		assertEquals(refused.events, second.events);
	}
}
