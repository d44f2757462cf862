/*
 * Holds a cab and its driver as plain fields filled through setters, plus the cab's feature codes
 * and its last known Location.
 */
package es.zenravia.calvira.user.model;

import android.location.Location;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Cab and driver data from the server. The feature list is never null. The location is the last
 * position received for the cab; it is not serialized.
 */
public class STCabInfo implements Serializable {

	/**
	 * Fixed version id; changing it stops previously serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 4437917345861740952L;

	private int id;
	private String name;
	private String surname;
	private String brand;
	private String model;
	private String license;
	private String plate;
	private String phone;

	/**
	 * There is no setter for this list. Callers change the features through the list
	 * getFeatureList returns, which is this object's own list.
	 */
	private ArrayList<Integer> featureList = new ArrayList<Integer>();

	/**
	 * Because the field is transient, the location is null after the object is serialized and read
	 * back, so callers must set it again.
	 */
	private transient Location location;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getPlate() {
		return plate;
	}

	public void setPlate(String plate) {
		this.plate = plate;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public ArrayList<Integer> getFeatureList() {
		return featureList;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}
