/*
 * Manages the local SQLite database calvira.db, which holds the user, address, cab and feature
 * tables. onCreate runs the four CREATE TABLE strings in that order. onUpgrade drops every table
 * and re-runs onCreate whenever the stored version differs from DATABASE_VERSION. SQLiteOpenHelper
 * chooses which callback runs on first open, so raising DATABASE_VERSION is what sets off the
 * wipe-and-rebuild path. regenerateDb is a manual variant that works on an already open database
 * passed in by the caller.
 */
package es.zenravia.calvira.user.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class STSqlLiteHelper extends SQLiteOpenHelper {
	
	/**
	 * Changing this value makes SQLiteOpenHelper call onUpgrade on existing installs, which
	 * discards every stored row.
	 */
	private static final int DATABASE_VERSION = 2;
	private static String createUserTable = "CREATE TABLE user "
									 + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, idServer INTEGER NOT NULL, mail VARCHAR(50) NOT NULL, "
									 + "name VARCHAR(20) NOT NULL, surname VARCHAR(50) NOT NULL, phone VARCHAR(20) NOT NULL)";
	private static String createAddressTable = "CREATE TABLE address " +
			 "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, idServer INTEGER NOT NULL, "
			 + "alias VARCHAR(50) NOT NULL, city VARCHAR(50) NOT NULL, code VARCHAR(50) NOT NULL, "
			 + "number VARCHAR(20) NOT NULL, street VARCHAR(20) NOT NULL, "
			 + "latitude VARCHAR(20) NOT NULL, longitude VARCHAR(20) NOT NULL" +
			 ")";
	
	/**
	 * In the cab table only idServer, license and trips are required; the personal and vehicle
	 * columns accept NULL.
	 */
	private static String createCabsTable = "CREATE TABLE cab "
			+ "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, idServer INTEGER NOT NULL, "
			+ "name VARCHAR(20), surname VARCHAR(50), brand VARCHAR(20), model VARCHAR(20),"
			+ " license VARCHAR(20) NOT NULL, plate VARCHAR(10), phone VARCHAR(20), trips INTEGER NOT NULL" +
			")";
	
	/**
	 * type and idServer are required here, while the feature column itself may be NULL.
	 */
	private static String createFeaturesTable = "CREATE TABLE feature " +
			"(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, type INTEGER NOT NULL, idServer INTEGER NOT NULL, feature INTEGER NULL)";
	
	/**
	 * Constructor
	 * Abre la base de datos "calvira.db" en el contexto dado.
	 * @param context
	 */
	public STSqlLiteHelper(Context context) {
		super(context, "calvira.db", null, DATABASE_VERSION);		
	}

	/**
	 * Crea las tablas user, address, cab y feature.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// An SQLiteException from any statement skips the remaining CREATE statements and is only
		// logged, so the open still completes as if creation had succeeded.
		try{
			
				Log.d("CalviRa-User", "Creating database");
				db.execSQL(createUserTable);
				db.execSQL(createAddressTable);
				db.execSQL(createCabsTable);
				db.execSQL(createFeaturesTable);
			}catch(SQLiteException e){
				Log.e("CalviRa-User", "SqlLiteHelper onCreate: " + e.getMessage());
			}
	}

	/**
	 * Actualizar la base de datos al actualizar la aplicación
	 * eliminando la versión antigua y creando una nueva.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try{
			Log.d("CalviRa-User", "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
			if(oldVersion!=newVersion){
				// KILL PREVIOUS TABLE(s) IF EXISTED
				db.execSQL("DROP TABLE IF EXISTS user;");
				db.execSQL("DROP TABLE IF EXISTS cab;");
				db.execSQL("DROP TABLE IF EXISTS address;");
				db.execSQL("DROP TABLE IF EXISTS feature;");
				// CREATE TABLES
				onCreate(db);
				
			}
			}catch(Exception e){
				Log.e("CalviRa-User", "SqlLiteHelper onUpgrade: " + e.getMessage());
			}
}
	
	/**
	 * Only the user table is dropped. When onCreate then reaches the address statement while that
	 * table still exists, the SQLiteException is caught inside onCreate and the cab and feature
	 * statements are skipped, leaving those tables and their rows as they were.
	 */
	public void regenerateDb(SQLiteDatabase db)
	{
		// KILL PREVIOUS TABLE(s) IF EXISTED
		db.execSQL("DROP TABLE IF EXISTS user;");
		// CREATE TABLES
		onCreate(db);	
	}
}
