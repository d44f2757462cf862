package es.zenravia.calvira.user.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import es.calvira.server.packet.user.STUserSrvStatusPacket;
import es.zenravia.calvira.user.AskServiceActivity;
import es.zenravia.calvira.user.MapServiceActivity;
import es.zenravia.calvira.user.R;
import es.zenravia.calvira.user.STApplication;
import es.zenravia.calvira.user.SelectAddressActivity;
import es.zenravia.calvira.user.StandIns;
import es.zenravia.calvira.user.model.STAddress;

/**
 * Test helper: Ana's session with STService running, and the steps that bring a service to the
 * screens the way the app takes them (ask screen, the central's statuses). Call end() in @After.
 */
public class ServiceSession {

	public static final int USER = 1;
	public static final String IMEI = "356938035643809";

	private final StandIns standIns;
	public STApplication app;
	public ServiceController<STService> service;
	/** The id of the service last asked for. */
	public int serviceId;

	public ServiceSession(StandIns standIns) {
		this.standIns = standIns;
	}

	/** Ana logs in over REST and STService starts; the ringer is on vibrate (no sound player). */
	public ServiceSession start() {
		app = (STApplication) RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertEquals(0, STRestManager.login(app, "ana@example.com", "secret1", IMEI));
		service = Robolectric.buildService(STService.class).create();
		return this;
	}

	/**
	 * Stops the annul timer and the service, and lets a pending relogin thread finish, so nothing of
	 * this test reaches the next one's socket.
	 */
	public void end() throws InterruptedException {
		if (service == null) {
			return;
		}
		service.get().stopTimer();
		service.destroy();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("Relogin task".equals(t.getName())) {
				t.join(5000);
			}
		}
	}

	public static STAddress address(String street, String number, double latitude, double longitude) {
		STAddress a = new STAddress();
		a.setStreet(street);
		a.setNumber(number);
		a.setCity("Barcelona");
		a.setLatitude(latitude);
		a.setLongitude(longitude);
		return a;
	}

	/** The default origin; cab positions in the tests stay over 300 m away from it. */
	public static STAddress origin() {
		return address("Plaça de Catalunya", "1", 41.3870, 2.1700);
	}

	/** The ask screen as the map opens it, with the map's address as origin. */
	public ActivityController<AskServiceActivity> openAsk(STAddress origin) {
		app.setCurrentAddress(origin);
		return Robolectric.buildActivity(AskServiceActivity.class).setup();
	}

	/** Picks an address in SelectAddressActivity as its accept does: stores it and returns RESULT_OK. */
	public void choose(AskServiceActivity ask, int viewId, STAddress address) {
		ask.findViewById(viewId).performClick();
		shadowOf(ask).getNextStartedActivity();
		ShadowActivity.IntentForResult started = shadowOf(ask).getNextStartedActivityForResult();
		assertEquals(SelectAddressActivity.class.getName(), started.intent.getComponent().getClassName());
		if (started.intent.getIntExtra("type", -1) == 0) {
			app.setCurrentAddress(address);
		} else {
			app.setCurrentDestination(address);
		}
		shadowOf(ask).receiveResult(started.intent, Activity.RESULT_OK, null);
	}

	/**
	 * Presses "ask" and waits till the central has the NEW frame that STService sends after the
	 * login's ACK; returns the new service's id.
	 */
	public int ask(AskServiceActivity ask) throws Exception {
		final int before = standIns.central.receivedStatuses(USER).size();
		ask.findViewById(R.id.layout_btn_ask_service).performClick();
		StandIns.waitFor(() -> standIns.central.receivedStatuses(USER).size() > before);
		List<STUserSrvStatusPacket> received = standIns.central.receivedStatuses(USER);
		STUserSrvStatusPacket last = received.get(received.size() - 1);
		assertEquals(0, last.getStatus());
		StandIns.waitFor(() -> app.getServiceInfo().getState() == 1);
		serviceId = last.getIdService();
		assertEquals(serviceId, app.getServiceInfo().getId());
		return serviceId;
	}

	/** Waits till the socket is logged out and closed (after the statuses that end a service). */
	public void waitLoggedOut() throws Exception {
		StandIns.waitFor(() -> !standIns.central.isLoggedIn(USER)
				&& !STServiceController.getInstance().getSocket().isConnected());
	}

	/** The central pushes a status for the last service. */
	public void status(int status, int cab, int cause) {
		standIns.central.sendStatus(USER, serviceId, status, cab, cause);
	}

	/** The central pushes a status; waits till the screen starts another one and returns its intent. */
	public Intent statusStarts(final Activity screen, int status, int cab) throws Exception {
		status(status, cab, 0);
		return started(screen);
	}

	public static Intent started(final Activity screen) throws Exception {
		final Intent[] next = new Intent[1];
		StandIns.waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Asks from the default origin, cab 101 is assigned, and the service screen opens. */
	public ActivityController<MapServiceActivity> onService() throws Exception {
		ActivityController<AskServiceActivity> ask = openAsk(origin());
		ask(ask.get());
		Intent next = statusStarts(ask.get(), 2, 101);
		assertEquals(MapServiceActivity.class.getName(), next.getComponent().getClassName());
		ask.pause().stop().destroy();
		return Robolectric.buildActivity(MapServiceActivity.class, next).setup();
	}

	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The message of the latest dialog (STDialog layouts keep it in txtMessage). */
	public static String dialogMessage() {
		Dialog d = dialog();
		TextView message = d == null ? null : (TextView) d.findViewById(R.id.txtMessage);
		return message == null ? null : String.valueOf(message.getText());
	}

	public static String text(Activity screen, int id) {
		return String.valueOf(((TextView) screen.findViewById(id)).getText());
	}

	public static String text(Dialog dialog, int id) {
		return String.valueOf(((TextView) dialog.findViewById(id)).getText());
	}

	/** The text of notification 0, the only one STService posts, or null. */
	public String notificationText() {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		return n == null ? null : String.valueOf(shadowOf(n).getContentText());
	}
}
