/*
 * Tests the screen that picks an address on a map, opened with a type extra for origin or
 * destination. The test sets the application's current address and opens the screen three times:
 * for a destination, for an origin, and once more to go back. Each time it checks the subtitle,
 * the camera, the geocoded location text and what the application holds afterwards.
 * GeocoderAnswers, installed as a shadow, supplies the lookup results the waits match.
 */
package es.zenravia.calvira.user;

import static es.zenravia.calvira.user.Screens.mapOf;
import static es.zenravia.calvira.user.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import es.zenravia.calvira.user.model.STAddress;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderAnswers.class)
public class SelectAddressActivityTest {

	@Rule
	public StandIns standIns = new StandIns();

	@After
	public void closeScreens() {
		Screens.closeAll();
	}

	private static SelectAddressActivity open(int type) {
		// Builds the intent with the "type" extra the screen reads; Screens.open records the
		// controller so closeAll ends it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectAddressActivity.class).putExtra("type", type);
		return Screens.open(SelectAddressActivity.class, intent).get();
	}

	@Test
	public void acceptStoresOriginOrDestinationAndBackCancels() throws Exception {
		STApplication app = Screens.loginAna();
		// Sets what a search for "Puerta del Sol" answers, used by the search below.
		GeocoderAnswers.place("Puerta del Sol", "Puerta del Sol", "1", 40.4170, -3.7035);
		STAddress origin = new STAddress();
		origin.setStreet("Carrer de Balmes");
		origin.setLatitude(41.3950);
		origin.setLongitude(2.1560);
		// Both screens below start their map at this current address.
		app.setCurrentAddress(origin);

		// Destination: starts at the origin, a search moves the map, accept stores the destination.
		final SelectAddressActivity destination = open(SelectAddressActivity.TYPE_DESTINATION);
		assertEquals(destination.getString(R.string.lbl_select_destination), text(destination, R.id.txtSubtitle));
		assertEquals(new LatLng(41.3950, 2.1560), mapOf(destination).getCameraPosition().target);
		// The number 100 comes from the lookup of the map centre, since the address set above has
		// none.
		StandIns.waitFor(() -> text(destination, R.id.txtLocation).equals("Carrer de Balmes 100"));
		((EditText) destination.findViewById(R.id.txtSearch)).setText("Puerta del Sol");
		destination.findViewById(R.id.btnSearch).performClick();
		StandIns.waitFor(() -> text(destination, R.id.txtLocation).equals("Puerta del Sol 1"));
		assertEquals(new LatLng(40.4170, -3.7035), mapOf(destination).getCameraPosition().target);
		destination.findViewById(R.id.btnAction).performClick();
		// Accept returns RESULT_OK and stores the looked-up place as the destination, while the
		// origin stays the very same object.
		assertEquals(Activity.RESULT_OK, shadowOf(destination).getResultCode());
		assertTrue(destination.isFinishing());
		assertEquals("Puerta del Sol", app.getCurrentDestination().getStreet());
		assertSame(origin, app.getCurrentAddress());

		// Origin: the address of the map centre (the origin's point) becomes the origin.
		final SelectAddressActivity pickOrigin = open(SelectAddressActivity.TYPE_ORIGIN);
		assertEquals(pickOrigin.getString(R.string.lbl_select_origin), text(pickOrigin, R.id.txtSubtitle));
		StandIns.waitFor(() -> text(pickOrigin, R.id.txtLocation).equals("Carrer de Balmes 100"));
		// In origin mode, accept replaces the current address with one built from the lookup at
		// the centre.
		pickOrigin.findViewById(R.id.btnAction).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pickOrigin).getResultCode());
		STAddress picked = app.getCurrentAddress();
		assertEquals("100", picked.getNumber());
		assertEquals(41.3950, picked.getLatitude(), 0);

		// Back: RESULT_CANCELED, nothing stored.
		final SelectAddressActivity back = open(SelectAddressActivity.TYPE_DESTINATION);
		// Waits until the screen shows a location before pressing back.
		StandIns.waitFor(() -> text(back, R.id.txtLocation).length() > 0);
		back.findViewById(R.id.imgBack).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		assertTrue(back.isFinishing());
		// Back leaves both the picked origin object and the destination as they were.
		assertSame(picked, app.getCurrentAddress());
		assertEquals("Puerta del Sol", app.getCurrentDestination().getStreet());
	}
}
