/*
 * Holds one cab service request: the user, origin and optional destination addresses, comments,
 * requested feature ids, radius and places. It also carries the request's state, pending flag and
 * cancel cause. Through the MappableObject methods getObjectName and toJson it serializes the
 * request part to a JSONObject. Callers fill it through the setters before calling toJson, and
 * clear resets the request fields so the instance can be reused.
 */
package es.zenravia.calvira.user.model;

import android.util.Log;

import es.zenravia.android.utils.ifaces.MappableObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STServiceInfo implements Serializable, MappableObject {
	private static final long serialVersionUID = 5775218687288474548L;
	//Service info
	private int id;
	
	//User Info
	private int userId;
	private String userPhone;
	
	private int state = 0;
	private boolean pending = false;
	
	private int cancelCause;
	
	//Addresses
	private STAddress origin;
	private STAddress destination;
	private String comments;
	
	//Cab info
	private ArrayList<Integer> featureList;
	private int maxRadio;
	private int places;
	
	public void setComments(String comments)
	{
		this.comments = comments;
	}
	
	public String getComments()
	{
		return this.comments;
	}
	
	public String getUserPhone() {
		return userPhone;
	}
	public void setUserPhone(String userMobile) {
		this.userPhone = userMobile;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public void setFeatureList(ArrayList<Integer> features)
	{
		this.featureList = features;
	}
	
	public ArrayList<Integer> getFeatureList()
	{
		return this.featureList;
	}
	
	public int getMaxRadio() {
		return maxRadio;
	}
	public void setMaxRadio(int maxRadio) {
		this.maxRadio = maxRadio;
	}
	public void setPlaces(int places)
	{
		this.places = places;
	}
	
	public int getPlaces()
	{
		return this.places;
	}
	
	/**
	 * state, pending and cancelCause are left unchanged, so a reused instance keeps them until
	 * they are set again.
	 */
	public void clear()
	{
		this.id = 0;
		this.userId = 0;
		this.comments = null;
		this.userPhone = null;
		this.origin = null;
		this.destination = null;
		this.featureList = null;
		this.maxRadio = 0;
		this.places = 0;
		
		
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setOrigin(STAddress origin)
	{
		this.origin = origin;
	}
	
	public STAddress getOrigin()
	{
		return origin;
	}
	
	public void setDestination(STAddress dest)
	{
		this.destination = dest;
	}
	
	public STAddress getDestination()
	{
		return this.destination;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public boolean isPending() {
		return pending;
	}
	
	@Override
	public String getObjectName() {
		return "service";
	}
	

	/**
	 * origin, comments and featureList must be non-null, because a null in any of them throws
	 * NullPointerException, which the JSONException handler does not catch. A JSONException
	 * instead makes the method return null.
	 */
	@Override
	public JSONObject toJson()
	{
		
		JSONObject dato = new JSONObject();
		try {
			
			// Origin is always written; destination is written only when it has been set.
			dato.put("origin", this.getOrigin().getJsonData());
			if(this.getDestination()!=null)
				dato.put("destination", this.getDestination().getJsonData());
			

			try{
				// The comment is encoded with the platform default charset and decoded as UTF-8;
				// an unsupported encoding only logs and leaves the comments key out.
				byte[] commentBytes = this.getComments().getBytes();
				dato.put("comments", new String(commentBytes,"UTF8"));
			}catch(UnsupportedEncodingException e){
				Log.e("CalviRa-User", "getJsonData: STServiceInfo --> " + this.getComments() + " " + e.getMessage());
			}
			dato.put("id", this.getId());
			dato.put("userId", this.getUserId());
			dato.put("userPhone", this.getUserPhone());
			dato.put("maxRadio", this.getMaxRadio());
			dato.put("places", this.getPlaces());
			// pending is sent as the string "true" or "false" rather than a JSON boolean, and
			// state and cancelCause are not included at all.
			dato.put("pending", Boolean.toString(this.isPending()));
			JSONArray featureList = new JSONArray();
			for(int i=0; i<this.getFeatureList().size(); i++)
			{
				featureList.put(this.getFeatureList().get(i));
			}
			dato.put("featureList", featureList);
			
			
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("CalviRa-User", "getJsonData: STServiceInfo --> " + e.getMessage());
			return null;
		}
		return dato;
	}

	public void setCancelCause(int cause) {
		this.cancelCause = cause;
	}
	
	public int getCancelCause()
	{
		return this.cancelCause;
	}
}
