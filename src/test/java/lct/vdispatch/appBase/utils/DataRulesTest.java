/*
 * Checks data-layer helpers under Robolectric: Gson reading of dated responses in both ISO and
 * millisecond form, card-number grouping, statute-mile distance, the country picker's search
 * filter, and BackgroundWorker's progress and fault reporting.
 */
package lct.vdispatch.appBase.utils;

import android.os.Looper;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lct.vdispatch.appBase.activities.countryPicker.CountryListAdapter;
import lct.vdispatch.appBase.busServices.GsonFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelResponseModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on in the data-layer classes the first commit names. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
	@Test
	public void datedResponsesReadAsUtcInstants() {
		// The offset +02:00 puts this instant at 03:04:05.678 UTC, the same instant as the
		// millisecond value below, so both forms must read to one UTC time.
		TripCancelResponseModel iso = GsonFactory.create().fromJson(
			"{\"code\":1,\"server_time\":\"2024-01-02T05:04:05.678+02:00\",\"trip\":{\"status\":12}}", TripCancelResponseModel.class);
		TripCancelResponseModel millis = GsonFactory.create().fromJson(
			"{\"code\":1,\"server_time\":1704164645678}", TripCancelResponseModel.class);
		assertEquals(1704164645678L, DateTimeHelper.toMillisUtc(iso.server_time));
		assertEquals(1704164645678L, DateTimeHelper.toMillisUtc(millis.server_time));
		assertEquals(12, iso.trip.status);
		// A fresh model writes only its code, so null fields such as server_time and trip are left
		// out of the JSON.
		assertEquals("{\"code\":0}", GsonFactory.create().toJson(new TripCancelResponseModel()));
	}

	@Test
	public void cardNumberGroupsByFour() {
		// The dash and the odd spacing are dropped and the 15 digits are regrouped by four, which
		// leaves a last group of three.
		SpannableStringBuilder text = new SpannableStringBuilder("4242-42424242 424");
		new FourDigitCardFormatWatcher().afterTextChanged(text);
		assertEquals("4242 4242 4242 424", text.toString());
	}

	@Test
	public void distanceIsInStatuteMiles() {
		// One degree of latitude along a meridian should come to about 69.1 statute miles.
		assertEquals(69.1, GeoMath.distanceInMiles(43.0, -71.0, 44.0, -71.0), 0.1);
	}

	@Test
	public void countryListNarrowsToTheSearchText() {
		CountryListAdapter adapter = new CountryListAdapter(RuntimeEnvironment.getApplication());
		assertTrue(adapter.getCount() > 200);
		// Search text narrows the full list of over 200 countries to Germany alone, with dial code
		// +49.
		adapter.afterTextChanged(new SpannableStringBuilder("germ"));
		assertEquals(1, adapter.getCount());
		assertEquals("+49", adapter.getItem(0).getDialCode());
	}

	@Test
	public void workerOnAnExecutorReportsProgressAndFailure() {
		List<String> progress = new ArrayList<>();
		BackgroundWorker<Void, String, Void> worker = new BackgroundWorker<Void, String, Void>() {
			@Override
			protected Void doInBackground(Void... params) throws Throwable {
				publishProgress("uploading");
				throw new IOException("offline");
			}

			@Override
			protected void onProgressUpdate(String... values) {
				progress.add(values[0]);
			}
		};
		// Runnable::run runs doInBackground on the test thread at once; idling the main looper
		// then lets queued callbacks run before the asserts. The thrown IOException leaves the
		// worker completed and faulted instead of escaping here.
		worker.executeOnExecutor(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("uploading"), progress);
		assertTrue(worker.isCompleted());
		assertTrue(worker.isFaulted());
	}
}
