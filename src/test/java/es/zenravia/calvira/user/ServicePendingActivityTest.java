/*
 * Tests the screen shown while a requested service waits as pending, from what it shows to each
 * way it closes. setUp starts a ServiceSession and tearDown ends it. The pending() helper asks for
 * a new service through AskServiceActivity, lets the central answer 12, and builds the pending
 * screen from the intent the ask screen started. A second call ends the earlier screen first, so
 * one test can run several cases in turn. annuls counts the status-7 frames the central received
 * for this service.
 */
package es.zenravia.calvira.user;

import static es.zenravia.calvira.user.service.ServiceSession.USER;
import static es.zenravia.calvira.user.service.ServiceSession.dialog;
import static es.zenravia.calvira.user.service.ServiceSession.dialogMessage;
import static es.zenravia.calvira.user.service.ServiceSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import es.calvira.server.packet.user.STUserSrvStatusPacket;
import es.zenravia.calvira.user.service.ServiceSession;

@RunWith(RobolectricTestRunner.class)
public class ServicePendingActivityTest {

	@Rule
	public StandIns standIns = new StandIns();

	private ServiceSession session;
	/**
	 * Null until the first pending() call, then the latest pending screen's controller.
	 */
	private ActivityController<ServicePendingActivity> pending;

	@Before
	public void setUp() {
		session = new ServiceSession(standIns).start();
	}

	@After
	public void tearDown() throws Exception {
		session.end();
	}

	/** Asks a pending service (7 seats, to Carrer de Mallorca); the central leaves it pending (12). */
	private ServicePendingActivity pending() throws Exception {
		// Ends the earlier pending screen before asking again.
		if (pending != null) {
			pending.pause().stop().destroy();
		}
		ActivityController<AskServiceActivity> c = session.openAsk(ServiceSession.origin());
		AskServiceActivity ask = c.get();
		session.choose(ask, R.id.txtDestination, ServiceSession.address("Carrer de Mallorca", "401", 41.4036, 2.1744));
		ask.findViewById(R.id.imgPassengers7).performClick();
		((CheckBox) ask.findViewById(R.id.cb_pending)).setChecked(true);
		session.ask(ask);
		// Sends status 12; the intent the ask screen started in answer is returned.
		Intent next = session.statusStarts(ask, 12, 0);
		assertEquals(ServicePendingActivity.class.getName(), next.getComponent().getClassName());
		// The ask screen is ended before the pending screen is built from that intent.
		c.pause().stop().destroy();
		pending = Robolectric.buildActivity(ServicePendingActivity.class, next).setup();
		return pending.get();
	}

	private static int drawable(ServicePendingActivity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Counts only frames with status 7 and this session's service id.
	 */
	private int annuls() {
		int n = 0;
		for (STUserSrvStatusPacket p : standIns.central.receivedStatuses(USER)) {
			if (p.getStatus() == 7 && p.getIdService() == session.serviceId) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void showsTheRequestAndOpensTheServiceScreenWhenAssigned() throws Exception {
		ServicePendingActivity screen = pending();
		assertEquals("Plaça de Catalunya 1, Barcelona", text(screen, R.id.txtOrigin));
		assertEquals("Carrer de Mallorca 401, Barcelona", text(screen, R.id.txtDestination));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.llDestination).getVisibility());
		// Seven seats show the pressed seven-passenger icon.
		assertEquals(R.drawable.ic_passengers7_pressed, drawable(screen, R.id.imgPassengers));
		// Ana's preset features: pets and visa
		assertEquals(R.drawable.ic_pets, drawable(screen, R.id.imgOption1));
		assertEquals(R.drawable.ic_payment_visa, drawable(screen, R.id.imgOption2));
		// Only two features are set, so the third slot is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.imgOption3).getVisibility());

		// Status 2 with cab 103 opens the service screen and records that cab on the application.
		Intent next = session.statusStarts(screen, 2, 103);
		assertEquals(MapServiceActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertEquals(103, session.app.getCabInfo().getId());
	}

	@Test
	public void cancelCompletedUnavailableAndLogoutCloseIt() throws Exception {
		// cancel: the annul frame goes to the central, which confirms
		final ServicePendingActivity cancelled = pending();
		cancelled.findViewById(R.id.layout_btn_cancel).performClick();
		dialog().findViewById(R.id.lLayoutAccept).performClick();
		// The screen finishes and clears the service right after the accept, before the annul
		// frame is confirmed.
		assertTrue(cancelled.isFinishing());
		assertNull(session.app.getServiceInfo());
		StandIns.waitFor(() -> annuls() == 1);
		// The central's 7 confirms the annulment; the logout is awaited before the next request is
		// asked.
		session.status(7, 0, 0);
		session.waitLoggedOut();

		// 6: completed
		final ServicePendingActivity completed = pending();
		session.status(6, 0, 0);
		StandIns.waitFor(() -> completed.getString(R.string.msg_service_completed).equals(dialogMessage()));
		dialog().findViewById(R.id.lLayoutAccept).performClick();
		assertTrue(completed.isFinishing());
		assertNull(session.app.getServiceInfo());
		session.waitLoggedOut();

		// 8: unavailable, accept goes back to asking
		final ServicePendingActivity unavailable = pending();
		session.status(8, 0, 0);
		StandIns.waitFor(() -> unavailable.getString(R.string.msg_unavailable).equals(dialogMessage()));
		dialog().findViewById(R.id.lLayoutAccept).performClick();
		assertEquals(AskServiceActivity.class.getName(), ServiceSession.started(unavailable).getComponent().getClassName());
		assertTrue(unavailable.isFinishing());
		session.waitLoggedOut();

		// the central logs the user out (service active on another device): message and close
		final ServicePendingActivity loggedOut = pending();
		standIns.central.sendLogout(USER, 2);
		// This logout closes the screen on its own and reports through a toast, not a dialog.
		StandIns.waitFor(() -> loggedOut.isFinishing());
		assertEquals(loggedOut.getString(R.string.msg_pending_other_device), ShadowToast.getTextOfLatestToast());
		assertNull(session.app.getServiceInfo());
	}
}
