/*
 * Drives MapServiceActivity through an active taxi service with Robolectric. Each test starts a
 * ServiceSession over the StandIns rule and opens the service screen. It then pushes status and
 * position frames from the central and checks the dialogs, map markers, notification and the state
 * kept on the application. The count helper reads back the frames the screen sent to the central,
 * so replies such as 11 and 7 can be asserted. setUp and tearDown give every test a freshly
 * started session and end it afterwards.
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
import android.text.Html;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.calvira.server.packet.user.STUserSrvStatusPacket;
import es.zenravia.calvira.user.database.DBManager;
import es.zenravia.calvira.user.service.ServiceSession;
import es.zenravia.calvira.user.ui.STDialog;

@RunWith(RobolectricTestRunner.class)
public class MapServiceActivityTest {

	@Rule
	public StandIns standIns = new StandIns();

	/**
	 * Shared by setUp, the tests and count; its serviceId tells this test's frames apart from any
	 * others the central holds.
	 */
	private ServiceSession session;

	@Before
	public void setUp() {
		session = new ServiceSession(standIns).start();
	}

	@After
	public void tearDown() throws Exception {
		// @After runs even when the test failed, so the session is ended on every path.
		session.end();
	}

	/**
	 * Counts the frames the central received from USER whose status equals the argument and whose
	 * service id is this session's; frames of other statuses or services are skipped. For example,
	 * right after accepting the "already there" dialog, count(11) goes from 0 to 1.
	 */
	private int count(int status) {
		int n = 0;
		for (STUserSrvStatusPacket p : standIns.central.receivedStatuses(USER)) {
			if (p.getStatus() == status && p.getIdService() == session.serviceId) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void followsTheCabFromAssignmentToPickupAndCompletionAddingItAsFavourite() throws Exception {
		// The cab details asserted next are read from the assignment dialog the screen shows on
		// opening.
		final MapServiceActivity screen = session.onService().get();
		// assigned taxi, from the backend's cab 101
		assertEquals("Toyota", text(dialog(), R.id.txtBrand));
		assertEquals("Prius", text(dialog(), R.id.txtModel));
		assertEquals("1234 HKL", text(dialog(), R.id.txtPlate));
		assertEquals("4521", text(dialog(), R.id.txtLicense));
		assertEquals(screen.getString(R.string.cancel_service), text(screen, R.id.common_button_text));
		List<Marker> markers = screen.map.getMarkers();
		// Before any position frame only the user's marker is on the map.
		assertEquals(1, markers.size());
		final Marker user = markers.get(0);
		assertEquals(R.drawable.marker_user, user.getIcon().getResourceId());
		assertEquals(41.3870, user.getPosition().latitude, 1e-9);

		// position frames: a cab marker, then the same marker moved
		standIns.central.sendCabPosition(USER, 41.4000, 2.1700);
		// The frame arrives later than the call returns, so the test polls until a second marker
		// appears instead of asserting at once.
		StandIns.waitFor(() -> screen.map.getMarkers().size() == 2);
		// The user's marker was index 0, so the test takes index 1 as the cab.
		final Marker cab = screen.map.getMarkers().get(1);
		assertEquals(R.drawable.pin_taxi_free, cab.getIcon().getResourceId());
		standIns.central.sendCabPosition(USER, 41.3960, 2.1710);
		// The second frame moves the same Marker object rather than adding one, which is why the
		// marker count stays at 2.
		StandIns.waitFor(() -> cab.getPosition().latitude == 41.3960);
		assertEquals(2.1710, cab.getPosition().longitude, 1e-9);
		assertEquals(2, screen.map.getMarkers().size());
		// The latest position is also kept on the application's cab info, not only on the map.
		assertEquals(41.3960, session.app.getCabInfo().getLocation().getLatitude(), 1e-9);

		// 10: "already there" with its notification; accept answers 11 to the central
		session.status(10, 0, 0);
		StandIns.waitFor(() -> screen.getString(R.string.msg_service_already_there).equals(dialogMessage()));
		StandIns.waitFor(() -> screen.getString(R.string.notify_service_already_there).equals(session.notificationText()));
		// Accepting this dialog is what sends 11; the wait covers the frame reaching the central
		// after the click returns.
		dialog().findViewById(R.id.lLayoutAccept).performClick();
		StandIns.waitFor(() -> count(11) == 1);
		// The local service state follows the reply, so it reads 11 as well.
		assertEquals(11, session.app.getServiceInfo().getState());

		// 5: picked up, the user marker goes, cancel is refused
		session.status(5, 0, 0);
		StandIns.waitFor(() -> screen.getString(R.string.pickedUp).equals(text(screen, R.id.common_button_text)));
		// Once picked up, the cancel button is disabled.
		assertFalse(screen.findViewById(R.id.cancelButton).isEnabled());
		assertEquals(screen.getString(R.string.msg_service_picked_up), dialogMessage());
		// The check uses the Marker object kept from the start: the user's own marker is gone
		// after pickup.
		assertFalse(screen.map.getMarkers().contains(user));
		// The "already there" notification is cleared after pickup.
		StandIns.waitFor(() -> session.notificationText() == null);
		// performClick calls the listener even on a disabled view, so this checks the screen's own
		// refusal message.
		screen.findViewById(R.id.cancelButton).performClick();
		assertEquals(screen.getString(R.string.msg_cannot_cancel), dialogMessage());

		// 6: completed, accept adds the cab to the favourites on the backend and locally
		session.status(6, 0, 0);
		StandIns.waitFor(() -> screen.getString(R.string.msg_service_completed_fav).equals(dialogMessage()));
		dialog().findViewById(R.id.lLayoutAccept).performClick();
		// The favourite is checked only after the screen finishes, that is after the accept has
		// been handled.
		StandIns.waitFor(() -> screen.isFinishing());
		// Cab 101 is the one assigned at start; the backend now lists it as a favourite of USER.
		assertTrue(standIns.backend.isFavouriteCab(USER, 101));
		assertNull(session.app.getServiceInfo());
		// The local database copy of the user must also mark cab 101, and a favourites screen
		// built afresh lists exactly that one cab.
		DBManager db = new DBManager(session.app);
		assertTrue(db.readUser().isCabFavourite(101));
		db.close();
		FavouriteCabsActivity cabs = Robolectric.buildActivity(FavouriteCabsActivity.class).setup().get();
		assertEquals(1, ((ListView) cabs.findViewById(android.R.id.list)).getAdapter().getCount());
		// Completion must never send an annul frame.
		assertEquals(0, count(7));
	}

	@Test
	public void reassigningShowsItsCauseAndUnavailableThenLeadsBackToAsking() throws Exception {
		final MapServiceActivity screen = session.onService().get();
		// Status 3 with a third argument of 2 makes the reassigning dialog name the accident as
		// its cause.
		session.status(3, 0, 2);
		final String accident = screen.getString(R.string.msg_accident);
		StandIns.waitFor(() -> screen.getString(R.string.msg_reassigning, accident).equals(dialogMessage()));
		assertTrue(dialog().isShowing());
		// Kept so the test can check that this very dialog closes when the next status arrives.
		final android.app.Dialog reassigning = dialog();

		// Status 8 after a reassignment shows the unavailable message, still carrying the earlier
		// accident cause.
		session.status(8, 0, 0);
		StandIns.waitFor(() -> screen.getString(R.string.msg_unavailable_after_cancelled, accident).equals(dialogMessage()));
		assertFalse(reassigning.isShowing());
		StandIns.waitFor(() -> screen.getString(R.string.notify_service_unavailable).equals(session.notificationText()));
		// Unavailability ends the service, so the test waits for the logout before answering the
		// dialog.
		session.waitLoggedOut();
		dialog().findViewById(R.id.lLayoutAccept).performClick();
		// ServiceSession.started gives the activity the screen started when the dialog was
		// accepted.
		Intent next = ServiceSession.started(screen);
		assertEquals(AskServiceActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertNull(session.app.getServiceInfo());
	}

	@Test
	public void reassignmentToAnotherCabClosesTheReassigningDialogAndShowsTheNewCab() throws Exception {
		final MapServiceActivity screen = session.onService().get();
		session.status(3, 0, 2);
		StandIns.waitFor(() -> screen.getString(R.string.msg_reassigning, screen.getString(R.string.msg_accident)).equals(dialogMessage()));
		final android.app.Dialog reassigning = dialog();

		// Status 2 with 102 assigns a different cab, and its details replace the reassigning
		// dialog.
		session.status(2, 102, 0);
		StandIns.waitFor(() -> !reassigning.isShowing());
		assertTrue(dialog().isShowing());
		assertEquals("Skoda", text(dialog(), R.id.txtBrand));
		assertEquals("Octavia", text(dialog(), R.id.txtModel));
		assertEquals("5678 JMN", text(dialog(), R.id.txtPlate));
		assertEquals("3310", text(dialog(), R.id.txtLicense));
	}

	@Test
	public void cancelSendsTheAnnulFrameUntilTheCentralConfirms() throws Exception {
		final MapServiceActivity screen = session.onService().get();
		// Cancelling first asks for confirmation; the annul frame is only waited for after
		// accepting.
		screen.findViewById(R.id.cancelButton).performClick();
		assertEquals(screen.getString(R.string.msg_confirm_cancel), dialogMessage());
		dialog().findViewById(R.id.lLayoutAccept).performClick();
		// The screen leaves for AskServiceActivity and clears the service at once, before the
		// central has confirmed anything.
		assertEquals(AskServiceActivity.class.getName(), ServiceSession.started(screen).getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertNull(session.app.getServiceInfo());
		StandIns.waitFor(() -> count(7) == 1);

		// the central's 7 stops the timer and logs the socket out
		session.status(7, 0, 0);
		session.waitLoggedOut();
		// The count is still 1 after the central's confirmation and the logout, so no extra annul
		// frame went out.
		assertEquals(1, count(7));
	}

	@Test
	public void infoShowsTheServiceAndTheCallGoesToTheCabOnlyWhenItHasAPhone() throws Exception {
		final MapServiceActivity screen = session.onService().get();
		screen.findViewById(R.id.btnInfo).performClick();
		// The info dialog's address text is the service origin's string form.
		assertEquals(session.app.getServiceInfo().getOrigin().toString(), text(dialog(), R.id.txtAddress));
		// the message form of the info dialog, on the same layout
		STDialog info = STDialog.createInfoDialog(screen, "Info", Html.fromHtml("<b>Llega</b> pronto"));
		// The bold tags are dropped from the text, leaving plain "Llega pronto".
		assertEquals("Llega pronto", text(info, R.id.txtMessage));

		screen.findViewById(R.id.btnPhone).performClick();
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call dials the cab's phone as a tel: URI.
		assertEquals("tel:600100101", call.getDataString());
		// With no phone, and then with no cab info at all, the button starts nothing. One null
		// check after both clicks covers them, since the earlier call intent was already taken
		// from the queue.
		session.app.getCabInfo().setPhone(null);
		screen.findViewById(R.id.btnPhone).performClick();
		session.app.setCabInfo(null);
		screen.findViewById(R.id.btnPhone).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
