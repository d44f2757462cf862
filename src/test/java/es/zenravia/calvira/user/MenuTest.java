/*
 * Checks the two side drawers of the main screens with Robolectric. The left drawer moves between
 * screens and logs out; the right one lists saved addresses, moves the map and opens the address
 * screen. Tests log Ana in through Screens and open screens through Screens.open, so closeAll ends
 * them after each test. The helpers find each drawer as the parent of a view only it holds.
 * GeocoderAnswers is installed as a shadow, so address lookups answer with the places the test
 * sets.
 */
package es.zenravia.calvira.user;

import static es.zenravia.calvira.user.Screens.mapOf;
import static es.zenravia.calvira.user.Screens.row;
import static es.zenravia.calvira.user.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import es.zenravia.calvira.user.model.STAddress;
import es.zenravia.calvira.user.service.STRestManager;
import es.zenravia.calvira.user.utils.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderAnswers.class)
public class MenuTest {

	@Rule
	public StandIns standIns = new StandIns();

	@After
	public void closeScreens() {
		Screens.closeAll();
	}

	/** The drawers' roots: the left one holds the version text, the right one "add address". */
	private static View left(Activity screen) {
		return (View) screen.findViewById(R.id.txtVersion).getParent();
	}

	private static View right(Activity screen) {
		return (View) screen.findViewById(R.id.rLayoutAddAddress).getParent();
	}

	/** Opens the left drawer, picks the entry, returns what the screen started. */
	private static Intent pick(Activity screen, int position) {
		// The menu button must show the left drawer before a row is picked. The row is made by the
		// list's own adapter, so the click runs the adapter's listener.
		screen.findViewById(R.id.imgMenu).performClick();
		assertEquals(View.VISIBLE, left(screen).getVisibility());
		row((ListView) left(screen).findViewById(R.id.menulist), position).performClick();
		// Null when the pick started nothing, as for the entry of the screen already shown.
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void leftDrawerSwitchesScreensAndLogsOut() throws Exception {
		STApplication app = Screens.loginAna();
		Activity screen = Screens.open(MapActivity.class, null).get();
		// Picks positions 1, 2, 3 and then 0. Each pick must open the matching screen, finish the
		// current one and record the position on the application.
		Class<?>[] order = { FavouriteAddressActivity.class, FavouriteCabsActivity.class, ProfileActivity.class, MapActivity.class };
		int[] positions = { 1, 2, 3, 0 };
		for (int i = 0; i < order.length; i++) {
			Intent next = pick(screen, positions[i]);
			assertEquals(order[i].getName(), next.getComponent().getClassName());
			assertTrue(screen.isFinishing());
			assertEquals(positions[i], app.getActivityPositionSelected());
			// The next pick is made on the screen just opened from the started intent.
			screen = Screens.open(order[i].asSubclass(Activity.class), next).get();
		}

		// The screen already shown: the drawer only closes.
		assertNull(pick(screen, 0));
		assertEquals(View.GONE, left(screen).getVisibility());
		assertFalse(screen.isFinishing());

		// Logout: socket logout asked of the service, stored password removed, login opens.
		Intent next = pick(screen, 5);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertEquals("", PreferenceUtil.getUserPwd(app));
		// Idles the main looper so the broadcasts the logout queued have been sent before they are
		// searched.
		shadowOf(Looper.getMainLooper()).idle();
		Intent logout = null;
		// Keeps the last broadcast with the service action and type 1; the test then expects its
		// id extra to be 1.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("es.zenravia.calvira.service.broadcast".equals(sent.getAction()) && sent.getIntExtra("type", 0) == 1) {
				logout = sent;
			}
		}
		assertEquals(1, logout.getIntExtra("id", 0));
	}

	@Test
	public void rightDrawerListsAddressesMovesMapAndAddsCurrentAddress() throws Exception {
		STApplication app = Screens.loginAna();
		STAddress home = new STAddress();
		home.setAlias("Casa");
		home.setLatitude(41.4036);
		home.setLongitude(2.1744);
		// A positive result means the backend created the address. The user then logs in again so
		// that the drawer's list includes it.
		assertTrue(STRestManager.createAddress(app, app.getSessionUser(), home) > 0);
		Screens.loginAna();

		// The address there differs from the start-up one, so the wait below sees the new lookup.
		GeocoderAnswers.place("Casa", "Carrer de Mallorca", "401", 41.4036, 2.1744);
		final MapActivity screen = Screens.open(MapActivity.class, null).get();
		// The logo opens the right drawer.
		screen.findViewById(R.id.imgLogo).performClick();
		assertEquals(View.VISIBLE, right(screen).getVisibility());
		ListView list = (ListView) right(screen).findViewById(R.id.menulist);
		// Only the single address created above is listed.
		assertEquals(1, list.getAdapter().getCount());
		View row = row(list, 0);
		assertEquals("Casa", text(row, R.id.txtAddress));

		// Selecting it moves the map there and closes the drawer.
		row.performClick();
		// The camera target equals the address's coordinates exactly.
		assertEquals(new LatLng(41.4036, 2.1744), mapOf(screen).getCameraPosition().target);
		assertEquals(View.GONE, right(screen).getVisibility());
		// The location text comes from a later geocoder lookup, so the test waits for the street
		// and number set in GeocoderAnswers.
		StandIns.waitFor(() -> text(screen, R.id.txtLocation).equals("Carrer de Mallorca 401"));

		// "Add address" opens the address screen with the map's current address.
		screen.findViewById(R.id.imgLogo).performClick();
		screen.findViewById(R.id.rLayoutAddAddress).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(AddressActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(View.GONE, right(screen).getVisibility());
		// The application's current address is the geocoded one at the map centre: the street
		// comes from the lookup, the coordinates from the selected address.
		STAddress current = app.getCurrentAddress();
		assertEquals("Carrer de Mallorca", current.getStreet());
		assertEquals(41.4036, current.getLatitude(), 0);
		assertEquals(2.1744, current.getLongitude(), 0);
	}
}
