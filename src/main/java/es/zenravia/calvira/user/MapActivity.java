/*
 * Shows a map around the user, keeps the address at the camera target on screen, and polls for
 * nearby cabs every five seconds to draw them as markers. onCreate checks Play Services, then gets
 * the map, runs initGUI, installListeners and initLocation in that order. The first location fix
 * recenters the camera and unregisters the listener. After that, every camera move updates
 * currentMapPosition, which the background cab fetch reads. onResume starts the cab timer and
 * jumps to a service screen when the application holds service info; onPause cancels the timer.
 * Cab markers and positions live in two SparseArrays keyed by cab id and are reconciled on every
 * fetch.
 */
package es.zenravia.calvira.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import es.calvira.taxi.TaxiConstants;
import es.zenravia.calvira.user.activity.base.BaseFragmentMapActivity;
import es.zenravia.calvira.user.model.STAddress;
import es.zenravia.calvira.user.model.STCabPosition;
import es.zenravia.calvira.user.service.STRestManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MapActivity extends BaseFragmentMapActivity {

	private TextView txtLocation; // the text view to display the current address
	/**
	 * Replaced by each startCabPositionsTask and cancelled in onPause; a cancelled Timer cannot
	 * schedule again, so every resume needs a new one.
	 */
	private Timer timer;
	/**
	 * Toggled by the radar button; while false the timer skips fetches and late results are
	 * dropped.
	 */
	private boolean cabsVisible = true;
	private EditText txtSearch;
	private ImageView btnSearch;
	private RelativeLayout btnRadar;
	private ImageView imgRadar;
	private LinearLayout llSearching;
	private boolean isDialogShowing = false;
	/**
	 * Last drawn position per cab id, compared with each new fetch to find cabs that are gone.
	 */
	private SparseArray<STCabPosition> hshPositions = new SparseArray<>();
	/**
	 * Marker per cab id, kept in step with hshPositions so known cabs move their existing marker
	 * instead of getting a new one.
	 */
	private SparseArray<Marker> hshMarkers = new SparseArray<>();
	/**
	 * Set by a text search so the next setLocation also pans the camera to the found address;
	 * setLocation resets it.
	 */
	protected boolean searching = false;
	private LocationManager lManager;
	/**
	 * Registered for both network and GPS; whichever delivers a fix first wins, because
	 * onLocationChanged unregisters the listener from every provider.
	 */
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.i("CalviRa-User","PositionService-GPS: status changed to " + provider + " [" + status + "]");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.i("CalviRa-User","PositionService-GPS: provider enabled " + provider);
			
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.i("CalviRa-User","PositionService-GPS: provider disabled " + provider);
		}

		@Override
		public void onLocationChanged(Location location) {
			Log.i("CalviRa-User","PositionService-GPS: location changed: lat=" + location.getLatitude() + ", lon=" + location.getLongitude() + ", accuracy="
					+ location.getAccuracy() + ", provider=" + location.getProvider());
			currentMapPosition = new LatLng(location.getLatitude(), location.getLongitude());
			CameraPosition pos = map.getCameraPosition();
			// Recenters at zoom 15, closer than the zoom 10 used in initGUI, and keeps the current
			// tilt and bearing.
			map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(currentMapPosition, 15, pos.tilt, pos.bearing)));
			lookForAddress();
			// Unregistering after one fix makes this a one-shot locate; later position changes
			// come from the camera listener.
			lManager.removeUpdates(locationListener);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Opened in onStart and closed in onStop so each analytics session matches one visible
		// period.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("Map");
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
		super.setContentView(R.layout.activity_map);

		((STApplication) this.getApplicationContext()).setActivityPositionSelected(0);
		txtLocation = (TextView) findViewById(R.id.txtLocation);
		txtSearch = (EditText) findViewById(R.id.txtSearch);
		btnSearch = (ImageView) findViewById(R.id.btnSearch);
		btnRadar = (RelativeLayout) findViewById(R.id.btnRadar);
		imgRadar = (ImageView) findViewById(R.id.imgRadar);
		llSearching = (LinearLayout) findViewById(R.id.llSearching);

		// First we need to check availability of play services
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getApplicationContext());
		// The map is obtained only when Play Services report SUCCESS; otherwise an error dialog
		// with request code 1122 is shown and no map setup runs.
		if (result == ConnectionResult.SUCCESS) {
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapMain);
			this.map = mapFragment.getMap();
			// Enable MyLocation Layer of Google Map
			initGUI();
			// Runs after this.map is assigned because every listener it installs is on the map or
			// the views found above.
			installListeners();
			lManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			initLocation();
		} else {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result, this, 1122);
			dialog.show();
		}

	}

	private void initLocation() {
		try {
			// Clearing first avoids registering the same listener twice when this runs again.
			lManager.removeUpdates(locationListener);
			// Zero minimum time and distance ask for updates as soon as possible. Both requests
			// share one try, so an exception from the network request also skips the GPS request.
			lManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		} catch (Exception ex) {

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		this.stopCabPositionsTask();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A locate that got no fix yet still holds both providers.
		if (lManager != null) {
			lManager.removeUpdates(locationListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.startCabPositionsTask();
		// Keeps the application's created flag in step with whether service info is present.
		app.setServiceCreated(app.getServiceInfo() != null);
		// Verify if there's a service on progress
		if (app.getServiceInfo() != null) {
			// Sends the in-progress service id on this broadcast action with type 4 before
			// switching screens.
			Intent i = new Intent("es.zenravia.calvira.service.broadcast");
			i.putExtra("type", 4);
			i.putExtra("idService", this.app.getServiceInfo().getId());
			this.sendBroadcast(i);
			// SERVICE_PENDING opens ServicePendingActivity; any other state opens MapServiceActivity.
			if (app.getServiceInfo().getState() == TaxiConstants.SERVICE_PENDING) {
				Intent in = new Intent(this.getApplicationContext(), ServicePendingActivity.class);
				this.startActivity(in);
			} else {
				Intent in = new Intent(this.getApplicationContext(), MapServiceActivity.class);
				this.startActivity(in);
			}

		}
	}

	private void initGUI() {
		ImageView imgStar = (ImageView) findViewById(R.id.imgLogo);
		imgStar.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_star));
		this.map.setMyLocationEnabled(true);
		try {
			CameraPosition pos = this.map.getCameraPosition();
			// Any exception from the camera move or the address lookup is swallowed so setup still
			// continues to installListeners.
			this.map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(currentMapPosition, 10, pos.tilt, pos.bearing)));
			this.lookForAddress();
		} catch (Exception ex) {

		}
	}

	private void installListeners() {
		this.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
			}

		});

		this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {
				// Every camera move, whether from the user or an animation, makes the new target
				// the reference for address and cab lookups.
				MapActivity.this.currentMapPosition = position.target;
				MapActivity.this.lookForAddress();
			}
		});

		this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				return false;
			}

		});

		this.findViewById(R.id.askTaxi).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no address yet, AskServiceActivity still opens and the application's
				// current address is left unchanged.
				if (MapActivity.this.currentAddress != null) {
					STAddress address = new STAddress();
					address.setAddress(MapActivity.this.currentAddress);
					MapActivity.this.app.setCurrentAddress(address);
				}
				Intent i = new Intent(MapActivity.this.getApplicationContext(), AskServiceActivity.class);
				MapActivity.this.startActivity(i);

			}

		});

		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty search box does nothing.
				if (MapActivity.this.txtSearch.getText().length() > 0) {
					// Set before the lookup starts, so setLocation knows to pan when the result
					// arrives.
					searching = true;
					InputMethodManager imm = (InputMethodManager) MapActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					lookForSearchAddress(txtSearch.getText().toString());
					imm.hideSoftInputFromWindow(MapActivity.this.txtSearch.getWindowToken(), 0);
				}
			}
		});

		btnRadar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cabsVisible = !cabsVisible;
				if (!cabsVisible) {
					// map.clear removes every marker. Both arrays are emptied as well, so when the
					// radar comes back on the next fetch creates new markers instead of updating
					// removed ones.
					map.clear();
					hshMarkers.clear();
					hshPositions.clear();
					imgRadar.setImageDrawable(getResources().getDrawable(R.drawable.radar_disabled));
					Toast.makeText(MapActivity.this, "Se ha desactivado el radar de taxis", Toast.LENGTH_SHORT).show();
				} else {
					imgRadar.setImageDrawable(getResources().getDrawable(R.drawable.radar));
					Toast.makeText(MapActivity.this, "Se ha activado el radar de taxis", Toast.LENGTH_SHORT).show();
				}

			}

		});

	}

	@Override
	public void onBackPressed() {
		// Check if nav is visible
		if (!this.mNav.isClosed()) {
			this.toggle();
		} else {
			super.onSuperBackPressed();
		}
	}

	/**
	 * Sets the position timer to look for cabs positions every [delay]
	 */
	public void startCabPositionsTask() {
		timer = new Timer();
		// TimerTask runs on the timer's thread, and the fetch is posted to the UI thread to be
		// created and executed there. A new AsyncTask is built each tick because an AsyncTask
		// instance can execute only once.
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
					try {
						if (cabsVisible) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									getCabsTask().execute();
								}
							});
						}

					} catch (Exception e) {
						Log.e("CalviRa-User", "Error executing cab task: " + e.getMessage());
					}
			}
		};
		// First run immediately, then every 5000 ms until the timer is cancelled.
		timer.schedule(doAsynchronousTask, 0, 5000);
	}

	public void stopCabPositionsTask() {
		timer.cancel();
	}

	private AsyncTask<Void, Void, ArrayList<STCabPosition>> getCabsTask() {
		return new AsyncTask<Void, Void, ArrayList<STCabPosition>>() {
			@Override
			protected ArrayList<STCabPosition> doInBackground(Void... arg0) {
				ArrayList<STCabPosition> positions = new ArrayList<STCabPosition>();
				// the position may still be unknown, so it can't be locked on directly
				LatLng mapPosition = currentMapPosition;
				// With no position yet, an empty list is returned, and drawing it removes every
				// cab currently shown.
				if (mapPosition != null) {
					synchronized (mapPosition) {
						positions = STRestManager.getCabs(((STApplication) getApplication()), mapPosition.latitude, mapPosition.longitude);
					}
				}
				return positions;
			}

			@Override
			protected void onPostExecute(ArrayList<STCabPosition> result) {
				super.onPostExecute(result);
				// A fetch that was running when the radar went off draws nothing.
				if (cabsVisible) {
					MapActivity.this.drawCabOnMap(result);
				}
			}
		};
	}

	protected void drawCabOnMap(ArrayList<STCabPosition> positions) {
		// Stale cabs are removed before the loop, so the loop only moves or adds markers for ids
		// in this fetch.
		this.removeOldCabs(positions);
		for (STCabPosition position : positions) {
			LatLng location = new LatLng(position.getLatitude(), position.getLongitude());
			Marker cab;
			// A known id moves its marker. A new id gets a non-draggable marker, which is stored
			// under that id.
			if (this.hshMarkers.indexOfKey(position.getId()) > -1) {
				cab = this.hshMarkers.get(position.getId());
				if (cab != null) {
					cab.setPosition(location);
				}
			} else {
				MarkerOptions mapOptions = new MarkerOptions().position(location).draggable(false);
				cab = this.map.addMarker(mapOptions);
				this.hshMarkers.put(position.getId(), cab);
			}
			if (cab != null) {
				// TAXI_FREE gets the free-taxi pin; every other status gets the occupied pin.
				if (position.getStatus() == TaxiConstants.TAXI_FREE) {
					cab.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_taxi_free));
				} else {
					cab.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_taxi_occupied));
				}
			}
			// Stores this fetch's object so the next removeOldCabs compares against the latest
			// data.
			this.hshPositions.put(position.getId(), position);
		}
	}

	/**
	 * Removes the markers that aren't visibles anymore
	 */
	private void removeOldCabs(ArrayList<STCabPosition> positions) {
		ArrayList<STCabPosition> deletePositions = new ArrayList<STCabPosition>();
		Marker cab;
		STCabPosition position;
		// Membership is decided by positions.contains, that is by STCabPosition.equals.
		for (int i = 0; i < this.hshPositions.size(); i++) {
			position = this.hshPositions.get(this.hshPositions.keyAt(i));
			// Stale entries are collected first and removed afterwards, because removing from a
			// SparseArray while walking it by index shifts the later entries.
			if (!positions.contains(position)) {
				deletePositions.add(position);
			}
		}

		for (STCabPosition del : deletePositions) {
			if (MapActivity.this.hshMarkers.indexOfKey(del.getId()) > -1) {
				cab = MapActivity.this.hshMarkers.get(del.getId());
				cab.remove();
				MapActivity.this.hshMarkers.remove(del.getId());
			}
			// The position is dropped even when no marker exists for its id.
			this.hshPositions.remove(del.getId());
		}
	}

	@Override
	public void startSearching() {
		// Posted to the UI thread so callers on any thread can switch the header to the searching
		// indicator.
		MapActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				llSearching.setVisibility(View.VISIBLE);
				txtLocation.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void setLocation(final Address address) {
		super.setLocation(address);
		MapActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// update the UI
				if (address != null) {
					// Builds "street number": thoroughfare "Calle Mayor" with sub-thoroughfare "5"
					// gives "Calle Mayor 5". Only "5" gives "5", and neither gives null, which
					// shows empty text.
					String location = address.getThoroughfare();
					if (address.getSubThoroughfare() != null) {
						location = location == null ? address.getSubThoroughfare() : location + " " + address.getSubThoroughfare();
					}
					txtLocation.setText(location);

					if (searching) {
						searching = false;
						LatLng loc = new LatLng(address.getLatitude(), address.getLongitude());
						CameraPosition pos = MapActivity.this.map.getCameraPosition();
						// Pans to the found address at the current zoom, tilt and bearing.
						MapActivity.this.map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(loc, pos.zoom, pos.tilt, pos.bearing)));
					}
				} else {
					txtLocation.setText(getResources().getString(R.string.address_unavailable));
				}
				// Runs for both found and missing addresses, so the searching indicator never
				// stays visible after a result.
				llSearching.setVisibility(View.GONE);
				txtLocation.setVisibility(View.VISIBLE);
			}
		});
	}

}
