/*
 * Runs MapActivity under Robolectric with GeocoderAnswers for lookups. It checks the address of
 * the map centre, the cab pins drawn from the backend's positions, search, the radar toggle and
 * the hand-off to the ask screen. It also checks which screen opens on resume when the application
 * holds a service in progress, and that location updates stop when the map closes. Asynchronous
 * lookups and polls are awaited with StandIns.waitFor rather than asserted at once.
 */
package es.zenravia.calvira.user;

import static es.zenravia.calvira.user.Screens.mapOf;
import static es.zenravia.calvira.user.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import es.zenravia.calvira.user.model.STAddress;
import es.zenravia.calvira.user.model.STServiceInfo;
import es.zenravia.calvira.user.service.STRestManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderAnswers.class)
public class MapActivityTest {

	@Rule
	public StandIns standIns = new StandIns();

	@After
	public void closeScreens() {
		Screens.closeAll();
	}

	/** The free / occupied pin of each cab on the map, by its position. */
	private static Map<LatLng, Integer> pins(GoogleMap map) {
		// Positions are the keys, so two markers on the same spot would leave one entry; each
		// value is the resource id of the free or occupied icon.
		Map<LatLng, Integer> pins = new HashMap<LatLng, Integer>();
		for (Marker marker : map.getMarkers()) {
			pins.put(marker.getPosition(), marker.getIcon().getResourceId());
		}
		return pins;
	}

	@Test
	public void showsCentreAddressRadarPinsSearchAndAsksTaxiThere() throws Exception {
		final STApplication app = Screens.loginAna();
		GeocoderAnswers.place("Puerta del Sol", "Puerta del Sol", "1", 40.4170, -3.7035);
		ActivityController<MapActivity> controller = Screens.open(MapActivity.class, null);
		final MapActivity activity = controller.get();
		final GoogleMap map = mapOf(activity);

		// The map centre's address and the seed cabs within reach of it: 101, 102, 104 free, 103 occupied.
		StandIns.waitFor(() -> map.getMarkers().size() == 4 && text(activity, R.id.txtLocation).length() > 0);
		// The centre matches no placed point, so the reverse lookup gives the default street.
		assertEquals("Carrer de Balmes 100", text(activity, R.id.txtLocation));
		Map<LatLng, Integer> pins = pins(map);
		assertEquals(R.drawable.pin_taxi_free, (int) pins.get(new LatLng(41.3870, 2.1701)));
		assertEquals(R.drawable.pin_taxi_free, (int) pins.get(new LatLng(41.3902, 2.1540)));
		assertEquals(R.drawable.pin_taxi_occupied, (int) pins.get(new LatLng(41.3809, 2.1228)));
		assertEquals(R.drawable.pin_taxi_free, (int) pins.get(new LatLng(41.4036, 2.1744)));

		// Search: the camera moves to the place found, keeping the zoom; the next poll (5 s) shows the
		// cab there only, the pins of the cabs now out of reach are gone.
		((EditText) activity.findViewById(R.id.txtSearch)).setText("Puerta del Sol");
		activity.findViewById(R.id.btnSearch).performClick();
		StandIns.waitFor(() -> text(activity, R.id.txtLocation).equals("Puerta del Sol 1"));
		// The camera moves to the searched point and the zoom stays at 10.
		assertEquals(new LatLng(40.4170, -3.7035), map.getCameraPosition().target);
		assertEquals(10f, map.getCameraPosition().zoom, 0f);
		// The next poll, around the new centre, leaves one cab in reach; its pin sits just beside
		// the searched point.
		StandIns.waitFor(() -> map.getMarkers().size() == 1);
		assertEquals(R.drawable.pin_taxi_free, (int) pins(map).get(new LatLng(40.4168, -3.7038)));

		// Radar off clears the pins; on again, the next fetch (on resume, at once) draws them anew.
		ImageView radar = (ImageView) activity.findViewById(R.id.imgRadar);
		// Switching the radar off removes every marker at once and swaps the icon to the disabled
		// one.
		activity.findViewById(R.id.btnRadar).performClick();
		assertTrue(map.getMarkers().isEmpty());
		assertEquals(R.drawable.radar_disabled, shadowOf(radar.getDrawable()).getCreatedFromResId());
		activity.findViewById(R.id.btnRadar).performClick();
		assertEquals(R.drawable.radar, shadowOf(radar.getDrawable()).getCreatedFromResId());
		// The pins come back with the next fetch, which resuming triggers at once.
		controller.pause().resume();
		StandIns.waitFor(() -> map.getMarkers().size() == 1);

		// Ask taxi: the service screen opens with the address shown as the origin.
		activity.findViewById(R.id.askTaxi).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AskServiceActivity.class.getName(), next.getComponent().getClassName());
		// The searched place has become the application's current address, the origin the ask
		// screen receives.
		STAddress origin = app.getCurrentAddress();
		assertEquals("Puerta del Sol", origin.getStreet());
		assertEquals(40.4170, origin.getLatitude(), 0);
	}

	@Test
	public void resumeWithServiceInProgressOpensPendingOrServiceScreen() throws Exception {
		STApplication app = Screens.loginAna();
		STServiceInfo ask = new STServiceInfo();
		ask.setOrigin(new STAddress());
		ask.setComments("");
		ask.setUserId(1);
		ask.setFeatureList(new ArrayList<Integer>());
		// createService returns the new id, used below to set the service's state on the backend.
		int id = STRestManager.createService(app, ask);

		// Pending (12): the pending screen.
		standIns.backend.setServiceStatus(id, 12, 0);
		// The application's service info is refreshed from the backend before the map opens, and
		// the screen decides what to start from it.
		app.setServiceInfo(STRestManager.getActualService(app, 1));
		ActivityController<MapActivity> controller = Screens.open(MapActivity.class, null);
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(ServicePendingActivity.class.getName(), next.getComponent().getClassName());
		// A pending service counts as created.
		assertTrue(app.isServiceCreated());

		// Assigned (2): the service screen.
		standIns.backend.setServiceStatus(id, 2, 101);
		app.setServiceInfo(STRestManager.getActualService(app, 1));
		controller.pause().resume();
		next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(MapServiceActivity.class.getName(), next.getComponent().getClassName());

		// No service: the map stays.
		app.setServiceInfo(null);
		// With no service info the map starts no other screen, and the application reports no
		// service created.
		controller.pause().resume();
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		assertFalse(app.isServiceCreated());
	}

	@Test
	public void closingTheMapBeforeAnyFixStopsTheLocationUpdates() throws Exception {
		Screens.loginAna();
		ActivityController<MapActivity> controller = Screens.open(MapActivity.class, null);
		LocationManager lm = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
		// Opening the map registers a location listener even before any fix arrives.
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		controller.pause().stop().destroy();
		// Destroying the screen removes every listener, whether or not a fix came in.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}
}
