/*
 * Validates text fields by matching the whole string against fixed patterns, and any exception,
 * including one from a null argument, yields false.
 */
package es.zenravia.android.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckFieldsUtils {	
	@SuppressLint("NewApi")
	public static boolean checkMail(String mail){
		 try{
			 if(Build.VERSION.SDK_INT >= 8)
				  return Patterns.EMAIL_ADDRESS.matcher(mail).matches();
			 else {
				 String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
				 CharSequence inputStr = mail;
				 Pattern pattern = Pattern.compile(expression,
	                        Pattern.CASE_INSENSITIVE);
				 Matcher matcher = pattern.matcher(inputStr);			
				 return matcher.matches();
			 }
		 }catch (Exception e) {
			 return false;
		}
	}
	
	  public static boolean checkPhoneNumber(String phoneNumber) {
			try {
				// matches() needs the whole input to fit one branch: a plus sign and 11 digits, or
				// exactly 9 digits.
				String expression = "^[+][0-9]{11}|[0-9]{9}$";
				CharSequence inputStr = phoneNumber;
				Pattern pattern = Pattern.compile(expression,
						Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(inputStr);
				return matcher.matches();				
			} catch (Exception e) {
				return false;
			}
		}
	  
	  public static boolean checkAccountNumber(String accountNumber){
		  	try{
		  			// For example, 1234-5678-9012-3456 passes, while the same digits without
		  			// hyphens fail.
		  			String expression = "^[0-9]{4}-[0-9]{4}-[0-9]{4}-[0-9]{4}$";
		  			CharSequence inputStr = accountNumber;
		  			Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		  			Matcher matcher = pattern.matcher(inputStr);	              
		  			return matcher.matches();
		  	
		  	}catch (Exception e) {
		  		return false;
		  	}	  	
	  }
}
