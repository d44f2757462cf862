/*
 * Makes blocking HTTP calls to the backend at STConstants.REST_URL and turns each answer into a
 * result code or a model object. Each public method builds a JSON body or query string and passes
 * it through get or post to execute. execute opens a fresh client for each request and parses the
 * whole response body as JSON, which MapperManager then reads. Every public method catches
 * Exception, so a network failure, a non-JSON body or a missing key ends as NO_CONNECTION, null or
 * an empty list, and is never thrown to the caller. Calls block until the answer arrives or a
 * timeout expires.
 */
package es.zenravia.calvira.user.service;

import android.util.Log;

import es.zenravia.calvira.user.STApplication;
import es.zenravia.calvira.user.constants.STConstants;
import es.zenravia.calvira.user.model.STAddress;
import es.zenravia.calvira.user.model.STCabInfo;
import es.zenravia.calvira.user.model.STCabPosition;
import es.zenravia.calvira.user.model.STServiceInfo;
import es.zenravia.calvira.user.model.STUser;
import es.zenravia.calvira.user.utils.PreferenceUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the backend REST server. Every answer is a JSON object whose "error" key holds the
 * result code (0 ok); the payload sits under "object", or under "user" for the login.
 * A request that cannot reach the server gives NO_CONNECTION.
 */
public class STRestManager {

    /** The code the screens show as a connection error. */
    public static final int NO_CONNECTION = -99;

    /**
     * Both timeouts are in milliseconds: up to 3 s to connect and 10 s of silence while reading
     * before execute throws, which callers turn into NO_CONNECTION.
     */
    private static final int CONNECTION_TIMEOUT = 3000;
    private static final int SOCKET_TIMEOUT = 10000;

    // User

    public static int login(STApplication app, String mail, String password, String imei) {
        try {
            JSONObject body = new JSONObject();
            body.put("mail", mail);
            body.put("password", password);
            body.put("imei", imei);
            JSONObject json = post("user/login", body);
            int result = MapperManager.mapResult(json);
            // The user is mapped only on a zero result; any non-zero code is returned as the
            // server gave it.
            if (result == 0) {
                STUser user = MapperManager.mapUser(json);
                // A success answer without a usable user is reported as -1, and nothing is stored.
                if (user == null) {
                    return -1;
                }
                // The session user and the saved credentials change only after a complete success,
                // so a failed login leaves the previous ones in place.
                app.setUser(user);
                PreferenceUtil.setUserName(app, mail);
                PreferenceUtil.setUserPwd(app, password);
            }
            return result;
        } catch (Exception e) {
            Log.e("CalviRa-User", "STRestManager login: " + e.getMessage());
            return NO_CONNECTION;
        }
    }

    public static int register(STApplication app, STUser user, String password) {
        try {
            JSONObject body = new JSONObject();
            // The user is nested under the key its getObjectName gives, with the password beside
            // it rather than inside the user object.
            body.put(user.getObjectName(), user.toJson());
            body.put("password", password);
            return MapperManager.mapResult(post("user/register", body));
        } catch (Exception e) {
            Log.e("CalviRa-User", "STRestManager register: " + e.getMessage());
            return NO_CONNECTION;
        }
    }

    public static int rememberPassword(STApplication app, String mail) {
        try {
            JSONObject body = new JSONObject();
            body.put("mail", mail);
            return MapperManager.mapResult(post("user/remember", body));
        } catch (Exception e) {
            Log.e("CalviRa-User", "STRestManager rememberPassword: " + e.getMessage());
            return NO_CONNECTION;
        }
    }

    public static int updateUser(STApplication app, STUser user, String password) {
        try {
            JSONObject body = new JSONObject();
            body.put(user.getObjectName(), user.toJson());
            body.put("password", password);
            return MapperManager.mapResult(post("user/update", body));
        } catch (Exception e) {
            Log.e("CalviRa-User", "STRestManager updateUser: " + e.getMessage());
            return NO_CONNECTION;
        }
    }

    // Services

    /**
     * The user's service in progress, or null when there is none or the server is unreachable.
     */
    public static STServiceInfo getActualService(STApplication app, int userId) {
        try {
            JSONObject json = get("service/current?userId=" + userId);
            if (MapperManager.mapResult(json) == 0) {
                return MapperManager.mapService(json);
            }
        } catch (Exception e) {
            Log.e("CalviRa-User", "STRestManager getActualService: " + e.getMessage());
        }
        return null;
    }

    public static STServiceInfo getServiceInfo(STApplication app, int serviceId) {
        try {
            JSONObject json = get("service/info?id=" + serviceId);
            if (MapperManager.mapResult(json) == 0) {
                return MapperManager.mapService(json);
            }
        } catch (Exception e) {
            Log.e("CalviRa-User", "STRestManager getServiceInfo: " + e.getMessage());
        }
        return null;
    }

    public static int getServiceStatus(STApplication app, int serviceId) {
        try {
            JSONObject json = get("service/status?id=" + serviceId);
            int result = MapperManager.mapResult(json);
            // On success the payload under "object" is read as an int status; otherwise the error
            // code is returned, so both come back in the same int.
            return result == 0 ? MapperManager.mapObjectAsInt(json) : result;
        } catch (Exception e) {
            Log.e("CalviRa-User", "STRestManager getServiceStatus: " + e.getMessage());
            return NO_CONNECTION;
        }
    }

    /**
     * Returns the new service id, or a negative code.
     */
    public static int createService(STApplication app, STServiceInfo service) {
        try {
            JSONObject body = new JSONObject();
            body.put(service.getObjectName(), service.toJson());
            JSONObject json = post("service/create", body);
            int result = MapperManager.mapResult(json);
            // Non-zero server codes pass through unchanged; on 0 the new id is read from "object".
            return result == 0 ? MapperManager.mapObjectAsInt(json) : result;
        } catch (Exception e) {
            Log.e("CalviRa-User", "STRestManager createService: " + e.getMessage());
            return NO_CONNECTION;
        }
    }

    public static int cancelService(STApplication app, int serviceId) {
        try {
            JSONObject body = new JSONObject();
            body.put("id", serviceId);
            return MapperManager.mapResult(post("service/cancel", body));
        } catch (Exception e) {
            Log.e("CalviRa-User", "STRestManager cancelService: " + e.getMessage());
            return NO_CONNECTION;
        }
    }

    // Cabs

    public static STCabInfo getCabInfo(STApplication app, int cabId) {
        try {
            JSONObject json = get("cab/info?id=" + cabId);
            // Returns null for any non-zero code, just as it does for an exception.
            if (MapperManager.mapResult(json) == 0) {
                return MapperManager.mapCabInfo(json);
            }
        } catch (Exception e) {
            Log.e("CalviRa-User", "STRestManager getCabInfo: " + e.getMessage());
        }
        return null;
    }

    /**
     * The cab positions near the given point; an empty list on any failure.
     */
    public static ArrayList<STCabPosition> getCabs(STApplication app, double latitude, double longitude) {
        try {
            // The coordinates are appended in Double's default text form: 40.4168 and -3.7038 give
            // "cab/positions?latitude=40.4168&longitude=-3.7038". Plain numbers need no URL
            // escaping.
            JSONObject json = get("cab/positions?latitude=" + latitude + "&longitude=" + longitude);
            if (MapperManager.mapResult(json) == 0) {
                // getJSONArray throws when "object" is missing or is not an array; the catch then
                // leads to the empty list below.
                return MapperManager.mapCabPositions(json.getJSONArray("object"));
            }
        } catch (Exception e) {
            Log.e("CalviRa-User", "STRestManager getCabs: " + e.getMessage());
        }
        return new ArrayList<STCabPosition>();
    }

    // Addresses

    /**
     * Returns the new address id, or a negative code.
     */
    public static int createAddress(STApplication app, STUser user, STAddress address) {
        try {
            JSONObject json = post("address/create", addressBody(user, address));
            int result = MapperManager.mapResult(json);
            return result == 0 ? MapperManager.mapObjectAsInt(json) : result;
        } catch (Exception e) {
            Log.e("CalviRa-User", "STRestManager createAddress: " + e.getMessage());
            return NO_CONNECTION;
        }
    }

    public static int updateAddress(STApplication app, STUser user, STAddress address) {
        try {
            // Update and remove send the same body as create, the user id plus the full address
            // JSON; only the path differs.
            return MapperManager.mapResult(post("address/update", addressBody(user, address)));
        } catch (Exception e) {
            Log.e("CalviRa-User", "STRestManager updateAddress: " + e.getMessage());
            return NO_CONNECTION;
        }
    }

    public static int removeAddress(STApplication app, STUser user, STAddress address) {
        try {
            return MapperManager.mapResult(post("address/remove", addressBody(user, address)));
        } catch (Exception e) {
            Log.e("CalviRa-User", "STRestManager removeAddress: " + e.getMessage());
            return NO_CONNECTION;
        }
    }

    private static JSONObject addressBody(STUser user, STAddress address) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("userId", user.getId());
        // With Android's org.json, putting a null value removes the key, so if getJsonData fails
        // the body carries only userId.
        body.put("address", address.getJsonData());
        return body;
    }

    // Favourite cabs

    public static int addCab(STApplication app, STUser user, int cabId) {
        try {
            JSONObject body = new JSONObject();
            body.put("userId", user.getId());
            body.put("cabId", cabId);
            return MapperManager.mapResult(post("cab/add", body));
        } catch (Exception e) {
            Log.e("CalviRa-User", "STRestManager addCab: " + e.getMessage());
            return NO_CONNECTION;
        }
    }

    /**
     * Takes the user id directly, unlike addCab, which reads it from the STUser.
     */
    public static int removeCab(STApplication app, int userId, int cabId) {
        try {
            JSONObject body = new JSONObject();
            body.put("userId", userId);
            body.put("cabId", cabId);
            return MapperManager.mapResult(post("cab/remove", body));
        } catch (Exception e) {
            Log.e("CalviRa-User", "STRestManager removeCab: " + e.getMessage());
            return NO_CONNECTION;
        }
    }

    // HTTP

    private static JSONObject get(String path) throws IOException, JSONException {
        // The query string is already part of path. REST_URL ends in "/api/", so paths are written
        // without a leading slash.
        return execute(new HttpGet(STConstants.REST_URL + path));
    }

    private static JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        HttpPost request = new HttpPost(STConstants.REST_URL + path);
        // The body is encoded as UTF-8 and its content type says so, keeping non-ASCII names and
        // addresses intact.
        StringEntity entity = new StringEntity(body.toString(), "UTF-8");
        entity.setContentType("application/json; charset=UTF-8");
        request.setEntity(entity);
        return execute(request);
    }

    private static JSONObject execute(HttpUriRequest request) throws IOException, JSONException {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        // A new client with its own timeouts is built for each request; no client or connection is
        // shared between calls.
        DefaultHttpClient client = new DefaultHttpClient(params);
        try {
            HttpResponse response = client.execute(request);
            // The HTTP status is not checked; the body alone decides the result, and a body that
            // is not a JSON object throws JSONException.
            return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
        } finally {
            // Runs on success and on failure, releasing the connection the client opened.
            client.getConnectionManager().shutdown();
        }
    }
}
