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
import android.media.AudioManager;
import android.os.Looper;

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

import es.zenravia.calvira.user.MapServiceActivity;
import es.zenravia.calvira.user.R;
import es.zenravia.calvira.user.StandIns;

@RunWith(RobolectricTestRunner.class)
public class STServiceTest {

	@Rule
	public StandIns standIns = new StandIns();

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
		Intent i = new Intent("es.zenravia.calvira.service.broadcast");
		i.putExtra("type", type);
		session.app.sendBroadcast(i);
	}

	@Test
	public void assignmentSoundsAndAReloginAfterADropCatchesUpWithTheService() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + session.app.getPackageName() + "/"
				+ R.raw.assigned), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final AtomicReference<ShadowMediaPlayer> created = new AtomicReference<>();
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> created.set(shadow));
		((AudioManager) session.app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		final MapServiceActivity screen = session.onService().get();
		StandIns.waitFor(() -> created.get() != null && created.get().getOnCompletionListener() != null);
		final ShadowMediaPlayer player = created.get();
		assertEquals(R.raw.assigned, player.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		StandIns.waitFor(() -> player.getState() == ShadowMediaPlayer.State.END);

		// the connection drops; meanwhile the service is completed; the relogin's ACK catches up
		assertTrue(standIns.central.drop(USER));
		standIns.backend.setServiceStatus(session.serviceId, 6, 0);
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
		StandIns.waitFor(() -> session.app.getCabInfo().getLocation().getLatitude() == 41.3875);
		assertEquals(null, session.notificationText());
	}

	@Test
	public void logoutFramesSetTheirCauseAndTheAppsLogoutLeavesTheCentral() throws Exception {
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
		request(1);
		session.waitLoggedOut();
	}
}
