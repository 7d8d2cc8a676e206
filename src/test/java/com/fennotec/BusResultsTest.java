/*
 * Reaches the results screen through BusFlow.search and reads what it shows as columns of row
 * texts. The tests check the day label, times, durations, prices and seats left for a route, the
 * previous and next buttons and the date picker, sorting both ways, refining through
 * RefineSearchActivity and its point pickers, and the messages for an empty or failed search. The
 * expected rows are the service's schedule for each route.
 */
package com.fennotec;

import static com.fennotec.BusFlow.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BookingServiceStandIn;

/** The search results (SearchResultActivity) with day steps, sorting and refining. */
@RunWith(RobolectricTestRunner.class)
public class BusResultsTest {

	@Before
	public void setUp() {
		TestSupport.startService();
		BookingServiceStandIn.reset();
	}

	@Test
	public void resultsListTheDaysBusesWithTimesDurationPriceTypeAndSeatsLeft() {
		// Tomorrow, one way, one adult.
		SearchResultActivity results = BusFlow.search("Bangalore", "Mysore", 1, -1, 1);
		assertEquals("Bangalore to Mysore", results.lbl_title.getText().toString());
		assertEquals(label(day(1)), results.lbl_date.getText().toString());
		// Before any sort is chosen, rows come in order of departure.
		assertEquals(Arrays.asList("06:30 AM", "11:15 AM", "05:45 PM", "10:30 PM"), column(results, R.id.txt_from_time));
		assertEquals("09:30 AM", column(results, R.id.txt_to_time).get(0));
		// The last bus arrives the next day, so its arrival date is two days out.
		assertEquals(label(day(2)), column(results, R.id.txt_to_date).get(3));
		// Whole hours keep a trailing space: "3 hrs " against "3 hrs 10 mins".
		assertEquals(Arrays.asList("Duration : Approx 3 hrs ", "Duration : Approx 3 hrs 10 mins"), column(results, R.id.txt_duration).subList(0, 2));
		assertEquals(Arrays.asList("\u20b9350", "\u20b9250", "\u20b9350", "\u20b9400"), column(results, R.id.txt_price));
		assertEquals("Non-AC Sleeper -", column(results, R.id.txt_fleet_description).get(3));
		assertEquals(Arrays.asList("40 Seats Left", "40 Seats Left", "40 Seats Left", "30 Seats Left"), column(results, R.id.txt_seats_left));
	}

	@Test
	public void dayStepsAndThePickerNeverGoBeforeToday() {
		SearchResultActivity results = BusFlow.search("Bangalore", "Mysore", 1, -1, 1);
		results.btn_previous.performClick();
		// From tomorrow, previous goes to today and reloads.
		waitForRows(results);
		assertEquals(label(day(0)), results.lbl_date.getText().toString());
		assertEquals(4, results.adapter.getCount());
		// A second previous from today does nothing: the date stays and no load starts, so no wait
		// is needed.
		results.btn_previous.performClick();
		assertEquals(label(day(0)), results.lbl_date.getText().toString());
		assertEquals(View.GONE, results.progress_container.getVisibility());
		results.btn_next.performClick();
		waitForRows(results);
		assertEquals(label(day(1)), results.lbl_date.getText().toString());
		// The date picker jumps straight to day 3 and reloads, and the rows carry that date too.
		BusFlow.pickDate(results.rl_date, day(3));
		waitForRows(results);
		assertEquals(label(day(3)), results.lbl_date.getText().toString());
		assertEquals(label(day(3)), column(results, R.id.txt_from_date).get(0));
	}

	@Test
	public void sortsByPriceAndByDurationBothWays() {
		SearchResultActivity results = BusFlow.search("Bangalore", "Mysore", 1, -1, 1);
		results.rl_price.performClick();
		// The first price tap sorts ascending and the second descending; equal prices sit
		// together.
		assertEquals(Arrays.asList("\u20b9250", "\u20b9350", "\u20b9350", "\u20b9400"), column(results, R.id.txt_price));
		results.rl_price.performClick();
		assertEquals(Arrays.asList("\u20b9400", "\u20b9350", "\u20b9350", "\u20b9250"), column(results, R.id.txt_price));
		results.rl_duration.performClick();
		// Duration sorts the same way; the descending check covers only the two longest.
		assertEquals(Arrays.asList("06:30 AM", "05:45 PM", "11:15 AM", "10:30 PM"), column(results, R.id.txt_from_time));
		results.rl_duration.performClick();
		assertEquals(Arrays.asList("10:30 PM", "11:15 AM"), column(results, R.id.txt_from_time).subList(0, 2));
		// The price arrow hides once duration becomes the sort.
		assertEquals(View.INVISIBLE, results.img_price_sort.getVisibility());
	}

	@Test
	public void refineFiltersByPickupAndDropPointsAndTimeBands() {
		SearchResultActivity results = BusFlow.search("Bangalore", "Chennai", 1, -1, 1);
		assertEquals(Arrays.asList("08:00 AM", "09:30 PM", "11:00 PM"), column(results, R.id.txt_from_time));

		RefineSearchActivity refine = refine(results);
		// The expected strings are what refine stores for the chosen points, not the point names;
		// Silk Board is tapped twice.
		assertEquals("13", choosePoints(refine, R.id.rl_pickup_points, PickupPointsActivity.class, "Silk Board", "Electronic City", "Silk Board"));
		assertEquals("32", choosePoints(refine, R.id.rl_drop_points, DropPointsActivity.class, "Guindy"));
		refine.rl_after_9.performClick();
		refine.btn_done.performClick();
		BusFlow.giveBack(results, refine);
		assertEquals(Arrays.asList("09:30 PM", "11:00 PM"), column(results, R.id.txt_from_time));

		refine = refine(results);
		// A second tap turns after-9 off, and with before-11 on only the 08:00 AM bus is left.
		refine.rl_after_9.performClick();
		refine.rl_before_11.performClick();
		refine.btn_done.performClick();
		BusFlow.giveBack(results, refine);
		assertEquals(Arrays.asList("08:00 AM"), column(results, R.id.txt_from_time));
		refine = refine(results);
		// Swapping before-11 for 11-5 leaves no bus on this route.
		refine.rl_before_11.performClick();
		refine.rl_11_5.performClick();
		refine.btn_done.performClick();
		BusFlow.giveBack(results, refine);
		assertEquals(0, results.adapter.getCount());
	}

	@Test
	public void noBusesShowsTheServiceMessage() {
		SearchResultActivity results = BusFlow.search("Mysore", "Chennai", 1, -1, 1);
		assertEquals(0, results.adapter.getCount());
		// Unlike the day label, this message's date has no comma.
		assertEquals("No buses are available from Mysore to Chennai on " + DateFormat.format("EEE dd MMM yyyy", day(1)) + ".",
				TestSupport.latestDialogMessage());
	}

	/** A search that fails can still be refined, and a refine point list that fails to load says so. */
	@Test
	public void aFailedSearchOrPointListShowsTheFailureAndRefineStillWorks() {
		// Both the search and the point-list calls fail for this test.
		BookingServiceStandIn.unavailable("GetAvailableTransit", "GetPickUpDropPointByStationId");
		SearchResultActivity results = BusFlow.search("Bangalore", "Chennai", 1, -1, 1);
		assertEquals(0, results.adapter.getCount());
		RefineSearchActivity refine = refine(results);
		refine.findViewById(R.id.rl_drop_points).performClick();
		// The drop list still opens and reports the failure in a dialog.
		BusFlow.points(refine, DropPointsActivity.class);
		assertEquals(ClsCommon.MSG_INTERNET_OFFLINE, TestSupport.latestDialogMessage());
		// Refine still returns its result, though there are no rows to filter.
		refine.rl_after_9.performClick();
		refine.btn_done.performClick();
		BusFlow.giveBack(results, refine);
		assertEquals(0, results.adapter.getCount());
	}

	private static RefineSearchActivity refine(SearchResultActivity results) {
		results.rl_refine.performClick();
		return BusFlow.start(results, RefineSearchActivity.class);
	}

	/** Opens the refine screen's point list, taps the points, Done; returns what refine now holds. */
	private static String choosePoints(RefineSearchActivity refine, int opener, Class<? extends Activity> cls, String... names) {
		refine.findViewById(opener).performClick();
		Activity points = BusFlow.points(refine, cls);
		for (String name : names)
			BusFlow.tapPoint(points, name);
		points.findViewById(R.id.btn_continue).performClick();
		BusFlow.giveBack(refine, points);
		// Reads back the field for whichever list was opened.
		return opener == R.id.rl_pickup_points ? refine.selectedPickupPoints : refine.selectedDropPoints;
	}

	private static void waitForRows(SearchResultActivity results) {
		TestSupport.idleUntil(() -> results.progress_container.getVisibility() == View.GONE);
		// Also checks that the reload raised no dialog.
		assertNull(TestSupport.latestDialogMessage());
	}

	private static List<String> column(SearchResultActivity results, int id) {
		return BusFlow.rows(results.result_list, id);
	}

	private static String label(Calendar c) {
		// With a comma, as the results screen's date label shows it.
		return DateFormat.format("EEE dd MMM, yyyy", c).toString();
	}
}
