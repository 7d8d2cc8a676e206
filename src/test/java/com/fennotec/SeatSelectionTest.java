/*
 * Drives the seat map under Robolectric: the first Bangalore-Mysore bus for two travellers, and a
 * Chennai-Mysore bus for one. Seats are tapped through BusFlow.seat, and the block is made through
 * BusFlow.block or btn_continue. The tests then read the seat and fare labels, the alerts,
 * BookingSerializer's fields and the seat numbers BookingServiceStandIn holds blocked. Other
 * travellers' seats and service failures are set up first, to check that the map refuses to go on,
 * or reloads, instead of starting the pickup points.
 */
package com.fennotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BookingServiceStandIn;

/** The seat map (SeatSelectionActivity), seat limits and the seat block. */
@RunWith(RobolectricTestRunner.class)
public class SeatSelectionTest {

	private SeatSelectionActivity seats;

	@Before
	public void setUp() {
		TestSupport.startService();
		BookingServiceStandIn.reset();
	}

	private void openSeats() {
		// The traveller count set here is the limit that the "Please select 2 seats" message below
		// reflects.
		seats = BusFlow.seats(BusFlow.search("Bangalore", "Mysore", 1, -1, 2), 0);
	}

	@Test
	public void seatsChosenOnTheMapAreBlockedAndThePickupPointsOpen() {
		openSeats();
		assertEquals("Bangalore to\nMysore", seats.txt_journey.getText().toString());
		int drawn = 0;
		for (int column : BusFlow.SEAT_COLUMNS)
			drawn += ((android.view.ViewGroup) seats.findViewById(column)).getChildCount();
		// All 40 seats of this bus must be drawn across the four column layouts.
		assertEquals(40, drawn);
		PickupPointsActivity pickup = BusFlow.block(seats, "1", "2");
		assertEquals("Seats#\n1,2", seats.txt_seats.getText().toString());
		// 700.00 is two seats at 350.00 each, shown with two decimals.
		assertEquals("Total Fare\n\u20b9 700.00", seats.txt_total_fare.getText().toString());
		assertEquals(Arrays.asList("1", "2"), blocked());
		// The default passed is true, so the assertion also fails if the Multiselect extra is
		// missing.
		assertFalse(pickup.getIntent().getBooleanExtra("Multiselect", true));
		BookingSerializer booking = BookingSerializer.getInstance(seats);
		assertEquals("1,2", booking.selectedDepartureSeats);
		assertEquals(700f, booking.fare, 0.01f);
	}

	@Test
	public void selectionStopsAtTheTravellersAndDeselectingGivesTheSeatAndFareBack() {
		openSeats();
		// The third tap is expected to be ignored once two seats are chosen.
		for (String no : new String[] { "1", "2", "3" })
			BusFlow.seat(seats, no).performClick();
		assertEquals("Seats#\n1,2", seats.txt_seats.getText().toString());
		// Tapping a chosen seat again frees it, and the fare drops back to one seat's 350.00.
		BusFlow.seat(seats, "1").performClick();
		assertEquals("Seats#\n2", seats.txt_seats.getText().toString());
		assertEquals("Total Fare\n\u20b9 350.00", seats.txt_total_fare.getText().toString());
		// One seat out of two must raise an alert and make no block.
		seats.btn_continue.performClick();
		assertEquals("Please select 2 seats to continue booking.", TestSupport.latestDialogMessage());
		TestSupport.latestAlert().dismiss();
		BusFlow.block(seats, "3");
		assertEquals(Arrays.asList("2", "3"), blocked());
		// One entry per blocked seat, each ending with "|", both on the same transit.
		assertEquals("C2~2~" + BusFlow.transit("101", 1) + "~1~2|C3~3~" + BusFlow.transit("101", 1) + "~1~2|",
				BookingSerializer.getInstance(seats).deleteBlockSeats);
	}

	@Test
	public void aTakenSeatAlertsAndASeatTakenMeanwhileShowsTheErrorAndAFreshMap() throws Exception {
		String transit = BusFlow.transit("101", 1);
		// Seat 5 is taken before the map opens, so the map must already show it as booked.
		BusFlow.otherTraveller(transit, null, null, "5");
		openSeats();
		BusFlow.seat(seats, "5").performClick();
		assertEquals("This seat is already booked.", TestSupport.latestDialogMessage());
		TestSupport.latestAlert().dismiss();

		BusFlow.seat(seats, "1").performClick();
		BusFlow.seat(seats, "2").performClick();
		// Seat 2 is taken after we chose it but before the block, so the block must fail at the
		// service.
		BusFlow.otherTraveller(transit, null, null, "2");
		seats.btn_continue.performClick();
		TestSupport.idleUntil(() -> TestSupport.latestAlert() != null && TestSupport.latestAlert().isShowing());
		AlertDialog error = TestSupport.latestAlert();
		assertEquals("Seat(s) 2 already booked by another traveller. Please select again.", shadowOf(error).getTitle().toString());
		// Only the other traveller's seats 2 and 5 remain blocked, so the failed block leaves none
		// of ours, not even seat 1.
		assertEquals(Arrays.asList("2", "5"), blocked());
		// OK is expected to finish this map and start it again from the same Intent. The fresh map
		// then loads in the background, so the test waits for its progress container to hide.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(seats.isFinishing());
		Intent again = shadowOf(seats).getNextStartedActivity();
		SeatSelectionActivity fresh = Robolectric.buildActivity(SeatSelectionActivity.class, again).setup().get();
		TestSupport.idleUntil(() -> fresh.progress_container.getVisibility() == android.view.View.GONE);
		BusFlow.seat(fresh, "2").performClick();
		assertEquals("This seat is already booked.", TestSupport.latestDialogMessage());
	}

	/** A bus whose seats don't fill the four columns evenly shows them all; a failed block or no network goes no further. */
	@Test
	public void everySeatOfAnUnevenBusShowsAndABlockThatCannotBeMadeGoesNoFurther() {
		seats = BusFlow.seats(BusFlow.search("Chennai", "Mysore", 1, -1, 1), 0);
		int drawn = 0;
		for (int column : BusFlow.SEAT_COLUMNS)
			drawn += ((android.view.ViewGroup) seats.findViewById(column)).getChildCount();
		// 38 is nine full rows of four plus two more, and every seat must still be drawn.
		assertEquals(38, drawn);
		BusFlow.seat(seats, "36").performClick();

		BookingServiceStandIn.unavailable("SaveBlockTicket");
		seats.btn_continue.performClick();
		TestSupport.idleUntil(() -> TestSupport.latestAlert() != null && TestSupport.latestAlert().isShowing());
		// A failed block shows the offline text as the alert's title, while the no-network case
		// below shows it as the message.
		assertEquals(ClsCommon.MSG_INTERNET_OFFLINE, shadowOf(TestSupport.latestAlert()).getTitle().toString());
		assertNull(shadowOf(seats).getNextStartedActivity());
		TestSupport.latestAlert().dismiss();

		// With no active network, the click must stop at once with the offline message and leave
		// the progress container hidden.
		shadowOf((ConnectivityManager) seats.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		seats.btn_continue.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ClsCommon.MSG_INTERNET_OFFLINE, TestSupport.latestDialogMessage());
		assertEquals(View.GONE, seats.progress_container.getVisibility());
	}

	private static List<String> blocked() {
		List<String> nos = new ArrayList<>();
		// Seat numbers only, without the transit, and they include other travellers' seats, as the
		// "2", "5" check shows.
		for (BookingServiceStandIn.Block b : BookingServiceStandIn.blocks())
			nos.add(b.seatNo);
		nos.sort(null);
		return nos;
	}
}
