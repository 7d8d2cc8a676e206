/*
 * Drives the bus search form, SearchFleetWithMenu, under Robolectric against
 * BookingServiceStandIn. Each test takes a loaded form from BusFlow.openForm or BusFlow.form,
 * clicks its views, and follows the screens it starts through BusFlow.start. Results are read back
 * from the shared BookingSerializer or from the form's static date fields and labels. Dialog
 * checks use TestSupport.latestDialogMessage, so each assertion reads the message left by the
 * click just before it. Dates are compared as formatted strings through the two helpers at the
 * end, so a check compares the day and never the time of day.
 */
package com.fennotec;

import static com.fennotec.BusFlow.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BookingServiceStandIn;

/** The bus search form (SearchFleetWithMenu) with its station, traveller and date pickers. */
@RunWith(RobolectricTestRunner.class)
public class BusSearchFormTest {

	@Before
	public void setUp() {
		// The service is started before the reset, so whatever an earlier test left in
		// BookingServiceStandIn is cleared before the form first reads from it.
		TestSupport.startService();
		BookingServiceStandIn.reset();
	}

	/** With no cached stations, a station list that fails to load frees the form, and its checks still run. */
	@Test
	public void aFailedStationLoadLeavesTheFormUsable() {
		// With the station load failing, the progress overlay must still be hidden. The error
		// dialog text is the operation name followed by "is unavailable.".
		BookingServiceStandIn.unavailable("GetStationDetails");
		SearchFleetWithMenu form = BusFlow.openForm();
		assertEquals(View.GONE, form.progress_container.getVisibility());
		assertEquals("GetStationDetails is unavailable.", TestSupport.latestDialogMessage());
		// Search must still run its field checks with no station list, and the From station is the
		// first to fail.
		form.btn_search.performClick();
		assertEquals(form.getString(R.string.error_select_from_station), TestSupport.latestDialogMessage());
	}

	@Test
	public void formSearchesTheStationsDateAndTravellersPicked() {
		// The later assertions tie the 2 to the departure day and the 3 to the travellers, and the
		// search that follows is one-way.
		SearchFleetWithMenu form = BusFlow.form("Bangalore", "Mysore", 2, -1, 3);
		// The swap exchanges the station ids along with the names. After it, Mysore is saved as
		// from id "2" and Bangalore as to id "1".
		form.findViewById(R.id.img_swap).performClick();
		assertEquals("Mysore", form.txt_from.getText().toString());
		assertEquals("Bangalore", form.txt_to.getText().toString());
		assertEquals("3 Adults", form.lbl_adults.getText().toString());

		form.btn_search.performClick();
		Intent results = shadowOf(form).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
		// The booking is read after the click, so the search must already have written it to
		// BookingSerializer by the time SearchResultActivity starts.
		BookingSerializer booking = BookingSerializer.getInstance(form);
		assertEquals(Arrays.asList("2", "1", "Mysore", "Bangalore"),
				Arrays.asList(booking.fromStationId, booking.toStationId, booking.fromStationName, booking.toStationName));
		assertEquals(3, booking.travelers);
		assertEquals(date(day(2)), date(booking.dtDepartureDate));
		assertTrue(!booking.isReturnSearch);
	}

	@Test
	public void stationsAndSeatLimitAreCachedForTheNextStart() {
		BusFlow.openForm();
		// This second form is built after the first one has loaded. The assertions below show it
		// takes stations and the seat limit without raising the progress overlay.
		SearchFleetWithMenu again = Robolectric.buildActivity(SearchFleetWithMenu.class).setup().get();
		// Straight from the cache: no progress, the limit bounds the traveller pickers.
		assertEquals(View.GONE, again.progress_container.getVisibility());
		again.rl_travellers.performClick();
		SelectTravellersActivity picker = BusFlow.start(again, SelectTravellersActivity.class);
		// The cached limit of 6 caps both pickers: adults run from 1 to 6 and infants from 0 to 6.
		assertEquals(Arrays.asList(1, 6, 0, 6), Arrays.asList(picker.num_adults.getMinValue(), picker.num_adults.getMaxValue(),
				picker.num_infants.getMinValue(), picker.num_infants.getMaxValue()));
		// The test ends only once the second form counts two completed tasks.
		TestSupport.idleUntil(() -> again.completedTasks == 2);
	}

	@Test
	public void cityPickerFiltersByTypingAndLeavesOutTheOtherSide() {
		SearchFleetWithMenu form = BusFlow.openForm();
		BusFlow.pickStation(form, form.txt_from, "", "Bangalore");
		form.txt_to.performClick();
		SelectCityActivity city = BusFlow.start(form, SelectCityActivity.class);
		// Bangalore, picked as From, is left out of the To list.
		assertEquals(Arrays.asList("Mysore", "Chennai", "Hyderabad", "Coimbatore"), BusFlow.rows(city.station_list, R.id.lbl_station));
		// Typing "M" keeps Mysore and also Coimbatore, which has a lower-case m inside it, so the
		// match ignores case and position.
		city.txt_station.setText("M");
		assertEquals(Arrays.asList("Mysore", "Coimbatore"), BusFlow.rows(city.station_list, R.id.lbl_station));
		// "ban" would match only Bangalore, which is excluded as the From station, so the list
		// comes out empty.
		city.txt_station.setText("ban");
		assertEquals(Arrays.asList(), BusFlow.rows(city.station_list, R.id.lbl_station));
	}

	@Test
	public void eachMissingFieldStopsTheSearchWithItsMessage() {
		SearchFleetWithMenu form = BusFlow.openForm();
		String[] expected = { "Please select the station you leave from", "Please select the station you travel to",
				"Please select the departure date", "Please select the return date", "Please select the travellers" };
		// Each step fills the field that failed in the step before, so the next click reaches the
		// next message in the expected order.
		for (int step = 0; step < expected.length; step++) {
			if (step == 1)
				BusFlow.pickStation(form, form.txt_from, "", "Chennai");
			if (step == 2)
				BusFlow.pickStation(form, form.txt_to, "", "Bangalore");
			// Turning on the round trip makes the return date required. Step 4 switches back to
			// one-way so that the traveller check is reached.
			if (step == 3) {
				BusFlow.pickDate(form.rl_depart, day(1));
				form.btn_roundtrip.performClick();
			}
			if (step == 4)
				form.btn_oneway.performClick();
			form.btn_search.performClick();
			assertEquals(expected[step], TestSupport.latestDialogMessage());
			TestSupport.latestAlert().dismiss();
			// While any check fails, no activity is started.
			assertEquals(null, shadowOf(form).getNextStartedActivity());
		}
		form.lbl_reset.performClick();
		// Reset clears both stations and the static departure label, so search fails again at the
		// first check.
		assertEquals("", form.txt_from.getText().toString() + form.txt_to.getText() + SearchFleetWithMenu.txt_depart_on.getText());
		form.btn_search.performClick();
		assertEquals(expected[0], TestSupport.latestDialogMessage());
	}

	@Test
	public void returnBeforeDepartureMovesTheOtherDate() {
		SearchFleetWithMenu form = BusFlow.openForm();
		form.btn_roundtrip.performClick();
		BusFlow.pickDate(form.rl_return, day(2));
		// Picking departure day 5 after return day 2 pushes the return to day 5.
		BusFlow.pickDate(form.rl_depart, day(5));
		assertEquals(text(day(5)), SearchFleetWithMenu.txt_return.getText().toString());
		// Picking return day 3, earlier than departure day 5, pulls the departure back to day 3.
		// Both static dates then hold day 3.
		BusFlow.pickDate(form.rl_return, day(3));
		assertEquals(text(day(3)), SearchFleetWithMenu.txt_depart_on.getText().toString());
		assertEquals(date(day(3)), date(SearchFleetWithMenu.departure_date));
		assertEquals(date(day(3)), date(SearchFleetWithMenu.return_date));
	}

	@Test
	public void checkDealsShowsThePromoPagerAndTapCopiesTheCode() {
		SearchFleetWithMenu form = BusFlow.openForm();
		form.btn_checkDeal.performClick();
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		android.app.Dialog deals = ShadowDialog.getLatestDialog();
		ViewPager pager = (ViewPager) deals.findViewById(R.id.promocode_viewpager);
		// There is one page per valid code and one dot per page, so two codes give two of each.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, ((LinearLayout) deals.findViewById(R.id.promocode_dots)).getChildCount());
		TextView code = (TextView) pager.getChildAt(0).findViewById(R.id.rowpromo_txtPromoCode);
		assertEquals("SAVE10", code.getText().toString());
		// Tapping the code copies it to the clipboard and shows a toast naming it.
		code.performClick();
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("SAVE10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("SAVE10 copied to clipboard.", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Calendar c) {
		return DateFormat.format("EEE, d MMM", c).toString();
	}

	private static String date(Calendar c) {
		return DateFormat.format("yyyy-MM-dd", c).toString();
	}
}
