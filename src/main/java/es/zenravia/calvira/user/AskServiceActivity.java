/*
 * Runs the taxi request screen: the user picks an origin and destination through
 * SelectAddressActivity, toggles ride features, payment options and a 4-or-7 passenger choice,
 * then submits. execAskTaxi turns those boolean flags into an STServiceInfo and runs
 * CreateServiceTask; on success executeSync stores the service in the shared application object
 * and broadcasts its id. Status broadcasts received while the screen is resumed, or the stored
 * state checked again in onResume, go through processServiceStatus. That method either moves on to
 * the map or pending screen, shows an end-of-service dialog, or reports that no taxi is available.
 * The origin, destination and current service are shared with other screens through the
 * application object rather than passed in intents.
 */
package es.zenravia.calvira.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import es.calvira.taxi.TaxiConstants;
import es.zenravia.android.utils.tasks.FewlapsASyncTaskLauncher;
import es.zenravia.android.utils.tasks.FewlapsAsyncTask;
import es.zenravia.calvira.user.activity.base.BaseFragmentActivity;
import es.zenravia.calvira.user.model.STAddress;
import es.zenravia.calvira.user.model.STFavouriteCab;
import es.zenravia.calvira.user.model.STServiceInfo;
import es.zenravia.calvira.user.service.STRestManager;
import es.zenravia.calvira.user.tasks.CreateServiceTask;
import es.zenravia.calvira.user.ui.STDialog;
import es.zenravia.calvira.user.ui.STDialog.STDialogListener;
import es.zenravia.calvira.user.utils.LoadingIconUtil;

import java.util.ArrayList;

/**
 * Acts as its own click listener for every toggle icon and the submit button, and as the launcher
 * whose callbacks CreateServiceTask invokes.
 */
public class AskServiceActivity  extends BaseFragmentActivity implements OnClickListener, FewlapsASyncTaskLauncher {

	private TextView txtOrigin;
	private TextView txtDestination;
	private CheckBox cbPending;
	private EditText edtComments;
	private ImageView mPetsView;
	private ImageView mMinusView;
	private ImageView mVanView;
	private ImageView mBabeView;
	private ImageView mAirView;
	private ImageView mFavView;
	private ImageView mVisaView;
	private ImageView mAmexView;
	private ImageView mSitView;
	private ImageView mPas4View;
	private ImageView mPas7View;
	private ImageView mEcoView;
	/**
	 * Each flag below mirrors one toggle icon: true means the icon shows its pressed or selected
	 * drawable and the matching feature id is sent with the request.
	 */
	private boolean 	mFav;
	private boolean mPets;
	private boolean mMinus;
	private boolean mVan;
	private boolean mBabe;
	private boolean mEco;
	private boolean mAir;
	private boolean mVisa;
	private boolean mAmex;
	private boolean mSit;
	/**
	 * There is no separate 7-passenger flag: true means 4 places and false means 7, so the two
	 * passenger icons always act as a pair.
	 */
	private boolean mPas4;
	private String mComments;
	
	private Context ctx;
	
	/**
	 * Copied from the application object in initGUI and onActivityResult, then placed into the
	 * request by execAskTaxi.
	 */
	private STAddress origin ;
	private STAddress destination;
	private STServiceInfo service;
	
	
	/**
	 * Kept as a field so executeSync can read the service id the task obtained.
	 */
	private CreateServiceTask task;
	
	/**
	 * Dialogs are held in fields so a repeated status does not stack copies; each is rebuilt only
	 * when it is null or no longer showing.
	 */
	public STDialog dialogUnavailable;
	public STDialog progressDialog;
	
	protected STDialog dialogNull;
	protected STDialog dialogCompleted;

	
	/**
	 * The analytics session opened here is closed in onStop, and the event is logged each time the
	 * screen becomes visible.
	 */
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("Asking Taxi");
	}
	
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Views must be bound before getUserInfo and initGUI run, because initGUI changes their
	 * drawables from the flags getUserInfo sets.
	 */
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.activity_ask_service);
	    ctx = this;
	    // Passenger count starts at 4; getUserInfo does not change it.
	    mPas4 = true;
	    
	    // Created up front so the isShowing check in onResume never dereferences null.
	    progressDialog = STDialog.createProgressDialog(this, getResources().getString(R.string.msg_asking_taxi));
    	
		TextView txtSubtitle = (TextView)findViewById(R.id.txtSubtitle);
		txtSubtitle.setText(getResources().getString(R.string.subtitle_ask_service));
	    
		// Lateral Menu
		findViewById(R.id.imgMenu).setVisibility(View.VISIBLE);
		findViewById(R.id.imgBack).setVisibility(View.GONE);
		findViewById(R.id.txtImgBack).setVisibility(View.GONE);
		
		txtOrigin = (TextView)findViewById(R.id.txtOrigin);
		txtDestination = (TextView)findViewById(R.id.txtDestination);
		cbPending = (CheckBox)findViewById(R.id.cb_pending);
		edtComments = (EditText)findViewById(R.id.edit_comment);
		mPetsView = (ImageView)findViewById(R.id.imgPets);
		mMinusView = (ImageView)findViewById(R.id.imgMinus);
		mVanView = (ImageView)findViewById(R.id.imgVan);
		mBabeView = (ImageView)findViewById(R.id.imgBabe);
		mEcoView = (ImageView)findViewById(R.id.imgEco);
		mAirView = (ImageView)findViewById(R.id.imgAirport);
		mFavView = (ImageView)findViewById(R.id.imgFavourite);
		mVisaView = (ImageView)findViewById(R.id.imgVisa);
		mAmexView = (ImageView)findViewById(R.id.imgAmex);
		mSitView = (ImageView)findViewById(R.id.imgSit);
		mPas4View = (ImageView)findViewById(R.id.imgPassengers4);
		mPas7View = (ImageView)findViewById(R.id.imgPassengers7);
		
	
		mPetsView.setOnClickListener(this);
		mMinusView.setOnClickListener(this);
		mVanView.setOnClickListener(this);
		mBabeView.setOnClickListener(this);
		mEcoView.setOnClickListener(this);
		mAirView.setOnClickListener(this);
		mFavView.setOnClickListener(this);
		mVisaView.setOnClickListener(this);
		mAmexView.setOnClickListener(this);
		mSitView.setOnClickListener(this);
		mPas4View.setOnClickListener(this);
		mPas7View.setOnClickListener(this);
		
		LinearLayout save = (LinearLayout)findViewById(R.id.layout_btn_ask_service);
		save.setOnClickListener(this);				
	    
		// Lateral Menu
		findViewById(R.id.imgMenu).setVisibility(View.GONE);
		findViewById(R.id.imgBack).setVisibility(View.VISIBLE);
		findViewById(R.id.txtImgBack).setVisibility(View.VISIBLE);
		findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	     
		getUserInfo();
		initGUI();
	     
	     initListeners();
	}
	
	
	/**
	 * Registering here and unregistering in onPause means status broadcasts are handled only while
	 * the screen is in front.
	 */
	protected void onResume() {
		super.onResume();
		
    	IntentFilter filter = new IntentFilter("es.zenravia.calvira.app.broadcast");
		registerReceiver(appBroadcastReceiver, filter);
		
        // A request still in progress may have changed state while paused, so the stored status is
        // processed again; a missing service record counts as unavailable.
        if (progressDialog.isShowing()){
        	if (app.getServiceInfo() != null) {
        		processServiceStatus(app.getServiceInfo().getState());
        	} else {
        		processServiceStatus(TaxiConstants.SERVICE_UNAVAILABLE);
        	}
        }
	}
	
	public void onPause() {
		super.onPause();
		
		unregisterReceiver(appBroadcastReceiver);	
	}

	
	/**
	 * Type 2 carries a service status and type 1 a cause; every cause simply closes the progress
	 * dialog. Any other type, including the -1 default for a missing extra, is ignored.
	 */
	private BroadcastReceiver appBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final int type = intent.getIntExtra("type", -1);
			
			switch(type) {
			case 2:
				final int status = intent.getIntExtra("status", -1);
				
	        	processServiceStatus(status);				
				break;
			case 1:
				final int cause = intent.getIntExtra("cause", -1);
				
				switch(cause) {
					default:
						AskServiceActivity.this.runOnUiThread(new Runnable() {
							@Override
				            public void run() {
								progressDialog.cancel();
							}
						});
						
						break;
				}
				
				break;
			}
		}
	};
	
	/**
	 * Both pickers use request code 0, because onActivityResult reads the chosen addresses from
	 * the application object rather than from the result intent.
	 */
	protected void initListeners() {
		super.initListeners();

		txtDestination.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// With the airport option on, the destination line shows the airport label, so
				// picking a street destination is blocked.
				if (!mAir) {
					Intent i = new Intent(getApplicationContext(), SelectAddressActivity.class);
					i.putExtra("type", SelectAddressActivity.TYPE_DESTINATION);
					startActivityForResult(i, 0);
				}
			}
			
		});
		
		txtOrigin.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), SelectAddressActivity.class);
				i.putExtra("type", SelectAddressActivity.TYPE_ORIGIN);
				startActivityForResult(i, 0);
			}
			
		});
	}
	
	/** Called when an activity launched exits, giving you the requestCode 
     *  you started it with, the resultCode it returned, and any additional 
     *  data from it. */
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Both addresses are re-read whichever picker returned; a null value leaves the existing
    	// text unchanged.
    	if (resultCode == RESULT_OK){
    		destination = app.getCurrentDestination();
    		origin = app.getCurrentAddress();
    		if (origin != null){    			
    			txtOrigin.setText(origin.toString());
    		}
    		if (destination != null){
    			txtDestination.setText(destination.toString());
    		}
    	}
	}
    
    /**
     * Preselects toggles from the features saved on the session user. Ids matching none of the ten
     * constants are skipped, and duplicates just set the same flag again.
     */
    private void getUserInfo() {
    	STApplication app = (STApplication)getApplicationContext();
    	ArrayList<Integer> features = app.getSessionUser().getFeatureList();
    	
		for (Integer feat: features) {
			if (feat == TaxiConstants.PETS)
				mPets = true;
			else if (feat == TaxiConstants.MINUS)
				mMinus = true;
			else if (feat == TaxiConstants.VAN)
				mVan = true;
			else if (feat == TaxiConstants.BABE)
				mBabe = true;
			else if (feat == TaxiConstants.ECO)
				mEco = true;
			else if (feat == TaxiConstants.AIR)
				mAir = true;
			else if (feat == TaxiConstants.FAV)
				mFav = true;
			else if (feat == TaxiConstants.VISA)
				mVisa = true;
			else if (feat == TaxiConstants.AMEX)
				mAmex = true;
			else if (feat == TaxiConstants.SIT)
				mSit = true;
		}
   	}
    
    /**
     * Sets the pressed drawable only for flags that are true; false flags keep whatever image the
     * layout provides.
     */
    private void initGUI() {
    	if (mPets) {
    		mPetsView.setImageDrawable(getResources().getDrawable(R.drawable.ic_pets_pressed));
    	}
    	if (mMinus) {
    		mMinusView.setImageDrawable(getResources().getDrawable(R.drawable.ic_minus_pressed));
    	}
    	if (mVan) {
    		mVanView.setImageDrawable(getResources().getDrawable(R.drawable.ic_van_pressed));
    	}
    	if (mBabe) {
    		mBabeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_babe_pressed));
    	}
    	if (mEco) {
    		mEcoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_eco_pressed));
    	}
    	// Airport preselected replaces the destination text with the upper-cased airport label,
    	// the same text the airport toggle sets.
    	if (mAir) {
    		txtDestination.setText(getResources().getString(R.string.lbl_airport).toUpperCase());
    		mAirView.setImageDrawable(getResources().getDrawable(R.drawable.ic_airport_pressed));
    	}
    	if (mFav) {
    		mFavView.setImageDrawable(getResources().getDrawable(R.drawable.ic_favourite_pressed));
    	}
    	if (mVisa) {
    		mVisaView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment_visa_selected));
    	}
    	if (mAmex) {
    		mAmexView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment_amex_selected));
    	}
    	if (mSit) {
    		mSitView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment_calvira_selected));
    	}
    	
    	// Prefills the origin with the address the application already holds, so the user can
    	// submit without opening the picker.
    	origin = app.getCurrentAddress();
        if (origin != null){    			
			txtOrigin.setText(origin.toString());
		}
    }
    
	/**
	 * Clears the shared destination so it does not carry over to the next request; the current
	 * origin is left in place. Finishing directly lets the custom slide animation be applied.
	 */
	@Override
	public void onBackPressed() {
		app.setCurrentDestination(null);
		
        // Animation
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.leave_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.layout_btn_ask_service:
				execAskTaxi();
				break;
				
			// Selecting 4 while 7 is active swaps both icons; tapping the option that is already
			// selected does nothing.
			case R.id.imgPassengers4:
				if (!mPas4){
					mPas7View.setImageDrawable(getResources().getDrawable(R.drawable.ic_passengers7));
					mPas4View.setImageDrawable(getResources().getDrawable(R.drawable.ic_passengers4_pressed));
					mPas4 = true;
				}
				
				break;
				
			case R.id.imgPassengers7:
				if (mPas4){
					mPas4View.setImageDrawable(getResources().getDrawable(R.drawable.ic_passengers4));
					mPas7View.setImageDrawable(getResources().getDrawable(R.drawable.ic_passengers7_pressed));
					mPas4 = false;            
				}
				
				break;
				
			case R.id.imgPets:
				if (mPets){
					mPetsView.setImageDrawable(getResources().getDrawable(R.drawable.ic_pets));
					mPets = false;            
				} else {
					mPetsView.setImageDrawable(getResources().getDrawable(R.drawable.ic_pets_pressed));
					mPets = true;
	            }
				
				break;
				
			case R.id.imgMinus:
				if (mMinus){
					mMinusView.setImageDrawable(getResources().getDrawable(R.drawable.ic_minus));
					mMinus = false;            
				} else {
					mMinusView.setImageDrawable(getResources().getDrawable(R.drawable.ic_minus_pressed));
					mMinus = true;
	            }
				
				break;
				
			case R.id.imgVan:
				if (mVan){
					mVanView.setImageDrawable(getResources().getDrawable(R.drawable.ic_van));
					mVan = false;            
				} else {
					mVanView.setImageDrawable(getResources().getDrawable(R.drawable.ic_van_pressed));
					mVan = true;
	            }
				
				break;
				
			case R.id.imgEco:
				if (mEco) {
					mEcoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_eco));
					mEco = false;
	            } else{
	            	mEcoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_eco_pressed));            	
	            	mEco = true;
	            }
				
				break;
				
			case R.id.imgBabe:
				if (mBabe){
					mBabeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_babe));
					mBabe = false;  
				} else {
					mBabeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_babe_pressed));
					mBabe = true;
	            }
				
				break;
				
			// Turning the airport off restores the text as street plus number, or blank with no
			// destination. The destination field itself is never cleared, so a picked destination
			// is still sent with the request while the airport is on.
			case R.id.imgAirport:				
				if (mAir){
					if (destination != null){
			        	txtDestination.setText(destination.getStreet() + " " + destination.getNumber());
					} else {
						txtDestination.setText("");
					}
					
					mAirView.setImageDrawable(getResources().getDrawable(R.drawable.ic_airport));
					mAir = false;
	            } else {
	            	txtDestination.setText(getResources().getString(R.string.lbl_airport).toUpperCase());
	            	mAirView.setImageDrawable(getResources().getDrawable(R.drawable.ic_airport_pressed));
	            	mAir = true;
	            }
				
				break;
				
			case R.id.imgFavourite:
				if (mFav){
					mFavView.setImageDrawable(getResources().getDrawable(R.drawable.ic_favourite));
					mFav = false;  
				} else {
					mFavView.setImageDrawable(getResources().getDrawable(R.drawable.ic_favourite_pressed));
					mFav = true;
	            }
				
				break;
				
			case R.id.imgVisa:
				if (mVisa){
					mVisaView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment_visa));
					mVisa = false;  
				} else {
					mVisaView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment_visa_selected));
					mVisa = true;
	            }
				
				break;
				
			case R.id.imgAmex:
				if (mAmex){
					mAmexView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment_amex));
					mAmex = false;  
				} else {
					mAmexView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment_amex_selected));
					mAmex = true;
	            }
				
				break;
				
			case R.id.imgSit:
				if (mSit){
					mSitView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment_calvira));
					mSit = false;  
				} else {
					mSitView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment_calvira_selected));
					mSit = true;
	            }
				
				break;
		}
	}
	
	/**
	 * Refuses to submit without an origin. The check reads the application's current address,
	 * while the request uses the origin field, which initGUI and onActivityResult copy from that
	 * same value.
	 */
	private void execAskTaxi() {
		if (app.getCurrentAddress() == null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					STDialog dialog = STDialog.createInformativeDialog(AskServiceActivity.this, 
							getResources().getString(R.string.ttl_error), 
							getResources().getString(R.string.error_creating_no_origin), 
							null);
					dialog.show();
				}	
			});
		} else {		
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A dialog already showing has its loading animation restarted; otherwise a
					// new one is built, because a cancelled or dismissed dialog is replaced rather
					// than reused.
					if (progressDialog != null && progressDialog.isShowing()) {
						LoadingIconUtil.stopLoading(progressDialog);
						LoadingIconUtil.startLoading(progressDialog);
					} else {
						progressDialog = STDialog.createProgressDialog(AskServiceActivity.this, getResources().getString(R.string.msg_asking_taxi));
						LoadingIconUtil.stopLoading(progressDialog);
		    			LoadingIconUtil.startLoading(progressDialog);
					}
	    			
					// Showing a dialog on a finishing activity would attach it to a window that is
					// going away.
					if (!isFinishing())
						progressDialog.show();
				}	
			});	
			
			service = new STServiceInfo();
			service.setOrigin(origin);
			service.setDestination(destination);

			service.setComments(edtComments.getText().toString());
			
			service.setPending(cbPending.isChecked());
						
			// Example: with the 7-passenger icon selected, mPas4 is false and places becomes 7.
			int places = 0;
			if (mPas4){
				places = 4;
			}
			else{
				places = 7;
			}
			
			service.setPlaces(places);
			
			// Feature ids are added in a fixed order. The passenger choice travels as places, not
			// as a feature.
			ArrayList<Integer> features = new ArrayList<Integer>();
			if(mPets)
				features.add(TaxiConstants.PETS);
			if(mMinus)
				features.add(TaxiConstants.MINUS);
			if(mVan)
				features.add(TaxiConstants.VAN);
			if(mBabe)
				features.add(TaxiConstants.BABE);
			if(mEco)
				features.add(TaxiConstants.ECO);
			if(mAir)
				features.add(TaxiConstants.AIR);
			if(mFav)
				features.add(TaxiConstants.FAV);
			if(mVisa)
				features.add(TaxiConstants.VISA);
			if(mAmex)
				features.add(TaxiConstants.AMEX);
			if(mSit)
				features.add(TaxiConstants.SIT);

			service.setFeatureList(features);
			
			service.setUserId(app.getSessionUser().getId());
			
			// The activity is passed both as context and as the launcher that receives
			// executeAsyncOk or executeAsyncError. On API 11 and above a thread pool executor is
			// given explicitly; older versions use plain execute.
			task = new CreateServiceTask(this, this, service);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			else 
				task.execute((Void)null);
		}
	}
	
	/**
	 * Completes the new service with the id the task returned, publishes it through the
	 * application object, and broadcasts it as type 3 on the service channel. The progress dialog
	 * stays open until a later status closes it.
	 */
	@Override
	public void executeSync() {
		service.setId(task.getServiceId());
		app.setServiceInfo(service);

		Intent i = new Intent("es.zenravia.calvira.service.broadcast");
		i.putExtra("type", 3);
		i.putExtra("idService", task.getServiceId());
		sendBroadcast(i);
	}

	@Override
	public void executeAsyncOk() {
		executeSync();
	}

	@Override
	public void executeAsyncError(Integer error) {
		final STDialog alert = STDialog.createInformativeDialog(AskServiceActivity.this, 
				getResources().getString(R.string.ttl_error), 
				getResources().getString(R.string.error_creating_service), 
				null);

		runOnUiThread(new Runnable() {
			@Override
            public void run() {
				alert.show();
				progressDialog.cancel();
			}
		});
	}
	
	/**
	 * Called from the broadcast receiver and from onResume. Each branch posts its UI work with
	 * runOnUiThread and handles the dialogs, shared state and navigation for that status; unlisted
	 * statuses do nothing.
	 */
	private void processServiceStatus(int currStatus) {
		switch(currStatus) {
			case TaxiConstants.SERVICE_NULL:
				runOnUiThread(new Runnable() {
					@Override
		            public void run() {
						// Accepting clears the shared service and cab info and closes the screen;
						// cancelling leaves everything as is.
						if (dialogNull == null || !dialogNull.isShowing()) {
							dialogNull = STDialog.createInformativeDialog(AskServiceActivity.this, 
									null, 
									getResources().getString(R.string.msg_service_null), 
									new STDialogListener() {
										@Override
										public void onCancel() {}
		
										@Override
										public void onAccept() {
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
			case TaxiConstants.SERVICE_COMPLETED:
				runOnUiThread(new Runnable() {
					@Override
		            public void run() {
						if (dialogCompleted == null || !dialogCompleted.isShowing()) {
							// Requires cab info to be set in the application, since its id is read
							// here and in both listeners. A cab that is already a favourite only
							// gets its trip count raised; any other cab triggers an offer to save
							// it.
							if (app.getSessionUser().isCabFavourite(app.getCabInfo().getId())) {
								dialogCompleted = STDialog.createInformativeDialog(AskServiceActivity.this, 
										null, 
										getResources().getString(R.string.msg_service_completed), 
										new STDialogListener() {
											@Override
											public void onCancel() {}
											
											@Override
											public void onAccept() {
												app.getSessionUser().incTripsCab(app.getCabInfo().getId());
												app.setServiceInfo(null);
												app.setCabInfo(null);
												finish();
											}
								});
							} else {
								dialogCompleted = STDialog.createConfirmationDialog(AskServiceActivity.this, 
										null,
										getResources().getString(R.string.msg_service_completed_fav), 
										new STDialogListener() {
											@Override
											public void onCancel() {
												// Declining closes the screen without clearing the
												// shared service and cab info.
												finish();
											}
		
											@Override
											public void onAccept() {
												// The REST call and state updates run off the main
												// thread; finish waits for onPostExecute, which runs
												// after they complete.
												AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
													@Override
													protected Void doInBackground(Void... params) {
														STRestManager.addCab(app, app.getSessionUser(), app.getCabInfo().getId());
														STFavouriteCab cab = new STFavouriteCab(app.getCabInfo());
														app.updateUserCab(cab);
														app.setServiceInfo(null);
														app.setCabInfo(null);
														
														return null;
													}
													
													@Override
													protected void onPostExecute(Void result) {
														finish();
													}
													
												};
												// The two nulls are passed as the varargs parameter
												// array, which doInBackground ignores.
												task.execute(null, null);
											}
										},
										false);
							}
			
			    			if (!isFinishing()) {
			    				dialogCompleted.show();
			    			}
		                }
					}
				});
				break;
			// Each of these states means a cab has taken the ride, so the map screen takes over
			// and this one closes.
			case TaxiConstants.SERVICE_ASSIGNED:
			case TaxiConstants.SERVICE_PICKEDUP:
			case TaxiConstants.SERVICE_ALREADY_THERE:
			case TaxiConstants.SERVICE_ALREADY_THERE_ACK:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.cancel();
						
						Intent i = new Intent(getApplicationContext(), MapServiceActivity.class);
						startActivity(i);
						finish();
					}
				});	
				break;
			// Cancelled or unavailable requests clear the stored service but keep this screen open
			// with its selections, so the user can submit again.
			case TaxiConstants.SERVICE_ANULED:
			case TaxiConstants.SERVICE_UNAVAILABLE:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null && progressDialog.isShowing())
	    					progressDialog.dismiss();
						
						if (dialogUnavailable == null || !dialogUnavailable.isShowing()) {
							dialogUnavailable = STDialog.createInformativeDialog(AskServiceActivity.this, 
									null, 
									getResources().getString(R.string.msg_unavailable), 
									null);
							
							dialogUnavailable.show();
						}
							
						app.setServiceInfo(null);
					}
				});
				break;
			// A pending service hands over to its own screen, which replaces this one.
			case TaxiConstants.SERVICE_PENDING:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {						
						Intent i = new Intent(getApplicationContext(), ServicePendingActivity.class);
						startActivity(i);
						finish();
					}
				});
				break;
		}
	}
}
