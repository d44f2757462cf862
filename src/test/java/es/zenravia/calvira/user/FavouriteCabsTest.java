/*
 * Tests the favourite-cab list under Robolectric. It covers the empty text when the session user
 * has no cabs, and the rows and features dialog for cabs the server holds. Removal goes to the
 * server first and only on success updates the session user, the local store and the list. A cab
 * held only locally shows that a server refusal leaves everything in place. Every test closes its
 * screens afterwards through Screens.closeAll.
 */
package es.zenravia.calvira.user;

import static es.zenravia.calvira.user.Screens.shownDialog;
import static es.zenravia.calvira.user.Screens.row;
import static es.zenravia.calvira.user.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import es.zenravia.calvira.user.model.STFavouriteCab;
import es.zenravia.calvira.user.service.STRestManager;

@RunWith(RobolectricTestRunner.class)
public class FavouriteCabsTest {

	@Rule
	public StandIns standIns = new StandIns();

	@After
	public void closeScreens() {
		Screens.closeAll();
	}

	private static int icon(Dialog dialog, int id) {
		ImageView image = (ImageView) dialog.findViewById(id);
		// A hidden image reads as 0, so an unused feature slot does not report whatever drawable
		// it still holds.
		return image.getVisibility() == View.VISIBLE ? shadowOf(image.getDrawable()).getCreatedFromResId() : 0;
	}

	@Test
	public void listsFavouritesShowsFeaturesAndRemovesThroughServerThenLocally() throws Exception {
		STApplication app = Screens.loginAna();
		ActivityController<FavouriteCabsActivity> empty = Screens.open(FavouriteCabsActivity.class, null);
		assertEquals(View.VISIBLE, empty.get().findViewById(R.id.txtNoItems).getVisibility());
		assertEquals(empty.get().getString(R.string.cabs_empty), text(empty.get(), R.id.txtNoItems));
		assertEquals(View.GONE, empty.get().findViewById(android.R.id.list).getVisibility());

		// Two favourites on the server; the session user (from the login) brings them.
		assertEquals(0, STRestManager.addCab(app, app.getSessionUser(), 101));
		// Each addCab answered 0 for success; the cabs exist only on the server, so the login
		// below is needed for the session user to bring them.
		assertEquals(0, STRestManager.addCab(app, app.getSessionUser(), 102));
		app = Screens.loginAna();
		FavouriteCabsActivity screen = Screens.open(FavouriteCabsActivity.class, null).get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Each cab gives a row; the first row is cab 101 with its name, licence and travel count.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Jordi Puig Ferrer", text(row(list, 0), R.id.lblName));
		assertEquals("4521", text(row(list, 0), R.id.lblLicense));
		assertEquals("1", text(row(list, 0), R.id.lblTravelNum));

		// Features of cab 102 (0 pets, 5 airport, 8 amex): the airport label is left out.
		row(list, 1).performClick();
		Dialog features = shownDialog();
		assertEquals("Skoda", text(features, R.id.txtBrand));
		assertEquals("Octavia", text(features, R.id.txtModel));
		assertEquals("5678 JMN", text(features, R.id.txtPlate));
		assertEquals("3310", text(features, R.id.txtLicense));
		// The features fill the slots in order, skipping the airport one: pets in the first, amex
		// in the second, the third hidden.
		assertEquals(R.drawable.ic_pets, icon(features, R.id.imgOption1));
		assertEquals(R.drawable.ic_payment_amex, icon(features, R.id.imgOption2));
		assertEquals(0, icon(features, R.id.imgOption3));
		features.findViewById(R.id.lLayoutAccept).performClick();

		// Remove Jordi after confirming: the server first, then the session and the database.
		row(list, 0).findViewById(R.id.btnDelete).performClick();
		Dialog confirm = shownDialog();
		// The confirmation message carries the name shown on the row being removed.
		assertEquals(screen.getString(R.string.msg_delete_cab, "Jordi Puig Ferrer"), text(confirm, R.id.txtMessage));
		confirm.findViewById(R.id.lLayoutAccept).performClick();
		Screens.dialogSaying(screen.getString(R.string.msg_cab_deleted)).findViewById(R.id.lLayoutAccept).performClick();
		// Cab 101 is gone from the server for user 1 while 102 stays.
		assertFalse(standIns.backend.isFavouriteCab(1, 101));
		assertTrue(standIns.backend.isFavouriteCab(1, 102));
		assertEquals(1, app.getSessionUser().getCabList().size());
		// The stored user keeps only the remaining cab, 102.
		assertEquals(102, Screens.storedUser(app).getCabList().get(0).getId());
		assertEquals(1, Screens.storedUser(app).getCabList().size());
		// One cab is left, so the list stays visible.
		assertEquals(View.VISIBLE, list.getVisibility());

		// The last one: the empty text shows.
		row(list, 0).findViewById(R.id.btnDelete).performClick();
		shownDialog().findViewById(R.id.lLayoutAccept).performClick();
		Screens.dialogSaying(screen.getString(R.string.msg_cab_deleted));
		assertFalse(standIns.backend.isFavouriteCab(1, 102));
		assertTrue(Screens.storedUser(app).getCabList().isEmpty());
		// After the last removal the list hides and the empty text shows again.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.txtNoItems).getVisibility());
	}

	@Test
	public void serverRefusalShowsErrorAndKeepsCab() throws Exception {
		STApplication app = Screens.loginAna();
		// A favourite the server does not hold for this user.
		app.updateUserCab(new STFavouriteCab(STRestManager.getCabInfo(app, 104)));
		// updateUserCab put cab 104 into the session user and the store but not on the server,
		// which therefore refuses to remove it.
		FavouriteCabsActivity screen = Screens.open(FavouriteCabsActivity.class, null).get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		assertEquals("Laura Marti Roca", text(row(list, 0), R.id.lblName));
		row(list, 0).findViewById(R.id.btnDelete).performClick();
		shownDialog().findViewById(R.id.lLayoutAccept).performClick();
		Dialog error = Screens.dialogSaying(screen.getString(R.string.error_cab_deleted));
		// The refusal dialog carries the error title, and the cab stays in both the session and
		// the store.
		assertEquals(screen.getString(R.string.ttl_error), text(error, R.id.txtTitle));
		assertEquals(1, app.getSessionUser().getCabList().size());
		assertEquals(104, Screens.storedUser(app).getCabList().get(0).getId());
	}
}
