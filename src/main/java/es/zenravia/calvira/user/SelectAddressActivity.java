/*
 * Lets the user pick a trip origin or destination by moving a map, with the intent's "type" extra
 * choosing which one and the camera starting on the address already saved in the application.
 * Every camera move looks up the address of the new centre through the inherited lookForAddress.
 * startSearching and setLocation are the callbacks that show the spinner and then the resolved
 * street label. A typed search goes through lookForSearchAddress and, through the searching flag,
 * also recentres the map on its result. Confirming stores the last resolved address as the app's
 * origin or destination and finishes with RESULT_OK, while back finishes with RESULT_CANCELED.
 */
package es.zenravia.calvira.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import es.zenravia.calvira.user.activity.base.BaseFragmentMapActivity;
import es.zenravia.calvira.user.model.STAddress;

public class SelectAddressActivity extends BaseFragmentMapActivity {

	
	public final static int TYPE_ORIGIN = 0;
	public final static int TYPE_DESTINATION = 1;
	
	/**
	 * Chooses which app slot the confirmed address is written to. Any value other than
	 * TYPE_DESTINATION is treated as origin for the subtitle and start position, but only the two
	 * constants store anything on confirm.
	 */
	private int type = TYPE_ORIGIN;
	
	private TextView txtLocation;
	private TextView txtAction;
	private EditText txtSearch;
	private ImageView btnSearch;
	private LinearLayout llSearching;
	
	/**
	 * Set only by a text search and cleared by the next setLocation. While it is true, that result
	 * also moves the camera onto the found address, so ordinary map drags never make the map jump.
	 */
	protected boolean searching = false;
	
	@Override
	protected void onStart() {
		super.onStart();		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("Selecting address");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		super.setContentView(R.layout.activity_select_address);
		
		// A missing extra falls back to TYPE_ORIGIN.
		type = getIntent().getIntExtra("type", TYPE_ORIGIN);
		
		switch (type) {
		case TYPE_ORIGIN:
			((TextView)findViewById(R.id.txtSubtitle)).setText(getResources().getString(R.string.lbl_select_origin));		
			
			if(app.getCurrentAddress() != null)
				currentMapPosition = new LatLng(app.getCurrentAddress().getLatitude(), app.getCurrentAddress().getLongitude());
			
			break;
		case TYPE_DESTINATION:
			((TextView)findViewById(R.id.txtSubtitle)).setText(getResources().getString(R.string.lbl_select_destination));	
			
			// The destination screen starts on the saved destination, else on the saved origin,
			// else keeps the inherited currentMapPosition unchanged.
			if(app.getCurrentDestination() != null)
				currentMapPosition = new LatLng(app.getCurrentDestination().getLatitude(), app.getCurrentDestination().getLongitude());
			else if(app.getCurrentAddress() != null)
					currentMapPosition = new LatLng(app.getCurrentAddress().getLatitude(), app.getCurrentAddress().getLongitude());
			
			
			break;

		default:
			((TextView)findViewById(R.id.txtSubtitle)).setText(getResources().getString(R.string.lbl_select_origin));	
			
			if(app.getCurrentAddress() != null)
				currentMapPosition = new LatLng(app.getCurrentAddress().getLatitude(), app.getCurrentAddress().getLongitude());
			
			break;
		}
		
		
		txtLocation = (TextView) findViewById(R.id.txtLocation);
		txtAction = (TextView) findViewById(R.id.txtChooseAction);
		txtSearch = (EditText) findViewById(R.id.txtSearch);		
		btnSearch = (ImageView) findViewById(R.id.btnSearch);
		llSearching = (LinearLayout) findViewById(R.id.llSearching);
		
		
		// Without usable Play Services, the error dialog is shown and the map, back button and
		// listeners are never set up, so this screen cannot confirm an address.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
	   if (status != ConnectionResult.SUCCESS) {
		    int requestCode = 1122;
		    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
		    dialog.show();
	   }
	   else {
			// Getting reference to the SupportMapFragment
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapMain);				
			
			// initGUI and installListeners both dereference map, so they run only in this branch.
			map = mapFragment.getMap();
			
			// Hide menu icon and show back icon
			findViewById(R.id.imgMenu).setVisibility(View.GONE);
			findViewById(R.id.imgBack).setVisibility(View.VISIBLE);
			findViewById(R.id.txtImgBack).setVisibility(View.VISIBLE);
			
			initGUI();
			installListeners();
	   }
		
		
	}
	
	
	
	private void initGUI() {		
		ImageView imgLogo = (ImageView) findViewById(R.id.imgLogo);
		imgLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_star));			
		
		map.setMyLocationEnabled(true);
		txtAction.setText(getResources().getString(R.string.lbl_select));
		
       // Map is available now, so the map point can be set
		try {
			CameraPosition pos = map.getCameraPosition();
			// Zoom 15 replaces the current zoom while tilt and bearing are kept, so a saved origin
			// opens centred on it at street level.
			map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(currentMapPosition, 15, pos.tilt, pos.bearing)));
			
			// Resolves the starting point once; later lookups come from the camera listener. An
			// exception from the move or from this lookup is caught below, and the label keeps its
			// layout text.
			lookForAddress();

		} catch (Exception e) { }
		
	}
	
	private void installListeners() {
		findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(CameraPosition position) {	
				// Fires for every camera movement, including the animations from initGUI and
				// setLocation, so each one ends with a lookup of the new centre.
				currentMapPosition = position.target;				
				lookForAddress();
			}
		});	
		
		findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				STAddress address = new STAddress();
				// Wraps the address left in the inherited currentAddress by the most recent
				// lookup.
				address.setAddress(currentAddress);
				
				switch (type) {
				case TYPE_ORIGIN:					
					app.setCurrentAddress(address);
					break;
				case TYPE_DESTINATION:
					app.setCurrentDestination(address);
					break;
				default:
					break;
				}
				
				// The caller gets only the result code; the chosen address travels through the
				// application object.
				setResult(Activity.RESULT_OK);
				finish();
				
			}
		});
		
		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// An empty field does nothing. The flag is set before the lookup so that the
				// matching setLocation call will recentre the map.
				if (txtSearch.getText().length() > 0) {
					searching = true;
					// Search address
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					lookForSearchAddress(txtSearch.getText().toString());
					imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
					
				}
				
			}
		});
		
	}
	
	@Override 
    public void onBackPressed() { 
		// Leaves the application's origin and destination untouched.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void startSearching() {
		
		// Posted to the UI thread so the lookup code may call it from any thread. It swaps the
		// address label for the spinner until setLocation swaps them back.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				llSearching.setVisibility(View.VISIBLE);
				txtLocation.setVisibility(View.GONE);
			}
		});		
		
		
	}
	
	@Override
	public void setLocation(final Address address) {

		// The base class handling runs first, before the label update is posted.
		super.setLocation(address);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(address != null)
				{
					// The label is street then number: "Main St" and "12" give "Main St 12". With
					// no street it is just "12", and with no number it is just the street, which
					// may itself be null.
					String location = address.getThoroughfare();
					if(address.getSubThoroughfare() != null)
						location = location == null ? address.getSubThoroughfare() : location + " " + address.getSubThoroughfare();
					
					txtLocation.setText(location);					
					
					if (searching) {
						searching = false;
						
						// Trace of a search: this animation fires onCameraChange, which looks up
						// the new centre. Because searching is already false, that second result
						// only updates the label.
						LatLng loc = new LatLng(address.getLatitude(), address.getLongitude());
						CameraPosition pos = map.getCameraPosition();
						map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(loc, pos.zoom, pos.tilt, pos.bearing)));

					}
				}
				else 
				{
					txtLocation.setText(getResources().getString(R.string.address_unavailable));
				}

				// Runs for both the found and unavailable outcomes, so the spinner is hidden after
				// every result.
				llSearching.setVisibility(View.GONE);
				txtLocation.setVisibility(View.VISIBLE);
			}
		});
	}
}
