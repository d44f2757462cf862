/*
 * Lets the user pick a map position and save it as a new or updated address. onCreate checks
 * Google Play services, then initGUI loads the app's current address, picks create or update,
 * centres the map and starts a reverse lookup, and installListeners wires the map, search and
 * action controls. Every camera move or text search goes through the geocoder, which calls
 * startSearching and then setLocation; setLocation keeps the result in currentAddress. The action
 * button builds newAddress from it and starts an AddressTask, whose callbacks show a result dialog
 * and close the progress dialog that executeAction opened.
 */
package es.zenravia.calvira.user;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.os.Build;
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

import es.zenravia.android.utils.GoogleGeocoder;
import es.zenravia.android.utils.tasks.FewlapsASyncTaskLauncher;
import es.zenravia.android.utils.tasks.FewlapsAsyncTask;
import es.zenravia.calvira.user.activity.base.BaseFragmentActivity;
import es.zenravia.calvira.user.model.STAddress;
import es.zenravia.calvira.user.tasks.AddressTask;
import es.zenravia.calvira.user.ui.STDialog;

/**
 * Acts both as the launcher that AddressTask reports back to and as the listener that
 * GoogleGeocoder reports lookups to.
 */
public class AddressActivity extends BaseFragmentActivity
	implements FewlapsASyncTaskLauncher, GoogleGeocoder.GoogleGeocoderListener {

    /**
     * Shows the last looked-up street, or an "unavailable" text when a lookup gives no address.
     */
    private TextView txtLocation;
    private EditText txtAlias;
    private EditText txtSearch;
    private ImageView btnSearch;
    private TextView txtAction;
    /**
     * Visible only while a geocoder lookup is running, in place of txtLocation.
     */
    private LinearLayout llSearching;

    /**
     * Reports results through startSearching and setLocation on this activity.
     */
    private GoogleGeocoder geocoder;

    /**
     * Stays null when Google Play services are missing, because initGUI and installListeners,
     * which use it, then never run.
     */
    private GoogleMap map;
    /**
     * Follows the camera target and is the position sent to reverse geocoding; it starts at 0,0
     * until a stored address or camera move replaces it.
     */
    private LatLng currentMapPosition = new LatLng(0,0);
    /**
     * The address being edited; executeAction copies it into newAddress, or sends it unchanged for
     * removal.
     */
    private STAddress address;
    /**
     * Last non-null geocoder result; it stays null until a lookup succeeds and is what a created
     * or updated address gets.
     */
    private Address currentAddress;
    /**
     * The object handed to the running task, and on success to app.updateAddress.
     */
    private STAddress newAddress;

    /**
     * Kept so the result callbacks can read which action the finished task ran.
     */
    private AddressTask addressTask = null;
    /**
     * Opened in executeAction and cancelled by both executeSync and executeAsyncError.
     */
    protected STDialog progressDialog;

    /**
     * AddressTask.ACTION_CREATE or ACTION_UPDATE. Set in initGUI and passed to the task.
     */
    private int action;

    /**
     * Set only by a text search, so that the next setLocation also moves the camera to the found
     * place.
     */
    protected boolean searching = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Each start opens an analytics session that onStop ends, logging one event per session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("Creating address");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting starts before the layout is inflated.
        Crashlytics.start(this);
        super.setContentView(R.layout.activity_address);

        // The activity itself is the listener, so lookup results come back through startSearching
        // and setLocation.
        geocoder = new GoogleGeocoder(this.getBaseContext(), this);

        // Referencias a los elementos de la UI
        txtLocation = (TextView) findViewById(R.id.txtLocation);
        txtAction = (TextView) findViewById(R.id.txtChooseAction);
        txtAlias = (EditText) findViewById(R.id.txtAlias);
        txtSearch = (EditText) findViewById(R.id.txtSearch);
        btnSearch = (ImageView) findViewById(R.id.btnSearch);
        llSearching = (LinearLayout) findViewById(R.id.llSearching);

        // Getting Google Play availability status
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

        // Showing status
        if(status!= ConnectionResult.SUCCESS){ // Google Play Services are not available

            // Request code for the Play services error dialog; the activity then stays open with
            // no map and no listeners.
            int requestCode = 1122;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
            dialog.show();

        }else { // Google Play Services are available

            // Getting reference to the SupportMapFragment of activity_address.xml
            SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapMain);

            // Getting GoogleMap object from the SupportMapFragment
            map = fm.getMap();

            ((TextView)findViewById(R.id.txtSubtitle)).setText(getResources().getString(R.string.subtitle_address));
            // The header shows a back control in place of the menu, and tapping it just closes the
            // activity.
            findViewById(R.id.imgMenu).setVisibility(View.GONE);
            findViewById(R.id.imgBack).setVisibility(View.VISIBLE);
            findViewById(R.id.txtImgBack).setVisibility(View.VISIBLE);
            findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            // Inicialización de elementos de la UI
            initGUI();
            // Runs after initGUI because both use map, which only exists in this branch.
            installListeners();

        }

    }

    private void initGUI() {

        // Si no hay dirección proporcionada se crea una por defecto
        address = app.getCurrentAddress();
        // Without a current address a blank one is made and saving will create it.
        if ( address == null) {
            address = new STAddress();
            action = AddressTask.ACTION_CREATE;
            txtAction.setText(getResources().getString(R.string.lbl_create));

        } else {

            // Poner el alias si lo hay
            if (address.getAlias() != null) {
                txtAlias.setText(address.getAlias());
            }

            // A positive id marks an address already stored, so saving updates it; a loaded
            // address with no id is still created.
            if (address.getId() > 0) {

                action = AddressTask.ACTION_UPDATE;
                txtAction.setText(getResources().getString(R.string.lbl_update));

            } else {
                action = AddressTask.ACTION_CREATE;
                txtAction.setText(getResources().getString(R.string.lbl_create));


            }

            // Shows the stored address until the first lookup replaces it.
            txtLocation.setText(address.toString());

            // Any failure here, from the map or the geocoder, is swallowed, leaving the stored
            // text shown.
            try {

                currentMapPosition = new LatLng(address.getLatitude(), address.getLongitude());
                CameraPosition curPos = map.getCameraPosition();
                // Zooms to level 15 on the stored point and keeps the current tilt and bearing.
                map.animateCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition(currentMapPosition, 15, curPos.tilt, curPos.bearing)));
                // Starts a reverse lookup at once so currentAddress matches the stored point even
                // before the camera moves.
                lookForAddress();

            } catch (Exception e) {
                // Error de geocoder
            }

        }

        // Se habilita el marcador de su ubicación actual
        map.setMyLocationEnabled(true);

    }

    /**
     * Reverse-geocodes the map centre; the answer arrives later through setLocation.
     */
    public void lookForAddress() {

        if (currentMapPosition != null) {
            geocoder.lookForAddress(currentMapPosition.latitude, currentMapPosition.longitude);
        }

    }

    /**
     * Forward-geocodes typed text; the answer also arrives through setLocation, which moves the
     * camera because searching is set.
     */
    public void lookForSearchAddress(String address) {
        geocoder.lookForAddress(address);
    }

    private void installListeners() {

        // Each camera move updates the centre and starts a new reverse lookup, so the shown street
        // follows the map, including moves made by setLocation after a search.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                synchronized (currentMapPosition) {
                    currentMapPosition = cameraPosition.target;
                    lookForAddress();
                }
            }
        });

        findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attempAddressAction(action);
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty search box does nothing.
                if (txtSearch.getText().length() > 0) {

                    // Set before the lookup so the answer recentres the map.
                    searching = true;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    lookForSearchAddress(txtSearch.getText().toString());
                    imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
                }

            }
        });

    }

    /**
     * Lanza la acción indicada sobre la dirección (0 crear, 1 actualizar, 2 borrar).
     */
    protected void attempAddressAction( int actionType) {

        // Reset errors.
        if (actionType != AddressTask.ACTION_REMOVE) {
            // ACTION_REMOVE leaves the alias field untouched.
            txtAlias.setError(null);
        }

        boolean cancel = false;
        View focusView = null;

        if (cancel) {
            focusView.requestFocus();

        } else {

            // Se muestra el indicador de progreso

            executeAction(actionType);

        }
    }

    /**
     * Lanzar proceso asíncrono de creación de dirección
     * */
    private void executeAction(final int actionType) {

        // The progress dialog is built on the UI thread, and any action other than ACTION_CREATE
        // shows the updating text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (actionType == AddressTask.ACTION_CREATE)
                    progressDialog = STDialog.createProgressDialog(AddressActivity.this,
                            getResources().getString(R.string.msg_creating_address));
                else
                    progressDialog = STDialog.createProgressDialog(AddressActivity.this,
                            getResources().getString(R.string.msg_updating_address));

                progressDialog.show();

            }
        });

        if (actionType == AddressTask.ACTION_REMOVE) {
            // ACTION_REMOVE sends the loaded address object itself. Other actions build a new
            // STAddress from it with the typed alias and the last geocoded address.
            newAddress = address;
        } else {
            // The saved copy gets the typed alias and currentAddress, which is null if no lookup
            // has succeeded yet.
            newAddress = new STAddress(address);
            newAddress.setAlias(txtAlias.getText().toString());
            newAddress.setAddress(currentAddress);
        }

        // The activity is passed both as context and as the launcher that receives executeAsyncOk
        // or executeAsyncError.
        addressTask = new AddressTask(this, this, actionType, app.getSessionUser(), newAddress);
        // From Honeycomb on the task runs on the thread pool executor; older versions use plain
        // execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            addressTask.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            addressTask.execute((Void) null);
        }

    }

    /**
     * Builds the success dialog; accepting a create stores newAddress and closes the screen, while
     * accepting an update stores it and stays.
     */
    @Override
    public void executeSync() {

        String message = "";

        // Only ACTION_CREATE and ACTION_UPDATE have a message, so ACTION_REMOVE shows empty
        // dialog text.
        switch (addressTask.getAction()) {
            case AddressTask.ACTION_CREATE:
                message = getResources().getString(R.string.msg_address_created);
                break;
            case AddressTask.ACTION_UPDATE:
                message = getResources().getString(R.string.msg_address_updated);
                break;
            default:
                break;
        }

        // The dialog has no title, only the action's message.
        final STDialog alert = STDialog.createInformativeDialog(AddressActivity.this,
                null,
                message,
                new STDialog.STDialogListener() {

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onAccept() {

                        switch (addressTask.getAction()) {

                            case AddressTask.ACTION_CREATE:
                                app.updateAddress(newAddress);
                                finish();
                                break;
                            case AddressTask.ACTION_UPDATE:
                                app.updateAddress(newAddress);
                                break;
                            default:
                                break;

                        }



                    }
                });

        // Shown on the UI thread so this method can be called from any thread; the progress dialog
        // is closed at the same time.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alert.show();
                progressDialog.cancel();
            }
        });

    }

    /**
     * Success takes the same path as executeSync.
     */
    @Override
    public void executeAsyncOk() {
        executeSync();
    }

    /**
     * The error code is not used; the text depends only on the action the task ran.
     */
    @Override
    public void executeAsyncError(Integer error) {

        String message = "";

        // The message depends only on the action and is empty for ACTION_REMOVE.
        switch (addressTask.getAction()) {
            case AddressTask.ACTION_CREATE:
                message = getResources().getString(R.string.error_address_created);
                break;
            case AddressTask.ACTION_UPDATE:
                message = getResources().getString(R.string.error_address_updated);
                break;
            default:
                break;
        }

        // No listener is given, so nothing is stored and the activity stays open for another try.
        final STDialog alert = STDialog.createInformativeDialog(AddressActivity.this,
                getResources().getString(R.string.ttl_error),
                message,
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
     * Called when a lookup begins; the indicator stays until setLocation restores txtLocation.
     */
    @Override
    public void startSearching() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llSearching.setVisibility(View.VISIBLE);
                txtLocation.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Receives a lookup result, possibly null, and updates the UI on the UI thread.
     */
    @Override
    public void setLocation(final Address address) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (address != null) {

                    // Only a non-null result replaces currentAddress, so a failed lookup keeps the
                    // previous one while the text reads unavailable.
                    currentAddress = address;
                    // Street and number are joined with a space: "Main St" and "12" give "Main St
                    // 12", a missing street gives "12", and both missing leave null.
                    String location = address.getThoroughfare();
                    if (address.getSubThoroughfare() != null) {
                        location = location == null ? address.getSubThoroughfare() : location + " " + address.getSubThoroughfare();
                    }

                    txtLocation.setText(location);
                    // The flag is cleared first so later camera-driven results don't move the
                    // camera again; the move keeps the current zoom, tilt and bearing.
                    if (searching) {
                        searching = false;

                        LatLng loc = new LatLng(address.getLatitude(), address.getLongitude());
                        CameraPosition curPos = map.getCameraPosition();
                        map.animateCamera(CameraUpdateFactory.newCameraPosition(
                                new CameraPosition(loc, curPos.zoom, curPos.tilt, curPos.bearing)));

                    }

                } else {
                    txtLocation.setText(getResources().getString(R.string.address_unavailable));
                }

                // Runs for both outcomes, hiding the indicator that startSearching showed.
                llSearching.setVisibility(View.GONE);
                txtLocation.setVisibility(View.VISIBLE);

            }
        });
    }

}
