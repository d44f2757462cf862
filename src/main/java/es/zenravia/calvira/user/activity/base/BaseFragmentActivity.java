/*
 * Provides the shared base for the app's screens: it sets up crash reporting and a titleless
 * window, attaches a left slide-out menu, and wires a menu button in every layout set through
 * setContentView. Menu rows are handled by selectedMenuListener, which moves to another screen,
 * shares text or logs out, and records the chosen row in the application object. Logout posts
 * socketLogout to the handler, which broadcasts the user id to the socket service and then resets
 * the session. Every instance registers closeActivity for the finish broadcast in onCreate and
 * removes it in onDestroy, so one broadcast closes all open screens.
 */
package es.zenravia.calvira.user.activity.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.navdrawer.SimpleSideDrawer;

import es.zenravia.calvira.user.FavouriteAddressActivity;
import es.zenravia.calvira.user.FavouriteCabsActivity;
import es.zenravia.calvira.user.LoginActivity;
import es.zenravia.calvira.user.MapActivity;
import es.zenravia.calvira.user.ProfileActivity;
import es.zenravia.calvira.user.R;
import es.zenravia.calvira.user.STApplication;
import es.zenravia.calvira.user.adapters.STMenuArrayAdapter;
import es.zenravia.calvira.user.ui.STDialog;
import es.zenravia.calvira.user.utils.PreferenceUtil;

public abstract class BaseFragmentActivity extends FragmentActivity {

	/**
	 * Slide-out drawer holding the left menu; subclasses also use it for a right-side view.
	 */
	protected SimpleSideDrawer mNav;
	private ListView menuList;
	private AdapterView.OnItemClickListener menuListener;
	
	protected STApplication app;	
	private STMenuArrayAdapter menuAdapter;
	/**
	 * Created on the thread that builds the activity, so runnables posted here run on the UI
	 * thread.
	 */
	protected Handler handler = new Handler();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// The window feature must be requested before any content is set, which is why it
			// comes before the drawer is built and before any subclass calls setContentView. Any
			// failure in this block is only logged, so later steps such as registering the
			// receiver are skipped.
			super.onCreate(savedInstanceState);
			//---CRASHLYTICS---
			Crashlytics.start(this);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Remove title bar
			
			//OBTENEMOS LA INSTANCIA DEL APPLICATION
			app = (STApplication) getApplication();
			
			//EJECUTAMOS EL CODIGO DE LA SUBCLASE
			initBaseActivity();			
			
			//GUARDAMOS EL MENU
			mNav = new SimpleSideDrawer(this);			
			// The menu layout must be attached before setMenuView looks up the version text and
			// the menu list.
			mNav.setLeftBehindContentView(R.layout.menu_view);
			setMenuView();
			
			registerReceiver(closeActivity, new IntentFilter("es.zenravia.calvira.broadcast.finish"));
			
		} catch(Exception e) {
			Log.e("CalviRa-User", "BaseFragmentActivity: onCreate --> " + e.getMessage());
		}
	}
	
	@Override
	public void setContentView(int layoutResID) {
		try {
			// Once the layout is inflated, the component and listener hooks run, so every layout
			// passed here needs an imgMenu view. Exceptions are logged, not rethrown.
			super.setContentView(layoutResID);
			initComponents();
			initListeners();
		} catch(Exception e) {
			Log.e("CalviRa-User", "BaseFragmentActivity: setContentView --> " + e.getMessage());
		}
	}
	
	/**
	 * Inflates the layout without running initComponents or initListeners, for layouts that have
	 * no menu button.
	 */
	public void setContentViewDefault(int layoutResID) {
		super.setContentView(layoutResID);
	}
	
	
	private void initBaseActivity() {
		//NADA QUE HACER AQUI...
	};
	
	protected void initComponents () {
		//NADA QUE HACER AQUI...
	}
	
	protected void initListeners () {
		findViewById(R.id.imgMenu).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}
	
	
	@Override
	public void onBackPressed() {
		// The map is the root screen: back there leaves it, while back anywhere else reopens the
		// map and closes the current screen, played with the reverse of the forward animation.
		if(this instanceof MapActivity){			 
			finish();			
		}
		else{
			Intent i=new Intent(getApplicationContext(), MapActivity.class);
			startActivity(i);
			finish();
		}
		overridePendingTransition(R.anim.enter_left, R.anim.leave_right);
		
	}
	
	protected void onSuperBackPressed(){
		STDialog alert = STDialog.createConfirmationDialog(this, null, getResources().getString(R.string.dialog_exit_content), new STDialog.STDialogListener() {
			
			@Override
			public void onCancel() {
				//DO NOTHING...
			}
			
			@Override
			public void onAccept() {		    	        
				finish();				
			}
		});
	    alert.show();
		
	}
	
	 @Override
	    public void onPause() {
		 super.onPause();		  
	    }

	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		unregisterReceiver(closeActivity);	
	}
	
	/**
	 * Replaces the current screen with the target, clearing screens above an existing copy of the
	 * target. Nothing happens when the target is the current class, so choosing the open screen
	 * does not restart it.
	 */
	protected void startActivityHome (Class<?> activity) {
		Intent intent = new Intent(this, activity);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setPackage("es.zenravia.calvira");	  
		if(getClass() != activity) {			
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
			finish();
		 }	  	   
	 }
	
	/**
	 * Same as the one-argument form, but also passes the caller code in the "callingActivity"
	 * extra.
	 */
	protected void startActivityHome (Class<?> activity, int callingActivity) {
		Intent intent = new Intent(this, activity);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setPackage("es.zenravia.calvira");	
		intent.putExtra("callingActivity", callingActivity);
		if(getClass() != activity) {			
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
			finish();
		 }	   
	 }

	
	/**
	 * Opens the target above this screen without finishing it; it is skipped when the target is
	 * this class.
	 */
	protected void startActivity (Class<?> activity) {
		Intent intent = new Intent(this, activity);
		intent.setPackage("es.zenravia.calvira");	
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if(getClass() != activity) {			
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
		 }	   
	 }
	
	/**
	 * Sets no clear-top flag, and plays the forward transition even when the target is this class
	 * and nothing is started.
	 */
	public void startActivity (Class<?> activity, int callingActivity) {
		Intent intent = new Intent(this, activity);
		intent.setPackage("es.zenravia.calvira");	
		intent.putExtra("callingActivity", callingActivity);
		if(getClass() != activity) {			
			startActivity(intent);
		 }
		overridePendingTransition(R.anim.enter_right, R.anim.leave_left);
	}
	
	 private void refresh() {

		 // Restarts this screen with a fresh instance of the same class.
		 finish();
		 Intent myIntent = new Intent(this, this.getClass());
		 startActivity(myIntent);		  
	 }
	 
	 private void doLogout() {
		 app.setLogoutLocation(false);
		 
		 // Removing queued copies first keeps a single logout message; with a delay of 0 it runs
		 // after the current UI work, once this method has returned.
		 handler.removeCallbacks(socketLogout);
		 handler.postDelayed(socketLogout, 0);
				
		 startActivity(LoginActivity.class);
		 // Finishes every screen still registered for the broadcast, this one included.
		 Intent i = new Intent ("es.zenravia.calvira.broadcast.finish");
		 sendBroadcast(i);		 
		 finish();
	 }
	 	 
	 public void addressPerformClick() {
		 menuList = (ListView)mNav.getLeftBehindView().findViewById(R.id.menulist);
		 menuList.performClick();
	 }
	 
	 /**
	  * If the package info or version string cannot be found, the version text is left as it is.
	  */
	 protected void setMenuView() {
		 //SET VERSION
		 try {
			 ((TextView)findViewById(R.id.txtVersion)).setText(String.format(
					 getResources().getString(R.string.version), 
					 getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName));
		 } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {}
		 
		 menuList = (ListView)mNav.getLeftBehindView().findViewById(R.id.menulist);
		 menuAdapter = new STMenuArrayAdapter(this);
		 menuAdapter.addSelectedMenuListener(selectedMenuListener);
		 menuList.setAdapter(menuAdapter);
		 // A cache colour hint of 0 (transparent) keeps the list background from being painted
		 // over while scrolling.
		 menuList.setCacheColorHint(0);
		 if(menuListener != null) {
			 menuList.setOnItemClickListener(menuListener);
		 }
	 }
	 	
	 
	 public void toggle() {
		 // Opens the left menu when the drawer is closed, otherwise closes it.
		 if(mNav.isClosed()) {
			 mNav.openLeftSide();
		 } else {
			 mNav.closeLeftSide();
		 }
		 
	 }
	 
	 private STMenuArrayAdapter.SelectedMenuListener selectedMenuListener = new STMenuArrayAdapter.SelectedMenuListener() {
	
		@Override
		public void onSelect(int position) {					
				// Taps count only while the drawer is open. Tapping the row already stored as
				// selected only closes the drawer. For example, on the favourite addresses screen
				// (stored 1), row 1 just closes the menu, while row 0 opens the map, finishes this
				// screen and stores 0.
				if(!mNav.isClosed()) {										
					if (position != app.getActivityPositionSelected()){
						switch (position) {				 
						case 0:
							 startActivityHome(MapActivity.class);
				             app.setActivityPositionSelected(position);					 
				       	 break;				 
				     	case 1:
				     		startActivityHome(FavouriteAddressActivity.class);
				     		app.setActivityPositionSelected(position);
				     	 break;
				   		case 2:
				   			startActivityHome(FavouriteCabsActivity.class);
				   			app.setActivityPositionSelected(position);
				   		 break;
				    	case 3:
				    		startActivityHome(ProfileActivity.class);
				    		app.setActivityPositionSelected(position);
			       		 break;
				    	case 4:
				    		// Share and logout do not store the position, so they can be chosen
				    		// again right away.
				    		try {
				    	        Intent sendIntent = new Intent();
				    	        sendIntent.setAction(Intent.ACTION_SEND);
				    	        sendIntent.setType("text/plain");
				    	        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.shared_subject));
				    	        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.shared_text));
				    	        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.shared_title)));
				     	    } catch (Exception e) {
				     	    	Log.e("CalviRa-User", "Error doShare: " + e.getMessage());
				     	    }
				    		toggle(); //EL DE ABAJO SI ES LOGOUT
				    	 // Returns so the toggle after the switch does not run a second time.
				    	 return;
				    	case 5:
				    		
				    		//USUARIO DESCONECTA SOCKET
			         	 	handler.removeCallbacks(socketLogout);
			         	 	handler.postDelayed(socketLogout, 0);
			
			         	 	// Stored credentials are cleared before the login screen opens.
			         	 	PreferenceUtil.removeUserPwd(getApplicationContext());
			         	 	startActivity(new Intent(BaseFragmentActivity.this, LoginActivity.class));
			         	 	finish();
														
			         	break;	
				}
				toggle();
				}else {
					toggle();
				}
			}						 
		}
	};
	 
	private Runnable socketLogout = new Runnable () {
		@Override
	 	 public void run() {
	 		// The user id is read when the runnable runs, before sendSocketLogout resets the
	 		// session.
	 		sendSocketLogout(app.getSessionUser().getId());
	 	 }
	  };
	 
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	         case android.R.id.home:
	             toggle();
	             break;
	     }
	     return super.onOptionsItemSelected(item);
	 }
	 
	 private void sendSocketLogout(int id) {
		 // Type 1 with the user id is sent to the socket service before the session is reset.
		 Intent intentSocket = new Intent("es.zenravia.calvira.service.broadcast");
		 intentSocket.putExtra("type", 1);	
		 intentSocket.putExtra("id", id);	    	
		 sendBroadcast(intentSocket);
		 ((STApplication)getApplicationContext()).resetUserSession();
	 }
	 
	private BroadcastReceiver closeActivity = new BroadcastReceiver() {


		@Override
		public void onReceive(Context context, Intent intent) {
			// Finishes this screen on the UI thread whenever the finish broadcast arrives.
			runOnUiThread(new Runnable() {
				 
	            public void run() {
	                finish();	    	
	            }
	        });

		}
	};
	
	private void socketServiceAnuled(int op) {
	}
    
    public void showDialog(String title, String message) {
    	    	
    	// Shows an information dialog with no listener.
    	STDialog dialog = STDialog.createInformativeDialog(this, title, message, null);
    	dialog.show();
    	
    }
}
