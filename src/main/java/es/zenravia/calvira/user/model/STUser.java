/*
 * Holds a user's server id, contact data and password, together with feature ids, saved addresses
 * and favourite cabs. Through getObjectName and toJson it maps the profile to JSON. The lists
 * start empty and are replaced wholesale by their setters. isCabFavourite and incTripsCab search
 * cabList by cab id. getAddressList sorts the stored list in place on every call, so callers see
 * it in STAddress's natural order.
 */
package es.zenravia.calvira.user.model;

import android.util.Log;

import es.zenravia.android.utils.ifaces.MappableObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User Struct definition
 *
 */
public class STUser implements Serializable, MappableObject {

	private static final long serialVersionUID = 8191878759126884163L;

	private String tag = "STUser";
	
	private int idServer = 0;	
	private String phone;
	private String email = "";
	private String password = "";
	
	//Extended profile
	private String name = "";
	private String surname = "";
	
	//Features list
	private ArrayList<Integer> featureList = new ArrayList<Integer>();
	
	//Addresses List
	private ArrayList<STAddress> addressList = new ArrayList<STAddress>();
	
	//Favourite cabs
	private ArrayList<STFavouriteCab> cabList = new ArrayList<STFavouriteCab>();
	
	public class AddressList extends ArrayList<STAddress> implements Serializable
	{
		private static final long serialVersionUID = -4567633810395279496L;
		
	}
	
	public STUser()
	{
	}
	
	public STUser(String name, String surname, String mail, String mobile)
	{
		this.name = name;
		this.surname = surname;
		this.email = mail;
		this.phone = mobile;
	}
	
	/**
	 * Copies id, phone, mail, password and the address entries into a new list, but the STAddress
	 * objects themselves are shared. Name, surname, features and favourite cabs are not copied,
	 * and each loop step calls getAddressList, which also sorts the source user's list.
	 */
	public STUser(STUser user)
	{
		this.idServer = user.getId();
		this.phone = user.getPhone();
		this.email = user.getMail();
		this.password = user.getPassword();
		for(int i=0; i<user.getAddressList().size(); i++)
		{
			this.addressList.add(user.getAddressList().get(i));
		}
	}
	
	public int getId() {
		return idServer;
	}


	public void setId(int idServer) {
		this.idServer = idServer;
	}

	public String getPhone() {
		return phone;
	}


	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMail() {
		return email;
	}
	
	public void setMail(String email) {
		this.email = email;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getSurname() {
		return surname;
	}


	public void setSurname(String surname) {
		this.surname = surname;
	}


	public String getPassword() {
		return password;
	}


	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Collections.sort needs STAddress to be Comparable and reorders the field itself, so the
	 * returned list is the live, sorted list rather than a copy.
	 */
	public ArrayList<STAddress> getAddressList() {
		
		//Sort addressList
		Collections.sort(this.addressList);
		return addressList;
	}

	public void setAddressList(ArrayList<STAddress> addressList) {
		this.addressList = addressList;
	}
	
	public void setCabList(ArrayList<STFavouriteCab> cabs)
	{
		this.cabList = cabs;
	}
	
	public ArrayList<STFavouriteCab> getCabList()
	{
		return this.cabList;
	}
	
	public void setFeatureList(ArrayList<Integer> features)
	{
		this.featureList = features;
	}
	
	public ArrayList<Integer> getFeatureList()
	{
		return this.featureList;
	}
	
	/**
	 * The lists are emptied in place rather than replaced, so lists obtained earlier from the
	 * getters also become empty. name and surname are kept, and phone becomes an empty string.
	 */
	public void clear()
	{
		this.idServer = 0;
		this.phone = "";
		this.email = "";
		this.password = "";
		if(this.addressList!=null)
			this.addressList.clear();
		if(this.cabList!=null)
			this.cabList.clear();
		if(this.featureList!=null)
			this.featureList.clear();
	}
	
	@Override
	public String getObjectName() {
		return "user";
	}	

	/**
	 * password, addresses and favourite cabs are not serialized; a null featureList throws
	 * NullPointerException, which is not caught here.
	 */
	@Override
	public JSONObject toJson()
	{
		
		JSONObject dato = new JSONObject();
		try {
			dato.put("id", this.idServer);
			dato.put("name", this.name);
			dato.put("surname", this.surname);
			dato.put("email", this.email);
			dato.put("phone", this.phone);
			JSONArray featureList = new JSONArray();
			for(Integer feat: this.getFeatureList())
			{
				featureList.put(feat);
			}
			dato.put("featureList", featureList);
			
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(tag, "getJsonData: STUser --> " + e.getMessage());
			return null;
		}
		return dato;
	}
	
	public boolean isCabFavourite(int cabId)
	{
		boolean res=false;
		for(STFavouriteCab cab: this.cabList)
		{
			if(cab.getId()==cabId)
			{
				res=true;
				break;
			}
		}
		return res;
	}

	/**
	 * Every entry with a matching id is incremented, so duplicate ids each gain a trip, while an
	 * id not in the list changes nothing.
	 */
	public void incTripsCab(int cabId) 
	{
		for(STFavouriteCab cab: this.cabList)
		{
			if(cab.getId()==cabId)
			{
				cab.setTrips(cab.getTrips()+1);
			}
		}
		
	}
}
