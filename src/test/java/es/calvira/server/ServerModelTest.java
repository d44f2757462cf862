/*
 * Checks the server-side models and packets against fixed expectations. A service's setStatus
 * turns an unavailable status into pending while the service is pending and under five minutes
 * old, and it reports every call to its listener. Each outbound packet's notification text is
 * compared with a literal. Its bytes are then decoded back through TaxiProtocolDecoder, which
 * shows that fields missing from the text still travel. Inbound-only packets must yield neither
 * bytes nor text, and TaxiUtils' status names are checked across the whole code range.
 */
package es.calvira.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import es.calvira.ifaces.events.STServiceListener;
import es.calvira.server.model.STCab;
import es.calvira.server.model.STService;
import es.calvira.server.packet.STPacket;
import es.calvira.server.packet.taxi.STAVLPacket;
import es.calvira.server.packet.taxi.STAckPacket;
import es.calvira.server.packet.taxi.STSrvStatusPacket;
import es.calvira.server.packet.taxi.STTaxiLoginPacket;
import es.calvira.server.packet.taxi.STTaxiLogoutPacket;
import es.calvira.server.packet.taxi.STTaxiStatusPacket;
import es.calvira.server.packet.user.STUserAVLPacket;
import es.calvira.server.packet.user.STUserLoginPacket;
import es.calvira.server.packet.user.STUserLogoutPacket;
import es.calvira.server.packet.user.STUserSrvStatusPacket;
import es.calvira.taxi.TaxiConstants;
import es.calvira.taxi.TaxiProtocolDecoder;
import es.calvira.taxi.TaxiUtils;

/**
 * The server-side service and cab models, the packets' notification texts and bytes, and
 * TaxiUtils.
 */
public class ServerModelTest {

	/**
	 * Runs one packet's bytes through a fresh decoder and fails unless exactly one packet comes
	 * back. Every round trip below therefore also proves the frame was neither split nor dropped.
	 */
	private static STPacket decodeOne(byte[] bytes) {
		ArrayList<STPacket> packets = new TaxiProtocolDecoder().transformData(bytes);
		assertEquals(1, packets.size());
		return packets.get(0);
	}

	@Test
	public void serviceStatusRulesAndListener() {
		// Collects the status the listener sees on each call, in order, so the final list shows
		// both how many calls were heard and what each one left.
		final List<Integer> heard = new ArrayList<Integer>();
		STService service = STService.createSampleService(true);
		assertEquals(0, service.getStatus());
		assertTrue(service.hasDestination());
		assertFalse(STService.createSampleService(false).hasDestination());
		assertEquals(-1, service.getAssignedTaxi());
		service.setServiceListener(new STServiceListener() {
			@Override
			public void statusChanged(STService s) {
				heard.add(s.getStatus());
			}
		});

		service.setStatus(TaxiConstants.SERVICE_UNAVAILABLE); // not pending: stays unavailable
		assertEquals(TaxiConstants.SERVICE_UNAVAILABLE, service.getStatus());
		service.setPending(true);
		service.setStatus(TaxiConstants.SERVICE_UNAVAILABLE); // pending and young: pending instead
		assertEquals(TaxiConstants.SERVICE_PENDING, service.getStatus());
		service.setStatus(TaxiConstants.SERVICE_UNAVAILABLE); // unchanged value, still heard
		service.setStatus(TaxiConstants.SERVICE_ASSIGNED); // other statuses pass as they are
		// Moving the creation time back 300001 ms puts the service one millisecond past the
		// five-minute window. The next unavailable status is then no longer turned into pending,
		// even though the service is still pending.
		service.setCreationTime(System.currentTimeMillis() - 300001L);
		service.setStatus(TaxiConstants.SERVICE_UNAVAILABLE); // pending for over five minutes
		assertEquals(TaxiConstants.SERVICE_UNAVAILABLE, service.getStatus());
		// The five entries trace the five setStatus calls: 8 is unavailable, 12 the pending it was
		// turned into, 12 again for the repeat, 2 assigned and 8 the final unavailable. The
		// listener fires on every call, even when the value does not change.
		assertEquals(Arrays.asList(8, 12, 12, 2, 8), heard);

		long before = System.currentTimeMillis();
		STCab cab = new STCab();
		// A new cab stamps its last time during construction, so that time must fall between the
		// instant taken before and the one read right after.
		assertTrue(cab.getLastTimeMillis() >= before && cab.getLastTimeMillis() <= System.currentTimeMillis());
		assertEquals(TaxiConstants.TAXI_FREE, cab.getStatus());
		cab.addFeature(TaxiConstants.ECO);
		assertEquals(Arrays.asList(TaxiConstants.ECO), cab.getFeatureList());
	}

	@Test
	public void packetNotificationsAndBytes() {
		Calendar c = Calendar.getInstance();
		// Calendar.set keeps the current milliseconds, which the notification drops. Its datetime
		// field is day, month, two-digit year, hour, minute and second, so the values set here
		// print as 150324093005.
		c.set(2024, Calendar.MARCH, 15, 9, 30, 5);
		STAVLPacket avl = new STAVLPacket();
		avl.setCabId(5);
		avl.setUpdateTime(c.getTime());
		avl.setLatitude(41.36);
		avl.setLongitude(2.14);
		avl.setAltitude(12);
		avl.setSpeed(30);
		avl.setCourse(90);
		avl.setStopped(true);
		avl.setIdleTime(60);
		// Altitude prints as a double (12.0), while speed, course and idle time print as integers.
		assertEquals("[AVL;vehid=5;datetime=150324093005;latitude=41.36;longitude=2.14;altitude=12.0;speed=30;"
				+ "course=90;stopped=true;timeStopped=60]", avl.getNotification());
		assertTrue(avl.hasClientNotification());
		// Turning notification off clears hasClientNotification. The AVL packet builds no frame of
		// its own either, so getBytes stays null.
		avl.setNotification(false);
		assertFalse(avl.hasClientNotification());
		assertNull(avl.getBytes());

		STSrvStatusPacket srv = new STSrvStatusPacket();
		srv.setIdService(7);
		srv.setStatus(TaxiConstants.SERVICE_CANCELED);
		srv.setCause(TaxiConstants.CANCEL_ACCIDENT);
		// The cause is left out of the text, and cabid appears only once a cab id has been set.
		// The decoded copy below shows that the cause does travel in the bytes.
		assertEquals("[SRV_STATUS;service=7;status=3]", srv.getNotification());
		srv.setCabId(4);
		assertEquals("[SRV_STATUS;cabid=4;service=7;status=3]", srv.getNotification());
		STSrvStatusPacket srvBack = (STSrvStatusPacket) decodeOne(srv.getBytes());
		assertEquals(4, srvBack.getCabId());
		assertEquals(7, srvBack.getIdService());
		assertEquals(TaxiConstants.CANCEL_ACCIDENT, srvBack.getCause());

		STTaxiLogoutPacket logout = new STTaxiLogoutPacket();
		logout.setCabId(12);
		logout.setCause(TaxiConstants.LOGOUT_BANNED);
		// The logout text carries only the cab id, while the decoded packet keeps the banned
		// cause.
		assertEquals("[TAXI_LOGOUT;cabid=12]", logout.getNotification());
		assertTrue(logout.hasClientNotification());
		STTaxiLogoutPacket logoutBack = (STTaxiLogoutPacket) decodeOne(logout.getBytes());
		assertEquals(12, logoutBack.getCabId());
		assertEquals(TaxiConstants.LOGOUT_BANNED, logoutBack.getCause());

		STTaxiStatusPacket taxi = new STTaxiStatusPacket();
		taxi.setCabId(4);
		taxi.setStatus(TaxiConstants.TAXI_OUTOFSERVICE);
		assertEquals("[TAXI_STATUS;cabid=4;status=2]", taxi.getNotification());
		assertTrue(taxi.hasClientNotification());

		STUserSrvStatusPacket userSrv = new STUserSrvStatusPacket();
		userSrv.setUserId(1);
		userSrv.setIdService(12);
		userSrv.setCabId(101);
		userSrv.setStatus(TaxiConstants.SERVICE_ANULED);
		userSrv.setCause(TaxiConstants.CANCEL_TRAFFIC);
		// The user status text shows only service and status; user id, cab id and cause are
		// checked on the decoded copy instead.
		assertEquals("[SRV_USER_STATUS;service=12;status=7]", userSrv.getNotification());
		STUserSrvStatusPacket userSrvBack = (STUserSrvStatusPacket) decodeOne(userSrv.getBytes());
		assertEquals(1, userSrvBack.getUserId());
		assertEquals(12, userSrvBack.getIdService());
		assertEquals(101, userSrvBack.getCabId());
		assertEquals(TaxiConstants.CANCEL_TRAFFIC, userSrvBack.getCause());

		STUserLogoutPacket userLogout = new STUserLogoutPacket();
		userLogout.setUserId(1);
		userLogout.setCause(TaxiConstants.LOGOUT_SERVICE_ACTIVE);
		// A user logout has no notification text at all, yet it still encodes to a frame that
		// decodes back.
		assertNull(userLogout.getNotification());
		STUserLogoutPacket userLogoutBack = (STUserLogoutPacket) decodeOne(userLogout.getBytes());
		assertEquals(1, userLogoutBack.getUserId());
		assertEquals(TaxiConstants.LOGOUT_SERVICE_ACTIVE, userLogoutBack.getCause());

		STUserAVLPacket userAvl = new STUserAVLPacket();
		userAvl.setUserId(1);
		userAvl.setCabId(101);
		userAvl.setLatitude(41.387);
		userAvl.setLongitude(2.1701);
		userAvl.setUpdateTime(c.getTime());
		STUserAVLPacket userAvlBack = (STUserAVLPacket) decodeOne(userAvl.getBytes());
		// Coordinates must come back within 1e-9, so the encoding keeps at least the four decimals
		// given for both values.
		assertEquals(41.387, userAvlBack.getLatitude(), 1e-9);
		assertEquals(2.1701, userAvlBack.getLongitude(), 1e-9);

		// Packets only read from the wire have no bytes and no text.
		for (STPacket p : new STPacket[] { new STTaxiLoginPacket(), new STAckPacket(), new STUserLoginPacket() }) {
			// Login and ack packets only come in from the wire, so they build no frame, have no
			// text and ask for no client notification.
			assertNull(p.getBytes());
			assertNull(p.getNotification());
			assertFalse(p.hasClientNotification());
		}
	}

	@Test
	public void serviceStatusDescriptions() {
		String[] names = { "NEW", "UNASSIGNED", "ASSIGNED", "CANCELED", "NULL", "PICKEDUP", "COMPLETED", "ANULED",
				"UNAVAILABLE", "UNKNOWN" };
		// Status codes 0 to 9 map in order to the names above; anything outside that range, such
		// as pending or -1, reads NOT_DEFINED.
		for (int status = 0; status < names.length; status++) {
			assertEquals(names[status], TaxiUtils.getServiceStatusDesc(status));
		}
		assertEquals("NOT_DEFINED", TaxiUtils.getServiceStatusDesc(TaxiConstants.SERVICE_PENDING));
		assertEquals("NOT_DEFINED", TaxiUtils.getServiceStatusDesc(-1));
	}
}
