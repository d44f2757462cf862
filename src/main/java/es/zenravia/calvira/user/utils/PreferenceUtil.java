/*
 * Stores the login name, device id and password as strings in the app's default shared
 * preferences, each under its own fixed key, so each getter returns what the matching setter last
 * stored. Setters call commit, which writes synchronously before returning. Name and device id
 * come back as null when never set, while the password comes back as an empty string, also after
 * removeUserPwd.
 */
package es.zenravia.calvira.user.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtil {
	private static final String PREF_USER_NAME= "CalviRaUser_user";
	private static final String PREF_DEVICE_ID= "CalviRaUser_device";
	private static final String PREF_USER_PWD= "CalviRaUser_pwd";
	
	public static void setUserName(Context context,String userName){
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		
		editor.putString(PREF_USER_NAME, userName);
		editor.commit();
		
	}
	
	public static String getUserName(Context context){
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return mySharedPrefs.getString(PREF_USER_NAME, null);
	}
	
	public static void setDeviceId(Context context,String deviceId){
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		
		editor.putString(PREF_DEVICE_ID, deviceId);
		editor.commit();
		
	}
	
	public static String getDeviceId(Context context){
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		return mySharedPrefs.getString(PREF_DEVICE_ID, null);
	}
	
	public static void setUserPwd(Context context,String password){
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putString(PREF_USER_PWD, password);
		editor.commit();
		
	}
	
	/**
	 * Removes only the password key and leaves the name and device id in place.
	 */
	public static void removeUserPwd(Context context) {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.remove(PREF_USER_PWD);
		editor.commit();
	}
	
	public static String getUserPwd(Context context){
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Returns "" rather than null when absent, so callers can test the length without a null
		// check.
		return mySharedPrefs.getString(PREF_USER_PWD, "");
	}
	
	
}
