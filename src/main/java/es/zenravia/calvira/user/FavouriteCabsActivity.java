/*
 * Lists the session user's favourite cabs, shows a cab's details when a row is chosen, and deletes
 * a cab after the user confirms. loadCabs runs on every resume and builds a new CabArrayAdapter,
 * with this activity as its listener, whenever the list is not empty. Removal shows a progress
 * dialog and runs a DeleteCabTask with the user and cab ids. On success executeAsyncOk hands off
 * to executeSync, which removes the cab from the app state, refreshes the view and closes the
 * progress dialog. showCabInfo fills a features dialog: it sets the cab's text fields and maps
 * feature ids to up to eight icons through loadImageOption.
 */
package es.zenravia.calvira.user;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import es.calvira.taxi.TaxiConstants;
import es.zenravia.android.utils.tasks.FewlapsASyncTaskLauncher;
import es.zenravia.android.utils.tasks.FewlapsAsyncTask;
import es.zenravia.calvira.user.activity.base.BaseFragmentActivity;
import es.zenravia.calvira.user.adapters.CabArrayAdapter;
import es.zenravia.calvira.user.model.STCabInfo;
import es.zenravia.calvira.user.model.STFavouriteCab;
import es.zenravia.calvira.user.model.STUser;
import es.zenravia.calvira.user.tasks.DeleteCabTask;
import es.zenravia.calvira.user.ui.STDialog;

import java.util.ArrayList;

public class FavouriteCabsActivity extends BaseFragmentActivity implements FewlapsASyncTaskLauncher, CabArrayAdapter.STFavCabListener {
	private CabArrayAdapter mAdapter;
	private ListView listCabs;
	private TextView txtNoItems; 
	/**
	 * Set by onSelectCab or onRemoveCab; executeSync deletes it and then sets it to null.
	 */
	private STFavouriteCab selectedCab;
	/**
	 * Created on the UI thread in onAccept and cancelled by both executeSync and
	 * executeAsyncError.
	 */
	protected STDialog progressDialog;

	@Override
	protected void onStart() {
	 super.onStart(); 
	 FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		//log this screen
		FlurryAgent.logEvent("Favourite Taxis");
	}
	
	@Override
	protected void onStop() {
	 super.onStop(); 
	 FlurryAgent.onEndSession(this);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_list);	
		((TextView) findViewById(R.id.txtSubtitle)).setText(getResources().getString(R.string.subtitle_cabs));
		((STApplication) getApplicationContext()).setActivityPositionSelected(2);
		listCabs = (ListView) findViewById(android.R.id.list);		
		listCabs.setItemsCanFocus(false);
		txtNoItems = (TextView) findViewById(R.id.txtNoItems);
		txtNoItems.setText(getResources().getString(R.string.cabs_empty));
	}
	
	@Override
	public void onBackPressed() {
		if (!mNav.isClosed()){
			toggle();
		}else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The adapter and the empty state are rebuilt on every resume, so changes made elsewhere
		// show up when the user returns.
		loadCabs();
	}

	/**
	 * A new adapter is built and registered only when the list has entries. An empty list keeps
	 * any earlier adapter and just swaps visibility to txtNoItems. Exceptions are swallowed, which
	 * leaves the views as they were.
	 */
	private void loadCabs() {
		try{
			ArrayList<STFavouriteCab> list = ((STApplication) getApplication()).getSessionUser().getCabList();
			if (!list.isEmpty()) {
				mAdapter = new CabArrayAdapter(this, list);
				mAdapter.addFavCabListener(this);
				listCabs.setAdapter(mAdapter);
				registerForContextMenu(listCabs);
				listCabs.setVisibility(View.VISIBLE);
				findViewById(R.id.txtNoItems).setVisibility(View.GONE);
			} else {
				listCabs.setVisibility(View.GONE);
				findViewById(R.id.txtNoItems).setVisibility(View.VISIBLE);
			}
		}catch(Exception e){}
	}

	@Override
	public void executeSync() {
		// selectedCab is used for the delete before it is cleared, and the list is read only after
		// the delete. That way the emptiness check sees the removal: deleting the last of one cab
		// gives an empty list and shows txtNoItems.
		app.deleteUserCab(selectedCab); 
		selectedCab = null;
		// Declared final so the runnable below can read it.
		final ArrayList<STFavouriteCab> list = ((STApplication) getApplication()).getSessionUser().getCabList();	
		final STDialog alert = STDialog.createInformativeDialog(this, null, getResources().getString(R.string.msg_cab_deleted), null);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// All view changes, the confirmation dialog and closing the progress dialog run
				// together on the UI thread.
				mAdapter.notifyDataSetChanged();
				if (!list.isEmpty()) {
					listCabs.setVisibility(View.VISIBLE);
					findViewById(R.id.txtNoItems).setVisibility(View.GONE);
				} else {
					listCabs.setVisibility(View.GONE);
					findViewById(R.id.txtNoItems).setVisibility(View.VISIBLE);
				}
				alert.show();
				progressDialog.cancel();
			}			
		});
	} 
	
	@Override
	public void executeAsyncOk() {
		// Success uses the same path as executeSync, so there is only one place that updates the
		// app state and the view after a delete.
		this.executeSync(); //nothing more here
	}
	
	@Override
	public void executeAsyncError(Integer e) {
		// On failure the cab list and selectedCab are left unchanged; the user only sees the error
		// dialog and the progress dialog is closed.
		final STDialog alert = STDialog.createInformativeDialog(this, 
				getResources().getString(R.string.ttl_error), 
				getResources().getString(R.string.error_cab_deleted), null);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alert.show();
				progressDialog.cancel();
			}
		});
	}
	
	@Override
	public void onRemoveCab(int position) {
		// position indexes the user's cab list, which is the list the adapter was built on.
		selectedCab = ((STApplication) getApplicationContext()).getSessionUser().getCabList().get(position);
		//delete dialog
		STDialog confirmDialog = STDialog.createConfirmationDialog(this, 
			getResources().getString(R.string.ttl_delete_cab),
			getResources().getString(R.string.msg_delete_cab, selectedCab.getName() + " " + selectedCab.getSurname()), 
			new STDialog.STDialogListener(){				
				@Override
				public void onCancel() { /*Do nothing here */}
				
				public void onAccept() {
					FavouriteCabsActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog = STDialog.createProgressDialog(FavouriteCabsActivity.this, getResources().getString(R.string.dialog_remove_cab));
							progressDialog.show();
						}
					});			
					STUser user = ((STApplication) getApplicationContext()).getSessionUser();
					// Only the user id and cab id go to the task; the local list is changed later,
					// in executeSync, and only after the task reports success.
					DeleteCabTask cabTask = new DeleteCabTask(FavouriteCabsActivity.this, FavouriteCabsActivity.this, user.getId(), selectedCab.getId());
					// executeOnExecutor is only available since API version 11
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						cabTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					} else {
						cabTask.execute(new Void[]{null});
					}
				}
			});
			confirmDialog.show();	
	}	
	/**
	 * On Select Favourite Cab
	 */
	@Override
	public void onSelectCab(int position) {
		// An STFavouriteCab is accepted where an STCabInfo is expected, so its details go straight
		// into the features dialog.
		selectedCab = ((STApplication) getApplicationContext()).getSessionUser().getCabList().get(position);
		showCabInfo(selectedCab);		
	}
	
	/**
	 * Show cab Information
	 */
	protected void showCabInfo(STCabInfo cabInfo){
		// With a null cabInfo the text views keep their layout defaults and no feature icons are
		// shown; the dialog is still displayed.
		STDialog dialog = STDialog.createFeaturesDialog(this);
		//brand
		TextView txtBrand = (TextView) dialog.findViewById(R.id.txtBrand);
		//Model
		TextView txtModel = (TextView) dialog.findViewById(R.id.txtModel);
		//plate
		TextView txtPlate = (TextView) dialog.findViewById(R.id.txtPlate);
		//License
		TextView txtLicense = (TextView) dialog.findViewById(R.id.txtLicense);
		
		if (cabInfo!=null){
			txtBrand.setText(cabInfo.getBrand());
			txtModel.setText(cabInfo.getModel());
			txtPlate.setText(cabInfo.getPlate());
			txtLicense.setText(cabInfo.getLicense());
		}
		
		if (cabInfo!=null && !cabInfo.getFeatureList().isEmpty()){
			LinearLayout layoutOptions2 = (LinearLayout) dialog.findViewById(R.id.layoutOptions2);
			ImageView imgOptions1 = (ImageView) dialog.findViewById(R.id.imgOption1);
			ImageView imgOptions2 = (ImageView) dialog.findViewById(R.id.imgOption2);
			ImageView imgOptions3 = (ImageView) dialog.findViewById(R.id.imgOption3);
			ImageView imgOptions4 = (ImageView) dialog.findViewById(R.id.imgOption4);
			ImageView imgOptions5 = (ImageView) dialog.findViewById(R.id.imgOption5);
			ImageView imgOptions6 = (ImageView) dialog.findViewById(R.id.imgOption6);
			ImageView imgOptions7 = (ImageView) dialog.findViewById(R.id.imgOption7);
			ImageView imgOptions8 = (ImageView) dialog.findViewById(R.id.imgOption8);
			
			// index counts only the features actually shown, separately from i, so skipped AIR and
			// FAV entries leave no gap. For example, features [AIR, PETS, ECO] put PETS in
			// imgOption1 and ECO in imgOption2.
			int index = 0;
			for (int i=0; i<cabInfo.getFeatureList().size(); i++){
				//select image option to show
				//only 8 image slots available
				if (cabInfo.getFeatureList().get(i).intValue()!=TaxiConstants.AIR //exclude airport label
				&& cabInfo.getFeatureList().get(i).intValue()!=TaxiConstants.FAV){ //exclude favourite label
					// After eight shown features, the default case drops the rest even though
					// index keeps increasing.
					switch (index){ 	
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
						case 4:
							// The second row of icons becomes visible only when a fifth feature is
							// shown.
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
			}//end for
		}// options list			
		dialog.show();
	}
	
	/**
	 * Load the options images regarding idFeature
	 */
	private void loadImageOption(ImageView imgOptions, Integer idFeature){
		// idFeature is unboxed for the switch, so it must not be null; an id with no case leaves
		// the image unset.
		switch (idFeature){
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
			// AIR and FAV have icons here, but showCabInfo never passes them.
			case TaxiConstants.AIR:
				imgOptions.setImageResource(R.drawable.ic_airport);
				break;
			case TaxiConstants.FAV:
				imgOptions.setImageResource(R.drawable.ic_favourite);
				break;
			// VISA, AMEX and SIT map to payment-method icons.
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
	
	
}
