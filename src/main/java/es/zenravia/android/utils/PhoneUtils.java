package es.zenravia.android.utils;

import android.telephony.TelephonyManager;

public class PhoneUtils {
	
	public static String getMyPhoneNumber(TelephonyManager tManager) {
	    return tManager.getLine1Number();
	}

	public static String getMyIMEINumber(TelephonyManager tManager) {        
	    // Get the device id. May return a weird number for CDMA devices.   
	    String IMEI = tManager.getDeviceId();

	    // All IMEIs should have 15 characters, or 14 for CDMA.       
	    if ((IMEI != null && IMEI.length() == 14)) {
	        // Padded to 15 digits.
	        return IMEI + "0";
	    } 
	    return IMEI;
	}      
	
	public static String getMy10DigitPhoneNumber(TelephonyManager tManager){
	    String s = getMyPhoneNumber(tManager);
	    // Drops the first two characters, e.g. "+15551234567" becomes "5551234567"; a null number
	    // or one of two characters or fewer falls back to the device id.
	    return (s != null && s.length() > 2) ? s.substring(2) 
	         : getMyIMEINumber(tManager);
	}
}
