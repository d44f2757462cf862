/*
 * Favourite-cab record made of an STCabInfo plus a trip counter; the copying constructor takes
 * brand, id, license, model, name, surname and plate from a cab and starts trips at 1.
 */
package es.zenravia.calvira.user.model;

public class STFavouriteCab extends STCabInfo {

	private int trips = 1;
	
	public STFavouriteCab(){}
	
	public STFavouriteCab(STCabInfo cab)
	{
		this.setBrand(cab.getBrand());
		this.setId(cab.getId());
		this.setLicense(cab.getLicense());
		this.setModel(cab.getModel());
		this.setName(cab.getName());
		this.setSurname(cab.getSurname());
		this.setPlate(cab.getPlate());
		this.setTrips(1);
	}
	
	public void setTrips(int trips)
	{
		this.trips = trips;
	}
	
	public int getTrips()
	{
		return this.trips;
	}
}
