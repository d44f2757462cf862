/*
 * Logs in through STRestManager against the servers, changes the session user's addresses,
 * favourite cabs, features and profile through STApplication, and then builds a new STApplication
 * on the same base context to read back what it restores. restart attaches the new application
 * object and runs its onCreate, so the user it returns is a separate object rebuilt from what was
 * stored. Server calls come first, taking the live session user and returning ids; the matching
 * STApplication calls then record each change locally. Logging in must come first, since the later
 * calls read app.getSessionUser().
 */
package es.zenravia.calvira.user.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import es.zenravia.calvira.user.STApplication;
import es.zenravia.calvira.user.StandIns;
import es.zenravia.calvira.user.model.STAddress;
import es.zenravia.calvira.user.model.STFavouriteCab;
import es.zenravia.calvira.user.model.STUser;
import es.zenravia.calvira.user.service.STRestManager;

/**
 * The session user kept by DBManager survives a restart of the application, changes are
 * written through, and logout clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

	@Rule
	public StandIns standIns = new StandIns();

	/**
	 * The Robolectric application object; after each restart, STApplication.getInstance() points
	 * to the new object, while the tests keep using this one.
	 */
	private final STApplication app = (STApplication) RuntimeEnvironment.getApplication();

	/** A new application object on the same files, created as the host creates it. */
	private static STApplication restart() {
		STApplication fresh = new STApplication();
		// Application.attach is not public, so it is called by reflection; giving the new object
		// the original's base context lets it reach the same preferences and database files.
		ReflectionHelpers.callInstanceMethod(Application.class, fresh, "attach",
				ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		fresh.onCreate();
		// onCreate must register the new object as the static instance.
		assertSame(fresh, STApplication.getInstance());
		return fresh;
	}

	private static STAddress address(String alias, String street, String number, double lat, double lon) {
		STAddress a = new STAddress();
		a.setAlias(alias);
		a.setStreet(street);
		a.setNumber(number);
		a.setCity("Barcelona");
		a.setLatitude(lat);
		a.setLongitude(lon);
		return a;
	}

	@Test
	public void loggedInUserWithAddressesCabsAndFeaturesSurvivesRestartUntilLogout() throws Exception {
		assertNull(app.getSessionUser());
		// login returns 0 on success, as addCab, updateAddress, removeAddress and removeCab do in
		// these tests.
		assertEquals(0, STRestManager.login(app, "ana@example.com", "secret1", "356938035643809"));
		STAddress home = address("Casa", "Carrer de Mallorca", "401", 41.4036, 2.1744);
		// createAddress returns the id the server gives the new address, which must be positive.
		home.setId(STRestManager.createAddress(app, app.getSessionUser(), home));
		assertTrue(home.getId() > 0);
		assertEquals(0, STRestManager.addCab(app, app.getSessionUser(), 101));
		// The next login brings the address and the favourite cab with the user.
		assertEquals(0, STRestManager.login(app, "ana@example.com", "secret1", "356938035643809"));

		STUser user = restart().getSessionUser();
		// A different object from the live session user, so the values below come from storage.
		assertNotSame(app.getSessionUser(), user);
		assertEquals(1, user.getId());
		assertEquals("Ana", user.getName());
		assertEquals("ana@example.com", user.getMail());
		assertEquals("611000001", user.getPhone());
		assertEquals(Arrays.asList(0, 7), user.getFeatureList());
		assertEquals(1, user.getAddressList().size());
		STAddress a = user.getAddressList().get(0);
		assertEquals(home.getId(), a.getId());
		assertEquals("Casa", a.getAlias());
		// toString joins street and number, then a comma and the city.
		assertEquals("Carrer de Mallorca 401, Barcelona", a.toString());
		// A delta of 0 requires the coordinates to come back exactly as stored.
		assertEquals(41.4036, a.getLatitude(), 0);
		assertEquals(2.1744, a.getLongitude(), 0);
		assertEquals(1, user.getCabList().size());
		STFavouriteCab cab = user.getCabList().get(0);
		assertEquals(101, cab.getId());
		assertEquals("Jordi", cab.getName());
		assertEquals("Puig Ferrer", cab.getSurname());
		assertEquals("Toyota", cab.getBrand());
		assertEquals("4521", cab.getLicense());
		assertEquals("1234 HKL", cab.getPlate());
		assertEquals("600100101", cab.getPhone());
		assertEquals(1, cab.getTrips());
		assertEquals(Arrays.asList(1, 4, 7), cab.getFeatureList());

		// Logout clears the stored session: the next start has no user.
		app.setUser(null);
		// After setUser(null), a restarted application has no stored user.
		assertNull(restart().getSessionUser());
	}

	@Test
	public void addressCabFeatureAndProfileChangesAreWrittenThrough() throws Exception {
		assertEquals(0, STRestManager.login(app, "ana@example.com", "secret1", "356938035643809"));
		STUser user = app.getSessionUser();

		STAddress home = address("Casa", "Carrer de Mallorca", "401", 41.4036, 2.1744);
		home.setId(STRestManager.createAddress(app, user, home));
		// Each server call is followed by the matching STApplication call, which writes the change
		// to the local store.
		app.updateAddress(home);
		STAddress work = address("Feina", "Via Augusta", "2", 41.3950, 2.1500);
		work.setId(STRestManager.createAddress(app, user, work));
		app.updateAddress(work);
		// Editing a copy leaves home as it was; the copy keeps home's id, which the address read
		// back after the restart still carries.
		STAddress edited = new STAddress(home);
		edited.setAlias("Casa nova");
		edited.setNumber("403");
		assertEquals(0, STRestManager.updateAddress(app, user, edited));
		app.updateAddress(edited);
		assertEquals(0, STRestManager.removeAddress(app, user, work));
		// Deleting work leaves one stored address, the edited home.
		app.deleteAddress(work);

		// Favourites as the end-of-service prompt adds them, from the assigned cab's details.
		STFavouriteCab jordi = new STFavouriteCab(STRestManager.getCabInfo(app, 101));
		// Features are added to the local copy before it is stored; the server call does not take
		// them.
		jordi.getFeatureList().addAll(Arrays.asList(1, 4, 7));
		assertEquals(0, STRestManager.addCab(app, user, 101));
		app.updateUserCab(jordi);
		STFavouriteCab marta = new STFavouriteCab(STRestManager.getCabInfo(app, 102));
		assertEquals(0, STRestManager.addCab(app, user, 102));
		app.updateUserCab(marta);
		jordi.setTrips(3);
		// remove(Integer.valueOf(4)) removes the value 4; remove(4) would remove the element at
		// index 4.
		jordi.getFeatureList().remove(Integer.valueOf(4));
		// Updating an already stored cab replaces its trips and features: 3 trips and features [1,
		// 7] come back after the restart.
		app.updateUserCab(jordi);
		assertEquals(0, STRestManager.removeCab(app, user.getId(), 102));
		// Only cab 101 remains after marta is deleted.
		app.deleteUserCab(marta);

		app.updateUserFeatures(new ArrayList<Integer>(Arrays.asList(2, 5, 9)));

		STUser stored = restart().getSessionUser();
		assertEquals(1, stored.getAddressList().size());
		STAddress a = stored.getAddressList().get(0);
		assertEquals(home.getId(), a.getId());
		assertEquals("Casa nova", a.getAlias());
		assertEquals("Carrer de Mallorca 403, Barcelona", a.toString());
		assertEquals(1, stored.getCabList().size());
		STFavouriteCab cab = stored.getCabList().get(0);
		assertEquals(101, cab.getId());
		assertEquals("4521", cab.getLicense());
		assertEquals(3, cab.getTrips());
		assertEquals(Arrays.asList(1, 7), cab.getFeatureList());
		assertEquals(Arrays.asList(2, 5, 9), stored.getFeatureList());

		// A profile change replaces the stored user with the new one.
		STUser profile = new STUser(user);
		// The id is set on the copy explicitly, so setUser replaces the same user.
		profile.setId(user.getId());
		profile.setName("Ana Maria");
		profile.setSurname("Torres Gil");
		profile.setMail("ana@example.com");
		profile.setPhone("611000009");
		profile.setFeatureList(new ArrayList<Integer>(Arrays.asList(3)));
		profile.setAddressList(user.getAddressList());
		profile.setCabList(user.getCabList());
		// setUser writes the whole new profile, and the restart below reads back its name, phone
		// and features.
		app.setUser(profile);
		stored = restart().getSessionUser();
		assertEquals("Ana Maria", stored.getName());
		assertEquals("611000009", stored.getPhone());
		assertEquals(Arrays.asList(3), stored.getFeatureList());
	}
}
