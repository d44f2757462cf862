/*
 * Mutable model of one service request, holding the assigned fleet and taxi, position, search
 * radius, timing, and discarded and feature lists. setStatus is where the logic lives: it may
 * replace SERVICE_UNAVAILABLE by SERVICE_PENDING, then synchronously notifies an optional
 * listener. That check reads isPending and getCreationTime, so setPending and setCreationTime must
 * come before the setStatus call they should influence. createSampleService builds a fixed example
 * request.
 */
package es.calvira.server.model;

import es.calvira.ifaces.events.STServiceListener;
import es.calvira.taxi.TaxiConstants;

import java.util.ArrayList;

public class STService {


	private int id;
	private int userId;
	private int clientId;
	/**
	 * Boxed, so it stays null until setAssignedFleetId is called.
	 */
	private Integer assignedFleetId;
	/**
	 * Stays -1 until setAssignedTaxi is called.
	 */
	private int assignedTaxi = -1;
	private STPosition position;
	private int places;
	private int status;
	private int cancelCause;
	/**
	 * Defaults to TaxiConstants.MAX_RADIO; createSampleService overrides it with 5000.
	 */
	private int maxRadio = TaxiConstants.MAX_RADIO;
	private long lastStatusTime;
	/**
	 * Feeds the five-minute window in setStatus: created at T, a pending service set unavailable
	 * at T+120000 gives 120000 < 300000, so SERVICE_PENDING; at T+300000 the test fails and
	 * SERVICE_UNAVAILABLE is stored. Left at zero, the elapsed time is the whole epoch time, so
	 * the remap never applies.
	 */
	private long creationTime;
	private boolean destination = false;
	private boolean pending = false;

	/**
	 * Starts empty; the getter returns the live list, so additions through it change this service.
	 */
	private ArrayList<Integer> discardedList = new ArrayList<Integer>();
	private ArrayList<Integer> featureList;
	/**
	 * Optional; while null, setStatus stores the status without notifying anyone.
	 */
	private STServiceListener serviceListener;

	public STService() {
		// Assigned directly rather than through setStatus, so construction never triggers the
		// remap or a notification.
		status = TaxiConstants.SERVICE_NEW;
		featureList = new ArrayList<>();
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setServiceListener(STServiceListener serviceListener) {
		this.serviceListener = serviceListener;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setPlaces(int places) {
		this.places = places;
	}
	public int getPlaces() {
		return places;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public void setCancelCause(int cancelCause) {
		this.cancelCause = cancelCause;
	}
	public int getCancelCause() {
		return cancelCause;
	}
	public void setClientId(int clientId) {
		this.clientId = clientId;
	}
	public int getClientId() {
		return clientId;
	}
	public int getStatus() {
		return status;
	}
	/**
	 * The listener sees the stored value, so SERVICE_PENDING when the remap applies.
	 */
	public void setStatus(int status) {
		// a pending service set to SERVICE_UNAVAILABLE within five minutes of its creation gets SERVICE_PENDING instead
		this.status = (status == TaxiConstants.SERVICE_UNAVAILABLE &&
				isPending() &&
				(System.currentTimeMillis() - getCreationTime() < 300000L)) ?
		          TaxiConstants.SERVICE_PENDING : status;

		// No comparison with the previous status is made, so setting the same value again still
		// notifies.
		if (serviceListener != null)
		    serviceListener.statusChanged(this);
	    }
	public Integer getAssignedFleetId() {
		return assignedFleetId;
	}
	public void setAssignedFleetId(Integer assignedFleetId) {
		this.assignedFleetId = assignedFleetId;
	}
	public ArrayList<Integer> getDiscardedList() {
		return discardedList;
	}
	/**
	 * Keeps the given list itself, not a copy.
	 */
	public void setDiscardedList(ArrayList<Integer> discardList) {
		this.discardedList = discardList;
	}
	public int getAssignedTaxi() {
		return assignedTaxi;
	}
	public void setAssignedTaxi(int assignedTaxi) {
		this.assignedTaxi = assignedTaxi;
	}
	public STPosition getPosition() {
		return position;
	}
	public void setPosition(STPosition position) {
		this.position = position;
	}
	public void setFeatureList(ArrayList<Integer> featureList) {
		this.featureList = featureList;
	}
	public ArrayList<Integer> getFeatureList() {
		return featureList;
	}
	public int getMaxRadio() {
		return maxRadio;
	}
	public void setMaxRadio(int range) {
		this.maxRadio = range;
	}
	public void setLastStatusTime(long lastStatusTime) {
		this.lastStatusTime = lastStatusTime;
	}
	public long getLastStatusTime() {
		return lastStatusTime;
	}


	/**
	 * The listener is not set yet, so setStatus(SERVICE_NEW) notifies no one. creationTime is set before
	 * status so the remap check reads a real time.
	 */
	public static STService createSampleService(boolean destination){
		STService service = new STService();
		// Replaces the constructor's empty list with a new empty one.
		service.setFeatureList(new ArrayList<Integer>());
		service.setMaxRadio(5000);
		service.setPlaces(3);
		service.setCreationTime(System.currentTimeMillis());
		service.setStatus(TaxiConstants.SERVICE_NEW);
		service.setUserId(92);
		service.setLastStatusTime(System.currentTimeMillis());
		STPosition pos = new STPosition();
		pos.setLatitude(41.3603186600);
		pos.setLongitude(2.14782714840);
		service.setPosition(pos);
		// Written to the field directly because destination has no setter.
		service.destination = destination;
		return service;

	}

	public boolean hasDestination() {
		return destination;
	}

	/**
	 * Only affects later setStatus calls; an already stored status is not re-evaluated.
	 */
	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public boolean isPending() {
		return pending;
	}



}
