package es.zenravia.calvira.user;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The platform geocoder's answers for the tests (the host's part). Robolectric's ShadowGeocoder
 * keeps its answers per Geocoder instance and GoogleGeocoder makes a new one per lookup, so this
 * shadow answers from static data: a name gives its place; a point gives the place there, or else
 * "Carrer de Balmes 100" at that point. Point lookups always answer, so GoogleGeocoder never falls
 * back to the web service.
 */
@Implements(Geocoder.class)
public class GeocoderAnswers {

	private static final Map<String, Address> PLACES = new LinkedHashMap<String, Address>();

	public static void place(String name, String street, String number, double latitude, double longitude) {
		PLACES.put(name, address(street, number, latitude, longitude));
	}

	private static Address address(String street, String number, double latitude, double longitude) {
		Address address = new Address(Locale.getDefault());
		address.setThoroughfare(street);
		address.setSubThoroughfare(number);
		address.setLocality("Barcelona");
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		return address;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> answer = new ArrayList<Address>();
		for (Address place : PLACES.values()) {
			if (place.getLatitude() == latitude && place.getLongitude() == longitude) {
				answer.add(place);
				return answer;
			}
		}
		answer.add(address("Carrer de Balmes", "100", latitude, longitude));
		return answer;
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		List<Address> answer = new ArrayList<Address>();
		if (PLACES.containsKey(locationName)) {
			answer.add(PLACES.get(locationName));
		}
		return answer;
	}

	@Resetter
	public static void reset() {
		PLACES.clear();
	}
}
