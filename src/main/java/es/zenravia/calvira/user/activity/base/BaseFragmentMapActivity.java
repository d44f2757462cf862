/*
 * Extends the base screen with a map, a geocoder and a right-side drawer that lists the user's
 * saved addresses. Choosing an address moves the camera there and reverse-geocodes it, and the
 * geocoder's callback stores the result in currentAddress. The favourite button builds an address
 * from currentAddress, or from the map centre when none is known, and hands it to AddressActivity
 * through the application object. rightMenuVisible tracks which drawer side is open, so toggle
 * closes the right side or falls back to the left menu.
 */
package es.zenravia.calvira.user.activity.base;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import es.zenravia.android.utils.GoogleGeocoder;
import es.zenravia.calvira.user.AddressActivity;
import es.zenravia.calvira.user.R;
import es.zenravia.calvira.user.STApplication;
import es.zenravia.calvira.user.adapters.STMenuAddressAdapter;
import es.zenravia.calvira.user.model.STAddress;

import java.util.ArrayList;

public abstract class BaseFragmentMapActivity extends BaseFragmentActivity implements STMenuAddressAdapter.SelectedAddressListener, GoogleGeocoder.GoogleGeocoderListener {

	protected GoogleMap map; 
	private ListView rightMenuList;
	private LinearLayout btnFavourite;
	
	protected Address currentAddress;
	/**
	 * Starting position used until an address is chosen.
	 */
	protected LatLng currentMapPosition = new LatLng(41.3864444, 2.15248484);
	protected GoogleGeocoder geocoder;
	
	private STMenuAddressAdapter addressAdapter;
	private boolean rightMenuVisible = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		geocoder = new GoogleGeocoder(getBaseContext(), this);
		
		//GUARDAMOS EL MENU DE DIRECCIONES
		mNav.setRightBehindContentView(R.layout.menu_address_view);
		// The button is looked up here because initListeners uses it, so subclasses must call
		// setContentView only after this onCreate has run.
		btnFavourite = (LinearLayout) findViewById(R.id.rLayoutAddAddress);
		setAddressMenuView();
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		// Redraws the address list so changes made on other screens show on return.
		addressAdapter.notifyDataSetChanged();
    }
	
	@Override
	protected void initListeners() {
		super.initListeners();
		
		//IVENT LISTENERS
		findViewById(R.id.imgLogo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleRight();
			}
		});
		btnFavourite.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Closes the drawer before leaving for the address screen.
				toggleRight();
				
				STAddress address = new STAddress ();
				if (currentAddress != null) {
					address.setAddress(currentAddress);
				} else {
					address.setLatitude(map.getCameraPosition().target.latitude);
					address.setLongitude(map.getCameraPosition().target.longitude);
				}
				((STApplication)getApplicationContext()).setCurrentAddress(address);
				
				Intent i = new Intent (getApplicationContext(), AddressActivity.class);
				startActivity(i);
			}			
		});
	}

	public void lookForAddress () {
				
		// Reverse-geocodes the current position; the result arrives through setLocation.
		if(currentMapPosition != null){						
			geocoder.lookForAddress(Double.valueOf(currentMapPosition.latitude), Double.valueOf(currentMapPosition.longitude));			
		}
	}
	
	public void lookForSearchAddress (String address) {		
		geocoder.lookForAddress(address);
	}		
	 
	public void toggleRight() {
		// Opens the right side only from a fully closed drawer, refreshing the list first.
		// Otherwise it closes the right side and clears the flag.
		if(mNav.isClosed()) {
			 
			addressAdapter.notifyDataSetChanged(); 
				mNav.openRightSide();
				rightMenuVisible = true;
		} else {			
				mNav.closeRightSide();
				rightMenuVisible = false;
		}
	}
	 
	@Override
	public void addressPerformClick() {
		rightMenuList = (ListView)mNav.getRightBehindView().findViewById(R.id.menulist);
		rightMenuList.performClick();
	}
	 
	protected void setAddressMenuView() {
		rightMenuList = (ListView)mNav.getRightBehindView().findViewById(R.id.menulist);		 
		ArrayList<STAddress> addressList = app.getSessionUser().getAddressList();
		
		// A user with no saved addresses gets an empty list, so the adapter is always created.
		if (addressList == null) {
			addressList = new ArrayList<STAddress>();
		}
				
		addressAdapter = new STMenuAddressAdapter(this, addressList);
		addressAdapter.addSelectedAddressListener(this);
		rightMenuList.setAdapter(addressAdapter);
		rightMenuList.setCacheColorHint(0);	 		 
	}	 	 
	
	@Override
	public void onSelectAddress(STAddress address) {
		try {	
			// Camera zoom, tilt and bearing are kept; only the target moves. A failure in any step
			// is ignored, and the steps after it are skipped.
			this.currentMapPosition = new LatLng(address.getLatitude(), address.getLongitude());
			CameraPosition pos = map.getCameraPosition();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(this.currentMapPosition, pos.zoom, pos.tilt, pos.bearing)));
			lookForAddress();
			toggleRight();
		} catch (Exception e) {
						
		}
	}
	 
	@Override 
	public void toggle () {
		 // The flag is cleared whenever the drawer is closed, so it only routes to the right side
		 // while that side is actually open.
		 if(mNav.isClosed()) {
			 rightMenuVisible = false;
		 }
		 if (rightMenuVisible) {
			 toggleRight();
		 } else {
			 super.toggle();
		 }
		
	}
	
	
	//***********************
	//GEOCODER LISTENERS
	//***********************
	
	@Override
	public void setLocation (Address address) {
			
		// A null result keeps the last known address.
		if (address != null) {
			currentAddress = address;
		}
		
	};	
	
	
}
