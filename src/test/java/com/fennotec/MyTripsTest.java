/*
 * Drives the My trips list and its details screen under Robolectric against BookingServiceStandIn.
 * setUp resets the service's data and logs the seeded user in. bookNightBus then books a trip
 * through the same service calls the booking screens make, and openMyTrips reaches the list
 * through the slide menu. The click on a row does not launch the details screen: the test takes
 * the Intent Robolectric recorded and builds the activity from it, or builds one from a hand-made
 * Intent. The list fills only after background work posts back to the main looper, so assertions
 * on it wait in TestSupport.idleUntil.
 */
package com.fennotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BookingServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MyTripsTest {

	@Before
	public void setUp() {
		// Order matters: startService clears ClsCommon.userJSON and isLoggedin, so logIn must come
		// after it, or bookNightBus would read the email from a null userJSON.
		TestSupport.startService();
		BookingServiceStandIn.reset();
		TestSupport.logIn();
	}

	/** The user's booked trip is listed, and tapping it shows its details. */
	@Test
	public void bookedTripIsListedAndItsDetailsShown() throws Exception {
		// One day ahead. The row's day name, day number, suffix and month below are all derived
		// from this date, so the assertions hold on any run date.
		LocalDate day = LocalDate.now().plusDays(1);
		String pnr = bookNightBus(day, "Asha Rao", "Vikram Rao");

		MyTripsActivity trips = openMyTrips();
		final ListView list = trips.findViewById(R.id.listview);
		// The list is empty until the load posts back, so the test waits for a row before checking
		// that there is exactly one and that the progress container is hidden.
		TestSupport.idleUntil(() -> list.getAdapter().getCount() > 0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(View.GONE, trips.findViewById(R.id.progress_container).getVisibility());
		View row = list.getAdapter().getView(0, null, list);
		// Day and month names use the default locale, and the day number is zero-padded: the 5th
		// shows "05", with the suffix ClsCommon.getDayOfMonthSuffix gives for 5.
		assertEquals(day.format(DateTimeFormatter.ofPattern("EEEE", Locale.getDefault())), text(row, R.id.lbl_day));
		assertEquals(day.format(DateTimeFormatter.ofPattern("dd")), text(row, R.id.lbl_day_number));
		assertEquals(ClsCommon.getDayOfMonthSuffix(day.getDayOfMonth()), text(row, R.id.lbl_th));
		assertEquals(day.format(DateTimeFormatter.ofPattern("MMMM", Locale.getDefault())), text(row, R.id.lbl_month));
		assertEquals("Bangalore", text(row, R.id.lbl_from));
		assertEquals("Mysore", text(row, R.id.lbl_to));
		assertEquals("PNR: " + pnr, text(row, R.id.lbl_pnr));
		// The travellers appear in booking order, joined by a bare comma with no space.
		assertEquals("Asha Rao,Vikram Rao traveled", text(row, R.id.lbl_travelers));

		// performItemClick only records the Intent the list starts. The details activity is then
		// built from that Intent, so it sees exactly the extras the list put in it.
		list.performItemClick(row, 0, 0);
		Intent started = shadowOf(trips).getNextStartedActivity();
		Activity details = Robolectric.buildActivity(MyTripsDetailsActivity.class, started).setup().get();
		DateTimeFormatter shown = DateTimeFormatter.ofPattern("EEE dd MMM, yyyy", Locale.getDefault());
		assertEquals("PNR: " + pnr, text(details, R.id.lbl_from_to));
		assertEquals("Bangalore", text(details, R.id.txt_departure_from));
		assertEquals("Mysore", text(details, R.id.txt_departure_to));
		// The night bus leaves at 22:30 and arrives 195 minutes later, the next day.
		assertEquals(day.format(shown) + "\n(22:30)", text(details, R.id.txt_departure_fromdate));
		assertEquals(day.plusDays(1).format(shown) + "\n(01:45)", text(details, R.id.txt_departure_todate));
		// Only the prefix is checked, so the text after the minutes may vary: 195 minutes splits
		// into 3 hrs 15.
		assertTrue(text(details, R.id.departure_duration).startsWith("Approx 3 hrs 15 "));
		assertEquals("Total - \u0930 700", text(details, R.id.txt_payment_details));
		// The names are expected at children 0 and 2, with one other child between each pair of
		// names.
		ViewGroup travellers = details.findViewById(R.id.rl_traveller_details);
		assertEquals("Asha Rao", ((TextView) travellers.getChildAt(0)).getText().toString());
		assertEquals("Vikram Rao", ((TextView) travellers.getChildAt(2)).getText().toString());
		details.findViewById(R.id.btn_back).performClick();
		assertTrue(details.isFinishing());
	}

	@Test
	public void withoutTripsTheServicesMessageIsShown() {
		// No booking is made here, so the user has no trips. The text then comes in a dialog, and
		// an empty result must still hide the progress container.
		MyTripsActivity trips = openMyTrips();
		TestSupport.idleUntil(() -> TestSupport.latestDialogMessage() != null);
		assertEquals("No trips have been booked with demo@example.com yet.", TestSupport.latestDialogMessage());
		assertEquals(0, ((ListView) trips.findViewById(R.id.listview)).getAdapter().getCount());
		assertEquals(View.GONE, trips.findViewById(R.id.progress_container).getVisibility());
	}

	/** A trip leaving in the noon hour and lasting over a day, as the list hands it on. */
	@Test
	public void tripDetailsKeepTheNoonHourAndWholeDays() throws Exception {
		// 10 Jan 12:30 to 11 Jan 14:45 is 26 hrs 15, so the duration must count the whole day
		// rather than give 2 hrs 15. The departure must also read (12:30) in the noon hour.
		JSONObject trip = new JSONObject().put("PnrNumber", "P1").put("DepartureTime", "2025-01-10 12:30:00")
				.put("ArrivalDate", "2025-01-11 14:45:00").put("Amount", 900).put("PassengerDetailsArry", new JSONArray());
		// The details screen is started directly with a hand-built trip under the TripJSON extra,
		// bypassing the list and the service.
		Intent started = new Intent(RuntimeEnvironment.getApplication(), MyTripsDetailsActivity.class).putExtra("TripJSON", trip.toString());
		Activity details = Robolectric.buildActivity(MyTripsDetailsActivity.class, started).setup().get();
		assertTrue(text(details, R.id.txt_departure_fromdate).endsWith("(12:30)"));
		assertTrue(text(details, R.id.departure_duration).startsWith("Approx 26 hrs 15 "));
	}

	/** My trips as the slide menu opens it. */
	private static MyTripsActivity openMyTrips() {
		// The list is opened from NotificationsActivity's menu item, so the Intent is the one the
		// menu builds; MyTripsActivity is then built from that recorded Intent.
		Activity menuScreen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
		menuScreen.findViewById(R.id.menu_my_trips).performClick();
		return Robolectric.buildActivity(MyTripsActivity.class, shadowOf(menuScreen).getNextStartedActivity()).setup().get();
	}

	/**
	 * A wrong id fails the test: a missing view gives a NullPointerException, and a view that is
	 * not a TextView gives a ClassCastException.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Books seats on the day's 22:30 Bangalore-Mysore bus for the logged-in user, calling the
	 * service as the booking screens do (results, seats, billing, payment); returns the PNR.
	 */
	private static String bookNightBus(LocalDate day, String... names) throws Exception {
		// Index 3 is the fourth result, the bus the assertions expect to leave at 22:30. Station
		// ids 1 and 2 are the ends that the list later shows as Bangalore and Mysore. The search
		// date is written dd-MM-yyyy, unlike the details screen's display pattern.
		JSONObject transit = new JSONObject(ClsCommon.CallWebservice(ClsCommon.METHOD.GetAvailableTransit, "strFromStationId", "1",
				"strGoingTo", "2", "departureDate", day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")))).getJSONArray(
						"GetavilabelTransitResult").getJSONObject(3);
		String transitNo = transit.getString("strTransitNumber");
		JSONArray seats = new JSONObject(ClsCommon.CallWebservice(ClsCommon.METHOD.GetAvailableSeats, "strTransitNo", transitNo,
				"fromId", "1", "toId", "2")).getJSONArray("GetAvailableSeatsResult");
		String block = "", passengers = "";
		for (int i = 0; i < names.length; i++) {
			// The first names.length seats are taken in returned order; getJSONObject throws
			// JSONException if the bus returns fewer.
			JSONObject seat = seats.getJSONObject(i);
			// Each seat adds one entry ending in "|", so two seats give two entries and a trailing
			// bar. Passenger entries are joined with "|" and have no trailing bar.
			block += seat.getString("StrCtrId") + "~" + seat.getString("StrSeatNo") + "|";
			passengers += (i > 0 ? "|" : "") + names[i] + "~1~30~" + seat.getString("StrID") + "~" + seat.getString("StrSeatNo") + "~"
					+ seat.getString("StrSeatType") + "~" + seat.getString("StrSeatRate") + "~0~" + seat.getString("StrSeatRate");
		}
		ClsCommon.CallWebservice(ClsCommon.METHOD.SaveBlockTicket, "strTransitNo", transitNo, "fromId", "1", "toId", "2", "SeatArray", block);
		String email = ClsCommon.getStringFromJSON(ClsCommon.userJSON, "Email");
		// Only the first "|"-separated field of savecustomerdetailsResult is kept; the payment
		// call below sends it as strRandomNo.
		String random = new JSONObject(ClsCommon.CallWebservice(ClsCommon.METHOD.SaveCustomerDetails, "leavingFromStationId", "1",
				"goingToStationId", "2", "depatureDate", transit.getString("dtDepartureDate"), "pickUpPoint",
				transit.getJSONArray("listpickuppointid").getJSONObject(0).getString("strPickUpPointId"), "dropPoint",
				transit.getJSONArray("listdroppointid").getJSONObject(0).getString("strPickUpPointId"), "seatCount", "" + names.length,
				"transitNumber", transitNo, "mobile", "9876543210", "emailID", email, "isInsurance", "false", "customerName", names[0],
				"passengerArray", passengers, "seatarray", "", "isroundtrip", "false")).getString("savecustomerdetailsResult").split("\\|")[0];
		// The amount is 350 per seat, so two names send "700", the total the details screen is
		// checked against. The raw reply is returned as the PNR that the list and details must
		// show after "PNR: ".
		return ClsCommon.CallWebservice(ClsCommon.METHOD.SaveCustomerBookingandPaymentInformation, "strRandomNo", random,
				"strTransitNumber", transitNo, "decTotalPayableAmount", "" + 350 * names.length, "intPaymentMode", "1", "strRandomNoRoundTrip", "",
				"Receipt_Number", "PAY1", "creditCardReceiptNo", "PAY1");
	}
}
