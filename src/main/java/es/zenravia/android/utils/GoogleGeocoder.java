/*
 * Resolves either free text or a latitude/longitude pair into one Address on a background
 * AsyncTask, and reports the start and the result to a listener. Each lookup first asks the
 * platform Geocoder for one match. If that finds nothing or throws IOException, it falls back to
 * an HTTP request to a JSON geocoding service and maps the first result. Starting a new lookup
 * cancels the task in flight, and the listener receives null when no address is found.
 */
package es.zenravia.android.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGeocoder {

	public static final String TAG = "GoogleGeocoder";
	/**
	 * Read in the task's main-thread callbacks, so setListener also redirects the result of a
	 * lookup already running.
	 */
	private GoogleGeocoderListener listener;
	private boolean fetchingAddress=false;
	/**
	 * The most recently started task, kept so the next lookup can cancel it.
	 */
	private GetAddressPositionTask currentTask;
	private Context context;

	
	/**
	 * startSearching is called before the background work begins, and setLocation receives the
	 * found Address or null.
	 */
	public interface GoogleGeocoderListener{
		void startSearching();
		void setLocation(Address adres);
	}

	public GoogleGeocoder(Context c, GoogleGeocoderListener l){
		this.context = c;	
		this.listener=l;
	}

	public void setListener(GoogleGeocoderListener listener) {
		this.listener = listener;
	}
	public void lookForAddress (String query){
		// A cancelled AsyncTask does not run onPostExecute, so a superseded lookup never reaches
		// the listener.
		if (currentTask!=null)
			currentTask.cancel(true);
		currentTask = new GetAddressPositionTask();
		currentTask.execute(query);
	}
	public void lookForAddress(Double latitude,Double longitude){
		if (currentTask!=null)
			currentTask.cancel(true);
		currentTask = new GetAddressPositionTask();
		// The coordinates are passed as two Double varargs, and doInBackground tells the two forms
		// apart by whether the first argument is a String.
		currentTask.execute(latitude,longitude);
	}

	private class GetAddressPositionTask extends AsyncTask<Object, Integer, Address> {

		protected void onPreExecute() {
			fetchingAddress = true;
			if (listener != null)
				listener.startSearching();
			super.onPreExecute();
		}

		@Override
		protected Address doInBackground(Object... params) {		
			Object firstparam = params[0];
			Address ret = null;
			// Built on each run, so the geocoder is never null and the null checks below always
			// pass; the HTTP fallback runs only after an empty platform result or an IOException.
			Geocoder geocoder = new Geocoder(context);
			if (firstparam instanceof String) {
				ret = geocode(firstparam, geocoder); //natural language address 
			} else {
				// Any non-String first argument is cast to Double, so callers must pass latitude
				// and then longitude.
				Double latitude = (Double)params[0];
				Double longitude = (Double)params[1];
				ret = reverseGeocode(latitude, longitude, geocoder);
			}
			return ret;
		}

		/**
		 * Looks up the address of the given coordinates using either the native Geocoder or HTTP GET.
		 */
		private Address reverseGeocode(Double latitude, Double longitude,
				Geocoder geocoder) {
			Address ret;
			if (geocoder != null) {
				try {
					// Asks for at most one result; a null or empty list falls through to HTTP.
					List<Address> addresses = geocoder.getFromLocation(
							latitude.doubleValue(), longitude.doubleValue(), 1);

					if ((addresses != null) && (!addresses.isEmpty())) {
						return addresses.get(0);
					}

				} catch (IOException e) {
					Log.e(TAG, "geocoder failed, moving on to HTTP");
				}
			}

			HttpGet httpGet = new HttpGet("https://maps.google.com/maps/api/geocode/json?"
					+ "latlng="	+ latitude + ","+ longitude	+ "&sensor=true");
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			params.setBooleanParameter("http.protocol.expect-continue", false);
			HttpClient client = new DefaultHttpClient(params);
			HttpResponse response;
			// http response body as a string.
			String responseStr = ""; 
			// Network failures are swallowed and leave responseStr empty, which the JSON parse
			// below rejects, so the method returns null.
			try {
				response = client.execute(httpGet);
				HttpEntity entity = response.getEntity();
				responseStr = EntityUtils.toString(entity, HTTP.UTF_8);
			} catch (ClientProtocolException e) { /* ignore exception ad continue */
			} catch (IOException e) { /* ignore exception ad continue */ }

			// http response to JSON
			JSONObject js = new JSONObject();
			try {
				js = new JSONObject(responseStr);			
				// Any status other than OK gives null, and a missing status key throws
				// JSONException, which is caught below.
				if (js.getString("status").equals("OK")) {
					ret = mapAddress(js); 
				}else{
					ret = null; 
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
				ret = null; 
			}

			return ret;
		}

		/**
		 * Builds an Address from the first result of a geocoding JSON response.
		 */
		private Address mapAddress(JSONObject js) throws JSONException {			
			// Only the first result is used; an empty results array throws JSONException, which
			// both callers turn into null.
			JSONObject results = js.getJSONArray("results").getJSONObject(0);			
			JSONObject coordinates = (results.getJSONObject("geometry")).getJSONObject("location");
			// The service's numeric lat and lng are fetched as strings and then parsed back into
			// doubles.
			String lat= coordinates.getString("lat");
			String lng= coordinates.getString("lng");

			Address result = new Address(Locale.getDefault());		
			result.setLatitude(Double.valueOf(lat));
			result.setLongitude(Double.valueOf(lng));

			// mapping of the address components
			JSONArray addressComp = results.getJSONArray("address_components");
			for (int i=0; i < addressComp.length(); i++) {
				JSONObject obj = addressComp.getJSONObject(i);
				JSONArray types = obj.getJSONArray("types");
				String type = types.getString(0); // first type
				String long_name = obj.getString("long_name");
				// Only the first type of each component is matched, four kinds fill the
				// thoroughfare, and a later component overwrites an earlier one of the same kind.
				if (type.equals("route") || type.equals("bus_station") || type.equals("establishment") || type.equals("transit_station") ) {
					result.setThoroughfare(long_name);
				} else if (type.equals("country")) {
					result.setCountryName(long_name);
				} else if (type.equals("postal_code")) {
					result.setPostalCode(long_name);
				} else if (type.equals("locality")) {
					result.setLocality(long_name); 
				} else if (type.equals("street_number")) {
					result.setSubThoroughfare(long_name);
				}
			}
			return result;
		}

		/**
		 * Looks up the address matching the given text using either the native Geocoder or HTTP GET.
		 */
		private Address geocode(Object firstparam, Geocoder geocoder) {
			Address ret;
			String lookupString = (String)firstparam;
			// Uri.encode escapes spaces and reserved characters for the query string, while the
			// platform Geocoder gets the raw text.
			String lookupStringUriencoded = Uri.encode(lookupString);

			if (geocoder != null) {
				try {
					List<Address> addresses = geocoder.getFromLocationName(
							lookupString, 1);

					if ((addresses != null) && (!addresses.isEmpty())) {
						return addresses.get(0);
					}

				} catch (IOException e) {
					Log.e(TAG, "geocoder failed, moving on to HTTP");
				}
			}

			HttpGet httpGet = new HttpGet("https://maps.google.com/maps/api/geocode/json?" + "address=" + lookupStringUriencoded + "&sensor=true" );
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			params.setBooleanParameter("http.protocol.expect-continue", false);
			HttpClient client = new DefaultHttpClient(params);
			HttpResponse response;
			// http response body as a string.

			String responseStr = "";
			try {
				response = client.execute(httpGet);
				HttpEntity entity = response.getEntity();
				responseStr = EntityUtils.toString(entity, HTTP.UTF_8);

			} catch (ClientProtocolException e) { /* ignore exception ad continue */			
			} catch (IOException e) { /* ignore exception ad continue */	}

			// http response to JSON
			JSONObject js = new JSONObject();

			try {
				js = new JSONObject(responseStr);				
				if (js.getString("status").equals("OK")) {			
					ret = mapAddress(js); 
				}else{
					ret = null; 
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
				ret = null; 
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Address result) {
			// Runs on the main thread only for a completed, uncancelled task, and result is null
			// when neither lookup produced an address.
			fetchingAddress = false;
			super.onPostExecute(result);
			if (listener!=null)
				listener.setLocation(result);
		}
	}
}
