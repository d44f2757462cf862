/*
 * Shows the session user's name, surname, mail, phone and ten feature toggles, lets the user edit
 * them, and saves the result through a background task. onCreate binds the views, getUserInfo
 * copies the session user's fields and feature codes into member fields, and initGUI paints them
 * into the views. After that, onClick flips one boolean and its icon per tap. Saving runs
 * attemptUpdate, which requires all four text fields to be non-empty, then execUpdate, which
 * builds newUser from the session user plus the edited values and starts ProfileTask. The task
 * reports back through executeAsyncOk or executeAsyncError, and both close the progress dialog
 * that execUpdate opened.
 */
package es.zenravia.calvira.user;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import es.calvira.taxi.TaxiConstants;
import es.zenravia.android.utils.tasks.FewlapsASyncTaskLauncher;
import es.zenravia.android.utils.tasks.FewlapsAsyncTask;
import es.zenravia.calvira.user.activity.base.BaseFragmentActivity;
import es.zenravia.calvira.user.model.STUser;
import es.zenravia.calvira.user.tasks.ProfileTask;
import es.zenravia.calvira.user.ui.STDialog;

import java.util.ArrayList;

public class ProfileActivity extends BaseFragmentActivity implements View.OnClickListener, FewlapsASyncTaskLauncher {

	private String mName;
	private String mSurname;
	private String mMail;
	private String mPhone;
	/**
	 * Toggle states, one per feature code, all false until getUserInfo finds the matching code;
	 * onClick flips them and execUpdate reads them to rebuild the feature list.
	 */
	private boolean mPets;
	private boolean mMinus;
	private boolean mVan;
	private boolean mBabe;
	private boolean mEco;
	private boolean mAir;
	private boolean mFav;
	private boolean mVisa;
	private boolean mAmex;
	private boolean mSit;
	private EditText mNameView;
	private EditText mSurnameView;
	private EditText mMailView;
	private EditText mPhoneView;
	private ImageView mPetsView;
	private ImageView mMinusView;
	private ImageView mVanView;
	private ImageView mBabeView;
	private ImageView mEcoView;
	private ImageView mAirView;
	private ImageView mFavView;
	private ImageView mVisaView;
	private ImageView mAmexView;
	private ImageView mSitView;

	/**
	 * Built by execUpdate and kept so that executeSync can store the same object as the session
	 * user once the task succeeds.
	 */
	private STUser newUser;

    /**
     * Created inside execUpdate's runnable; both completion callbacks cancel it, so they rely on
     * execUpdate having run first.
     */
    public STDialog progressDialog;


    @Override
    protected void onStart() {
        super.onStart();
        // Track user session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        // Change events notify
        FlurryAgent.logEvent("Profile");
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);
        ((STApplication)getApplicationContext()).setActivityPositionSelected(3);

		((TextView)findViewById(R.id.txtSubtitle)).setText(getResources().getString(R.string.profile));
		findViewById(R.id.imgMenu).setVisibility(View.VISIBLE);
		findViewById(R.id.imgBack).setVisibility(View.GONE);
		findViewById(R.id.txtImgBack).setVisibility(View.GONE);
		
		mNameView = (EditText) findViewById(R.id.edit_name);
		mSurnameView = (EditText) findViewById(R.id.edit_surname);
		mMailView = (EditText) findViewById(R.id.edit_mail);
		mPhoneView = (EditText) findViewById(R.id.edit_phone);
		mPetsView = (ImageView) findViewById(R.id.imgPets);
		mMinusView = (ImageView) findViewById(R.id.imgMinus);
		mVanView = (ImageView) findViewById(R.id.imgVan);
		mBabeView = (ImageView) findViewById(R.id.imgBabe);
		mEcoView = (ImageView) findViewById(R.id.imgEco);
		mAirView = (ImageView) findViewById(R.id.imgAirport);
		mFavView = (ImageView) findViewById(R.id.imgFavourite);
		mVisaView = (ImageView) findViewById(R.id.imgVisa);
		mAmexView = (ImageView) findViewById(R.id.imgAmex);
		mSitView = (ImageView) findViewById(R.id.imgSit);
		
		// Every toggle and the save button share this activity's onClick, which dispatches on the
		// view id.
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
		
		LinearLayout save = (LinearLayout) findViewById(R.id.layout_btn_profile);
		save.setOnClickListener(this);
		
		// Order matters: getUserInfo fills the member fields that initGUI then writes into the
		// views, and both need the views found above.
		getUserInfo();
		
		initGUI();
	}
	
	
	/**
	 * Copies the stored user into the screen fields. getSessionUser() must not be null here, or the
	 * first call throws.
	 */
	private void getUserInfo() {
		mName = ((STApplication) getApplication()).getSessionUser().getName();
		mSurname = ((STApplication) getApplication()).getSessionUser().getSurname();
		mMail =((STApplication) getApplication()).getSessionUser().getMail();
		mPhone =((STApplication) getApplication()).getSessionUser().getPhone();

		ArrayList<Integer> features = ((STApplication) getApplicationContext()).getSessionUser().getFeatureList();

		// Map the stored feature codes to their toggles.
		for(Integer feat:features){
			// The else-if chain stops at the first matching constant; a code that matches none is
			// skipped, and a repeated code just sets the same flag again.
			if(feat==TaxiConstants.PETS)
				mPets=true;
			else if(feat==TaxiConstants.MINUS)
				mMinus=true;
			else if (feat==TaxiConstants.VAN)
				mVan=true;
			else if (feat==TaxiConstants.BABE)
				mBabe=true;
			else if (feat==TaxiConstants.ECO)
				mEco=true;
			else if (feat==TaxiConstants.AIR)
				mAir=true;
			else if (feat==TaxiConstants.FAV)
				mFav=true;
			else if (feat==TaxiConstants.VISA)
				mVisa=true;
			else if (feat==TaxiConstants.AMEX)
				mAmex=true;
			else if (feat==TaxiConstants.SIT)
				mSit=true;				
		}
	}
	
	private void initGUI(){
		// Only true flags change an icon; a false flag leaves the image the layout already set.
		if(mPets)
			mPetsView.setImageDrawable(getResources().getDrawable(R.drawable.ic_pets_pressed));
		if(mMinus)
			mMinusView.setImageDrawable(getResources().getDrawable(R.drawable.ic_minus_pressed));		
		if(mVan)
			mVanView.setImageDrawable(getResources().getDrawable(R.drawable.ic_van_pressed));
		if(mBabe)
			mBabeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_babe_pressed));
		if(mEco)
			mEcoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_eco_pressed));
		if(mAir)
			mAirView.setImageDrawable(getResources().getDrawable(R.drawable.ic_airport_pressed));
		if(mFav)
			mFavView.setImageDrawable(getResources().getDrawable(R.drawable.ic_favourite_pressed));
		if(mVisa)
			mVisaView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment_visa_selected));
		if(mAmex)
			mAmexView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment_amex_selected));
		if(mSit)
			mSitView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment_calvira_selected));

		mNameView.setText(mName);
		mSurnameView.setText(mSurname);
		mMailView.setText(mMail);
		mPhoneView.setText(mPhone);
	}

	@Override
	public void onClick(View v) {
		// Each toggle case swaps the icon and flips its flag together, so the image matches the
		// flag that execUpdate will save.
		switch (v.getId()) {
		case R.id.imgPets:
			if(mPets){
				mPetsView.setImageDrawable(getResources().getDrawable(R.drawable.ic_pets));
				mPets = false;
			}
			else{
				mPetsView.setImageDrawable(getResources().getDrawable(R.drawable.ic_pets_pressed));
				mPets = true;
			}
			break;
		case R.id.imgMinus:
			if(mMinus){
				mMinusView.setImageDrawable(getResources().getDrawable(R.drawable.ic_minus));
				mMinus = false;
			}
			else{
				mMinusView.setImageDrawable(getResources().getDrawable(R.drawable.ic_minus_pressed));
				mMinus = true;
			}
			break;
		case R.id.imgVan:
			if(mVan){
				mVanView.setImageDrawable(getResources().getDrawable(R.drawable.ic_van));
				mVan = false;
			}
			else{
				mVanView.setImageDrawable(getResources().getDrawable(R.drawable.ic_van_pressed));
				mVan = true;
			}
			break;
		case R.id.imgBabe:
			if(mBabe){
				mBabeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_babe));
				mBabe = false;
			}
			else{
				mBabeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_babe_pressed));
				mBabe = true;
			}
			break;
		case R.id.imgEco:
			if(mEco){
				mEcoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_eco));
				mEco = false;
			}
			else{
				mEcoView.setImageDrawable(getResources().getDrawable(R.drawable.ic_eco_pressed));
				mEco = true;
			}
			break;
		case R.id.imgAirport:
			if(mAir){
				mAirView.setImageDrawable(getResources().getDrawable(R.drawable.ic_airport));
				mAir = false;
			}
			else{
				mAirView.setImageDrawable(getResources().getDrawable(R.drawable.ic_airport_pressed));
				mAir = true;
			}
			break;
		case R.id.imgFavourite:
			if(mFav){
				mFavView.setImageDrawable(getResources().getDrawable(R.drawable.ic_favourite));
				mFav = false;
			}
			else{
				mFavView.setImageDrawable(getResources().getDrawable(R.drawable.ic_favourite_pressed));
				mFav = true;
			}
			break;
		case R.id.imgVisa:
			if(mVisa){
				mVisaView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment_visa));
				mVisa = false;
			}
			else{
				mVisaView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment_visa_selected));
				mVisa = true;
			}
			break;
		case R.id.imgAmex:
			if(mAmex){
				mAmexView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment_amex));
				mAmex = false;
			}
			else{
				mAmexView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment_amex_selected));
				mAmex = true;
			}
			break;
		case R.id.imgSit:
			if(mSit){
				mSitView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment_calvira));
				mSit = false;
			}
			else{
				mSitView.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment_calvira_selected));
				mSit = true;
			}
			break;
		case R.id.layout_btn_profile:
			attemptUpdate();
			break;
		}
	}

	/**
	 * Clears old errors, reads the four fields back into the member fields and marks every empty
	 * one. The checks run in the order name, surname, mail, phone, and each one overwrites
	 * focusView, so focus goes to the last empty field. With name and phone empty, for example,
	 * both show an error and phone gets focus. execUpdate runs only when no field is empty.
	 */
	public void attemptUpdate() {

		// Reset errors.
		mNameView.setError(null);
		mSurnameView.setError(null);
		mMailView.setError(null);
		mPhoneView.setError(null);
		
		mName = mNameView.getText().toString();
		mSurname = mSurnameView.getText().toString();
		mMail = mMailView.getText().toString();
		mPhone = mPhoneView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		if (TextUtils.isEmpty(mName)) {
			mNameView.setError(getString(R.string.error_field_required));
			focusView = mNameView;
			cancel = true;
		}

		if (TextUtils.isEmpty(mSurname)) {
			mSurnameView.setError(getString(R.string.error_field_required));
			focusView = mSurnameView;
			cancel = true;
		}

		if (TextUtils.isEmpty(mMail)) {
			mMailView.setError(getString(R.string.error_field_required));
			focusView = mMailView;
			cancel = true;
		}

		if (TextUtils.isEmpty(mPhone)) {
			mPhoneView.setError(getString(R.string.error_field_required));
			focusView = mPhoneView;
			cancel = true;
		}

		if (cancel) {
			// focusView is non-null here because every branch that sets cancel also sets
			// focusView.
			focusView.requestFocus();
		} else {
			execUpdate();
		}
	}

	private void execUpdate() {

		// runOnUiThread runs the action at once when it is called from the UI thread, as onClick
		// is, so the dialog exists before the task starts and can be cancelled by its callbacks.
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = STDialog.createProgressDialog(ProfileActivity.this,
                        getResources().getString(R.string.dialog_profile));
                progressDialog.show();
            }
        });

		// Builds the replacement from the session user. The copy gets the id, the four edited text
		// values, the session user's address and cab lists, and the feature list built below.
		STUser user = ((STApplication) getApplicationContext()).getSessionUser();
		newUser = new STUser(user);
		newUser.setId(user.getId());
		newUser.setName(mName);
		newUser.setSurname(mSurname);
		newUser.setMail(mMail);
		newUser.setPhone(mPhone);
		newUser.setAddressList(user.getAddressList());
		newUser.setCabList(user.getCabList());
		// Feature codes are added in a fixed order, PETS through SIT, whatever order getUserInfo
		// read them in.
		ArrayList<Integer> features = new ArrayList<Integer>();
		if(mPets)
			features.add(TaxiConstants.PETS);
		if(mMinus)
			features.add(TaxiConstants.MINUS);
		if (mVan)
			features.add(TaxiConstants.VAN);
		if (mBabe)
			features.add(TaxiConstants.BABE);
		if (mEco)
			features.add(TaxiConstants.ECO);
		if (mAir)
			features.add(TaxiConstants.AIR);
		if (mFav)
			features.add(TaxiConstants.FAV);
		if (mVisa)
			features.add(TaxiConstants.VISA);
		if (mAmex)
			features.add(TaxiConstants.AMEX);
		if (mSit)
			features.add(TaxiConstants.SIT);
		
		newUser.setFeatureList(features);

		ProfileTask task = new ProfileTask(this, this, newUser);
		// From HONEYCOMB on, the task goes to the thread-pool executor; earlier versions use plain
		// execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute(new Void[]{null});
		}
		
	}

	/**
	 * Makes newUser the session user, which STApplication.setUser also writes to the database. It
	 * then shows the success dialog and closes the progress dialog on the UI thread.
	 */
	@Override
	public void executeSync() {
		((STApplication) getApplicationContext()).setUser(newUser);
		final STDialog alert = STDialog.createInformativeDialog(this, null,
				getResources().getString(R.string.msg_profile_updated), null);
		runOnUiThread(new Runnable() {
		    public void run() {
		        alert.show();
                progressDialog.cancel();
		    }
		});
	}

	@Override
	public void executeAsyncOk() {
		// Success takes the same path as the synchronous result.
		executeSync();
	}

	/**
	 * Leaves the session user unchanged and shows a fixed error dialog; errorCode does not change
	 * the text.
	 */
	@Override
	public void executeAsyncError(Integer errorCode) {
		final STDialog alert = STDialog.createInformativeDialog(this,
				getResources().getString(R.string.ttl_error),
				getResources().getString(R.string.error_profile_updated), null);
		
		runOnUiThread(new Runnable() {
		    public void run() {
		        alert.show();
                progressDialog.cancel();
		    }
		});
	}

}
