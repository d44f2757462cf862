/*
 * Plain mutable record of one cab's state, read and written only through getters and setters, with
 * no validation or synchronization.
 */
package es.calvira.server.model;

import es.calvira.taxi.TaxiConstants;

import java.util.ArrayList;

/**
 * lastTimeMillis starts at creation time and status starts at TAXI_FREE.
 */
public class STCab {
	private int id;
	private int areaId;
	private int currentServiceId;
	private String currentIMEI;
	private int places;
	private int status;
	private int activeDeviceId;
	private long lastTimeMillis;
	/**
	 * Starts as an empty list, but setFeatureList can replace it with any list, including null,
	 * after which addFeature throws.
	 */
	private ArrayList<Integer> featureList;


	public STCab() {
		// Set at construction only; afterwards it changes only through setLastTimeMillis.
		lastTimeMillis = System.currentTimeMillis();
		featureList = new ArrayList<Integer>();
		status = TaxiConstants.TAXI_FREE;
	}

	public void setCurrentIMEI(String currentIMEI) {
		this.currentIMEI = currentIMEI;
	}

	public String getCurrentIMEI() {
		return currentIMEI;
	}
	public void setPlaces(int places) {
		this.places = places;
	}
	public int getPlaces() {
		return places;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public long getLastTimeMillis() {
		return lastTimeMillis;
	}
	public void setLastTimeMillis(long time) {
		this.lastTimeMillis = time;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}
	public int getAreaId() {
		return areaId;
	}
	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}
	/**
	 * Keeps the caller's list itself, so later changes by either side are shared and addFeature
	 * writes into it.
	 */
	public void setFeatureList(ArrayList<Integer> featureList) {
		this.featureList = featureList;
	}
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Integer> getFeatureList() {
		return featureList;
	}
	/**
	 * Duplicates are accepted and insertion order is kept.
	 */
	public void addFeature(Integer feature){
		featureList.add(feature);
	}
	public void setCurrentServiceId(int currentServiceId) {
		this.currentServiceId = currentServiceId;
	}
	public int getCurrentServiceId() {
		return currentServiceId;
	}
}
