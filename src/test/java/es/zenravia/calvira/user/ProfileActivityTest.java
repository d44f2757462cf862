/*
 * Tests the profile screen against the logged-in user. It checks the fields and feature icons
 * shown for Ana, the required-field errors, a successful update and a refused one. After an update
 * the test compares three copies of the user: the backend's, fetched again through
 * Screens.serverAna, the application's session user and the local database row. The icon helper
 * reads the resource each drawable was created from, which is how the feature toggles are
 * observed.
 */
package es.zenravia.calvira.user;

import static es.zenravia.calvira.user.Screens.serverAna;
import static es.zenravia.calvira.user.Screens.shownDialog;
import static es.zenravia.calvira.user.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.zenravia.calvira.user.model.STUser;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

	@Rule
	public StandIns standIns = new StandIns();

	@After
	public void closeScreens() {
		Screens.closeAll();
	}

	private static int icon(ProfileActivity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static EditText field(ProfileActivity screen, int id) {
		return (EditText) screen.findViewById(id);
	}

	@Test
	public void showsSessionUserChecksRequiredFieldsAndUpdatesEverywhere() throws Exception {
		STApplication app = Screens.loginAna();
		ProfileActivity screen = Screens.open(ProfileActivity.class, null).get();
		assertEquals("Ana", text(screen, R.id.edit_name));
		assertEquals("Torres Gil", text(screen, R.id.edit_surname));
		assertEquals("ana@example.com", text(screen, R.id.edit_mail));
		assertEquals("611000001", text(screen, R.id.edit_phone));
		// Pets and visa start selected and eco does not.
		assertEquals(R.drawable.ic_pets_pressed, icon(screen, R.id.imgPets));
		assertEquals(R.drawable.ic_payment_visa_selected, icon(screen, R.id.imgVisa));
		assertEquals(R.drawable.ic_eco, icon(screen, R.id.imgEco));

		// Required fields: errors on each empty one, focus on the last, nothing sent.
		field(screen, R.id.edit_name).setText("");
		field(screen, R.id.edit_phone).setText("");
		screen.findViewById(R.id.layout_btn_profile).performClick();
		String required = screen.getString(R.string.error_field_required);
		assertEquals(required, field(screen, R.id.edit_name).getError().toString());
		assertEquals(required, field(screen, R.id.edit_phone).getError().toString());
		assertTrue(field(screen, R.id.edit_phone).hasFocus());
		assertNull(shownDialog());

		// Update: new name and phone, pets off, eco on.
		field(screen, R.id.edit_name).setText("Anna");
		field(screen, R.id.edit_phone).setText("611000009");
		// Each click toggles a feature: pets goes from pressed to plain, eco from plain to
		// pressed.
		screen.findViewById(R.id.imgPets).performClick();
		screen.findViewById(R.id.imgEco).performClick();
		assertEquals(R.drawable.ic_pets, icon(screen, R.id.imgPets));
		assertEquals(R.drawable.ic_eco_pressed, icon(screen, R.id.imgEco));
		screen.findViewById(R.id.layout_btn_profile).performClick();
		// Waits for the success dialog and accepts it before the backend is read.
		Screens.dialogSaying(screen.getString(R.string.msg_profile_updated)).findViewById(R.id.lLayoutAccept).performClick();
		JSONObject onServer = serverAna();
		assertEquals("Anna", onServer.getString("name"));
		assertEquals("611000009", onServer.getString("phone"));
		// After the toggles the feature list is [4,7], and the same list is expected on the
		// backend, the session user and the stored user.
		assertEquals("[4,7]", onServer.getJSONArray("featureList").toString());
		STUser session = app.getSessionUser();
		assertEquals("Anna", session.getName());
		assertEquals("Torres Gil", session.getSurname());
		// The id is unchanged by the update while name and phone change.
		assertEquals(1, session.getId());
		assertEquals(Arrays.asList(4, 7), session.getFeatureList());
		STUser stored = Screens.storedUser(app);
		assertEquals("Anna", stored.getName());
		assertEquals("611000009", stored.getPhone());
		assertEquals(Arrays.asList(4, 7), stored.getFeatureList());

		// Refused (the phone belongs to another account): error dialog, session user unchanged.
		field(screen, R.id.edit_phone).setText("611000002");
		screen.findViewById(R.id.layout_btn_profile).performClick();
		Dialog error = Screens.dialogSaying(screen.getString(R.string.error_profile_updated));
		assertEquals(screen.getString(R.string.ttl_error), text(error, R.id.txtTitle));
		// The refused update leaves the phone at its last accepted value, both in the session and
		// on the backend.
		assertEquals("611000009", app.getSessionUser().getPhone());
		assertEquals("611000009", serverAna().getString("phone"));
	}
}
