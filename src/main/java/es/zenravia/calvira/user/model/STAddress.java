package es.zenravia.calvira.user.model;

import android.location.Address;
import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Address struct definition. Text fields start as "" so the screens, the JSON and the local
 * store never get null. The natural order is by alias, ignoring case.
 */
public class STAddress implements Serializable, Comparable<STAddress> {

	private static final long serialVersionUID = -2370474711945512380L;

	private int id = 0;
	private String alias = "";
	private String street = "";
	private String number = "";
	private String city = "";
	private double latitude;
	private double longitude;

	public STAddress() {
	}

	/**
	 * Copies every field, id and alias included.
	 */
	public STAddress(STAddress address) {
		this.id = address.getId();
		this.alias = address.getAlias();
		this.street = address.getStreet();
		this.number = address.getNumber();
		this.city = address.getCity();
		this.latitude = address.getLatitude();
		this.longitude = address.getLongitude();
	}

	/**
	 * Fills street, number, city and coordinates from a geocoded address. A part the geocoder did
	 * not give becomes "". Id and alias are kept.
	 */
	public void setAddress(Address address) {
		this.street = address.getThoroughfare() != null ? address.getThoroughfare() : "";
		this.number = address.getSubThoroughfare() != null ? address.getSubThoroughfare() : "";
		this.city = address.getLocality() != null ? address.getLocality() : "";
		this.latitude = address.getLatitude();
		this.longitude = address.getLongitude();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * The keys the server and MapperManager use: id, alias, street, number, city, latitude and
	 * longitude. Returns null on JSONException.
	 */
	public JSONObject getJsonData() {
		JSONObject dato = new JSONObject();
		try {
			dato.put("id", this.id);
			dato.put("alias", this.alias);
			dato.put("street", this.street);
			dato.put("number", this.number);
			dato.put("city", this.city);
			dato.put("latitude", this.latitude);
			dato.put("longitude", this.longitude);
		} catch (JSONException e) {
			Log.e("CalviRa-User", "getJsonData: STAddress --> " + e.getMessage());
			return null;
		}
		return dato;
	}

	/**
	 * Orders by alias, ignoring case.
	 */
	@Override
	public int compareTo(STAddress another) {
		return this.alias.compareToIgnoreCase(another.getAlias());
	}

	/**
	 * The text the screens show: "street number, city", leaving out empty parts, e.g.
	 * "Gran Via 12, Madrid".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (street != null) {
			sb.append(street);
		}
		if (number != null && number.length() > 0) {
			sb.append(" ").append(number);
		}
		if (city != null && city.length() > 0) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(city);
		}
		return sb.toString();
	}
}
