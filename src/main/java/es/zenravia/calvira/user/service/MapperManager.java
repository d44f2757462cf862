/*
 * Turns the server's JSON replies into the app's model objects: cab details, service requests,
 * users with their addresses and favourite cabs, and lists of cab positions. Every method is
 * static and keeps no state. Most mappers read their payload from an envelope key "object", while
 * mapUser reads "user", and mapResult and mapObjectAsInt pull the status code and an integer
 * payload from that same envelope. The private helpers mapAddress and mapCabPosition throw
 * JSONException, so the public caller's catch decides what a bad nested part does to the whole
 * result. Public mappers log failures under the "CalviRa-User" tag instead of throwing.
 */
package es.zenravia.calvira.user.service;

import android.util.Log;

import es.zenravia.calvira.user.model.STAddress;
import es.zenravia.calvira.user.model.STCabInfo;
import es.zenravia.calvira.user.model.STCabPosition;
import es.zenravia.calvira.user.model.STFavouriteCab;
import es.zenravia.calvira.user.model.STServiceInfo;
import es.zenravia.calvira.user.model.STUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapperManager {

    /**
     * Returns 0 when "error" reads as the string "0", otherwise the integer value of "error",
     * relying on org.json's getInt to also parse numeric strings; for example {"error":"3"} gives
     * 3. A missing key, or a value like "abc" that getInt cannot parse, gives -1.
     */
    public static int mapResult(JSONObject json) {
        try {
            if (json.has("error")) {
                return json.getString("error").toUpperCase().equalsIgnoreCase("0") ? 0 :
                        json.getInt("error");
            }
        } catch (JSONException e) {
            Log.e("CalviRa-User", "Error getting json Result value:" + e.getMessage());
        }
        return -1;
    }


    /**
     * Returns the integer under "object", or -1 when the key is absent or its value is not
     * numeric.
     */
    public static int mapObjectAsInt(JSONObject json) {
        try {
            if (json.has("object")) {
                return json.getInt("object");
            }
        } catch (JSONException e) {
            Log.e("CalviRa-User", "Error getting json Object int value:" + e.getMessage());
        }
        return -1;
    }


    // Cab
    public static STCabInfo mapCabInfo(JSONObject json) {
        // Keys id, name, surname, license, plate and phone are required, while brand, model and
        // featureList are optional. Any failure returns null rather than a partly filled cab.
        STCabInfo cab = new STCabInfo();
        try {
            JSONObject cabObject = json.getJSONObject("object");
            cab.setId(cabObject.getInt("id"));
            cab.setName(cabObject.getString("name"));
            cab.setSurname(cabObject.getString("surname"));
            if (cabObject.has("brand")) cab.setBrand(cabObject.getString("brand"));
            if (cabObject.has("model")) cab.setModel(cabObject.getString("model"));
            cab.setLicense(cabObject.getString("license"));
            cab.setPlate(cabObject.getString("plate"));
            cab.setPhone(cabObject.getString("phone"));
            //parse the list of features
            if (cabObject.has("featureList")) {
                JSONArray featList = cabObject.getJSONArray("featureList");
                if (featList != null) {
                    for (int i = 0; i < featList.length(); i++) {
                        // The cast accepts only values that org.json stored as Integer, so an
                        // element such as 2.5 or "3" throws ClassCastException, and the outer
                        // catch then discards the whole cab.
                        Integer feat = (Integer) featList.get(i);
                        cab.getFeatureList().add(feat);
                    }
                }
            }
            return cab;
        } catch (Exception e) {
            Log.e("CalviRa-User", "getJsonCab error: " + e.getMessage());
        }
        return null;
    }

    /**
     * The object is created before any field is read, so a failure after the "object" lookup
     * returns a partly filled service instead of null. Null comes back only when "object" itself
     * is missing or not an object. This variant reads "status", "userPhone" and "maxRadio", and it
     * builds its addresses inline without id or alias.
     */
    public static STServiceInfo mapService(JSONObject json) {
        STServiceInfo service = null;
        try {
            JSONObject j = json.getJSONObject("object");

            service = new STServiceInfo();
            service.setId(j.getInt("id"));
            service.setState(j.getInt("status"));
            service.setUserId(j.getInt("userId"));
            service.setPlaces(j.getInt("places"));
            service.setMaxRadio(j.getInt("maxRadio"));
            service.setComments(j.getString("comments"));
            service.setUserPhone(j.getString("userPhone"));
            service.setFeatureList(new ArrayList<Integer>());
            JSONArray jFeature = j.getJSONArray("featureList");
            for (int i = 0; i < jFeature.length(); i++) {
                // getInt coerces numeric strings, so here "3" is accepted, unlike the cast used in
                // the cab mappers.
                service.getFeatureList().add(jFeature.getInt(i));
            }
            JSONObject jsonOrigin = j.getJSONObject("origin");
            STAddress origin = new STAddress();
            origin.setStreet(jsonOrigin.getString("street"));
            origin.setNumber(jsonOrigin.getString("number"));
            origin.setCity(jsonOrigin.getString("city"));
            origin.setLatitude(jsonOrigin.getDouble("latitude"));
            origin.setLongitude(jsonOrigin.getDouble("longitude"));
            service.setOrigin(origin);
            // The destination is optional here; when it is absent, no destination is set and
            // parsing still succeeds.
            if (j.has("destination")) {
                JSONObject jsonDestination = j.getJSONObject("destination");
                STAddress destination = new STAddress();
                destination.setStreet(jsonDestination.getString("street"));
                destination.setNumber(jsonDestination.getString("number"));
                destination.setCity(jsonDestination.getString("city"));
                destination.setLatitude(jsonDestination.getDouble("latitude"));
                destination.setLongitude(jsonDestination.getDouble("longitude"));
                service.setDestination(destination);
            }
        } catch (Exception e) {
            Log.e("CalviRa-User", "getJSONService error: " + e.getMessage());
        }
        return service;
    }

    /**
     * Parses the same envelope as mapService but with other key names: "state" instead of "status"
     * and "phone" instead of "userPhone". It has no maxRadio, and its addresses go through
     * mapAddress, so each one also needs id and alias.
     */
    public static STServiceInfo getJSONService(JSONObject json) {
        STServiceInfo service = null;
        try {
            JSONObject j = json.getJSONObject("object");

            service = new STServiceInfo();
            service.setId(j.getInt("id"));
            service.setState(j.getInt("state"));
            service.setUserId(j.getInt("userId"));
            service.setPlaces(j.getInt("places"));
            service.setComments(j.getString("comments"));
            service.setUserPhone(j.getString("phone"));
            service.setFeatureList(new ArrayList<Integer>());
            JSONArray jFeature = j.getJSONArray("featureList");
            for (int i = 0; i < jFeature.length(); i++) {
                service.getFeatureList().add(jFeature.getInt(i));
            }
            JSONObject jsonOrigin = j.getJSONObject("origin");
            STAddress origin = mapAddress(jsonOrigin);
            service.setOrigin(origin);
            JSONObject jsonDestination = j.getJSONObject("destination");
            // getJSONObject throws rather than returning null, so a missing destination jumps to
            // the catch and the returned service keeps its origin without a destination.
            if (jsonDestination != null) {
                STAddress destination = mapAddress(jsonDestination);
                service.setDestination(destination);
            }
        } catch (Exception e) {
            Log.e("CalviRa-User", "getJSONService error: " + e.getMessage());
        }
        return service;
    }


    /**
     * All seven keys are required. Any missing or mistyped key throws to the caller, whose catch
     * determines how much of the enclosing object survives.
     */
    private static STAddress mapAddress(JSONObject jsonAddress) throws JSONException {
        STAddress address = new STAddress();
        address.setId(jsonAddress.getInt("id"));
        address.setAlias(jsonAddress.getString("alias"));
        address.setStreet(jsonAddress.getString("street"));
        address.setNumber(jsonAddress.getString("number"));
        address.setCity(jsonAddress.getString("city"));
        address.setLatitude(jsonAddress.getDouble("latitude"));
        address.setLongitude(jsonAddress.getDouble("longitude"));
        return address;
    }

    /**
     * Reads from "user" rather than "object". A failure partway through returns the user filled up
     * to that point, and null comes back only when "user" is missing.
     */
    public static STUser mapUser(JSONObject json) {
        STUser user = null;
        try {
            JSONObject j = json.getJSONObject("user");
            user = new STUser();
            user.setId(j.getInt("id"));
            user.setName(j.getString("name"));
            user.setMail(j.getString("email"));
            user.setSurname(j.getString("surname"));
            user.setPhone(j.getString("phone"));
            // addressList is required; without it the catch skips features and favourite cabs too.
            JSONArray addresses = j.getJSONArray("addressList");
            if (addresses != null) {
                for (int i = 0; i < addresses.length(); i++) {
                    JSONObject jsonAddress = addresses.getJSONObject(i);
                    STAddress address = mapAddress(jsonAddress);
                    user.getAddressList().add(address);
                }
            }
            //parse the list of features
            if (j.has("featureList")) {
                JSONArray featList = j.getJSONArray("featureList");
                if (featList != null) {
                    for (int i = 0; i < featList.length(); i++) {
                        Integer feat = (Integer) featList.get(i);
                        user.getFeatureList().add(feat);
                    }
                }
            }
            //parse the list of favourite cab
            if (j.has("favouriteCabs")) {
                JSONArray cabs = j.getJSONArray("favouriteCabs");
                if (cabs != null) {
                    for (int i = 0; i < cabs.length(); i++) {
                        JSONObject jsonCab = cabs.getJSONObject(i);
                        // mapFavCab returns null on failure, and that null is added to the cab
                        // list as it is.
                        STFavouriteCab cab = mapFavCab(jsonCab);
                        user.getCabList().add(cab);
                    }
                }
            }

        } catch (Exception e) {
            Log.e("CalviRa-User", "mapUser error: " + e.getMessage());
        }
        return user;
    }


    /**
     * Only id and name are required; every other key, including the trip count, is set only when
     * present.
     */
    public static STFavouriteCab mapFavCab(JSONObject jsonCab) {
        STFavouriteCab cab = new STFavouriteCab();
        try {
            cab.setId(jsonCab.getInt("id"));
            cab.setName(jsonCab.getString("name"));
            if (jsonCab.has("surname")) cab.setSurname(jsonCab.getString("surname"));
            if (jsonCab.has("brand")) cab.setBrand(jsonCab.getString("brand"));
            if (jsonCab.has("model")) cab.setModel(jsonCab.getString("model"));
            if (jsonCab.has("license")) cab.setLicense(jsonCab.getString("license"));
            if (jsonCab.has("plate")) cab.setPlate(jsonCab.getString("plate"));
            if (jsonCab.has("phone")) cab.setPhone(jsonCab.getString("phone"));
            if (jsonCab.has("trips")) cab.setTrips(jsonCab.getInt("trips"));
            //parse the list of features
            if (jsonCab.has("featureList")) {
                JSONArray featList = jsonCab.getJSONArray("featureList");
                if (featList != null) {
                    for (int i = 0; i < featList.length(); i++) {
                        Integer feat = (Integer) featList.get(i);
                        cab.getFeatureList().add(feat);
                    }
                }
            }
            return cab;
        } catch (Exception e) {
            Log.e("CalviRa-User", "getJsonCab error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Each element is parsed in its own try, so a bad entry is logged and skipped, and the list
     * can be shorter than the array. An empty array gives an empty list. The array must not be
     * null, because length() is called outside any try.
     */
    public static ArrayList<STCabPosition> mapCabPositions(JSONArray json) {
        ArrayList<STCabPosition> positions = new ArrayList<STCabPosition>();
        for (int i = 0; i < json.length(); i++) {
            try {
                //parse the list of cab positions
                JSONObject jsonPosition = json.getJSONObject(i);
                STCabPosition position = mapCabPosition(jsonPosition);
                positions.add(position);
            } catch (Exception e) {
                Log.e("CalviRa-User", "maping position error: " + e.getMessage());
            }
        }
        return positions;
    }


    /**
     * All four keys are required, and a missing one throws to mapCabPositions, which drops that
     * entry.
     */
    private static STCabPosition mapCabPosition(JSONObject jsonPosition) throws JSONException {
        STCabPosition position = new STCabPosition();
        position.setId(jsonPosition.getInt("id"));
        position.setLatitude(jsonPosition.getDouble("latitude"));
        position.setLongitude(jsonPosition.getDouble("longitude"));
        position.setStatus(jsonPosition.getInt("status"));
        return position;
    }
}
