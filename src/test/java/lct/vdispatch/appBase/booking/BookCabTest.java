/*
 * Tests booking on the main screen's map fragment. Places are picked through the place picker or a
 * map tap, the fare is estimated per vehicle type, and the booking is handed to the trip review
 * screen. The geocoder shadow returns whatever addresses a test puts in its static list. The
 * fragment's private map and marker fields are read by reflection to count markers and check their
 * icons. The activity and fragment are re-read after recreation, because the old instances are
 * destroyed.
 */
package lct.vdispatch.appBase.booking;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lct.vdispatch.appBase.CompanyConfig;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.leftMenu.LeftMenuActivity;
import lct.vdispatch.appBase.activities.submitTrip.SubmitTripActivity;
import lct.vdispatch.appBase.models.BookCabSessionData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Booking on the main screen's map. */
@RunWith(RobolectricTestRunner.class)
public class BookCabTest extends BookingTestBase {
	/** The device's geocoder (registered in robolectric.properties): answers every lookup with the addresses a test gives. */
	@Implements(Geocoder.class)
	public static class FixedGeocoder {
		/**
		 * This list is shared by every test in the run, so a test clears it before filling it.
		 */
		static final List<Address> results = new ArrayList<>();

		@Implementation
		protected static boolean isPresent() { return true; }

		/**
		 * The coordinates and limit are ignored, and the same list object is returned each time.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) { return results; }
	}

	/**
	 * Kept so a test can recreate the activity; screen and book are refreshed from it by
	 * showScreen.
	 */
	private ActivityController<LeftMenuActivity> controller;
	private LeftMenuActivity screen;
	private Fragment book;

	private void openMainScreen(String phone) throws Exception {
		signIn("Booker", phone);
		locateDevice();
		controller = Robolectric.buildActivity(LeftMenuActivity.class).setup();
		showScreen();
	}

	/**
	 * Finds the booking fragment in the content frame, then idles half a second so it can finish
	 * setting up.
	 */
	private void showScreen() {
		screen = controller.get();
		book = screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		idleFor(500);
	}

	private TextView text(int id) {
		return (TextView) book.getView().findViewById(id);
	}

	/**
	 * The fragment's map and the map's marker list are private, so they are read by field name;
	 * renaming either field breaks these helpers.
	 */
	private GoogleMap map() {
		return ReflectionHelpers.getField(book, "mGoogleMap");
	}

	private List<?> markers() {
		return ReflectionHelpers.getField(map(), "markers");
	}

	private String fare() {
		return text(R.id.tvEstimateFare).getText().toString();
	}

	@Test
	public void booksFromPickerAndMapTap() throws Exception {
		openMainScreen("6035550301");
		waitFor(() -> markers().size() == 3, 5000); // the three sedans nearby, from app update
		// The icon object holds the resource id it was made from, which is compared here with the
		// vehicle icon.
		Object car = ReflectionHelpers.getField(markers().get(0), "icon");
		assertEquals(R.drawable.location_icon, (int) ReflectionHelpers.getField(car, "resId"));

		text(R.id.tvFromText).performClick();
		// The picker fills the pickup label with the place name and address joined by a comma.
		pickPlace(screen, "Laconia City Hall", "45 Beacon St E, Laconia, NH", 43.5283, -71.4699);
		assertEquals("Laconia City Hall, 45 Beacon St E, Laconia, NH", text(R.id.tvFromText).getText().toString());

		Address a = new Address(Locale.US);
		a.setAddressLine(0, "Gilford Village, Gilford, NH");
		a.setLatitude(43.5476);
		a.setLongitude(-71.4067);
		FixedGeocoder.results.clear();
		FixedGeocoder.results.add(a);
		// Tapping the map looks up the point through the geocoder shadow and shows the first
		// address in the set-address box, whose button then makes it the drop-off.
		map().performMapClick(new LatLng(43.5476, -71.4067));
		waitFor(() -> text(R.id.btnSetToAddress).getVisibility() == View.VISIBLE, 5000);
		assertEquals("Gilford Village, Gilford, NH", text(R.id.tvSetAddressValue).getText().toString());
		text(R.id.btnSetToAddress).performClick();
		assertEquals("Gilford Village, Gilford, NH", text(R.id.tvToText).getText().toString());

		// Once both ends are set, the fare is estimated; choosing the second vehicle type must
		// change it, and the review screen then receives SUV as the type.
		waitFor(() -> fare().startsWith("Estimate Fare: $"), 5000);
		String sedan = fare();
		RecyclerView types = (RecyclerView) book.getView().findViewById(R.id.vehicleTypesRecyclerView);
		assertEquals(3, types.getAdapter().getItemCount());
		types.getChildAt(1).performClick();
		String suv = fare();
		assertNotEquals(sedan, suv);

		book.getView().findViewById(R.id.imgSubmit).performClick();
		Activity review = launchNext(screen);
		assertTrue(review instanceof SubmitTripActivity);
		// The booking reaches the review screen as a serializable extra named data.
		BookCabSessionData data = (BookCabSessionData) review.getIntent().getSerializableExtra("data");
		assertEquals("SUV", data.vehicleType.name);
	}

	@Test
	public void placesSurviveTheScreenBeingRecreated() throws Exception {
		openMainScreen("6035550303");
		text(R.id.tvFromText).performClick();
		pickPlace(screen, "Laconia City Hall", "45 Beacon St E, Laconia, NH", 43.5283, -71.4699);
		// Recreation replaces the activity and fragment, so showScreen must run again before views
		// or the map are read.
		controller.recreate();
		showScreen();
		assertEquals("Laconia City Hall, 45 Beacon St E, Laconia, NH", text(R.id.tvFromText).getText().toString());
		// The pickup marker uses its own icon, distinct from the vehicles' icon, so its presence
		// on the new map is found by that resource id.
		assertTrue("the pickup is drawn on the new map", markers().stream().anyMatch(m ->
			(int) ReflectionHelpers.getField(ReflectionHelpers.getField(m, "icon"), "resId") == R.drawable.location_icon3));
	}

	@Test
	public void needsPickupAndRetriesEstimateAfterError() throws Exception {
		openMainScreen("6035550302");
		book.getView().findViewById(R.id.imgSubmit).performClick();
		assertEquals("Please select Pickup location.", ShadowToast.getTextOfLatestToast());

		FixedGeocoder.results.clear(); // the tapped place has no address
		map().performMapClick(new LatLng(43.6, -71.5));
		// The box shows a loading text until the lookup returns; the empty result then hides the
		// box and raises a toast.
		assertEquals("Loading ...", text(R.id.tvSetAddressValue).getText().toString());
		waitFor(() -> "Can not found address".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(View.INVISIBLE, book.getView().findViewById(R.id.lySetAddressBox).getVisibility());

		// The real address is kept so it can be restored before the retry, letting the second
		// estimate reach the server.
		String server = CompanyConfig.BASE_URL_COMPANY;
		CompanyConfig.BASE_URL_COMPANY = "http://127.0.0.1:1/"; // no connection
		text(R.id.tvFromText).performClick();
		pickPlace(screen, "Laconia City Hall", "45 Beacon St E, Laconia, NH", 43.5283, -71.4699);
		text(R.id.tvToText).performClick();
		pickPlace(screen, "Weirs Beach", "Laconia, NH", 43.6059, -71.4626);
		View retry = book.getView().findViewById(R.id.imgRefreshEstimatePrice);
		// A failed estimate leaves the plain label and shows the refresh icon; tapping the fare
		// label after restoring the address retries.
		waitFor(() -> retry.getVisibility() == View.VISIBLE, 5000);
		assertEquals("Estimate Fare", fare());
		CompanyConfig.BASE_URL_COMPANY = server;
		text(R.id.tvEstimateFare).performClick();
		waitFor(() -> fare().startsWith("Estimate Fare: $"), 5000);
	}
}
