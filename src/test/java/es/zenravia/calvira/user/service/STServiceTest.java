/*
 * Tests how STService handles traffic from the central server during a taxi service. A
 * ServiceSession is started before each test and ended after it. Screens reach STService through
 * broadcasts on one action, with a "type" extra. The central server pushes cab positions, statuses
 * and logouts, while the backend's service status is changed directly to mimic server-side events.
 * The tests cover the sound on assignment, catching up after a reconnection, the near-cab
 * notification, the logout causes, reading packets when no service or cab is loaded, and
 * cancelling a service.
 */
package es.zenravia.calvira.user.service;

import static es.zenravia.calvira.user.service.ServiceSession.USER;
import static es.zenravia.calvira.user.service.ServiceSession.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import es.calvira.server.packet.user.STUserAVLPacket;
import es.calvira.server.packet.user.STUserSrvStatusPacket;
import es.calvira.taxi.TaxiConstants;
import es.calvira.taxi.TaxiProtocolEncoder;
import es.zenravia.android.utils.tasks.FewlapsASyncTaskLauncher;
import es.zenravia.calvira.user.AskServiceActivity;
import es.zenravia.calvira.user.MapServiceActivity;
import es.zenravia.calvira.user.R;
import es.zenravia.calvira.user.StandIns;
import es.zenravia.calvira.user.model.STCabInfo;
import es.zenravia.calvira.user.model.STServiceInfo;
import es.zenravia.calvira.user.tasks.CancelServiceTask;

@RunWith(RobolectricTestRunner.class)
public class STServiceTest {

	@Rule
	public StandIns standIns = new StandIns();

	/**
	 * Created in setUp and ended in tearDown; JUnit runs both inside the rule, so the session ends
	 * before the servers stop.
	 */
	private ServiceSession session;

	@Before
	public void setUp() {
		session = new ServiceSession(standIns).start();
	}

	@After
	public void tearDown() throws Exception {
		session.end();
	}

	/** A broadcast to STService, as the screens send them. */
	private void request(int type) throws Exception {
		// Type 4 is followed by a login on the central server and type 1 by a logout, as the
		// logout test shows.
		Intent i = new Intent("es.zenravia.calvira.service.broadcast");
		i.putExtra("type", type);
		session.app.sendBroadcast(i);
	}

	@Test
	public void assignmentSoundsAndAReloginAfterADropCatchesUpWithTheService() throws Exception {
		// Registers a 1000 ms length for the assigned sound, so the shadowed player can play it
		// through to completion.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + session.app.getPackageName() + "/"
				+ R.raw.assigned), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final AtomicReference<ShadowMediaPlayer> created = new AtomicReference<>();
		// Keeps the shadow of the player STService creates, so its source and state can be
		// checked.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> created.set(shadow));
		((AudioManager) session.app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		final MapServiceActivity screen = session.onService().get();
		// The completion listener is set only after playback has been set up, so waiting for it
		// avoids reading a half-prepared player.
		StandIns.waitFor(() -> created.get() != null && created.get().getOnCompletionListener() != null);
		final ShadowMediaPlayer player = created.get();
		assertEquals(R.raw.assigned, player.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// Advancing the main looper by one second, the registered length, completes playback; the
		// player then reaches END once released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		StandIns.waitFor(() -> player.getState() == ShadowMediaPlayer.State.END);

		// the connection drops; meanwhile the service is completed; the relogin's ACK catches up
		assertTrue(standIns.central.drop(USER));
		// The backend marks the service completed (state 6) while the socket is down, so only the
		// new login's answer can report it.
		standIns.backend.setServiceStatus(session.serviceId, 6, 0);
		// Waits up to 8000 ms for STService to log in again on its own.
		assertTrue(standIns.central.awaitLogin(USER, 8000));
		StandIns.waitFor(() -> screen.getString(R.string.msg_service_completed_fav).equals(dialogMessage()));
		assertEquals(6, session.app.getServiceInfo().getState());
	}

	@Test
	public void aCabWithinReachOfTheOriginBringsTheNearNotificationOnce() throws Exception {
		session.onService();
		// the directions service is out of reach here, so the estimate is 0 s: under a minute
		standIns.central.sendCabPosition(USER, 41.3880, 2.1700);
		StandIns.waitFor(() -> session.app.getString(R.string.notify_service_near).equals(session.notificationText()));
		((NotificationManager) session.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		standIns.central.sendCabPosition(USER, 41.3875, 2.1700);
		// Waiting until the app holds the second position shows it was processed, so no
		// notification afterwards means the near notice came once.
		StandIns.waitFor(() -> session.app.getCabInfo().getLocation().getLatitude() == 41.3875);
		assertEquals(null, session.notificationText());
	}

	@Test
	public void logoutFramesSetTheirCauseAndTheAppsLogoutLeavesTheCentral() throws Exception {
		// Each round logs in with type 4, then sends a logout cause: 0 sets the location flag, 1
		// sets the banned flag, and 2 sets neither; every cause closes the socket.
		request(4);
		StandIns.waitFor(() -> standIns.central.isLoggedIn(USER));
		standIns.central.sendLogout(USER, 0);
		StandIns.waitFor(() -> session.app.getLogoutLocation()
				&& !STServiceController.getInstance().getSocket().isConnected());
		assertFalse(session.app.getLogoutBanned());

		request(4);
		StandIns.waitFor(() -> standIns.central.isLoggedIn(USER));
		standIns.central.sendLogout(USER, 1);
		StandIns.waitFor(() -> session.app.getLogoutBanned()
				&& !STServiceController.getInstance().getSocket().isConnected());
		assertFalse(session.app.getLogoutLocation());

		request(4);
		StandIns.waitFor(() -> standIns.central.isLoggedIn(USER));
		standIns.central.sendLogout(USER, 2);
		StandIns.waitFor(() -> !session.app.getLogoutBanned()
				&& !STServiceController.getInstance().getSocket().isConnected());
		assertFalse(session.app.getLogoutLocation());

		// another app's logout request does not reach STService; the app's own does
		request(4);
		StandIns.waitFor(() -> standIns.central.isLoggedIn(USER));
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		// Installing the package lets createPackageContext build a context for it, so the
		// broadcast is sent by another package.
		shadowOf(session.app.getPackageManager()).installPackage(other);
		Intent logout = new Intent("es.zenravia.calvira.service.broadcast").putExtra("type", 1);
		session.app.createPackageContext(other.packageName, 0).sendBroadcast(logout);
		shadowOf(Looper.getMainLooper()).idle();
		// After idling and half a second, the central server must still see the user logged in;
		// the app's own type 1 request then logs out.
		Thread.sleep(500);
		assertTrue(standIns.central.isLoggedIn(USER));
		request(1);
		session.waitLoggedOut();
	}

	@Test
	public void packetsFindingNoServiceOrCabStillLetTheRestOfTheirReadThrough() throws Exception {
		// Builds the frames by hand: a login ack, a cab position and status 12 for service 9999,
		// joined into one buffer and passed straight to onDataRecieved with no socket.
		STUserAVLPacket position = new STUserAVLPacket();
		position.setLatitude(41.3880);
		position.setLongitude(2.1700);
		position.setUpdateTime(new java.util.Date());
		STUserSrvStatusPacket pending = new STUserSrvStatusPacket();
		pending.setIdService(9999);
		pending.setStatus(12);
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		read.write(TaxiProtocolEncoder.encodeUserAck(TaxiConstants.MSG_TYPE_USER_LOGIN, USER));
		read.write(position.getBytes());
		read.write(pending.getBytes());
		// nothing asked: no service loaded, a cab left from an earlier one
		session.app.setCabInfo(new STCabInfo());
		session.service.get().onDataRecieved(read.toByteArray());
		// The status frame after the position still posts the pending notification, so no earlier
		// frame stopped the read.
		assertEquals(session.app.getString(R.string.notify_service_pending), session.notificationText());

		// a service the backend doesn't know, with a cab near its origin: the lookup after the ack
		// finds nothing, and no cab is loaded for the distance
		((NotificationManager) session.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		STServiceInfo unknown = new STServiceInfo();
		unknown.setId(9999);
		unknown.setOrigin(ServiceSession.origin());
		session.app.setServiceInfo(unknown);
		// A created service that the backend does not know, with no cab loaded, so the position
		// has no cab to measure from.
		session.app.setServiceCreated(true);
		session.app.setCabInfo(null);
		session.service.get().onDataRecieved(read.toByteArray());
		assertEquals(session.app.getString(R.string.notify_service_pending), session.notificationText());
	}

	@Test
	public void anAssignmentWithNoServiceLoadedLoadsItAndTheCancelTaskCancelsIt() throws Exception {
		AskServiceActivity ask = session.openAsk(ServiceSession.origin()).get();
		int id = session.ask(ask);
		// Clearing the service makes the assignment below (status 2, cab 101) arrive with no
		// service loaded, so STService must load it by itself.
		session.app.setServiceInfo(null);
		session.status(2, 101, 0);
		StandIns.waitFor(() -> session.app.getServiceInfo() != null && session.app.getServiceInfo().getState() == 2);
		assertEquals(id, session.app.getServiceInfo().getId());

		// Stays 0 until a callback runs: 1 on success, otherwise the reported error code.
		final int[] outcome = {0};
		new CancelServiceTask(ask, new FewlapsASyncTaskLauncher() {
			public void executeSync() {
			}
			public void executeAsyncOk() {
				outcome[0] = 1;
			}
			public void executeAsyncError(Integer errorCode) {
				outcome[0] = errorCode;
			}
		}, session.app.getServiceInfo()).execute();
		StandIns.waitFor(() -> outcome[0] != 0);
		assertEquals(1, outcome[0]);
		// The backend records the cancelled service as state 7.
		assertEquals(7, standIns.backend.getServiceStatus(id));
	}
}
