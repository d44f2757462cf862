/*
 * Holds the user on a waiting screen while a requested taxi service is pending. It shows the
 * origin, destination, passenger size and up to eight feature icons from the ServiceInfo kept on
 * the application object. Status arrives from the stored ServiceInfo on each resume and from app
 * broadcasts received while the activity is in the foreground, and both feed processServiceStatus.
 * That method opens the service map when a cab is assigned, or shows a completed or unavailable
 * dialog whose accept clears the stored service. The user can otherwise leave only through a
 * logout broadcast or the cancel button, which broadcasts an annulment and clears the service.
 */
package es.zenravia.calvira.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import es.calvira.taxi.TaxiConstants;
import es.zenravia.calvira.user.activity.base.BaseFragmentActivity;
import es.zenravia.calvira.user.model.STAddress;
import es.zenravia.calvira.user.ui.STDialog;
import es.zenravia.calvira.user.utils.LoadingIconUtil;

import java.util.ArrayList;

public class ServicePendingActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private TextView txtOrigin;
	private TextView txtDestination;
	private LinearLayout llDestination;
	private View sepDestination;
	private STAddress origin;
	private STAddress destination;

	private ImageView imgPassengers;

	/**
	 * Kept in a field so that a later unavailable status can check whether this dialog is already
	 * on screen.
	 */
	public STDialog dialogUnavailable;
	private STDialog dialogCompleted;

	private BroadcastReceiver appBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcast type 1 is a logout and type 2 a status change. A missing type is read as
			// -1 and ignored.
			int type = intent.getIntExtra("type", -1);

			switch (type) {
			case 1:
				// Logout: whatever the cause, the pending service is dropped
				int cause = intent.getIntExtra("cause", -1);

				switch (cause) {
				default:

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(
									getBaseContext(),
									getResources().getString(
											R.string.msg_pending_other_device),
									Toast.LENGTH_LONG).show();
							app.setServiceInfo(null);
							finish();
						}
					});

					break;
				}

				break;
			case 2:
				// A missing status is passed on as -1.
				int status = intent.getIntExtra("status", -1);

				processServiceStatus(status);

				break;
			default:
				break;
			}

		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("Pending service");
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pending);

		((TextView) findViewById(R.id.txtSubtitle)).setText(getResources()
				.getString(R.string.subtitle_pending));

		// Hide menu and back icons
		findViewById(R.id.imgMenu).setVisibility(View.GONE);
		findViewById(R.id.imgBack).setVisibility(View.GONE);
		findViewById(R.id.txtImgBack).setVisibility(View.GONE);

		txtOrigin = (TextView) findViewById(R.id.txtOrigin);
		txtDestination = (TextView) findViewById(R.id.txtDestination);
		llDestination = (LinearLayout) findViewById(R.id.llDestination);
		sepDestination = (View) findViewById(R.id.sepDestination);
		imgPassengers = (ImageView) findViewById(R.id.imgPassengers);
		// Only the cancel button is wired here, and its click is handled by this activity's
		// onClick.
		LinearLayout btnCancel = (LinearLayout) findViewById(R.id.layout_btn_cancel);
		btnCancel.setOnClickListener(this);

		initGUI();
		initListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Either logout flag on the application gets the same toast, cleanup and finish as a
		// logout broadcast.
		if (app.getLogoutLocation() || app.getLogoutBanned()) {
			Toast.makeText(
					getBaseContext(),
					getResources().getString(R.string.msg_pending_other_device),
					Toast.LENGTH_LONG).show();
			app.setServiceInfo(null);
			finish();
		}

		// Start loading
		LoadingIconUtil.startLoading(findViewById(R.id.progress));

		// Registered here and unregistered in onPause, so broadcasts are handled only while the
		// screen is in the foreground. The stored state replayed below covers anything that
		// changed in between.
		registerReceiver(appBroadcastReceiver, new IntentFilter(
				"es.zenravia.calvira.app.broadcast"));

		// Update status
		if (app.getServiceInfo() != null) {
			// Replays the stored state on every resume. For example, a service assigned while the
			// screen was paused opens the map as soon as the user returns.
			processServiceStatus(app.getServiceInfo().getState());
		} else {
			// No service info is treated as SERVICE_UNAVAILABLE, which shows the unavailable dialog.
			processServiceStatus(TaxiConstants.SERVICE_UNAVAILABLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stop loading
		LoadingIconUtil.stopLoading(findViewById(R.id.progress));

		// Pairs with the registration in onResume, and the receiver must be registered when this
		// call runs.
		unregisterReceiver(appBroadcastReceiver);
	}

	private void initGUI() {
		// Check if there is any service reserved
		if (app.getServiceInfo() == null) {
			// Without a stored service there is nothing to show, so the screen closes before any
			// view is filled.
			finish();
			return;
		}

		// Passengers
		if (app.getServiceInfo().getPlaces() <= 4) {
			// Four places or fewer use the 4-seat icon and anything above uses the 7-seat one; for
			// example, 5 places shows the 7-seat icon.
			imgPassengers.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_passengers4_pressed));
		} else {
			imgPassengers.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_passengers7_pressed));
		}

		LinearLayout layoutOptions2 = (LinearLayout) findViewById(R.id.layoutOptions2);
		ImageView imgOptions1 = (ImageView) findViewById(R.id.imgOption1);
		ImageView imgOptions2 = (ImageView) findViewById(R.id.imgOption2);
		ImageView imgOptions3 = (ImageView) findViewById(R.id.imgOption3);
		ImageView imgOptions4 = (ImageView) findViewById(R.id.imgOption4);
		ImageView imgOptions5 = (ImageView) findViewById(R.id.imgOption5);
		ImageView imgOptions6 = (ImageView) findViewById(R.id.imgOption6);
		ImageView imgOptions7 = (ImageView) findViewById(R.id.imgOption7);
		ImageView imgOptions8 = (ImageView) findViewById(R.id.imgOption8);

		ArrayList<Integer> featureList = app.getServiceInfo().getFeatureList();

		// Feature i goes into slot i+1. Slots 1 to 4 are in the first row, and reaching index 4
		// also reveals the second row for slots 5 to 8. For example, six features fill the first
		// row plus slots 5 and 6. Features past the eighth are not shown.
		for (int i = 0; i < featureList.size(); i++) {
			Integer feature = featureList.get(i);

			switch (i) {
			case 0:
				imgOptions1.setVisibility(View.VISIBLE);
				loadImageOption(imgOptions1, feature);
				break;
			case 1:
				imgOptions2.setVisibility(View.VISIBLE);
				loadImageOption(imgOptions2, feature);
				break;
			case 2:
				imgOptions3.setVisibility(View.VISIBLE);
				loadImageOption(imgOptions3, feature);
				break;
			case 3:
				imgOptions4.setVisibility(View.VISIBLE);
				loadImageOption(imgOptions4, feature);
				break;
			case 4:
				layoutOptions2.setVisibility(View.VISIBLE);
				imgOptions5.setVisibility(View.VISIBLE);
				loadImageOption(imgOptions5, feature);
				break;
			case 5:
				imgOptions6.setVisibility(View.VISIBLE);
				loadImageOption(imgOptions6, feature);
				break;
			case 6:
				imgOptions7.setVisibility(View.VISIBLE);
				loadImageOption(imgOptions7, feature);
				break;
			case 7:
				imgOptions8.setVisibility(View.VISIBLE);
				loadImageOption(imgOptions8, feature);
				break;
			default:
				break;
			}

		}

		origin = app.getServiceInfo().getOrigin();
		// A missing origin leaves the label with its layout text.
		if (origin != null)
			txtOrigin.setText(origin.toString());

		destination = app.getServiceInfo().getDestination();
		// The destination row and its separator are shown or hidden together.
		if (destination != null) {
			llDestination.setVisibility(View.VISIBLE);
			sepDestination.setVisibility(View.VISIBLE);

			txtDestination.setText(destination.toString());
		} else {
			llDestination.setVisibility(View.GONE);
			sepDestination.setVisibility(View.GONE);
		}

	}

	private void loadImageOption(ImageView imgOptions, Integer idFeature) {
		// Maps feature ids from TaxiConstants to icons. An unknown id leaves the slot visible with
		// whatever image the layout gave it.
		switch (idFeature) {
		case TaxiConstants.PETS:
			imgOptions.setImageResource(R.drawable.ic_pets);
			break;
		case TaxiConstants.MINUS:
			imgOptions.setImageResource(R.drawable.ic_minus);
			break;
		case TaxiConstants.VAN:
			imgOptions.setImageResource(R.drawable.ic_van);
			break;
		case TaxiConstants.BABE:
			imgOptions.setImageResource(R.drawable.ic_babe);
			break;
		case TaxiConstants.ECO:
			imgOptions.setImageResource(R.drawable.ic_eco);
			break;
		case TaxiConstants.AIR:
			imgOptions.setImageResource(R.drawable.ic_airport);
			break;
		case TaxiConstants.FAV:
			imgOptions.setImageResource(R.drawable.ic_favourite);
			break;
		case TaxiConstants.VISA:
			imgOptions.setImageResource(R.drawable.ic_payment_visa);
			break;
		case TaxiConstants.AMEX:
			imgOptions.setImageResource(R.drawable.ic_payment_amex);
			break;
		case TaxiConstants.SIT:
			imgOptions.setImageResource(R.drawable.ic_payment_calvira);
			break;
		default:
			break;
		}
	}

	/**
	 * Back does nothing. The screen is left only through cancel, a dialog accept, an assigned
	 * service or a logout.
	 */
	@Override
	public void onBackPressed() {
		// Don't go to back
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_btn_cancel:
			// Show confirmation dialog
			STDialog dialog = STDialog.createConfirmationDialog(this, null,
					"¿Está seguro que desea cancelar el servicio?",
					new STDialog.STDialogListener() {

						@Override
						public void onCancel() {
							// Nothing
						}

						@Override
						public void onAccept() {
							// Send cancel message
							Intent i = new Intent(
									"es.zenravia.calvira.service.broadcast");
							// The broadcast is limited to this app's package and carries type 2,
							// SERVICE_ANULED and the service id. It must be built before the
							// stored service is cleared, because the id is read from it.
							i.setPackage(getPackageName());
							i.putExtra("type", 2);
							i.putExtra("status", TaxiConstants.SERVICE_ANULED);
							i.putExtra("serviceId", app.getServiceInfo()
									.getId());
							sendBroadcast(i);

							// Cleared locally right after sending, without waiting for any reply.
							app.setServiceInfo(null);
							finish();
						}
					});
			dialog.show();
			break;

		default:
			break;
		}
	}

	/**
	 * SERVICE_ASSIGNED opens the map, SERVICE_COMPLETED shows the completion dialog and
	 * SERVICE_UNAVAILABLE the unavailable one. Any other status keeps the screen waiting.
	 */
	private void processServiceStatus(int status) {
		// Each case posts its UI work with runOnUiThread, so callers on any thread get the same
		// handling.
		switch (status) {
		case TaxiConstants.SERVICE_ASSIGNED:
			// Open map
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The pending screen is finished, so it is removed from the back stack once
					// the map opens.
					Intent i = new Intent(getApplicationContext(),
							MapServiceActivity.class);
					startActivity(i);
					finish();
				}
			});
			break;
		case TaxiConstants.SERVICE_COMPLETED:
			// Show thanks
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// As in the unavailable case, a completion dialog that is already showing is
					// not created again.
					if (dialogCompleted == null
							|| !dialogCompleted.isShowing()) {

						dialogCompleted = STDialog
								.createInformativeDialog(
										ServicePendingActivity.this,
										null,
										getResources()
												.getString(
														R.string.msg_service_completed),
										new STDialog.STDialogListener() {

											@Override
											public void onCancel() {
												// Nothing
											}

											@Override
											public void onAccept() {
												// Clears both service and cab info, leaving the app
												// with no active trip, before closing.
												app.setServiceInfo(null);
												app.setCabInfo(null);
												finish();
											}
										});

						// The dialog is built but not shown once the activity is finishing, for
						// example after a logout broadcast has already closed it.
						if (!ServicePendingActivity.this.isFinishing()) {
							dialogCompleted.show();
						}
					}
				}
			});

			break;
		case TaxiConstants.SERVICE_UNAVAILABLE:
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// A dialog that is still showing is reused, so repeated SERVICE_UNAVAILABLE
					// broadcasts or resumes do not stack dialogs.
					if (dialogUnavailable == null
							|| !dialogUnavailable.isShowing()) {

						dialogUnavailable = STDialog
								.createInformativeDialog(
										ServicePendingActivity.this,
										null,
										getResources()
												.getString(
														R.string.msg_unavailable),
										new STDialog.STDialogListener() {

											@Override
											public void onCancel() {
												// Nothing
											}

											@Override
											public void onAccept() {
												// Clears service and cab info, then opens
												// AskServiceActivity in place of this screen.
												app.setServiceInfo(null);
												app.setCabInfo(null);

												Intent i = new Intent(
														getApplicationContext(),
														AskServiceActivity.class);
												startActivity(i);
												finish();
											}
										});
						if (!ServicePendingActivity.this.isFinishing()) {
							dialogUnavailable.show();
						}

					}

				}
			});

			break;
		default:
			break;
		}

	}
}
