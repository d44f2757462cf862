/*
 * Drives AskServiceActivity under Robolectric through a ServiceSession built on the standIns rule,
 * whose central and backend the tests can stop or query. Each test opens the ask screen, fills it,
 * asks and then feeds statuses through the session. The screen's reaction is read from the started
 * intent, the shown dialog, the notification and the application's service and cab info. setUp
 * starts the session before every test and tearDown ends it.
 */
package es.zenravia.calvira.user;

import static es.zenravia.calvira.user.service.ServiceSession.USER;
import static es.zenravia.calvira.user.service.ServiceSession.dialog;
import static es.zenravia.calvira.user.service.ServiceSession.dialogMessage;
import static es.zenravia.calvira.user.service.ServiceSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import es.zenravia.calvira.user.model.STAddress;
import es.zenravia.calvira.user.model.STServiceInfo;
import es.zenravia.calvira.user.service.STRestManager;
import es.zenravia.calvira.user.service.ServiceSession;

@RunWith(RobolectricTestRunner.class)
public class AskServiceActivityTest {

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

	/**
	 * Returns the resource id that the ImageView's current drawable was created from, which is how
	 * a toggle's pressed or plain state is read.
	 */
	private static int drawable(AskServiceActivity ask, int id) {
		return shadowOf(((ImageView) ask.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void asksWithThePickedAddressesAndTogglesThenOpensTheServiceScreenOnAssignment() throws Exception {
		// Opening with a null address leaves the origin empty, to be picked below.
		AskServiceActivity ask = session.openAsk(null).get();
		// Ana's profile has features 0 (pets) and 7 (visa): preset
		assertEquals(R.drawable.ic_pets_pressed, drawable(ask, R.id.imgPets));
		assertEquals(R.drawable.ic_payment_visa_selected, drawable(ask, R.id.imgVisa));
		assertEquals(R.drawable.ic_eco, drawable(ask, R.id.imgEco));

		STAddress origin = ServiceSession.origin();
		STAddress destination = ServiceSession.address("Carrer de Mallorca", "401", 41.4036, 2.1744);
		session.choose(ask, R.id.txtOrigin, origin);
		session.choose(ask, R.id.txtDestination, destination);
		assertEquals("Plaça de Catalunya 1, Barcelona", text(ask, R.id.txtOrigin));
		assertEquals("Carrer de Mallorca 401, Barcelona", text(ask, R.id.txtDestination));

		// Each click toggles one option: seven passengers on, pets off because the profile had set
		// it, eco on.
		ask.findViewById(R.id.imgPassengers7).performClick();
		ask.findViewById(R.id.imgPets).performClick();
		ask.findViewById(R.id.imgEco).performClick();
		assertEquals(R.drawable.ic_passengers7_pressed, drawable(ask, R.id.imgPassengers7));
		assertEquals(R.drawable.ic_pets, drawable(ask, R.id.imgPets));
		((EditText) ask.findViewById(R.id.edit_comment)).setText("Portal 2");
		((CheckBox) ask.findViewById(R.id.cb_pending)).setChecked(true);

		// ask submits the request and returns the id of the new service, which is then read back
		// over REST.
		int id = session.ask(ask);
		assertTrue(standIns.central.isLoggedIn(USER));
		// The pending check box set above marks the stored service as pending.
		assertTrue(session.app.getServiceInfo().isPending());
		STServiceInfo created = STRestManager.getServiceInfo(session.app, id);
		assertEquals(7, created.getPlaces());
		// Pets' 0 is gone and the profile's 7 stays; the 4 is left by the eco option just switched
		// on.
		assertEquals(Arrays.asList(4, 7), created.getFeatureList());
		assertEquals("Portal 2", created.getComments());
		assertEquals(41.3870, created.getOrigin().getLatitude(), 1e-9);
		assertEquals("Carrer de Mallorca", created.getDestination().getStreet());

		// Status 2 with cab 101 means assigned: the screen starts MapServiceActivity, finishes
		// itself, closes its progress dialog, and the cab's details reach the application.
		Intent next = session.statusStarts(ask, 2, 101);
		assertEquals(MapServiceActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(ask.isFinishing());
		assertFalse(ask.progressDialog.isShowing());
		assertEquals("1234 HKL", session.app.getCabInfo().getPlate());
	}

	@Test
	public void withoutOriginCentralOrBackendTheAskEndsInADialog() throws Exception {
		AskServiceActivity ask = session.openAsk(null).get();
		// With no origin the ask fails without waiting, so the dialog is checked at once and no
		// service info is stored.
		ask.findViewById(R.id.layout_btn_ask_service).performClick();
		assertEquals(ask.getString(R.string.error_creating_no_origin), dialogMessage());
		assertNull(session.app.getServiceInfo());

		// the central cannot be reached: the new service is cancelled over REST, unavailable
		session.choose(ask, R.id.txtOrigin, ServiceSession.origin());
		standIns.central.stop();
		ask.findViewById(R.id.layout_btn_ask_service).performClick();
		// The answer comes back asynchronously, so the check waits for the dialog text instead of
		// asserting at once.
		StandIns.waitFor(() -> ask.getString(R.string.msg_unavailable).equals(dialogMessage()));
		// Service 1, the one this ask created, ends in status 7 on the backend: it was cancelled
		// over REST.
		assertEquals(7, standIns.backend.getServiceStatus(1));
		assertNull(session.app.getServiceInfo());

		// With both stopped, creation itself fails and the screen shows the general creation
		// error.
		standIns.backend.stop();
		ask.findViewById(R.id.layout_btn_ask_service).performClick();
		StandIns.waitFor(() -> ask.getString(R.string.error_creating_service).equals(dialogMessage()));
		assertFalse(ask.progressDialog.isShowing());
		assertNull(session.app.getServiceInfo());
	}

	@Test
	public void followsPendingUnavailableNullAndCompletedStatuses() throws Exception {
		// 12: pending screen, the pending notification
		ActivityController<AskServiceActivity> c = session.openAsk(ServiceSession.origin());
		session.ask(c.get());
		Intent next = session.statusStarts(c.get(), 12, 0);
		assertEquals(ServicePendingActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(c.get().isFinishing());
		StandIns.waitFor(() -> session.app.getString(R.string.notify_service_pending).equals(session.notificationText()));
		// Each case destroys its controller so that the next openAsk starts a fresh screen.
		c.pause().stop().destroy();

		// 8: unavailable dialog, the service dropped, the socket logged out
		c = session.openAsk(ServiceSession.origin());
		final AskServiceActivity ask8 = c.get();
		session.ask(ask8);
		// status pushes state 8 with no cab; here no screen is expected to start, only the dialog.
		session.status(8, 0, 0);
		StandIns.waitFor(() -> ask8.getString(R.string.msg_unavailable).equals(dialogMessage()));
		assertFalse(ask8.progressDialog.isShowing());
		assertNull(session.app.getServiceInfo());
		StandIns.waitFor(() -> session.app.getString(R.string.notify_service_unavailable).equals(session.notificationText()));
		// After an unavailable or null status the session waits until the user is logged out of
		// the central.
		session.waitLoggedOut();
		c.pause().stop().destroy();

		// 4: null service dialog, accept closes the screen
		c = session.openAsk(ServiceSession.origin());
		final AskServiceActivity ask4 = c.get();
		session.ask(ask4);
		session.status(4, 0, 0);
		StandIns.waitFor(() -> ask4.getString(R.string.msg_service_null).equals(dialogMessage()));
		dialog().findViewById(R.id.lLayoutAccept).performClick();
		assertTrue(ask4.isFinishing());
		assertNull(session.app.getServiceInfo());
		session.waitLoggedOut();
		c.pause().stop().destroy();

		// 6 while the screen was away after an assignment: on resume the favourite-cab prompt
		c = session.openAsk(ServiceSession.origin());
		final AskServiceActivity ask6 = c.get();
		session.ask(ask6);
		// The screen is paused before the assignment and the completion arrive, so it only reacts
		// to them on resume.
		c.pause();
		session.status(2, 102, 0);
		// Waiting until cab 102 is stored before sending 6 keeps the two statuses in order.
		StandIns.waitFor(() -> session.app.getCabInfo() != null && session.app.getCabInfo().getId() == 102);
		session.status(6, 0, 0);
		StandIns.waitFor(() -> session.app.getServiceInfo().getState() == 6);
		c.resume();
		StandIns.waitFor(() -> ask6.getString(R.string.msg_service_completed_fav).equals(dialogMessage()));
		// Cancelling the favourite-cab prompt still closes the screen.
		dialog().findViewById(R.id.lLayoutCancel).performClick();
		assertTrue(ask6.isFinishing());
	}
}
