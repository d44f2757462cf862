/*
 * Runs as a sticky background service that owns the user's TCP connection to the dispatch server,
 * shares it through STServiceController and receives both its data and its connect/disconnect
 * events. Incoming bytes are decoded into packets in onDataRecieved and dispatched by
 * processPackets, which updates the service and cab state kept in STApplication and relays status,
 * cab location and logout causes to the UI as broadcasts on the app action. In the other
 * direction, the broadcastSocket receiver turns UI requests (login, relogin, logout, status
 * changes) into encoded packets, each on a new worker thread. Around this it shows local
 * notifications, plays a sound on assignment, resends a cancellation every 20 seconds until the
 * server answers, and asks a directions service how long a nearby cab needs to arrive.
 */
package es.zenravia.calvira.user.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import es.zenravia.android.utils.AudioUtils;
import es.zenravia.android.utils.PhoneUtils;
import es.zenravia.android.utils.tasks.FewlapsASyncTaskLauncher;
import es.zenravia.net.STTCPSocketListener;
import es.zenravia.calvira.user.AskServiceActivity;
import es.zenravia.calvira.user.MapServiceActivity;
import es.zenravia.calvira.user.R;
import es.zenravia.calvira.user.STApplication;
import es.zenravia.calvira.user.ServicePendingActivity;
import es.zenravia.calvira.user.constants.STConstants;
import es.zenravia.calvira.user.model.STCabInfo;
import es.zenravia.calvira.user.model.STServiceInfo;
import es.zenravia.calvira.user.protocol.STSocketDataRecievedListener;
import es.zenravia.calvira.user.protocol.STTCPSocket;
import es.calvira.server.packet.STPacket;
import es.calvira.server.packet.user.STUserAVLPacket;
import es.calvira.server.packet.user.STUserAckPacket;
import es.calvira.server.packet.user.STUserLogoutPacket;
import es.calvira.server.packet.user.STUserSrvStatusPacket;
import es.calvira.taxi.TaxiConstants;
import es.calvira.taxi.TaxiProtocolDecoder;
import es.calvira.taxi.TaxiProtocolEncoder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STService extends Service implements STSocketDataRecievedListener, STTCPSocketListener, FewlapsASyncTaskLauncher{
    Intent intentProviderState;
    Intent intentLocationChanged;
    /**
     * Reused by the three socketLogout* methods, each of which replaces it with a new Intent
     * before broadcasting it.
     */
    Intent intentWsResponse;
    Boolean active = false;

    private String phoneIMEI = "";
    /**
     * Created once in onCreate; sending and stopping go through STServiceController, while this
     * field is kept so onDestroy can remove this service's listeners.
     */
    private STTCPSocket socket;
    private NotificationManager nManager;
    private final int NUM_TICKS = 5;
    /**
     * Makes the proximity notification fire at most once per assignment: reset when a status
     * packet moves the service into SERVICE_ASSIGNED from another state, and set once notification
     * 5 or 10 has been shown.
     */
    private boolean cabNearNotificationSent;
    private STApplication app;
    /**
     * Created anew by each startCancelTimer call, because a cancelled Timer cannot be scheduled
     * again; stopTimer cancels it but leaves the reference in place.
     */
    protected Timer timer;
    private TimerTask mCanceledTimeTask;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so other components reach this service only by starting it and
        // sending broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        // Any exception during setup is only logged, so the service keeps running with whatever
        // had been assigned before the failure.
        try {
            Log.d("CalviRa-User", "Service: onCreate STService");
            app = ((STApplication) this.getApplication());
            // The receiver is registered with STConstants.BROADCAST_PERMISSION, so only senders
            // that hold that permission reach it; it is unregistered in onDestroy.
            this.registerReceiver(broadcastSocket, new IntentFilter("es.zenravia.calvira.service.broadcast"), STConstants.BROADCAST_PERMISSION, null);
            nManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);

            // The IMEI lookup has its own try so that a failure here leaves phoneIMEI at its
            // initial value and the socket is still created.
            try {
                TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                phoneIMEI = PhoneUtils.getMyIMEINumber(tManager);
            } catch (Exception e) {
                Log.e("CalviRa-User", "ServiceError phoneIMEI: " + e.getMessage());
            }

            Log.d("CalviRa-User", "Service: creating socket");
            // The listeners are attached before the socket is handed to the controller, so this
            // service receives data and disconnect events for it.
            socket = new STTCPSocket(STConstants.SOCKET_SERVER, STConstants.SOCKET_PORT);
            socket.setAVLSocketRecievedListener(STService.this);
            socket.setSocketListener(STService.this);
            STServiceController.getInstance().setSocket(socket);
        } catch (Exception e) {
            Log.e("CalviRa-User", "ServiceError: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("CalviRa-User", "Received start id " + startId + ": " + intent);

        try {
            // The session user is fetched and the result discarded; an exception from it is
            // logged, and START_STICKY is returned either way.
            app.getSessionUser();
        } catch (Exception e) {
            Log.e("CalviRa-User"+this.getClass().toString(), "Error: " + e.getMessage());
        }

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Listeners are removed and the receiver is unregistered before the socket is stopped, so
        // a disconnect event raised while stopping no longer reaches the relogin handler in
        // onSocketDiconnected.
        try {
            Log.d("CalviRa-User", "Service: onDestroy STService");
            socket.removeAVLSocketRecievedListener(STService.this);
            socket.removeSocketListener(STService.this);
            this.unregisterReceiver(broadcastSocket);
            stopTimer();
            Log.d("CalviRa-User", "Service: Service stopped");
            STServiceController.getInstance().stopSocket();
        } catch (Exception e) {
            Log.e("CalviRa-User", "Service --> finishing onDestroy: " + e.getMessage());

        }
        // Runs even when cleanup threw, because the catch above only logs.
        super.onDestroy();
        Log.d("CalviRa-User", "Service: finishing onDestroy STService");
    }

    /**
     * Makes a blocking HTTP request, so it must not be called on the main thread. The cab location
     * and the service origin must be non-null: the URL is built outside the try blocks, so a null
     * throws to the caller.
     */
    private int calculateDuration() {
        //Duracion estimada (tiempo en segundos entre la ubicacion actual del taxi y el pasajero)
        String url = getUrl(String.valueOf(app.getCabInfo().getLocation().getLatitude()), String.valueOf(app.getCabInfo().getLocation().getLongitude()), String.valueOf(app.getServiceInfo().getOrigin().getLatitude()), String.valueOf(app.getServiceInfo().getOrigin().getLongitude()));
        // If the request fails, is stays null. Reading it then throws, which is logged, so result
        // stays empty and the JSON parse below fails. Any such failure makes the method return 0.
        InputStream is = null;
        String result = "";

        //http post
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
        } catch (Exception e) {
            Log.e("CalviRa-User", "Error in http conection" + e.toString());
        }
        try {
            // Reads the body as ISO-8859-1 through an 8-character buffer and rejoins the lines
            // with "\n".
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            result = sb.toString();
        } catch (Exception e) {
            Log.e("CalviRa-User", "Error converting result " + e.toString());
        }

        //parse json data
        int duration = 0;
        try {
            // Takes routes[0].legs[0].duration.value. For example
            // {"routes":[{"legs":[{"duration":{"value":45}}]}]} yields 45 seconds. An empty routes
            // or legs array throws JSONException, and 0 is returned.
            JSONObject rootObj = new JSONObject(result);
            JSONArray objArray = (JSONArray)rootObj.get("routes");

            JSONObject routes = objArray.getJSONObject(0);
            JSONArray legArray = (JSONArray)routes.get("legs");

            JSONObject legsObj = legArray.getJSONObject(0);

            JSONObject durationObj = (JSONObject)legsObj.get("duration");
            duration = (Integer) durationObj.get("value");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return duration;
    }

    @Override
    public void onSocketConnected() {
    }

    @Override
    public void onSocketDiconnected() {
        // Relogin runs on its own thread because it sleeps 3 s before sending, which would
        // otherwise block the socket's callback.
        Thread t = new Thread(new Runnable() {
            public void run() {
                Log.e("CalviRa-User", "onSocketDiconnected");
                try {
                    if (app.getServiceInfo() != null) {
                        // Only relogs while a service is in progress in one of these seven states.
                        // A service in SERVICE_NEW or SERVICE_COMPLETED, or no service at all,
                        // gets no relogin.
                        if (app.getServiceInfo().getState() == TaxiConstants.SERVICE_UNASSIGNED || app.getServiceInfo().getState() == TaxiConstants.SERVICE_ASSIGNED || app.getServiceInfo().getState() == TaxiConstants.SERVICE_CANCELED || app.getServiceInfo().getState() == TaxiConstants.SERVICE_ALREADY_THERE || app.getServiceInfo().getState() == TaxiConstants.SERVICE_ALREADY_THERE_ACK || app.getServiceInfo().getState() == TaxiConstants.SERVICE_PENDING || app.getServiceInfo().getState() == TaxiConstants.SERVICE_PICKEDUP) {
                            // The phone is sent as an int once the "+34" prefix is removed: "+34"
                            // followed by nine digits becomes a nine-digit int below 2147483647. A
                            // value with other characters makes parseInt throw, and the outer
                            // catch logs it. With no phone, 0 is sent.
                            String phone ="0";
                            if (app.getSessionUser().getPhone() != null) {
                                phone = app.getSessionUser().getPhone().replace("+34", "");
                            }

                            // Enviar el login de nuevo al socket
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.i("CalviRa-User", "sendLogin");
                            STServiceController.getInstance().sendRequest(TaxiProtocolEncoder.encodeUserLogin(phoneIMEI, app.getSessionUser().getId(), Integer.parseInt(phone)));
                            Log.i("CalviRa-User", "relogin sended");
                        }
                    }
                } catch (Exception e) {
                    Log.e("CalviRa-User", "relogin sended error: " + e.getMessage());
                }
            }
        }, "Relogin task");

        t.start();
    }

    @Override
    public void onDataRecieved(byte[] dataRecieved) {
        // Decoded with the platform charset for the log only; the packets are built from the raw
        // bytes.
        String msg = new String(dataRecieved);
        Log.d("CalviRa-User Service", "onDataReceived: " + msg);
        TaxiProtocolDecoder decoder = new TaxiProtocolDecoder();

        ByteBuffer bb = ByteBuffer.allocate(dataRecieved.length);
        bb.put(dataRecieved);

        bb.position(0);
        // allocate creates a buffer of exactly dataRecieved.length bytes, so array() hands the
        // decoder the same bytes. The position reset does not affect array().
        byte[] data = bb.array();

        //Obtenemos los paquetes a partir de los datos recibidos
        ArrayList<STPacket> processedPackets = decoder.transformData(data);

        processPackets(processedPackets);

    }

    /**
     * One try wraps the whole loop, so an exception in one packet drops the remaining packets of
     * that batch. serv is re-read for each packet, so later packets see state changes made by
     * earlier ones.
     */
    private void processPackets(ArrayList<STPacket> processedPackets){
        // Procesar los paquetes recibidos en orden

        try {

            for (STPacket packet : processedPackets) {
                Log.w("CalviRa-User", packet.toString());
                STServiceInfo serv = app.getServiceInfo();
                if(packet instanceof STUserSrvStatusPacket){
                    switch(((STUserSrvStatusPacket) packet).getStatus()){
                        case TaxiConstants.SERVICE_ASSIGNED: //Cab acepted
                        case TaxiConstants.SERVICE_ALREADY_THERE: //Cab en la puerta
                        case TaxiConstants.SERVICE_ALREADY_THERE_ACK:
                        case TaxiConstants.SERVICE_PICKEDUP: {
                            // oldStatus is captured before processServiceStatus overwrites the
                            // state, so the sound and the proximity reset happen only on a
                            // transition into SERVICE_ASSIGNED; a repeated ASSIGNED packet plays
                            // nothing. A missing service is read as 0.
                            int oldStatus = serv != null ? serv.getState() : 0;
                            // The three-argument overload also loads the cab and, if none is
                            // loaded, the service info over REST before it stores the status and
                            // broadcasts it.
                            processServiceStatus(((STUserSrvStatusPacket) packet).getCabId(), ((STUserSrvStatusPacket) packet).getIdService(), ((STUserSrvStatusPacket) packet).getStatus());
                            if (((STUserSrvStatusPacket) packet).getStatus() == TaxiConstants.SERVICE_ASSIGNED && oldStatus != TaxiConstants.SERVICE_ASSIGNED) {
                                //Reiniciar flag de notificacion cercania
                                cabNearNotificationSent = false;
                                playSound(TaxiConstants.SERVICE_ASSIGNED);
                            }
                            if (((STUserSrvStatusPacket) packet).getStatus() == TaxiConstants.SERVICE_ALREADY_THERE){ //Notificacion de taxi en la puerta
                                // Notification 10 is the cab-at-door notice. On SERVICE_PICKEDUP,
                                // id 0 is cleared, which is the one notification id this class
                                // uses.
                                sendNotification(10);
                            } else if (((STUserSrvStatusPacket) packet).getStatus() == TaxiConstants.SERVICE_PICKEDUP) {
                                nManager.cancel(0);
                            }
                            break;
                        }
                        case TaxiConstants.SERVICE_CANCELED: { //Cancelación del servicio
                            // The cause is stored on the application here and on the service info
                            // inside processCancelServiceStatus, which also adds it to the status
                            // broadcast.
                            app.setCancelCause(((STUserSrvStatusPacket) packet).getCause());
                            processCancelServiceStatus(((STUserSrvStatusPacket) packet).getIdService(), ((STUserSrvStatusPacket) packet).getStatus(), ((STUserSrvStatusPacket) packet).getCause());
                            break;
                        }
                        case TaxiConstants.SERVICE_NULL:
                        case TaxiConstants.SERVICE_COMPLETED:
                        case TaxiConstants.SERVICE_UNAVAILABLE:
                        case TaxiConstants.SERVICE_PENDING: {
                            // The two-argument overload sets the state only if a service is
                            // loaded, but it broadcasts in either case.
                            processServiceStatus(((STUserSrvStatusPacket) packet).getIdService(), ((STUserSrvStatusPacket) packet).getStatus());
                            if (((STUserSrvStatusPacket) packet).getStatus() == TaxiConstants.SERVICE_PENDING) { //Servicio pendiente
                                // SERVICE_PENDING shows the pending notification and keeps the
                                // socket open. UNAVAILABLE shows notification 8 and logs out. NULL
                                // and COMPLETED clear the notification and log out.
                                sendNotification(12);
                            } else if (((STUserSrvStatusPacket) packet).getStatus() == TaxiConstants.SERVICE_UNAVAILABLE) { //Servicio no disponible
                                sendNotification(8);
                                logout();
                            } else {
                                nManager.cancel(0);
                                logout();
                            }
                            break;
                        }
                        case TaxiConstants.SERVICE_ANULED: {
                            // A SERVICE_ANULED packet stops the timer that keeps resending the
                            // cancellation, logs out and drops the local service.
                            stopTimer();
                            logout();
                            app.setServiceInfo(null);
                            break;
                        }
                        case TaxiConstants.SERVICE_UNKNOWN: { //Status unknown: fetch it from the server
                            if (serv != null) {
                                // Asks the REST API for the real status and applies it only when
                                // it is 0 or more. The local service info is kept, but the socket
                                // is logged out and any cancellation timer is stopped in every
                                // case.
                                int status = STRestManager.getServiceStatus(app, serv.getId());
                                if (status >= 0) {
                                    processServiceStatus(serv.getId(), status);
                                }
                            }
                            stopTimer();
                            logout();
                            break;
                        }
                        default: {
                            // Any status not listed ends the session the same way as
                            // SERVICE_ANULED, and the value is logged.
                            stopTimer();
                            logout();
                            app.setServiceInfo(null);
                            Log.e("CalviRa-User", "STService --> Incorrect service status: " + ((STUserSrvStatusPacket) packet).getStatus());
                            break;
                        }
                    }
                } else if(packet instanceof STUserLogoutPacket){
                    // Each known cause sets the application flags and broadcasts a type 1 event. A
                    // ban also logs out, and the socket is then stopped for every logout packet,
                    // including causes not listed.
                    switch (((STUserLogoutPacket) packet).getCause()){
                        case TaxiConstants.LOGOUT_LOCATION:
                            socketLogoutLocation();
                            break;
                        case TaxiConstants.LOGOUT_SERVICE_ACTIVE:
                            socketLogoutServiceActive();
                            break;
                        case TaxiConstants.LOGOUT_BANNED: //Account banned

                            socketLogoutBanned();
                            logout();
                            break;
                    }
                    STServiceController.getInstance().stopSocket();
                    // If the socket drops before a new service was ever sent, the UI is told it is
                    // unavailable so it does not keep waiting.
                    if (!app.isServiceCreated() && serv != null && serv.getState() == TaxiConstants.SERVICE_NEW)
                        sendUnavailableBroadcast();
                } else if(packet instanceof STUserAckPacket){
                    switch (((STUserAckPacket) packet).getMsgType()){
                        case TaxiConstants.MSG_TYPE_USER_LOGIN:
                            // After a login ack, a service still in SERVICE_NEW is created on the
                            // server by sending its status with cab id 0. A failed send is
                            // reported as unavailable; a successful one moves the local state to
                            // SERVICE_UNASSIGNED.
                            if (!app.isServiceCreated() && serv != null && serv.getState() == TaxiConstants.SERVICE_NEW){
                                boolean sent = STServiceController.getInstance().sendRequest(TaxiProtocolEncoder.encodeUserServiceStatus(app.getSessionUser().getId(), 0, serv.getId(), TaxiConstants.SERVICE_NEW, 0));

                                //comprobar que el socket funciona
                                if(!sent){
                                    sendUnavailableBroadcast();
                                } else {
                                    serv.setState(TaxiConstants.SERVICE_UNASSIGNED);
                                }

                            } else if (serv != null) {
                                // For an existing service, the ack triggers a REST check. Only a
                                // server state of UNAVAILABLE or COMPLETED is acted on; any other
                                // state leaves the local one untouched.
                                STServiceInfo service = STRestManager.getServiceInfo(app, serv.getId());
                                if (service != null && service.getState() == TaxiConstants.SERVICE_UNAVAILABLE) {
                                    sendUnavailableBroadcast();
                                } else if (service != null && service.getState() == TaxiConstants.SERVICE_COMPLETED) {
                                    processServiceStatus(serv.getId(), TaxiConstants.SERVICE_COMPLETED);
                                }
                            }
                            break;
                    }

                } else if(packet instanceof STUserAVLPacket){
                    //Latitud y longitud de la ubicación del taxi
                    double cabLatitude = ((STUserAVLPacket)packet).getLatitude();
                    // AVL packets carry the cab position, which is stored and forwarded to the UI
                    // as a type 3 broadcast.
                    double cabLongitude = ((STUserAVLPacket)packet).getLongitude();
                    socketAVLCabLocation(cabLatitude, cabLongitude);
                }
            }
        } catch (Exception e) {
            Log.e("CalviRa-User", "processPackets: STService --> "+ e.getMessage());
        }

    }

    private void sendUnavailableBroadcast() {
        // Requires a loaded service info. The state is set locally before the type 2 broadcast, so
        // readers of STApplication see the same status the UI receives.
        app.getServiceInfo().setState(TaxiConstants.SERVICE_UNAVAILABLE);

        //Intent alert para enviar a la app
        Intent intentStatus = new Intent("es.zenravia.calvira.app.broadcast");
        intentStatus.putExtra("type", 2);
        intentStatus.putExtra("status", TaxiConstants.SERVICE_UNAVAILABLE);
        sendBroadcast(intentStatus);
    }

    @SuppressLint("NewApi")
    private void playSound(int status){
        SoundPlayerAviso sp = null;
        switch(status){
            case TaxiConstants.SERVICE_ASSIGNED:
                sp = new SoundPlayerAviso(R.raw.assigned);
                break;
        }

        if(sp != null){
            try{
                // From API 11 the task is run on the thread pool instead of the default serial
                // executor, so a long sound does not queue behind other AsyncTasks.
                if(Build.VERSION.SDK_INT >= 11 ){
                    sp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    sp.execute((Void)null);
                }
            } catch(Exception e){}
        }
    }

    private void logout() {
        // Does nothing when the socket is not connected. Otherwise it sends a LOGOUT_USER packet
        // and stops the socket, in that order, so the packet is queued before the connection
        // closes.
        if (STServiceController.getInstance().getSocket().isConnected()) {
            STServiceController.getInstance().sendRequest(TaxiProtocolEncoder.encodeUserLogout(app.getSessionUser().getId(), TaxiConstants.LOGOUT_USER));
            STServiceController.getInstance().stopSocket();
        }
    }

    /**
     * Stores the cab position only when cab info is loaded, creating a Location with an empty
     * provider the first time. The location broadcast is sent even without cab info.
     */
    private void socketAVLCabLocation(double latitude, double longitude) {
        if(app.getCabInfo() != null){
            if(app.getCabInfo().getLocation() == null)
                app.getCabInfo().setLocation(new Location(""));

            app.getCabInfo().getLocation().setLatitude(latitude);
            app.getCabInfo().getLocation().setLongitude(longitude);
        }

        //Intent alert para enviar a la app
        Intent intentAvlResponse = new Intent("es.zenravia.calvira.app.broadcast");
        intentAvlResponse.putExtra("type", 3);
        intentAvlResponse.putExtra("latitude", latitude);
        intentAvlResponse.putExtra("longitude", longitude);
        sendBroadcast(intentAvlResponse);

        /******* Notificaciones internas cercania taxi ***/
        if (!cabNearNotificationSent && app.getCabInfo() != null && app.getServiceInfo() != null && app.getServiceInfo().getOrigin() != null) {
            Location l = new Location("");
            l.setLatitude(app.getServiceInfo().getOrigin().getLatitude());
            l.setLongitude(app.getServiceInfo().getOrigin().getLongitude());

            // distanceTo gives metres. Only a cab within 300 m straight-line distance triggers a
            // route-time request, and only an answer under 60 s sets the flag. For example, 250 m
            // and 45 s notifies; 250 m and 90 s does not, so the check repeats with another HTTP
            // call on the next AVL packet.
            if (app.getCabInfo().getLocation().distanceTo(l) < 300) {
                if(calculateDuration() < 60){//Si el taxi se encuentra a menos de un minuto del pasajero
                    sendNotification(5);
                    cabNearNotificationSent = true;
                }
            }
        }
    }

    /**
     * The ban handler sets only the banned flag; the location handler sets only the location flag;
     * the active-service handler clears both. Each then broadcasts type 1 with its cause.
     */
    private void socketLogoutBanned() {
        //Acceso denegado
        app.setLogoutLocation(false);
        app.setLogoutBanned(true);

        //Intent alert para app
        intentWsResponse = new Intent("es.zenravia.calvira.app.broadcast");
        intentWsResponse.putExtra("type", 1);
        intentWsResponse.putExtra("cause", TaxiConstants.LOGOUT_BANNED);
        sendBroadcast(intentWsResponse);
    }

    private void socketLogoutLocation() {
        //Ubicación no localizada
        app.setLogoutLocation(true);
        app.setLogoutBanned(false);

        //Intent alert para app
        intentWsResponse = new Intent("es.zenravia.calvira.app.broadcast");
        intentWsResponse.putExtra("type", 1);
        intentWsResponse.putExtra("cause", TaxiConstants.LOGOUT_LOCATION);
        sendBroadcast(intentWsResponse);
    }

    private void socketLogoutServiceActive() {
        //Usuario con servicio activo
        app.setLogoutLocation(false);
        app.setLogoutBanned(false);

        //Intent alert para app
        intentWsResponse = new Intent("es.zenravia.calvira.app.broadcast");
        intentWsResponse.putExtra("type", 1);
        intentWsResponse.putExtra("cause", TaxiConstants.LOGOUT_SERVICE_ACTIVE);
        sendBroadcast(intentWsResponse);
    }

    private void sendAnuledBySocket(int serviceId) {
        // Runs on the Timer thread. The notification is cleared on every resend, and
        // SERVICE_ANULED is sent with cab id 0.
        nManager.cancel(0);

        STServiceController.getInstance().
                sendRequest(TaxiProtocolEncoder.encodeUserServiceStatus(app.getSessionUser().getId(), 0, serviceId, TaxiConstants.SERVICE_ANULED, 0));
    }

    protected void startCancelTimer(final int serviceId) {
        // Stops any earlier timer first, so only one resend loop runs. The first send happens at
        // once (delay 0), then every 20 s until stopTimer is called from an ANULED, UNKNOWN or
        // unexpected status packet or from onDestroy.
        stopTimer();
        timer = new Timer();
        mCanceledTimeTask = new TimerTask() {
            @Override
            public void run() {
                sendAnuledBySocket(serviceId);
            }
        };
        timer.schedule(mCanceledTimeTask, 0, 20000L); // cada 20 s se reenvía la anulación
    }

    protected void stopTimer(){
        // Timer.cancel can be called more than once, so calling this again is harmless; with no
        // timer yet it does nothing.
        if(timer != null){
            timer.cancel();
        }
    }

    @Override
    public void executeSync() {
    }

    @Override
    public void executeAsyncOk() {
    }

    @Override
    public void executeAsyncError(Integer errorCode) {
    }

    private void processServiceStatus(Integer cabId, Integer serviceId, Integer status) {
        try {
            //Pedir los datos del taxi solo si no están cargados o el taxi ha cambiado
            if(app.getCabInfo() == null || app.getCabInfo().getId() != cabId){
                STCabInfo cab = STRestManager.getCabInfo(app, cabId);
                app.setCabInfo(cab);
            }

            // Service info is fetched only when none is loaded. If the fetch returns null as well,
            // the setState below throws, the catch logs it, and no broadcast is sent.
            if(app.getServiceInfo() == null){
                //Obtener datos del servicio
                STServiceInfo info = STRestManager.getServiceInfo(app, serviceId);
                if (info != null) {
                    app.setServiceInfo(info);
                }
            }
            app.getServiceInfo().setState(status);

            //Intent alert para enviar a la app
            Intent intentStatus = new Intent("es.zenravia.calvira.app.broadcast");
            intentStatus.putExtra("type", 2);
            intentStatus.putExtra("status", status);
            sendBroadcast(intentStatus);
        } catch (Exception e) {
            Log.e("CalviRa-User", "processServiceStatus: STService --> "+ e.getMessage());
        }
    }

    /**
     * Unlike the three-argument overload, this one loads nothing over REST and ignores serviceId,
     * changing only an already loaded service.
     */
    private void processServiceStatus(Integer serviceId, Integer status) {
        try {
            if (app.getServiceInfo() != null) {
                app.getServiceInfo().setState(status);
            }

            //Intent alert para enviar a la app
            Intent intentStatus = new Intent("es.zenravia.calvira.app.broadcast");
            intentStatus.putExtra("type", 2);
            intentStatus.putExtra("status", status);
            sendBroadcast(intentStatus);
        } catch (Exception e) {
            Log.e("CalviRa-User", "processServiceStatus: STService --> "+ e.getMessage());
        }
    }

    /**
     * Like the two-argument overload, but it also records the cancel cause on the service and adds
     * it to the broadcast as "cause".
     */
    private void processCancelServiceStatus(Integer serviceId, Integer status, Integer cause) {
        try {
            if (app.getServiceInfo() != null) {
                app.getServiceInfo().setState(status);
                app.getServiceInfo().setCancelCause(cause);
            }

            //Intent alert para enviar a la app
            Intent intentStatus = new Intent("es.zenravia.calvira.app.broadcast");
            intentStatus.putExtra("type", 2);
            intentStatus.putExtra("status", status);
            intentStatus.putExtra("cause", cause);
            sendBroadcast(intentStatus);
        } catch (Exception e) {
            Log.e("CalviRa-User", "processServiceStatus: STService --> "+ e.getMessage());
        }
    }

    /**
     * Plays or vibrates off the main thread. Silent and vibrate modes both vibrate for 500 ms;
     * normal mode plays the raw resource.
     */
    private class SoundPlayerAviso extends AsyncTask<Void, Void, Void>{
        int sound;
        /**
         * volatile because the completion callback sets it on a different thread from the one
         * running the polling loop below.
         */
        volatile boolean end = false;

        public SoundPlayerAviso(int sound){
            this.sound = sound;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
                switch (am.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:

                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(500);
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:

                        Vibrator v1 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v1.vibrate(500);
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:

                        MediaPlayer mp = AudioUtils.mediaPlayerCreate(STService.this, sound);
                        if (mp != null) {
                            mp.start();

                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mp.release();
                                    end = true;
                                }
                            });
                        }

                        // Polls every 500 ms until the completion listener releases the player,
                        // keeping the task alive for the length of the sound. A null player skips
                        // the wait.
                        while(mp != null && !end){
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }catch(Exception e){
                Log.e("CalviRa-User", "Error reproducing sound: " + e.getMessage());
            }

            return null;
        }
    }

    /**
     * Every notification uses id 0, so a new one replaces the one already shown, and
     * nManager.cancel(0) elsewhere clears whichever is up. Tapping opens MapServiceActivity unless
     * the type selects another activity.
     */
    private void sendNotification(int type) {
        Context contexto = getApplicationContext();
        Intent notIntent = new Intent(contexto, MapServiceActivity.class);
        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier PendingIntent for the same
        // activity, so the tap target matches the latest notification.
        PendingIntent contIntent = PendingIntent.getActivity(contexto, 0, notIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

        int icono = 0;
        CharSequence titulo = "";
        CharSequence descripcion = "";
        boolean autocancel = true;

        switch(type){

            /********* Notificaciones internas cercania taxi *********/
            case 5: //CurrentService: Cab near origin
                icono = R.drawable.notification_cab;
                titulo = getResources().getString(R.string.app_name);
                descripcion = getResources().getString(R.string.notify_service_near);
                // Type 5 is sent by socketAVLCabLocation, which sets the same flag itself; type 10
                // also sets it, so no near notice follows a cab already at the door.
                cabNearNotificationSent = true;
                break;

            case 10: //CurrentService: Cab at door
                icono = R.drawable.notification_cab;
                titulo = getResources().getString(R.string.app_name);
                descripcion = getResources().getString(R.string.notify_service_already_there);
                cabNearNotificationSent = true;
                break;
			
			
			/*********** Notificaciones externas de taxista **********/
        case 8: //Service unavailable
            Intent notIntent1 = new Intent(contexto, AskServiceActivity.class);
            // Type 8 opens AskServiceActivity so the user can request again after a service is
            // unavailable.
            contIntent = PendingIntent.getActivity(contexto, 0, notIntent1, PendingIntent.FLAG_CANCEL_CURRENT);

            icono = R.drawable.notification_cab_canceled;
            titulo = getResources().getString(R.string.app_name);

            descripcion = getResources().getString(R.string.notify_service_unavailable);
            break;
        case 12: //Service pending
            // The pending notification stays after a tap and opens ServicePendingActivity; it is
            // removed only by a later notification or a cancel(0).
            autocancel = false;
            notIntent1 = new Intent(contexto, ServicePendingActivity.class);
            contIntent = PendingIntent.getActivity(contexto, 0, notIntent1, PendingIntent.FLAG_CANCEL_CURRENT);

            icono = R.drawable.notification_cab;
            titulo = getResources().getString(R.string.app_name);

            descripcion = getResources().getString(R.string.notify_service_pending);
            break;
        }
        builder.setAutoCancel(autocancel)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), icono))
                .setSmallIcon(icono)
                .setContentTitle(titulo)
                .setContentText(descripcion)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contIntent);

        nManager.notify(0, builder.build());
    }

    /**
     * Handle Broadcast Events
     */
    private BroadcastReceiver broadcastSocket = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Each broadcast runs on a new thread because sending packets and REST calls block.
            // Separate broadcasts may therefore run at the same time, with no set order.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Background work here
                    int type = intent.getIntExtra("type", -1);

                    // The phone is parsed for every broadcast type, although only the login (3)
                    // and relogin (4) requests use it.
                    String phone ="0";
                    if(app.getSessionUser().getPhone() != null){
                        phone = app.getSessionUser().getPhone().replace("+34", "");
                    }

                    // Broadcast types are 1 for logout, 2 for a status change, 3 for login and 4
                    // for relogin; any other type, including a missing extra read as -1, does
                    // nothing.
                    switch (type) {
                        case 1: // Logout request
                            try {
                                intent.getIntExtra("id", 0);

                                logout();
                            } catch (Exception e) {
                                Log.e("CalviRa-User", "Error broadcastSocket(LOGOUT_USER): " + e.getMessage());
                            }
                            break;
                        case 2: { // Status request
                            int status = intent.getIntExtra("status", 0);
                            int serviceId = intent.getIntExtra("serviceId", 0);
                            switch (status) {
                                case TaxiConstants.SERVICE_ANULED: //Anulamos el servicio
                                    // A serviceId of 0 means none was given, and no cancellation
                                    // loop is started.
                                    if (serviceId != 0) {
                                        startCancelTimer(serviceId);
                                    }
                                    break;
                                // Acknowledges the arrival to the server, then mirrors the state
                                // locally. It requires a loaded service info.
                                case TaxiConstants.SERVICE_ALREADY_THERE_ACK:
                                    //Notificacion de taxi llegado
                                    // Send notification of cab arrived
                                    STServiceController.getInstance().sendRequest(TaxiProtocolEncoder.encodeUserServiceStatus(app.getSessionUser().getId(), 0,
                                            app.getServiceInfo().getId(), TaxiConstants.SERVICE_ALREADY_THERE_ACK, 0));
                                    app.getServiceInfo().setState(TaxiConstants.SERVICE_ALREADY_THERE_ACK);
                                    break;
                            }
                            break;
                        }
                        case 3: // Login request
                        {
                            boolean requestSent = false;
                            try {
                                // NoClassDefFoundError is caught on its own because it is an Error
                                // and would pass by catch (Exception).
                                requestSent = STServiceController.getInstance().sendRequest(TaxiProtocolEncoder.encodeUserLogin(phoneIMEI, app.getSessionUser().getId(), Integer.parseInt(phone)));
                            } catch (java.lang.NoClassDefFoundError e) {
                                Log.e("CalviRa-User", "Create service encoder error: " + e.getMessage());
                                Crashlytics.log("Create service encoder error: " + e.getMessage());
                            } catch (Exception e) {
                                Log.e("CalviRa-User", "Create service encoder error: " + e.getMessage());
                                Crashlytics.log("Create service encoder error: " + e.getMessage());
                            }
                            // If the login cannot be sent, the service named by "idService" is
                            // cancelled over REST and the UI is told it is unavailable. A missing
                            // extra passes -1.
                            if (!requestSent) {
                                int serviceId = intent.getIntExtra("idService", -1);
                                STRestManager.cancelService(app, serviceId);

                                sendUnavailableBroadcast();
                            }
                            break;
                        }
                        case 4: // Relogin request
                            // Relogin has no fallback: the result of the send is ignored.
                            STServiceController.getInstance().sendRequest(TaxiProtocolEncoder.encodeUserLogin(phoneIMEI, app.getSessionUser().getId(), Integer.parseInt(phone)));
                            break;
                    }
                }
            });

            thread.start();
        }
    };

    /**
     * Builds the directions query from the coordinates as given, without URL encoding. For
     * example, ("1.5", "2.5", "3.5", "4.5") gives origin=1.5,2.5&destination=3.5,4.5&sensor=false.
     * If anything throws, the part built so far is returned.
     */
    public String getUrl(String fromAdressLatitude, String fromAdressLongitude, String toAddressLatitude, String toAdressLongitude) {
        StringBuffer urlString = new StringBuffer();
        try {


            try{
                urlString.append("http://maps.google.com/maps/api/directions/json?origin=");
                urlString.append(String.valueOf(fromAdressLatitude) + "," + fromAdressLongitude);
                urlString.append("&destination=");
                urlString.append(String.valueOf(toAddressLatitude) + "," + toAdressLongitude);
                urlString.append("&sensor=false");

            } catch(Exception e){
                Log.e("CalviRa-User", "Show time failed: " + e.getMessage());
            }

        } catch (Throwable e) {
        }
        return urlString.toString();
    }
}
