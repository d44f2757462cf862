/*
 * Shows the session user's saved addresses and lets the user open one for editing, add a new one,
 * or delete one. The adapter is built once in onCreate from the session user's address list.
 * onResume and the delete callback then refresh it and choose between the list and the empty
 * message. Choosing a row sets the application's current address before starting AddressActivity.
 * Deleting asks for confirmation, shows a progress dialog and runs an AddressTask with
 * ACTION_REMOVE; its outcome arrives in executeAsyncOk or executeAsyncError. selectedAddress
 * carries the chosen address from onRemove to those callbacks.
 */
package es.zenravia.calvira.user;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import es.zenravia.android.utils.tasks.FewlapsASyncTaskLauncher;
import es.zenravia.android.utils.tasks.FewlapsAsyncTask;
import es.zenravia.calvira.user.activity.base.BaseFragmentActivity;
import es.zenravia.calvira.user.adapters.AddressArrayAdapter;
import es.zenravia.calvira.user.model.STAddress;
import es.zenravia.calvira.user.tasks.AddressTask;
import es.zenravia.calvira.user.ui.STDialog;
import es.zenravia.calvira.user.utils.LoadingIconUtil;

import java.util.ArrayList;

public class FavouriteAddressActivity extends BaseFragmentActivity implements FewlapsASyncTaskLauncher {
	/**
	 * Created only once; later changes to the address list are shown by calling
	 * notifyDataSetChanged on it rather than by building a new adapter.
	 */
	private AddressArrayAdapter mAdapter;
	private Context ctx;
	private ListView listAddresses;
	private TextView txtNoItems; 
	/**
	 * Written by onSelect and onRemove; executeAsyncOk deletes whatever this holds when the task
	 * finishes, so it must still be the address the user confirmed.
	 */
	private STAddress selectedAddress;
	private LinearLayout btnAddAddress;
	/**
	 * Replaced on each confirmed delete and cancelled by both task callbacks, so it has to exist
	 * before either callback runs.
	 */
	private STDialog progressDialog;
	
	@Override
	protected void onStart() {
	 super.onStart(); 
	 // The session opened here is closed in onStop, so each visible period of the screen is one
	 // analytics session.
	 FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		//log this screen
		FlurryAgent.logEvent("Favourite Address");
	}
	
	@Override
	protected void onStop() {
	 super.onStop(); 
	 FlurryAgent.onEndSession(this);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared list layout supplies common_button, txtSubtitle, the android list and
		// txtNoItems, which are all looked up below.
		super.setContentView(R.layout.activity_list);
		ctx = this;
		//init button
		btnAddAddress = (LinearLayout) findViewById(R.id.common_button);
		btnAddAddress.setVisibility(View.VISIBLE); //set it visible
		TextView textButton = (TextView) findViewById(R.id.common_button_text);
		textButton.setText(getResources().getString(R.string.lbl_add_address));
		
		//Set subtitle 
		((TextView) findViewById(R.id.txtSubtitle)).setText(getResources().getString(R.string.subtitle_addresses));		
		((STApplication) getApplicationContext()).setActivityPositionSelected(1);			
		listAddresses = (ListView) findViewById(android.R.id.list);		
		listAddresses.setItemsCanFocus(false);
		
		txtNoItems = (TextView) findViewById(R.id.txtNoItems);
		txtNoItems.setText(getResources().getString(R.string.favourites_empty));
		//build adapter
		mAdapter = new AddressArrayAdapter(this, app.getSessionUser().getAddressList());         
		// Row taps and remove requests reach selectedEventListener with the row position.
		mAdapter.addFavAddressListener(selectedEventListener);
		listAddresses.setAdapter(mAdapter);
		//build button listener
		btnAddAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.setCurrentAddress(null); //no current address when adding a new one
				Intent i = new Intent(getApplicationContext(), AddressActivity.class);
				startActivity(i);				
			}			
		});
	}
	
	@Override
	public void onBackPressed() {
		// While mNav is not closed, the first back press only calls toggle; a later press, with
		// mNav closed, finishes the activity.
		if (!mNav.isClosed()){
			toggle();
		}else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume, so coming back from AddressActivity after adding or editing
		// updates the empty state before the rows are redrawn.
		loadAddresses();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * An empty list hides the ListView and shows txtNoItems; any other size does the reverse. If
	 * reading the session user throws, the exception is swallowed and visibility stays as it was.
	 */
	private void loadAddresses() {
		try{
			ArrayList<STAddress> list = ((STApplication) getApplication()).getSessionUser().getAddressList();
			if (!list.isEmpty()) {
				// The context menu is registered only when there are rows to attach it to.
				registerForContextMenu(listAddresses);
				listAddresses.setVisibility(View.VISIBLE);
				findViewById(R.id.txtNoItems).setVisibility(View.GONE);
			} else {
				listAddresses.setVisibility(View.GONE);
				findViewById(R.id.txtNoItems).setVisibility(View.VISIBLE);
			}
		}catch(Exception e){}
	}

	private AddressArrayAdapter.FavAddressListener selectedEventListener = new AddressArrayAdapter.FavAddressListener() {
		
		@Override
		public void onSelect(int position) {
			// position indexes the user's address list, so the adapter must
			// report positions in that same list.
			selectedAddress = ((STApplication) getApplicationContext()).getSessionUser().getAddressList().get(position);
			((STApplication) getApplicationContext()).setCurrentAddress(selectedAddress); //set this address as the selected one
			Intent i = new Intent(getApplicationContext(), AddressActivity.class);
			startActivity(i);			
		}
		@Override
		public void onRemove(int position) {
			// The address is picked before the dialog is built, so the alias in the message and
			// the address handed to the task are the same one.
			selectedAddress = ((STApplication) getApplicationContext()).getSessionUser().getAddressList().get(position);
			//delete dialog
			STDialog confirmDialog = STDialog.createConfirmationDialog(FavouriteAddressActivity.this, 
					getResources().getString(R.string.ttl_delete_address),
					getResources().getString(R.string.msg_delete_address, selectedAddress.getAlias()), 
					new STDialog.STDialogListener(){
				
						@Override
						public void onCancel() {
							// Do nothing here
						}
						@Override
						public void onAccept() {
							FavouriteAddressActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									// Any earlier progress dialog is stopped before a new one is
									// created, so a second confirmation does not leave two on
									// screen.
									if (progressDialog != null) LoadingIconUtil.stopLoading(progressDialog);
									progressDialog = STDialog.createProgressDialog(FavouriteAddressActivity.this, getResources().getString(R.string.msg_deleting_address));
									progressDialog.show();
								}
							});
							// The activity implements FewlapsASyncTaskLauncher and is handed to
							// the task, which is how the result gets back to the callbacks below.
							AddressTask addressTask = new AddressTask(FavouriteAddressActivity.this, FavouriteAddressActivity.this, 
									AddressTask.ACTION_REMOVE, app.getSessionUser(), selectedAddress);
							
							// executeOnExecutor is only available since API version 11
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								addressTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
							} else {
								addressTask.execute(new Void[]{null});
							}
						}					
			});
			
			confirmDialog.show();
		}
		
	};
	/**
	 * Nothing happens here; the delete is handled entirely by the async callbacks.
	 */
	@Override
	public void executeSync() {
		//Do nothing here
	} 
	
	@Override
	public void executeAsyncOk() {
		String message = getResources().getString(R.string.msg_address_deleted);
		final STDialog dialog = STDialog.createInformativeDialog(this, null, message, null);
		// The app state is changed first, then the adapter is told and loadAddresses re-checks
		// emptiness. For example, deleting the only address leaves an empty list, so txtNoItems is
		// shown.
		app.deleteAddress(selectedAddress);
		mAdapter.notifyDataSetChanged();
		loadAddresses();
		// runOnUiThread runs the body at once on the UI thread or posts it there, so the dialogs
		// work whichever thread calls this callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.show();
				progressDialog.cancel();
			}
		});
		
	}
	@Override
	public void executeAsyncError(Integer error) {
		String message = getResources().getString(R.string.error_address_deleted);
		// On failure the address list and selectedAddress are left unchanged; the user only sees
		// an error dialog and the progress dialog is closed.
		final STDialog dialog = STDialog.createInformativeDialog(this, getResources().getString(R.string.ttl_error) , message, null);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.show();
				progressDialog.cancel();
			}
		});
	}	
}
