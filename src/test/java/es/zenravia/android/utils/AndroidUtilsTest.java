/*
 * Runs the Android-dependent helpers under Robolectric at xhdpi, with the platform Geocoder
 * replaced by a shadow. Both CheckFieldsUtils classes are driven by reflection over the same
 * inputs, so their rules must match. DimensionUtils reads the screen density and PhoneUtils reads
 * a shadowed TelephonyManager. GoogleGeocoder's listener calls are recorded across plain,
 * overlapping and failing lookups, and AnnotationView draws onto a recording canvas so its shapes,
 * sizes and paints can be compared.
 */
package es.zenravia.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import es.zenravia.calvira.user.StandIns;
import es.zenravia.calvira.user.view.AnnotationView;

/**
 * The utilities that need Android: both CheckFieldsUtils, DimensionUtils, PhoneUtils,
 * GoogleGeocoder over the platform geocoder, and AnnotationView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidUtilsTest.PlatformGeocoder.class, qualifiers = "xhdpi")
public class AndroidUtilsTest {

	/** The platform geocoder: answers with an address named after the query, none for "Nowhere". */
	@Implements(Geocoder.class)
	public static class PlatformGeocoder {
		/**
		 * Both shadowed lookups funnel here. The query text becomes the feature name, so a test
		 * can tell which lookup produced the address it received.
		 */
		private static List<Address> answer(String query) {
			// An empty answer for this one query drives the fallback test below.
			if (query.equals("Nowhere")) {
				return Collections.emptyList();
			}
			Address a = new Address(Locale.getDefault());
			a.setFeatureName(query);
			a.setThoroughfare("Carrer de Mallorca");
			a.setLatitude(41.4036);
			a.setLongitude(2.1744);
			return Collections.singletonList(a);
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
			// The coordinates are joined as "lat,lon", so 41.4036 and 2.1744 come back as the
			// feature name "41.4036,2.1744".
			return answer(latitude + "," + longitude);
		}

		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
			return answer(locationName);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Calls the named static String method on both checker classes through reflection and requires
	 * every value to get the same verdict. The failure message names the class and value that
	 * disagreed.
	 */
	private static void check(String method, boolean valid, String... values) throws Exception {
		for (Class<?> checker : new Class<?>[] { CheckFieldsUtils.class,
				es.zenravia.calvira.user.utils.CheckFieldsUtils.class }) {
			for (String value : values) {
				assertEquals(checker.getName() + " " + value, valid,
						checker.getMethod(method, String.class).invoke(null, value));
			}
		}
	}

	@Test
	public void bothFieldCheckersAcceptAndRejectTheSameFields() throws Exception {
		check("checkMail", true, "ana@example.com", "a.b-c_d@mail.example.es");
		// Null must return false rather than throw, since an exception from invoke would fail the
		// test.
		check("checkMail", false, "ana@", "ana.example.com", "ana @example.com", "", null);
		// Phone numbers are nine digits, optionally after +34. Eight or ten digits, 34 without the
		// plus, spaces and letters are all rejected.
		check("checkPhoneNumber", true, "611000001", "+34611000001");
		check("checkPhoneNumber", false, "61100000", "6110000011", "+3461100000", "34611000001", "611 000 01",
				"61100000a", null);
		// Account numbers need four dash-separated groups of four digits.
		check("checkAccountNumber", true, "1234-5678-9012-3456");
		check("checkAccountNumber", false, "1234567890123456", "1234-5678-9012-345", "1234-5678-9012-345a", null);
	}

	@Test
	public void dipsBecomeWholePixelsAndPhoneNumbersComeFromTheDevice() {
		// xhdpi has density 2, so 10 dp are 20 px.
		assertEquals(20, DimensionUtils.pixelsAcorddingDimensions(app, 10));
		RuntimeEnvironment.setQualifiers("tvdpi"); // 10 dp at density 1.33 is 13.3 px
		assertEquals(13, DimensionUtils.pixelsAcorddingDimensions(app, 10));

		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("35693803564380");
		shadowOf(phone).setLine1Number("+15551234567");
		// With a +1 line number, the ten-digit form drops the country prefix. With the bare "+1"
		// or no number at all it falls back to the IMEI, and with no device id either it returns
		// null.
		assertEquals("+15551234567", PhoneUtils.getMyPhoneNumber(phone));
		assertEquals("5551234567", PhoneUtils.getMy10DigitPhoneNumber(phone));
		// The 14-digit device id is reported as a 15-digit IMEI ending in 0.
		assertEquals("356938035643800", PhoneUtils.getMyIMEINumber(phone));
		shadowOf(phone).setLine1Number("+1");
		assertEquals("356938035643800", PhoneUtils.getMy10DigitPhoneNumber(phone));
		shadowOf(phone).setLine1Number(null);
		assertEquals("356938035643800", PhoneUtils.getMy10DigitPhoneNumber(phone));
		shadowOf(phone).setDeviceId(null);
		assertNull(PhoneUtils.getMy10DigitPhoneNumber(phone));
	}

	@Test
	public void geocoderAsksThePlatformAndOnlyTheNewestLookupAnswers() throws Exception {
		final List<String> started = new ArrayList<String>();
		final List<Address> found = Collections.synchronizedList(new ArrayList<Address>());
		// Starts are recorded right away. Addresses are delivered from whatever thread answers the
		// lookup, hence the synchronized list.
		GoogleGeocoder geocoder = new GoogleGeocoder(app, new GoogleGeocoder.GoogleGeocoderListener() {
			@Override
			public void startSearching() {
				started.add("started");
			}

			@Override
			public void setLocation(Address address) {
				found.add(address);
			}
		});

		geocoder.lookForAddress(41.4036, 2.1744);
		// startSearching is called before lookForAddress returns; the address arrives later, so
		// the test waits for it.
		assertEquals(1, started.size());
		StandIns.waitFor(() -> found.size() == 1);
		assertEquals("41.4036,2.1744", found.get(0).getFeatureName());
		assertEquals("Carrer de Mallorca", found.get(0).getThoroughfare());

		geocoder.lookForAddress("Sagrada Familia");
		StandIns.waitFor(() -> found.size() == 2);
		assertEquals("Sagrada Familia", found.get(1).getFeatureName());

		// A new lookup cancels the one still running: only the newest reaches the listener.
		geocoder.lookForAddress("Park Guell");
		// Two lookups in a row both report a start, making four. The first is cancelled, so only
		// the later address is delivered, leaving three.
		geocoder.lookForAddress("Camp Nou");
		assertEquals(4, started.size());
		StandIns.waitFor(() -> found.size() == 3);
		assertEquals("Camp Nou", found.get(2).getFeatureName());
		assertEquals(3, found.size());
	}

	@Test
	public void geocoderFallsBackToTheWebAndHandsOnNullWhenNothingAnswers() throws Exception {
		final List<Address> found = Collections.synchronizedList(new ArrayList<Address>());
		GoogleGeocoder geocoder = new GoogleGeocoder(app, new GoogleGeocoder.GoogleGeocoderListener() {
			@Override
			public void startSearching() {
			}

			@Override
			public void setLocation(Address address) {
				found.add(address);
			}
		});
		// the platform finds nothing; the web request reaches this machine, where nothing answers
		geocoder.lookForAddress("Nowhere");
		StandIns.waitFor(() -> found.size() == 1);
		// When neither the platform nor the web finds anything, the listener is still called, with
		// null.
		assertNull(found.get(0));
	}

	/** Keeps what the bubble draws. */
	private static class RecordingCanvas extends Canvas {
		final List<RectF> rects = new ArrayList<RectF>();
		final List<Float> radii = new ArrayList<Float>();
		final List<Paint> paints = new ArrayList<Paint>();
		final List<Path> paths = new ArrayList<Path>();

		@Override
		public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
			// Copied so the recorded box keeps its value even if the view reuses the same RectF;
			// paths are kept as they are.
			rects.add(new RectF(rect));
			radii.add(rx);
			paints.add(paint);
		}

		@Override
		public void drawPath(Path path, Paint paint) {
			paths.add(path);
			paints.add(paint);
		}
	}

	private static RecordingCanvas draw(View view) {
		// Measures and lays out at exactly 200 by 100 px before drawing, so the bubble's sizes are
		// fixed numbers.
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 100);
		RecordingCanvas canvas = new RecordingCanvas();
		view.draw(canvas);
		return canvas;
	}

	@Test
	public void annotationViewDrawsABubbleWithItsArrowInDp() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.background, "#ff336699").build();
		AnnotationView bubble = new AnnotationView(app, attrs);
		RecordingCanvas canvas = draw(bubble);
		// xhdpi: 15 dp are 30 px, so the box stops 30 px above the bottom with 30 px corners.
		assertEquals(2, canvas.rects.size());
		// The box and the arrow are each drawn twice, once with the fill paint and once with the
		// border paint, giving two rects, two paths and four paints.
		assertEquals(new RectF(0, 0, 200, 70), canvas.rects.get(0));
		assertEquals(30f, canvas.radii.get(0), 0);
		assertEquals(2, canvas.paths.size());
		RectF arrow = new RectF();
		canvas.paths.get(0).computeBounds(arrow, true);
		// The arrow is 60 px wide, centred on the 200 px width, and fills the 30 px below the box.
		assertEquals(new RectF(70, 70, 130, 100), arrow);
		Paint fill = canvas.paints.get(0);
		Paint border = canvas.paints.get(1);
		assertEquals(0xff336699, fill.getColor());
		// The fill takes the background attribute; the border is a translucent grey 3 px wide.
		assertEquals(Color.argb(225, 75, 75, 75), border.getColor());
		assertEquals(3f, border.getStrokeWidth(), 0);
		assertEquals(fill, canvas.paints.get(2));
		assertEquals(border, canvas.paints.get(3));

		bubble.setBorderRadius(10);
		bubble.setBorderWidth(0);
		canvas = draw(bubble);
		// setBorderRadius takes dp as well: 10 dp at xhdpi are 20 px.
		assertEquals(20f, canvas.radii.get(0), 0);
		// A zero border width leaves the border paint fully transparent.
		assertEquals(0, Color.alpha(canvas.paints.get(1).getColor()));

		canvas = draw(new AnnotationView(app));
		// Without a background attribute the fill is white, whether the view is built with the
		// one-argument constructor or with a null attribute set.
		assertEquals(Color.WHITE, canvas.paints.get(0).getColor());
		// built in code with no attributes: the default paints too
		canvas = draw(new AnnotationView(app, null));
		assertEquals(Color.WHITE, canvas.paints.get(0).getColor());
	}
}
