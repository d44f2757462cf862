/*
 * Exercises the favourite-address screens under Robolectric, with GeocoderAnswers answering
 * searches and reverse lookups from placed points. Each change made on AddressActivity is checked
 * in three places: the server's copy of the user, the session user in STApplication and the user
 * stored locally. The list screen is paused and resumed after each change so that it reloads its
 * rows. closeScreens runs Screens.closeAll after every test so that no activity carries over.
 */
package es.zenravia.calvira.user;

import static es.zenravia.calvira.user.Screens.dialogSaying;
import static es.zenravia.calvira.user.Screens.serverAna;
import static es.zenravia.calvira.user.Screens.shownDialog;
import static es.zenravia.calvira.user.Screens.storedUser;
import static es.zenravia.calvira.user.Screens.row;
import static es.zenravia.calvira.user.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import es.zenravia.calvira.user.model.STAddress;
import es.zenravia.calvira.user.service.STRestManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderAnswers.class)
public class FavouriteAddressesTest {

	@Rule
	public StandIns standIns = new StandIns();

	@After
	public void closeScreens() {
		Screens.closeAll();
	}

	/** Types into the address screen's field, presses its button, accepts the dialog that answers. */
	private static void save(AddressActivity screen, String alias, int answer) throws Exception {
		((EditText) screen.findViewById(R.id.txtAlias)).setText(alias);
		// dialogSaying looks up the dialog showing the given string, which is how success is told
		// from error before accepting it.
		screen.findViewById(R.id.btnAction).performClick();
		dialogSaying(screen.getString(answer)).findViewById(R.id.lLayoutAccept).performClick();
	}

	@Test
	public void addEditAndRemoveGoThroughServerAndLocalStore() throws Exception {
		STApplication app = Screens.loginAna();
		GeocoderAnswers.place("Sagrada Familia", "Carrer de Mallorca", "401", 41.4036, 2.1744);
		ActivityController<FavouriteAddressActivity> favourites = Screens.open(FavouriteAddressActivity.class, null);
		FavouriteAddressActivity screen = favourites.get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// With no addresses the list is hidden and the empty text takes its place.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.txtNoItems).getVisibility());
		assertEquals(screen.getString(R.string.favourites_empty), text(screen, R.id.txtNoItems));

		// Add: search the place, give an alias, create; the server's id is kept, locally too.
		screen.findViewById(R.id.common_button).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		// Opening the add screen leaves no current address in the application; the screen shows
		// the create label.
		assertNull(app.getCurrentAddress());
		final AddressActivity add = Screens.open(AddressActivity.class, next).get();
		assertEquals(add.getString(R.string.lbl_create), text(add, R.id.txtChooseAction));
		((EditText) add.findViewById(R.id.txtSearch)).setText("Sagrada Familia");
		add.findViewById(R.id.btnSearch).performClick();
		// The search answers from the placed point, and the location text shows the street and
		// number without the locality.
		StandIns.waitFor(() -> text(add, R.id.txtLocation).equals("Carrer de Mallorca 401"));
		save(add, "Casa", R.string.msg_address_created);
		assertTrue(add.isFinishing());
		JSONObject onServer = serverAna().getJSONArray("addressList").getJSONObject(0);
		assertEquals("Casa", onServer.getString("alias"));
		assertEquals("Carrer de Mallorca", onServer.getString("street"));
		// The id the server assigned is copied into the session user's address and, below, into
		// the stored user.
		assertEquals(onServer.getInt("id"), app.getSessionUser().getAddressList().get(0).getId());
		STAddress kept = storedUser(app).getAddressList().get(0);
		assertEquals(onServer.getInt("id"), kept.getId());
		assertEquals("Casa", kept.getAlias());

		// Back on the list: the row shows alias and address.
		favourites.pause().resume();
		// Resuming the list reloads it, so the new row is there now.
		assertEquals(View.VISIBLE, list.getVisibility());
		View row = row(list, 0);
		assertEquals("Casa", text(row, R.id.txtAlias));
		// The row's place text adds the locality after a comma: street and number, then the city
		// from the geocoder answer.
		assertEquals("Carrer de Mallorca 401, Barcelona", text(row, R.id.txtPlace));

		// Edit: the row opens the address screen in update mode; the new alias goes to the server.
		row.performClick();
		final AddressActivity edit = Screens.open(AddressActivity.class, shadowOf(screen).getNextStartedActivity()).get();
		assertEquals(edit.getString(R.string.lbl_update), text(edit, R.id.txtChooseAction));
		assertEquals("Casa", text(edit, R.id.txtAlias));
		// The location comes from a reverse lookup on the saved coordinates, which match the
		// placed point, so the same street and number show.
		StandIns.waitFor(() -> text(edit, R.id.txtLocation).equals("Carrer de Mallorca 401"));
		save(edit, "Casa nueva", R.string.msg_address_updated);
		assertEquals("Casa nueva", serverAna().getJSONArray("addressList").getJSONObject(0).getString("alias"));
		// Updating replaces the entry rather than adding one, so the list still holds a single
		// address.
		assertEquals(1, app.getSessionUser().getAddressList().size());
		assertEquals("Casa nueva", app.getSessionUser().getAddressList().get(0).getAlias());
		assertEquals("Casa nueva", storedUser(app).getAddressList().get(0).getAlias());

		// Remove after confirming.
		favourites.pause().resume();
		row(list, 0).findViewById(R.id.btnDelete).performClick();
		Dialog confirm = shownDialog();
		// The confirmation message carries the alias of the address being removed.
		assertEquals(screen.getString(R.string.msg_delete_address, "Casa nueva"), text(confirm, R.id.txtMessage));
		confirm.findViewById(R.id.lLayoutAccept).performClick();
		// Only the presence of the success dialog is checked; it is not dismissed.
		dialogSaying(screen.getString(R.string.msg_address_deleted));
		assertEquals(0, serverAna().getJSONArray("addressList").length());
		assertTrue(app.getSessionUser().getAddressList().isEmpty());
		assertTrue(storedUser(app).getAddressList().isEmpty());
	}

	@Test
	public void serverRefusalsShowErrorAndKeepLocalAddress() throws Exception {
		STApplication app = Screens.loginAna();
		STAddress office = new STAddress();
		office.setAlias("Oficina");
		office.setLatitude(41.3950);
		office.setLongitude(2.1560);
		// createAddress returns the server's id, which is set on the local object so the later
		// removal names the right address.
		office.setId(STRestManager.createAddress(app, app.getSessionUser(), office));
		// Logging in again makes the session user carry the address just created on the server.
		app = Screens.loginAna();
		// Removed elsewhere: the server no longer knows it.
		assertEquals(0, STRestManager.removeAddress(app, app.getSessionUser(), office));

		ActivityController<FavouriteAddressActivity> favourites = Screens.open(FavouriteAddressActivity.class, null);
		ListView list = (ListView) favourites.get().findViewById(android.R.id.list);
		row(list, 0).performClick();
		final AddressActivity edit = Screens.open(AddressActivity.class, shadowOf(favourites.get()).getNextStartedActivity()).get();
		// No placed point matches these coordinates, so the reverse lookup falls back to the
		// default street.
		StandIns.waitFor(() -> text(edit, R.id.txtLocation).equals("Carrer de Balmes 100"));
		// The server no longer has the address, so the update answers with the error string and
		// the local alias stays unchanged.
		save(edit, "Despacho", R.string.error_address_updated);
		assertEquals("Oficina", app.getSessionUser().getAddressList().get(0).getAlias());

		favourites.pause().resume();
		row(list, 0).findViewById(R.id.btnDelete).performClick();
		shownDialog().findViewById(R.id.lLayoutAccept).performClick();
		// A refused removal shows an error dialog with the error title and keeps the address in
		// both the session and the store.
		Dialog error = dialogSaying(edit.getString(R.string.error_address_deleted));
		assertEquals(edit.getString(R.string.ttl_error), text(error, R.id.txtTitle));
		assertEquals(1, app.getSessionUser().getAddressList().size());
		assertEquals("Oficina", storedUser(app).getAddressList().get(0).getAlias());
	}
}
