/*
 * Shows a taxi ride in progress on a Google map and reacts to changes in its status. onCreate
 * takes the service from the shared app object, sets up the map and wires the buttons. onResume
 * registers a broadcast receiver, replays the stored state through processServiceStatus and shows
 * the assigned-cab dialog once per activity instance. Status broadcasts become dialogs, button
 * changes and navigation, and position broadcasts move the cab marker. The app object's service
 * and cab info are shared state that the final outcomes set to null before finishing, while user
 * decisions go out as broadcasts on the service channel.
 */
package es.zenravia.calvira.user;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import es.calvira.taxi.TaxiConstants;
import es.zenravia.calvira.user.activity.base.BaseFragmentActivity;
import es.zenravia.calvira.user.model.STCabInfo;
import es.zenravia.calvira.user.model.STFavouriteCab;
import es.zenravia.calvira.user.model.STServiceInfo;
import es.zenravia.calvira.user.service.STRestManager;
import es.zenravia.calvira.user.ui.STDialog;
import es.zenravia.calvira.user.utils.LoadingIconUtil;

/**
 * Builds on BaseFragmentActivity, which supplies the inherited app field used throughout, plus the
 * initListeners hook and the startActivity(Class) helper called here.
 */
public class MapServiceActivity extends BaseFragmentActivity {

	/**
	 * Cab marker, created on the first position broadcast and then only moved, so at most one cab
	 * pin exists.
	 */
	private Marker cabPosition;
	/**
	 * Pickup marker placed at the service origin by initGUI and removed once the passenger is
	 * picked up.
	 */
	private Marker userPosition;
	protected GoogleMap map;

	/**
	 * Service read in onCreate. The cancel button and showInfo use this copy, while onResume and
	 * the cancel-accept path read app.getServiceInfo() again, so the two can differ once the app
	 * object is cleared.
	 */
	private STServiceInfo service;
	
	/**
	 * Reassigning spinner. It is reused while it is showing, so repeated cancellations restart its
	 * animation instead of stacking dialogs, and it is dismissed on reassignment or
	 * unavailability.
	 */
	protected STDialog progressDialog;
	/**
	 * The status dialogs are kept in fields so each handler can check isShowing and avoid opening
	 * a second copy when the same status arrives again.
	 */
	protected STDialog dialogNull;
	protected STDialog dialogUnavailable;
	protected STDialog dialogPickedUp;
	protected STDialog dialogCompleted;
	protected STDialog dialogAlreadyThere;
	private TextView lblCancel;

	// GUI
	private LinearLayout btnCancel;
	private LinearLayout btnPhone;
	private LinearLayout btnInfo;
	private LinearLayout btnFeatures;
	
	/**
	 * Set after the first onResume, so coming back to the activity does not show the assigned-cab
	 * dialog again.
	 */
	private boolean assignedShown = false;

	@Override
	protected void onStart() {
		super.onStart();
		// Starts a Flurry session here; onStop ends it, so the session spans the visible lifetime.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("On Service");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// stop Flurry
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		super.setContentView(R.layout.activity_map_service);

		// Read before the Play Services check so that initGUI and the listeners have the service
		// to work with.
		service = app.getServiceInfo();
		
		// Check GooglePlayServices
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		// Without Play Services only the error dialog is shown, and the map, views and listeners
		// below are not set up.
		if (status != ConnectionResult.SUCCESS) {
			final Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this, 1122);
			errorDialog.show();
		}

		else {

			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapMain);
			map = mapFragment.getMap();

			// Get UI
			lblCancel = (TextView) findViewById(R.id.common_button_text);
			btnCancel = (LinearLayout) findViewById(R.id.cancelButton);
			btnPhone = (LinearLayout) findViewById(R.id.btnPhone);
			btnInfo = (LinearLayout) findViewById(R.id.btnInfo);
			btnFeatures = (LinearLayout) findViewById(R.id.btnFeatures);

			// Hide Drawer
			findViewById(R.id.imgMenu).setVisibility(View.GONE);
			findViewById(R.id.imgBack).setVisibility(View.GONE);
			findViewById(R.id.txtImgBack).setVisibility(View.GONE);
			
			// Init stuff
			initGUI();
			initListeners();

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Registered here and unregistered in onPause, so status and position broadcasts are
		// handled only while the activity is in the foreground.
		registerReceiver(appBroadcastReceiver, new IntentFilter("es.zenravia.calvira.app.broadcast"));
		
		// Init service options with service status
		if (app.getServiceInfo() != null) {
			processServiceStatus(app.getServiceInfo().getState());
		}
		else {
			// Service is finished
			processServiceStatus(TaxiConstants.SERVICE_UNAVAILABLE);
		}		
		
		if (!assignedShown) {
			showAssignedTaxi();
			assignedShown = true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(appBroadcastReceiver);
	}

	/**
	 * Back is ignored. The screen is left only through cancel or the status dialogs, which finish
	 * it.
	 */
	@Override
	public void onBackPressed() { // Don't
	}

	private void initGUI() {
		map.setMyLocationEnabled(true);
		// Any failure here, such as a service without an origin, is swallowed, leaving the camera
		// where it was and no user marker.
		try {
			CameraPosition pos = map.getCameraPosition();
			LatLng origin = new LatLng(service.getOrigin().getLatitude(), service.getOrigin().getLongitude());
			// Zooms to level 12 on the origin and keeps the current tilt and bearing.
			map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(origin, 12, pos.tilt, pos.bearing)));

			userPosition = map.addMarker(new MarkerOptions().draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_user)).position(origin));

		} catch (Exception e) {
		}
	}

	@Override
	protected void initListeners() {
		// The base listeners are attached first, then the four ride buttons.
		super.initListeners();		
		
		// Show info
		this.btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showInfo();
				} catch (Exception e) {
					Log.e("CalviRa-User", "Show info failed: " + e.getMessage());
				}
			}
		});

		// Call cab
		this.btnPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showCabsPhone();
				} catch (Exception e) {
					Log.e("CalviRa-User", "Call failed: " + e.getMessage());
				}
			}
		});

		// Show features
		this.btnFeatures.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showFeaturesService();
				} catch (Exception e) {
					Log.e("CalviRa-User", "Show features failed: " + e.getMessage());
				}
			}
		});

		// Cancel
		this.btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only allow cancel if service is not PickedUp
				if (service.getState() == TaxiConstants.SERVICE_PICKEDUP) {
					STDialog dialog = STDialog.createInformativeDialog(MapServiceActivity.this, null, getResources().getString(R.string.msg_cannot_cancel), null);
					dialog.show();
				}
				else {
					STDialog dialog = STDialog.createConfirmationDialog(MapServiceActivity.this, null, getResources().getString(R.string.msg_confirm_cancel), new STDialog.STDialogListener() {

						@Override
						public void onCancel() {
						}

						@Override
						public void onAccept() {
							// Broadcast to stop service
							if (app.getServiceInfo() != null) {
								Intent i = new Intent("es.zenravia.calvira.service.broadcast");
								i.putExtra("type", 2);
								// Notify that the service has been cancelled by the user
								i.putExtra("status", TaxiConstants.SERVICE_ANULED);
								i.putExtra("serviceId", app.getServiceInfo().getId());							
								sendBroadcast(i);
								// Clear variables
								app.setServiceInfo(null);
							}
							// Redirect
							Intent askIntent = new Intent(getApplicationContext(), AskServiceActivity.class);
							startActivity(askIntent);
							finish();
						}
					});
					dialog.show();
				}
			}
		});
	}

	/**
	 * Fills the same cab fields as showAssignedTaxi, then places the cab's feature icons into up
	 * to eight image slots.
	 */
	protected void showFeaturesService() {

			// Show dialog
			STDialog dialog = STDialog.createFeaturesDialog(this);
			
			// Fill fields
			TextView txtBrand = (TextView) dialog.findViewById(R.id.txtBrand);
			TextView txtModel = (TextView) dialog.findViewById(R.id.txtModel);
			TextView txtPlate = (TextView) dialog.findViewById(R.id.txtPlate);
			TextView txtLicense = (TextView) dialog.findViewById(R.id.txtLicense);
			
			if (app.getCabInfo() != null) {

				txtBrand.setText(app.getCabInfo().getBrand());
				txtModel.setText(app.getCabInfo().getModel());
				txtPlate.setText(app.getCabInfo().getPlate());
				txtLicense.setText(app.getCabInfo().getLicense());				
			}

			STCabInfo cabInfo = app.getCabInfo();
			// Icons are added only when there is cab info and its feature list is not empty;
			// otherwise the dialog shows only the text fields.
			if ((cabInfo != null) && !cabInfo.getFeatureList().isEmpty()) {
				
				// Load images
				ImageView imgOptions1 = (ImageView) dialog.findViewById(R.id.imgOption1);
				ImageView imgOptions2 = (ImageView) dialog.findViewById(R.id.imgOption2);
				ImageView imgOptions3 = (ImageView) dialog.findViewById(R.id.imgOption3);
				ImageView imgOptions4 = (ImageView) dialog.findViewById(R.id.imgOption4);				
				
				ImageView imgOptions5 = (ImageView) dialog.findViewById(R.id.imgOption5);
				ImageView imgOptions6 = (ImageView) dialog.findViewById(R.id.imgOption6);
				ImageView imgOptions7 = (ImageView) dialog.findViewById(R.id.imgOption7);
				ImageView imgOptions8 = (ImageView) dialog.findViewById(R.id.imgOption8);				
				LinearLayout layoutOptions2 = (LinearLayout) dialog.findViewById(R.id.layoutOptions2);
				// index counts filled slots apart from i, so skipped airport and favourite entries
				// leave no gaps. For example, [AIR, PETS, VAN] puts PETS in slot 1 and VAN in slot
				// 2. Features beyond the eighth reach default and are dropped.
				int index = 0;
				for (int i = 0; i < cabInfo.getFeatureList().size(); i++) {

					// Don't show airport and favourite features
					if ((cabInfo.getFeatureList().get(i) != TaxiConstants.AIR) && (cabInfo.getFeatureList().get(i) != TaxiConstants.FAV)) {
						switch (index) {
						case 0:
							imgOptions1.setVisibility(View.VISIBLE);
							loadImageOption(imgOptions1, cabInfo.getFeatureList().get(i));
							break;
	
						case 1:
							imgOptions2.setVisibility(View.VISIBLE);
							loadImageOption(imgOptions2, cabInfo.getFeatureList().get(i));
							break;
	
						case 2:
							imgOptions3.setVisibility(View.VISIBLE);
							loadImageOption(imgOptions3, cabInfo.getFeatureList().get(i));
							break;
	
						case 3:
							imgOptions4.setVisibility(View.VISIBLE);
							loadImageOption(imgOptions4, cabInfo.getFeatureList().get(i));
							break;
	
						// The fifth icon also makes the second row layout visible.
						case 4:
							layoutOptions2.setVisibility(View.VISIBLE);
							imgOptions5.setVisibility(View.VISIBLE);
							loadImageOption(imgOptions5, cabInfo.getFeatureList().get(i));
							break;
	
						case 5:
							imgOptions6.setVisibility(View.VISIBLE);
							loadImageOption(imgOptions6, cabInfo.getFeatureList().get(i));
							break;
	
						case 6:
							imgOptions7.setVisibility(View.VISIBLE);
							loadImageOption(imgOptions7, cabInfo.getFeatureList().get(i));
							break;
							
						case 7:
							imgOptions8.setVisibility(View.VISIBLE);
							loadImageOption(imgOptions8, cabInfo.getFeatureList().get(i));
							break;
	
						default:
							break;
						}
						index++;
					}
				}
			}

			// Show
			dialog.show();
	}

	/**
	 * The brand, model, plate and licence fields stay at their layout defaults when there is no
	 * cab info.
	 */
	protected void showAssignedTaxi() {
		
		// Show dialog
		STDialog dialog = STDialog.createAssignedTaxiDialog(this);
		
		// Fill fields
		TextView txtBrand = (TextView) dialog.findViewById(R.id.txtBrand);
		TextView txtModel = (TextView) dialog.findViewById(R.id.txtModel);
		TextView txtPlate = (TextView) dialog.findViewById(R.id.txtPlate);
		TextView txtLicense = (TextView) dialog.findViewById(R.id.txtLicense);
		
		if (app.getCabInfo() != null) {

			txtBrand.setText(app.getCabInfo().getBrand());
			txtModel.setText(app.getCabInfo().getModel());
			txtPlate.setText(app.getCabInfo().getPlate());
			txtLicense.setText(app.getCabInfo().getLicense());				
		}
		
		// Show
		dialog.show();		
	}

	/**
	 * Add corresponding vehicle feature image
	 * 
	 * @param imgOptions
	 * @param idFeature
	 */
	private void loadImageOption(ImageView imgOptions, Integer idFeature) {

		switch (idFeature) {
		// Pets
		case TaxiConstants.PETS:
			imgOptions.setImageResource(R.drawable.ic_pets);
			break;

		// Minus
		case TaxiConstants.MINUS:
			imgOptions.setImageResource(R.drawable.ic_minus);
			break;

		// Van
		case TaxiConstants.VAN:
			imgOptions.setImageResource(R.drawable.ic_van);
			break;

		// Babe
		case TaxiConstants.BABE:
			imgOptions.setImageResource(R.drawable.ic_babe);
			break;

		// Eco
		case TaxiConstants.ECO:
			imgOptions.setImageResource(R.drawable.ic_eco);
			break;

		// Airport
		case TaxiConstants.AIR:
			imgOptions.setImageResource(R.drawable.ic_airport);
			break;

		// Favorite
		case TaxiConstants.FAV:
			imgOptions.setImageResource(R.drawable.ic_favourite);
			break;
			
		// Pay - Visa
		case TaxiConstants.VISA:
			imgOptions.setImageResource(R.drawable.ic_payment_visa);
			break;
			
		// Pay - Amex
		case TaxiConstants.AMEX:
			imgOptions.setImageResource(R.drawable.ic_payment_amex);
			break;
			
		// Pay - CalviRa
		case TaxiConstants.SIT:
			imgOptions.setImageResource(R.drawable.ic_payment_calvira);
			break;
			
		default:
			break;
		}
	}
	
	protected void showInfo() {
		// The destination is optional and passed as an empty string when absent.
		STDialog dialog = STDialog.createInfoDialog(this, getResources().getString(R.string.service_comments), service.getOrigin().toString(), (service.getDestination() != null ? service.getDestination().toString() : ""), service.getComments());
		dialog.show();
	}

	protected void showCabsPhone() {

		String uri;
		Intent intent = null;

		// Only calls when the cab has a phone; otherwise there is no one to call
		if ((app.getCabInfo() != null) && (app.getCabInfo().getPhone() != null)) {
			uri = "tel:" + app.getCabInfo().getPhone();
			intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
			startActivity(intent);
		}
	}

	/**
	 * Update Service options (Cancel button status) according to the current service status.
	 * 
	 * @param status
	 *            Service status
	 */
	private void processServiceStatus(int status) {
		// Uses cause 0, the same value the receiver uses when a broadcast carries no cause.
		this.processServiceStatus(status, 0);
	}

	/**
	 * Update Service options (Cancel button status) according to the current service status.
	 * 
	 * @param status
	 *            Service status
	 * @param cause
	 *            Cause of the event
	 */
	private void processServiceStatus(final int status, final int cause) {
		// runOnUiThread runs the block at once when already on the UI thread and posts it
		// otherwise. A status with no case here is ignored.
		switch (status) {

		// Assigned
		case TaxiConstants.SERVICE_ASSIGNED:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					lblCancel.setText(getResources().getString(R.string.cancel_service));
					btnCancel.setEnabled(true);					
					// Reassigned: another cab took the service
					if ((progressDialog != null) && (progressDialog.isShowing())) {
						progressDialog.dismiss();
						showAssignedTaxi();
					}
				}
			});
			break;

		// Reassigning
		case TaxiConstants.SERVICE_CANCELED:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String msg = getCauseMessage(cause);

					// Stop then start restarts the loading animation. The spinner text keeps the
					// cause from when it was first created.
					if ((progressDialog != null) && (progressDialog.isShowing())) {
						LoadingIconUtil.stopLoading(progressDialog);
						LoadingIconUtil.startLoading(progressDialog);
					} else {
						progressDialog = STDialog.createProgressDialog(MapServiceActivity.this, getResources().getString(R.string.msg_reassigning, msg));
						LoadingIconUtil.stopLoading(progressDialog);
						LoadingIconUtil.startLoading(progressDialog);
						// Skips showing the dialog if the activity is already finishing.
						if (!isFinishing()) {
							progressDialog.show();
						}
					}
				}
			});			
			break;

		// Service Null
		case TaxiConstants.SERVICE_NULL:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ((dialogNull == null) || (!dialogNull.isShowing())) {

						// Show info and restart
						dialogNull = STDialog.createInformativeDialog(MapServiceActivity.this, null, getResources().getString(R.string.msg_service_null), new STDialog.STDialogListener() {

							@Override
							public void onCancel() {
							}

							@Override
							public void onAccept() {
								// Accepting clears the shared service and cab info before
								// finishing, so the next screen sees no ride.
								app.setServiceInfo(null);
								app.setCabInfo(null);
								finish();
							}
						});
						dialogNull.show();
					}
				}
			});							 
			break;

		// PickedUp
		case TaxiConstants.SERVICE_PICKEDUP:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Removes the pickup marker, since the passenger is now in the cab, and locks
					// the cancel button with the picked-up label.
					userPosition.remove();
					lblCancel.setText(getResources().getString(R.string.pickedUp));
					btnCancel.setEnabled(false);
					// The picked-up dialog is created once per activity instance; later PICKEDUP
					// updates only refresh the button.
					if (dialogPickedUp == null) {
						
						// Cancel already there dialog if showing
						if ((dialogAlreadyThere != null) && (dialogAlreadyThere.isShowing())) {
							dialogAlreadyThere.cancel();
						}
						
						dialogPickedUp = STDialog.createInformativeDialog(MapServiceActivity.this, null, getResources().getString(R.string.msg_service_picked_up), new STDialog.STDialogListener() {

							@Override
							public void onCancel() {
							}

							@Override
							public void onAccept() {
							}
						});
						dialogPickedUp.show();
					}
				}
			});
			break;

		// Completed, ask for favorite
		case TaxiConstants.SERVICE_COMPLETED:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Any exception in processCompleted, such as missing cab or session data,
					// clears the shared state and finishes without a dialog.
					try {
						processCompleted();
					} catch (Exception e) {

						// Clear stuff in case of error and finish the activity
						app.setServiceInfo(null);
						app.setCabInfo(null);
						finish();
					}
				}

				private void processCompleted() {

					if ((dialogCompleted == null) || (!dialogCompleted.isShowing())) {

						// A cab already in the favourites gets a plain notice, and accepting
						// increments its trip count. Other cabs get a question asking whether to
						// add them to the favourites.
						if (app.getSessionUser().isCabFavourite(app.getCabInfo().getId())) {
							dialogCompleted = STDialog.createInformativeDialog(MapServiceActivity.this, null, getResources().getString(R.string.msg_service_completed), new STDialog.STDialogListener() {

								@Override
								public void onCancel() {
								}

								@Override
								public void onAccept() {
									// Update number of trips
									app.getSessionUser().incTripsCab(app.getCabInfo().getId());
									
									// Clear variables
									app.setServiceInfo(null);
									app.setCabInfo(null);

									// Finish
									finish();
								}
							});
						} else {
							dialogCompleted = STDialog.createConfirmationDialog(MapServiceActivity.this, null, getResources().getString(R.string.msg_service_completed_fav), new STDialog.STDialogListener() {

								@Override
								public void onCancel() {

									// Clear variables
									app.setServiceInfo(null);
									app.setCabInfo(null);
									finish();
								}

								@Override
								public void onAccept() {

									// Add cab to favorites
									AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

										@Override
										protected Void doInBackground(Void[] params) {
											STRestManager.addCab(app, app.getSessionUser(), app.getCabInfo().getId());
											STFavouriteCab cab = new STFavouriteCab(app.getCabInfo());
											app.updateUserCab(cab);
											
											// Clear variables
											app.setServiceInfo(null);
											app.setCabInfo(null);

											return null;
										}

										@Override
										protected void onPostExecute(Void result) {
											finish();
										}
									};
									task.execute(new Void[] { null, null });
								}
							}, false); // Never cancellable
						}

						// Show because is not finishing
						if (!isFinishing()) {
							dialogCompleted.show();
						}
					}
				}
			});
			break;
			
		// Cancelled by user
		case TaxiConstants.SERVICE_ANULED:
			
			// Clear variables
			app.setServiceInfo(null);
			app.setCabInfo(null);
			break;

		// Unavailable
		case TaxiConstants.SERVICE_UNAVAILABLE:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if ((progressDialog != null) && (progressDialog.isShowing())) {
						progressDialog.dismiss();
					}
					if ((dialogUnavailable == null) || (!dialogUnavailable.isShowing())) {

						// The cause text comes from the application's stored cancel cause, not
						// from the cause argument of this broadcast.
						String cancelMsg = getCauseMessage(((STApplication) getApplication()).getCancelCause());
						dialogUnavailable = STDialog.createInformativeDialog(MapServiceActivity.this, null, getResources().getString(R.string.msg_unavailable_after_cancelled, cancelMsg), new STDialog.STDialogListener() {

							@Override
							public void onCancel() {
							}

							@Override
							public void onAccept() {
								// Clear variables
								app.setServiceInfo(null);
								app.setCabInfo(null);
								// Redirect
								Intent i = new Intent(getApplicationContext(), AskServiceActivity.class);
								startActivity(i);
								finish();
							}
						});
						if (!isFinishing()) {
							dialogUnavailable.show();
						}
					}
				}
			});
			break;

		// Pending
		case TaxiConstants.SERVICE_PENDING:
			
			// Redirect to pending
			finish();
			this.startActivity(ServicePendingActivity.class);
			
			break;
			 
		// Already there!
		case TaxiConstants.SERVICE_ALREADY_THERE:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if ((dialogAlreadyThere == null) || (!dialogAlreadyThere.isShowing())) {
						// Accepting sends a type-2 broadcast with SERVICE_ALREADY_THERE_ACK on the
						// service channel to acknowledge the cab's arrival.
						dialogAlreadyThere = STDialog.createInformativeDialog(MapServiceActivity.this, null, getResources().getString(R.string.msg_service_already_there), new STDialog.STDialogListener() {

							@Override
							public void onCancel() {
							}

							@Override
							public void onAccept() {
								// Notify the service
								Intent i = new Intent("es.zenravia.calvira.service.broadcast");
								i.putExtra("type", 2);
								i.putExtra("status", TaxiConstants.SERVICE_ALREADY_THERE_ACK);							
								sendBroadcast(i);
							}
						});
						dialogAlreadyThere.show();
					}
				}
			});			
			 
			break;
		}
	}	
				
	@Override
	public void finish() {
		super.finish();
	}	

	/* Get the cause that explain why the service is being reassigned */
	protected String getCauseMessage(int cause) {
		
		// Defaults to the unknown-cause text; only the breakdown, accident and traffic causes have
		// their own messages.
		String msg = getResources().getString(R.string.msg_cause_unknown);

		switch (cause) {
		case TaxiConstants.CANCEL_BREAKDOWN:
			msg = getResources().getString(R.string.msg_breakdown);
			break;

		case TaxiConstants.CANCEL_ACCIDENT:
			msg = getResources().getString(R.string.msg_accident);
			break;

		case TaxiConstants.CANCEL_TRAFFIC:
			msg = getResources().getString(R.string.msg_traffic);
			break;
		}
		return msg;
	}

	/* Listen to service broadcast with service updates */
	private BroadcastReceiver appBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            
        	int type = intent.getIntExtra("type", -1);
            switch (type) {
            
            	// Info about the status of the service
            	case 2: {
					// A missing status arrives as -1 and is passed on unchanged, and a missing
					// cause becomes 0.
					int status = intent.getIntExtra("status", -1);
					int cause = intent.getIntExtra("cause", 0);

					// Process service status according to the new update
					processServiceStatus(status, cause);
            	}
            	break;
            	
            	// Info about the cab position
            	case 3: {
            		// A missing coordinate defaults to 0.
            		double lat = intent.getDoubleExtra("latitude", 0);
    				double lng = intent.getDoubleExtra("longitude", 0);
    				LatLng cabLatLng = new LatLng(lat, lng);
    				// The first position creates the taxi marker and later positions move it.
    				if (cabPosition == null) {
    					MarkerOptions moptions = new MarkerOptions().draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_taxi_free)).position(cabLatLng);
    					cabPosition = map.addMarker(moptions);
					}
					else {
						cabPosition.setPosition(cabLatLng);
					}
            	}
            	break;
            }
        }
    };	
}
