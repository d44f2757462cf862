/*
 * Startup screen that initialises crash reporting, analytics and install tracking, shows the year
 * and app version, and starts STService if checkServiceRunning does not find it. A background
 * thread then routes the user. With no stored password it waits splashTime and opens
 * LoginActivity. Otherwise it logs in with the stored email, the stored password and the device
 * id, loads the user's current service into STApplication and opens MapActivity, falling back to
 * LoginActivity if login fails. The splash finishes itself on both paths.
 */
package es.zenravia.calvira.user;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import es.zenravia.calvira.user.model.STServiceInfo;
import es.zenravia.calvira.user.service.STRestManager;
import es.zenravia.calvira.user.service.STService;
import es.zenravia.calvira.user.utils.LoadingIconUtil;
import es.zenravia.calvira.user.utils.PreferenceUtil;

import java.util.Calendar;

public class SplashActivity extends Activity {

	// Los milisegundos que va a durar el Splash 
	private final int splashTime = 2000;
	
	@Override
	protected void onStart() {
		super.onStart();		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("Splash");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Crashlytics.start(this);		
		
		AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_KEY");
		AppsFlyerLib.sendTracking(getApplicationContext());
		
	    // quitamos el título
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    setContentView(R.layout.activity_splash);
	    
	    try {
			TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
			String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
			// Takes the versionName of this package. A missing package or string resource skips
			// the rest of this block, so the version label and loading icon may not appear, but
			// startup continues.
			String version = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
			txtVersion.setText(String.format(
					getResources().getString(R.string.info_version),
					year, version));
			
			LoadingIconUtil.startLoading(this);
			
			
		} catch (Resources.NotFoundException e) {
		} catch (PackageManager.NameNotFoundException e) {
		} 
	    
	    /************** CHECK IF SERVICE IS RUNNING, OR OTHERWISE RUN ***********************/
		
		boolean serviceRunning = checkServiceRunning();
		// STService is started only when the scan finds no running instance, or when the scan
		// itself fails.
		if(!serviceRunning){
			
			Intent svc = new Intent(this, STService.class);
			this.startService(svc);
		}

		/************** PARTE DEL SPLASH *************************/
	    
        // hilo para mostrar el Splash con el tiempo especificado
		Thread splashThread = new Thread() {
	    	@Override
	    	public void run() {
	    		
		    	// This runs off the main thread, so the REST login below does not block the UI. A
		    	// blank or absent password counts as not logged in.
		    	String userPwd = PreferenceUtil.getUserPwd(getApplicationContext());
		    	
		    	if(userPwd == null || userPwd.trim().equals(""))
		    	{
			    	try {
			    		
			    		// Only this path waits the full splashTime. On the login path, the delay
			    		// is however long the REST calls take.
			    		sleep(splashTime);
			    		
			    	} catch (InterruptedException e) {
			    		// do nothing
			    	} finally {
			    		
			    		// Transition to login activity
			    		finish();
			    		// An interrupted sleep still reaches this transition because it sits in
			    		// the finally block.
			    		Intent i = new Intent();
			    		i.setClass(SplashActivity.this, LoginActivity.class);
			    		startActivity(i);
			    	}        	
		    	}
		    	else 
		    	{
		    		String userEmail = PreferenceUtil.getUserName(getApplicationContext());

					// Get the device IMEI
			    	TelephonyManager mngr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			    	String imei  = mngr.getDeviceId();
		
			    	Intent i = new Intent();
		    		 
					// Only a result of 0 continues to the current service and the map. Any other
					// value sends the user to LoginActivity.
					int result = STRestManager.login((STApplication)getApplication(), userEmail, userPwd, imei);
	            	if(result == 0)
	            	{
	            		// Retrieve the user's current service
						STServiceInfo info = STRestManager.getActualService((STApplication)getApplication(), ((STApplication)getApplication()).getSessionUser().getId());
						((STApplication)getApplication()).setServiceInfo(info);
	
	            		// The current service is fetched with the session user's id set by the
	            		// successful login, and it is stored on the application before MapActivity
	            		// opens.
	            		i.setClass(SplashActivity.this, MapActivity.class);
	            	}
	            	else
	            	{
	            		Log.e("CalviRa-User", "No se ha podido logar el usuario...vamos al login");
	            		i.setClass(SplashActivity.this, LoginActivity.class);
	            	}
	            	
	            	startActivity(i);
	            	finish();
		    	}
	        	
	        	
	      }
	  };
	  
	  splashThread.start();
	}
	
	 public boolean checkServiceRunning() {
		    boolean isServiceRunning = false;
		    try{
		    ActivityManager manager =
		    		(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		    // Integer.MAX_VALUE asks for every running service, and a match is made on the fully
		    // qualified class name.
		    for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {

		        if (STService.class.getName().equals(runningServiceInfo.service.getClassName())) {
		            isServiceRunning = true;
		            break;
		        }
		    }

		    if (isServiceRunning) {
		        Log.i("CalviRa-User", "Service is running");
		    }
		    else {
		        Log.i("CalviRa-User", "Service is NOT running");
		    }
	 
		    }catch(Exception e)
		    {
		    	// Any failure in the lookup is logged and the method returns false, which leads
		    	// onCreate to start the service.
		    	Log.e("CalviRa-User", "checkServiceRunning: "+e.getMessage());
		    }
		    return isServiceRunning;
		}
	
}
