/*
 * Keeps a local SQLite copy of the logged-in user, opened writable once in the constructor and
 * shared by every method. updateUser replaces the whole copy inside one transaction, and readUser
 * rebuilds an STUser from the user, address, cab and feature tables. The per-item methods patch
 * single rows keyed by the server id in idServer. A cab's feature rows are matched to it by type
 * FEATURE_CAB plus the cab's id, so updateCab and deleteCab write or delete the cab row and its
 * feature rows together. After close the instance can no longer be used.
 */
package es.zenravia.calvira.user.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.zenravia.calvira.user.model.STAddress;
import es.zenravia.calvira.user.model.STFavouriteCab;
import es.zenravia.calvira.user.model.STUser;

import java.util.ArrayList;

/**
 * Local store of the session user over STSqlLiteHelper's tables. Rows keep the server id in
 * idServer. The feature table holds the user's features (type FEATURE_USER) and the favourite
 * cabs' features (type FEATURE_CAB, idServer being the cab's id).
 */
public class DBManager {

	/**
	 * Values of the feature table's type column; they decide whether a feature row belongs to the
	 * user or to a favourite cab.
	 */
	public static final int FEATURE_USER = 1;
	public static final int FEATURE_CAB = 2;

	private STSqlLiteHelper helper;
	private SQLiteDatabase db;

	public DBManager(Context context) {
		helper = new STSqlLiteHelper(context);
		// The database is opened once here, and every later call reuses db until close.
		db = helper.getWritableDatabase();
	}

	/**
	 * The stored user with its addresses, favourite cabs and features, or null when none is stored.
	 */
	public STUser readUser() {
		STUser user = null;
		// Only the first user row by local id is read, with limit "1"; updateUser keeps at most
		// one row, because it clears the table first.
		Cursor c = db.query("user", new String[] { "idServer", "mail", "name", "surname", "phone" },
				null, null, null, null, "id", "1");
		try {
			if (c.moveToFirst()) {
				user = new STUser(c.getString(2), c.getString(3), c.getString(1), c.getString(4));
				user.setId(c.getInt(0));
			}
		} finally {
			c.close();
		}
		// With no user stored, addresses and cabs are not read at all, so leftover rows without a
		// user are ignored.
		if (user == null) {
			return null;
		}

		c = db.query("address", new String[] { "idServer", "alias", "street", "number", "city", "latitude", "longitude" },
				null, null, null, null, "id");
		try {
			while (c.moveToNext()) {
				STAddress address = new STAddress();
				address.setId(c.getInt(0));
				address.setAlias(c.getString(1));
				address.setStreet(c.getString(2));
				address.setNumber(c.getString(3));
				address.setCity(c.getString(4));
				// addressValues stores coordinates as text with String.valueOf, so they are parsed
				// back here; a non-numeric value would throw NumberFormatException out of
				// readUser.
				address.setLatitude(Double.parseDouble(c.getString(5)));
				address.setLongitude(Double.parseDouble(c.getString(6)));
				user.getAddressList().add(address);
			}
		} finally {
			c.close();
		}

		c = db.query("cab", new String[] { "idServer", "name", "surname", "brand", "model", "license", "plate", "phone", "trips" },
				null, null, null, null, "id");
		try {
			while (c.moveToNext()) {
				STFavouriteCab cab = new STFavouriteCab();
				cab.setId(c.getInt(0));
				cab.setName(c.getString(1));
				cab.setSurname(c.getString(2));
				cab.setBrand(c.getString(3));
				cab.setModel(c.getString(4));
				cab.setLicense(c.getString(5));
				cab.setPlate(c.getString(6));
				cab.setPhone(c.getString(7));
				cab.setTrips(c.getInt(8));
				// A cab's feature rows are those with type FEATURE_CAB and idServer equal to the
				// cab's server id.
				cab.getFeatureList().addAll(readFeatures(FEATURE_CAB, cab.getId()));
				user.getCabList().add(cab);
			}
		} finally {
			c.close();
		}

		// User features are selected by type alone, not by user id, since updateUser leaves only
		// one user stored.
		user.getFeatureList().addAll(readFeatures(FEATURE_USER, null));
		return user;
	}

	private ArrayList<Integer> readFeatures(int type, Integer idServer) {
		ArrayList<Integer> features = new ArrayList<Integer>();
		// A null idServer drops the id condition: type 1 gives where "type = ?" with args {"1"}.
		// Otherwise both values are bound, e.g. {"2","15"} for cab 15.
		String where = idServer == null ? "type = ?" : "type = ? AND idServer = ?";
		String[] args = idServer == null ? new String[] { String.valueOf(type) }
				: new String[] { String.valueOf(type), String.valueOf(idServer) };
		Cursor c = db.query("feature", new String[] { "feature" }, where, args, null, null, "id");
		try {
			while (c.moveToNext()) {
				// Rows whose feature was stored as null through addFeature are skipped.
				if (!c.isNull(0)) {
					features.add(c.getInt(0));
				}
			}
		} finally {
			c.close();
		}
		return features;
	}

	/**
	 * Stores the user as the session user, replacing whatever was stored, with its addresses,
	 * favourite cabs and features.
	 */
	public void updateUser(STUser user) {
		// Clearing and inserting run in one transaction. If any insertOrThrow throws,
		// endTransaction runs without setTransactionSuccessful, the work is rolled back, and the
		// previous user stays stored.
		db.beginTransaction();
		try {
			clearTables();
			ContentValues values = new ContentValues();
			values.put("idServer", user.getId());
			values.put("mail", text(user.getMail()));
			values.put("name", text(user.getName()));
			values.put("surname", text(user.getSurname()));
			values.put("phone", text(user.getPhone()));
			db.insertOrThrow("user", null, values);

			for (STAddress address : user.getAddressList()) {
				db.insertOrThrow("address", null, addressValues(address));
			}
			for (STFavouriteCab cab : user.getCabList()) {
				// Null entries in the cab list are skipped, not stored.
				if (cab != null) {
					db.insertOrThrow("cab", null, cabValues(cab));
					addFeatures(FEATURE_CAB, cab.getId(), cab.getFeatureList());
				}
			}
			addFeatures(FEATURE_USER, user.getId(), user.getFeatureList());
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Removes the stored user and everything stored with it.
	 */
	public void cleanSession() {
		// Unlike updateUser, this runs outside a transaction, with each delete on its own.
		clearTables();
	}

	private void clearTables() {
		db.delete("user", null, null);
		db.delete("address", null, null);
		db.delete("cab", null, null);
		db.delete("feature", null, null);
	}

	/**
	 * Updates the address with the same server id, or inserts it.
	 */
	public void updateAddress(STAddress address) {
		ContentValues values = addressValues(address);
		// update returns the number of rows it changed. A result of 0 means no address has this
		// server id (e.g. a new id 7), so the address is inserted instead.
		if (db.update("address", values, "idServer = ?", new String[] { String.valueOf(address.getId()) }) == 0) {
			db.insertOrThrow("address", null, values);
		}
	}

	public void deleteAddress(int id) {
		db.delete("address", "idServer = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * Updates the cab with the same server id, or inserts it, and rewrites its features.
	 */
	public void updateCab(STFavouriteCab cab) {
		ContentValues values = cabValues(cab);
		if (db.update("cab", values, "idServer = ?", new String[] { String.valueOf(cab.getId()) }) == 0) {
			db.insertOrThrow("cab", null, values);
		}
		// The old feature rows are deleted before the new list is written, so a feature removed
		// from the cab does not linger.
		db.delete("feature", "type = ? AND idServer = ?", new String[] { String.valueOf(FEATURE_CAB), String.valueOf(cab.getId()) });
		addFeatures(FEATURE_CAB, cab.getId(), cab.getFeatureList());
	}

	public void deleteCab(int id) {
		db.delete("cab", "idServer = ?", new String[] { String.valueOf(id) });
		// The cab's feature rows are removed with it, matched the same way readUser looks them up.
		db.delete("feature", "type = ? AND idServer = ?", new String[] { String.valueOf(FEATURE_CAB), String.valueOf(id) });
	}

	/**
	 * Removes every feature of the given type.
	 */
	public void cleanFeatures(int type) {
		db.delete("feature", "type = ?", new String[] { String.valueOf(type) });
	}

	/**
	 * Features are appended without checking for duplicates; adding the same feature twice stores
	 * two rows, and readFeatures returns it twice.
	 */
	public void addFeature(int type, int idServer, Integer feature) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("idServer", idServer);
		values.put("feature", feature);
		db.insertOrThrow("feature", null, values);
	}

	private void addFeatures(int type, int idServer, ArrayList<Integer> features) {
		if (features != null) {
			for (Integer feature : features) {
				addFeature(type, idServer, feature);
			}
		}
	}

	public void close() {
		// Closing the helper closes db, so later calls on this instance fail.
		helper.close();
	}

	private ContentValues addressValues(STAddress address) {
		ContentValues values = new ContentValues();
		values.put("idServer", address.getId());
		values.put("alias", text(address.getAlias()));
		values.put("city", text(address.getCity()));
		// The code column is always written empty, and readUser does not read it.
		values.put("code", "");
		values.put("number", text(address.getNumber()));
		values.put("street", text(address.getStreet()));
		values.put("latitude", String.valueOf(address.getLatitude()));
		values.put("longitude", String.valueOf(address.getLongitude()));
		return values;
	}

	private ContentValues cabValues(STFavouriteCab cab) {
		ContentValues values = new ContentValues();
		values.put("idServer", cab.getId());
		values.put("name", cab.getName());
		values.put("surname", cab.getSurname());
		values.put("brand", cab.getBrand());
		values.put("model", cab.getModel());
		values.put("license", text(cab.getLicense()));
		values.put("plate", cab.getPlate());
		values.put("phone", cab.getPhone());
		values.put("trips", cab.getTrips());
		return values;
	}

	/**
	 * NOT NULL text columns take "" for a missing value.
	 */
	private static String text(String value) {
		return value == null ? "" : value;
	}
}
