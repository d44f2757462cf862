/*
 * Checks user-entered strings against fixed patterns and returns a boolean, turning any exception,
 * such as a null input, into false.
 */
package es.zenravia.calvira.user.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckFieldsUtils {

	@SuppressLint("NewApi")
	public static boolean checkMail(String mail) {	
		
		boolean validMail = false;
		
		try {
			if(Build.VERSION.SDK_INT >= 8) {				
				validMail = Patterns.EMAIL_ADDRESS.matcher(mail).matches();
			} else {
			    String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
			    CharSequence inputStr = mail;
			    Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
			    Matcher matcher = pattern.matcher(inputStr);
			    validMail = matcher.matches();
			}
		} catch(Exception e) {
			validMail = false;
		}
		
		return validMail;
		
	}
	
	public static boolean checkPhoneNumber(String number) {
		boolean validPhoneNumber = false;
		try {
		    // matches() must cover the whole string, so this accepts either a plus followed by 11
		    // digits (+34123456789) or exactly 9 digits; 10 digits fails.
		    String expression = "^[+][0-9]{11}|[0-9]{9}$";
		    CharSequence inputStr = number;
		    Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		    Matcher matcher = pattern.matcher(inputStr);
		    validPhoneNumber = matcher.matches();
		} catch(Exception e) {
			validPhoneNumber = false;
		}
		
		return validPhoneNumber;
	}
	
	public static boolean checkAccountNumber(String number) {
		boolean validAccountNumber = false;
		try {
		    // Requires four groups of four digits joined by hyphens, such as 1234-5678-9012-3456;
		    // spaces or missing hyphens fail.
		    String expression = "^[0-9]{4}-[0-9]{4}-[0-9]{4}-[0-9]{4}$";
		    CharSequence inputStr = number;
		    Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		    Matcher matcher = pattern.matcher(inputStr);
		    validAccountNumber = matcher.matches();
		} catch(Exception e) {
			validAccountNumber = false;
		}
		
		return validAccountNumber;
	}
	
}
