/*
 * Drives the seat block, pickup list and drop list screens for one-way and round-trip bookings
 * under Robolectric, with BusFlow stepping through search, seat map and block. Each test first
 * shapes the service's state, booking other travellers' seats with BusFlow.otherTraveller or
 * making a method fail with BookingServiceStandIn.unavailable. It then taps points by name and
 * checks which screen the app started, the availability dialog, and the point positions kept in
 * BookingSerializer. returnLegPickup walks a whole outbound leg into the return leg's seat block,
 * keeping the outbound pickup screen in a field so a test can later go back through both legs.
 */
package com.fennotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.BookingServiceStandIn;

/** Pickup and drop points in the booking flow (single mode), one way and round trip. */
@RunWith(RobolectricTestRunner.class)
public class PickupDropPointsTest {

	/**
	 * Set only by returnLegPickup. JUnit creates a new instance for each test, so the field never
	 * carries over between tests.
	 */
	private PickupPointsActivity outboundPickup;

	@Before
	public void setUp() {
		// startService leaves the login statics cleared and no logIn follows, so these flows run
		// logged out against freshly reset service data.
		TestSupport.startService();
		BookingServiceStandIn.reset();
	}

	@Test
	public void aPickupAndADropPointChosenMoveOnToTheReview() {
		PickupPointsActivity pickup = BusFlow.block(BusFlow.seats(BusFlow.search("Bangalore", "Mysore", 1, -1, 1), 0), "1");
		assertEquals("Bangalore", pickup.txt_city.getText().toString());
		assertEquals(Arrays.asList("Majestic Bus Stand - 06:30 AM", "Silk Board - 07:10 AM", "Electronic City - 07:30 AM"),
				BusFlow.rows(pickup.pickup_list, R.id.lbl_pickup_point));
		BusFlow.tapPoint(pickup, "Silk Board");
		DropPointsActivity drop = BusFlow.points(pickup, DropPointsActivity.class);
		assertEquals("Mysore", drop.txt_city.getText().toString());
		assertEquals(Arrays.asList("Hinkal - 09:15 AM", "Mysore Central Bus Stand - 09:30 AM"), BusFlow.rows(drop.pickup_list, R.id.lbl_pickup_point));
		BusFlow.tapPoint(drop, "Mysore Central");
		assertEquals(ReviewTripActivity.class.getName(), shadowOf(drop).getNextStartedActivity().getComponent().getClassName());
		BookingSerializer booking = BookingSerializer.getInstance(drop);
		// Both values are 1 because Silk Board and Mysore Central are each row 1, counting from 0,
		// of the lists asserted above.
		assertEquals(Arrays.asList(1, 1), Arrays.asList(booking.pickupPoint, booking.dropPoint));
	}

	@Test
	public void aFullPointNamesTheSeatsThatCannotUseItAndTheOtherPoints() throws Exception {
		// Another traveller's seats 10 and 11 are booked before the search. With our seats 1 and
		// 2, the header is then expected to name only seat 2, and the dialog to list the other two
		// pickup points with their free seat counts.
		BusFlow.otherTraveller(BusFlow.transit("101", 1), "13", "21", "10", "11");
		PickupPointsActivity pickup = BusFlow.block(BusFlow.seats(BusFlow.search("Bangalore", "Mysore", 1, -1, 2), 0), "1", "2");
		BusFlow.tapPoint(pickup, "Electronic City");
		assertEquals(Arrays.asList("Seat(s) 2 cannot board at this pickup point. These pickup points are available:",
				"Majestic Bus Stand - 06:30 AM (30 seat(s) free)", "Silk Board - 07:10 AM (6 seat(s) free)"), pointsDialog());
		// While the dialog is up, no screen has been started. Choosing a point the dialog listed
		// then moves on to the drop list.
		assertNull(shadowOf(pickup).getNextStartedActivity());
		BusFlow.tapPoint(pickup, "Majestic");
		assertEquals(DropPointsActivity.class.getName(), shadowOf(pickup).getNextStartedActivity().getComponent().getClassName());
	}

	/** When the other points cannot be listed, the screen shows the failure and stays usable. */
	@Test
	public void aPointListThatCannotBeLoadedShowsTheFailureAndFreesTheScreen() throws Exception {
		// The test expects these two bookings to stop our one seat from using Electronic City on
		// the way out and Hinkal at the drop. Both taps then need the list of other points, which
		// the next line makes fail.
		BusFlow.otherTraveller(BusFlow.transit("101", 1), "13", "22", "10", "11", "12");
		BusFlow.otherTraveller(BusFlow.transit("101", 1), "11", "22", "13");
		BookingServiceStandIn.unavailable("GetAvailablePickUpDropPointNameList");
		PickupPointsActivity pickup = BusFlow.block(BusFlow.seats(BusFlow.search("Bangalore", "Mysore", 1, -1, 1), 0), "1");
		BusFlow.tapPoint(pickup, "Electronic City");
		assertEquals(ClsCommon.MSG_INTERNET_OFFLINE, TestSupport.latestDialogMessage());
		// After the failure is dismissed, a usable point must still move on, so the failed lookup
		// cannot leave the screen stuck.
		TestSupport.latestAlert().dismiss();
		BusFlow.tapPoint(pickup, "Majestic");
		DropPointsActivity drop = BusFlow.points(pickup, DropPointsActivity.class);
		BusFlow.tapPoint(drop, "Hinkal");
		assertEquals(ClsCommon.MSG_INTERNET_OFFLINE, TestSupport.latestDialogMessage());
		assertNull(shadowOf(drop).getNextStartedActivity());
	}

	@Test
	public void aRoundTripGoesOnToTheReturnLegsSearchSeatsAndPoints() throws Exception {
		// Another traveller's seats 1-3 on the return bus get off at Electronic City (room for 3).
		BusFlow.otherTraveller(BusFlow.transit("111", 2), "21", "13", "1", "2", "3");
		PickupPointsActivity pickup = returnLegPickup();
		assertEquals("Mysore", pickup.txt_city.getText().toString());
		BusFlow.tapPoint(pickup, "Hinkal");
		DropPointsActivity drop = BusFlow.points(pickup, DropPointsActivity.class);
		assertEquals("Bangalore", drop.txt_city.getText().toString());
		BusFlow.tapPoint(drop, "Electronic City");
		assertEquals("Seat(s) 5 cannot get off at this drop point. These drop points are available:", pointsDialog().get(0));
		BusFlow.tapPoint(drop, "Majestic");
		assertEquals(ReviewTripActivity.class.getName(), shadowOf(drop).getNextStartedActivity().getComponent().getClassName());
		BookingSerializer booking = BookingSerializer.getInstance(drop);
		// Outbound Majestic is 0 and Mysore Central is 1. The return values follow the return
		// lists' own row order, so Majestic is 2 there although it is 0 on the way out.
		assertEquals(Arrays.asList(0, 1, 1, 2), Arrays.asList(booking.pickupPoint, booking.dropPoint, booking.pickupPointReturn, booking.dropPointReturn));
		assertEquals("5", booking.selectedReturnSeats);
	}

	@Test
	public void backReleasesTheBlockedSeatsOfItsLeg() {
		PickupPointsActivity returnPickup = returnLegPickup();
		// blocked() sorts its strings, so the expected order relies on the outbound transit string
		// sorting before the return one.
		assertEquals(Arrays.asList(BusFlow.transit("101", 1) + " 1", BusFlow.transit("111", 2) + " 5"), blocked());
		// Going back from the return pickup screen must release only that leg's seat 5. Going back
		// from the outbound screen then releases seat 1, leaving no blocks.
		back(returnPickup);
		assertEquals(Arrays.asList(BusFlow.transit("101", 1) + " 1"), blocked());
		back(outboundPickup);
		assertEquals(Arrays.asList(), blocked());
	}

	/** Round trip Bangalore-Mysore: seat 1 and points on the way out, then seat 5 of the first bus back. */
	private PickupPointsActivity returnLegPickup() {
		outboundPickup = BusFlow.block(BusFlow.seats(BusFlow.search("Bangalore", "Mysore", 1, 2, 1), 0), "1");
		BusFlow.tapPoint(outboundPickup, "Majestic");
		DropPointsActivity drop = BusFlow.points(outboundPickup, DropPointsActivity.class);
		BusFlow.tapPoint(drop, "Mysore Central");
		// Once a round trip's outbound drop point is chosen, the next screen is the return search
		// results rather than the review. The header, times and date are checked against the
		// swapped direction and BusFlow.day(2).
		SearchResultActivity back = BusFlow.results(drop);
		assertEquals("Mysore to Bangalore", back.lbl_title.getText().toString());
		assertEquals(Arrays.asList("07:00 AM", "01:00 PM", "07:30 PM"), BusFlow.rows(back.result_list, R.id.txt_from_time));
		assertEquals(android.text.format.DateFormat.format("EEE dd MMM, yyyy", BusFlow.day(2)).toString(), back.lbl_date.getText().toString());
		SeatSelectionActivity seats = BusFlow.seats(back, 0);
		assertEquals("Mysore to\nBangalore", seats.txt_journey.getText().toString());
		return BusFlow.block(seats, "5");
	}

	private static void back(Activity points) {
		points.findViewById(R.id.btn_back).performClick();
		// The release finishes the screen only after its work posts back, so the test waits for
		// isFinishing rather than checking right after the click.
		TestSupport.idleUntil(points::isFinishing);
	}

	/** The availability dialog's header and the points it lists. */
	private static List<String> pointsDialog() {
		// The points dialog is read through ShadowDialog rather than TestSupport's alert helpers,
		// and its header and rows are found by their own view ids.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<String> texts = new ArrayList<>();
		texts.add(((TextView) dialog.findViewById(R.id.dialog_pickdrop_txtHeader)).getText().toString());
		ListView list = (ListView) dialog.findViewById(R.id.dialog_pickdrop_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(list.getAdapter().getItem(i).toString());
		// Dismissed before returning so it is not left showing into the next tap.
		dialog.dismiss();
		return texts;
	}

	private static List<String> blocked() {
		List<String> blocks = new ArrayList<>();
		for (BookingServiceStandIn.Block b : BookingServiceStandIn.blocks())
			blocks.add(b.transit + " " + b.seatNo);
		// Sorted with natural String order, so the result does not depend on the order in which
		// the blocks were made.
		blocks.sort(null);
		return blocks;
	}
}
