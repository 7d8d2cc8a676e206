/*
 * Exercises the two cab inquiry screens against BookingServiceStandIn. CabBookingWithMenuActivity
 * is reached from MainActivity's button, and CabBookingActivity from NotificationsActivity's menu.
 * Each screen loads a car list and a station list first, and loaded waits for the progress overlay
 * to go before a test touches the form. Stations come back as activity results: pickStation runs
 * SelectCabStationActivity itself and forwards its result, while stationPicked hands a result
 * straight to the screen. submit clicks Submit and returns the inquiry the service recorded for
 * that click, and the tests check its fields by key.
 */
package com.fennotec;

import static com.fennotec.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.BookingServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class CabInquiryTest {

	@Before
	public void setUp() {
		// The service is started before the reset, so each test sees the same lists and an empty
		// inquiry log.
		TestSupport.startService();
		BookingServiceStandIn.reset();
	}

	/** From the home's cab button, the inquiry is filled in and sent, and the done dialog closes the screen. */
	@Test
	public void cabInquiryFromHomeIsSent() {
		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.btn_gallery).performClick();
		// The cab screen is built from the intent the home screen started, so it gets whatever
		// extras the button put on it.
		Activity cab = loaded(Robolectric.buildActivity(CabBookingWithMenuActivity.class, shadowOf(home).getNextStartedActivity()).setup().get());
		Spinner cars = cab.findViewById(R.id.spinner_car);
		assertEquals(4, cars.getCount());

		// Typing "BAN" leaves Bangalore as the single row. Its id, "1", is what the inquiry sends
		// as startingFrom.
		pickStation(cab, R.id.txt_starting_from, ClsCommon.FROM_CITY_REQUEST, "BAN", "Bangalore");
		pickStation(cab, R.id.txt_traveling_to, ClsCommon.TO_CITY_REQUEST, "OT", "Ooty");
		LocalDate travel = LocalDate.now().plusDays(3);
		pickDate(cab, R.id.txt_date_of_travel, travel);
		((android.widget.CheckBox) cab.findViewById(R.id.chk_return_required)).setChecked(true);
		assertEquals(View.VISIBLE, cab.findViewById(R.id.txt_till_date).getVisibility());
		pickDate(cab, R.id.txt_till_date, travel.plusDays(2));
		// Spinner position 2 shows the SUV label, and the inquiry sends carModelId "3".
		cars.setSelection(2);
		TestSupport.idleUntil(() -> "SUV (6 seats)".equals(text(cab, R.id.lbl_select_car)));
		set(cab, R.id.txt_name, "Ravi Kumar");
		set(cab, R.id.txt_mobile_no, "9123456780");
		set(cab, R.id.txt_email, "ravi@example.com");
		set(cab, R.id.txt_remarks, "Two bags");

		Map<String, String> inquiry = submit(cab);
		// A guest inquiry sends createdUserID "0", while the logged-in test expects "1".
		// travellDate is the travel date in dd-MM-yyyy form.
		assertEquals("0", inquiry.get("inquirytypeid"));
		assertEquals("Ravi Kumar", inquiry.get("fullName"));
		assertEquals("9123456780", inquiry.get("contactNo"));
		assertEquals("ravi@example.com", inquiry.get("emailId"));
		assertEquals("Two bags", inquiry.get("inquiryRemarks"));
		assertEquals("1", inquiry.get("startingFrom"));
		assertEquals("6", inquiry.get("travellingTo"));
		assertEquals(travel.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), inquiry.get("travellDate"));
		assertEquals("3", inquiry.get("carModelId"));
		assertEquals("0", inquiry.get("createdUserID"));
		assertEquals("Inquiry for cab booking done!", shadowOf(TestSupport.latestAlert()).getTitle().toString());
		// The positive button of the done dialog finishes the cab screen.
		TestSupport.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(cab::isFinishing);
	}

	/** The checks in their order, the picked dates kept in order, and the logged-in user's inquiry. */
	@Test
	public void cabInquiryChecksAndDatesFromTheMenu() {
		TestSupport.logIn();
		Activity menuScreen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
		menuScreen.findViewById(R.id.menu_cab_booking).performClick();
		Activity cab = loaded(Robolectric.buildActivity(CabBookingActivity.class, shadowOf(menuScreen).getNextStartedActivity()).setup().get());
		// When logged in, name, mobile and email are filled in from the user's details.
		assertEquals("Demo User", text(cab, R.id.txt_name));
		assertEquals("9876543210", text(cab, R.id.txt_mobile_no));
		assertEquals("demo@example.com", text(cab, R.id.txt_email));

		// Each check is met before the next Submit, so the messages appear in the order the screen
		// tests them: stations, name, mobile, email, travel date, then till date.
		assertCheck(cab, "Please select the station you leave from");
		stationPicked(cab, R.id.txt_starting_from, "Bangalore", "1");
		assertCheck(cab, "Please select the station you travel to");
		stationPicked(cab, R.id.txt_traveling_to, "Coorg", "7");
		set(cab, R.id.txt_name, "");
		assertCheck(cab, "Please enter your name");
		set(cab, R.id.txt_name, "Demo User");
		set(cab, R.id.txt_mobile_no, "");
		assertCheck(cab, "Please enter your mobile number");
		set(cab, R.id.txt_mobile_no, "9876543210");
		set(cab, R.id.txt_email, "");
		assertCheck(cab, "Please enter your email");
		set(cab, R.id.txt_email, "demo@example");
		assertCheck(cab, "Please enter a valid email address");
		set(cab, R.id.txt_email, "demo@example.com");
		assertCheck(cab, "Please select the date of travel");
		LocalDate today = LocalDate.now();
		pickDate(cab, R.id.txt_date_of_travel, today);
		((android.widget.CheckBox) cab.findViewById(R.id.chk_return_required)).setChecked(true);
		assertCheck(cab, "Please select the till date");

		// A later travel date pushes the till date along; an earlier till date pulls the travel date back.
		pickDate(cab, R.id.txt_till_date, today.plusDays(2));
		pickDate(cab, R.id.txt_date_of_travel, today.plusDays(4));
		assertEquals(label(today.plusDays(4)), text(cab, R.id.txt_till_date));
		pickDate(cab, R.id.txt_till_date, today.plusDays(1));
		assertEquals(label(today.plusDays(1)), text(cab, R.id.txt_date_of_travel));

		Map<String, String> inquiry = submit(cab);
		assertEquals("1", inquiry.get("startingFrom"));
		assertEquals("7", inquiry.get("travellingTo"));
		assertEquals(today.plusDays(1).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), inquiry.get("travellDate"));
		// With no car chosen, the inquiry sends model "1".
		assertEquals("1", inquiry.get("carModelId"));
		assertEquals("1", inquiry.get("createdUserID"));
		// Cancelling the done dialog also finishes the screen.
		TestSupport.latestAlert().cancel();
		TestSupport.idleUntil(cab::isFinishing);
	}

	/** Both screens with the car and station lists unavailable: the label keeps its text, the station list opens empty, the submit fails. */
	@Test
	public void cabInquiryWithoutItsLists() {
		BookingServiceStandIn.unavailable("CarModelList", "CarBookingStation");
		// Both screens are run through the same steps, so each must cope with the failed lists on
		// its own.
		for (Class<? extends Activity> screen : Arrays.asList(CabBookingWithMenuActivity.class, CabBookingActivity.class)) {
			Activity cab = loaded(Robolectric.buildActivity(screen).setup().get());
			String label = text(cab, R.id.lbl_select_car);
			// With no car list, tapping the label opens nothing that changes it.
			cab.findViewById(R.id.lbl_select_car).performClick();
			assertEquals(label, text(cab, R.id.lbl_select_car));
			cab.findViewById(R.id.txt_starting_from).performClick();
			// The station picker is started with an empty JSON array as its "Stations" extra.
			assertEquals("[]", shadowOf(cab).getNextStartedActivityForResult().intent.getStringExtra("Stations"));
			stationPicked(cab, R.id.txt_starting_from, "Bangalore", "1");
			stationPicked(cab, R.id.txt_traveling_to, "Ooty", "6");
			set(cab, R.id.txt_name, "Ravi Kumar");
			set(cab, R.id.txt_mobile_no, "9123456780");
			set(cab, R.id.txt_email, "ravi@example.com");
			pickDate(cab, R.id.txt_date_of_travel, LocalDate.now().plusDays(1));
			// With everything filled in, the submit itself fails with the generic message and
			// records no inquiry.
			assertCheck(cab, "An error occurred. Please try again.");
			assertEquals(0, BookingServiceStandIn.inquiries().size());
		}
	}

	/** The station list returns a station as SelectCabStationActivity does. */
	private static void stationPicked(Activity cab, int field, String station, String id) {
		cab.findViewById(field).performClick();
		// The result carries the station name under "Station" and its id under "ID".
		shadowOf(cab).receiveResult(shadowOf(cab).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("Station", station).putExtra("ID", id));
	}

	private static void assertCheck(Activity cab, String message) {
		cab.findViewById(R.id.btn_submit).performClick();
		assertEquals(message, TestSupport.latestDialogMessage());
		// After a failed check the progress overlay must be hidden again, so the form stays
		// usable.
		assertEquals(View.GONE, cab.findViewById(R.id.progress_container).getVisibility());
	}

	private static String label(LocalDate date) {
		// Uses the same pattern as the screen's date labels, in the default locale.
		return date.format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.getDefault()));
	}

	private static Activity loaded(final Activity cab) {
		TestSupport.idleUntil(() -> cab.findViewById(R.id.progress_container).getVisibility() == View.GONE);
		return cab;
	}

	/** Opens the station list from the field, filters it by typing and picks the only match. */
	private static void pickStation(Activity cab, int field, int request, String typed, String station) {
		cab.findViewById(field).performClick();
		Intent started = shadowOf(cab).getNextStartedActivityForResult().intent;
		Activity select = Robolectric.buildActivity(SelectCabStationActivity.class, started).setup().get();
		ListView list = select.findViewById(R.id.station_list);
		// All 5 stations are listed before any filter is typed.
		assertEquals(5, list.getAdapter().getCount());
		((EditText) select.findViewById(R.id.txt_station)).setText(typed);
		// 100 ms of main-looper time pass before the rows are counted, so whatever the text change
		// schedules within that window has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, list.getChildCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(select.isFinishing());
		// The picker's own result code and intent are forwarded, so the screen handles exactly
		// what SelectCabStationActivity returned.
		shadowOf(cab).receiveResult(started, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals(station, text(cab, field));
	}

	private static void pickDate(Activity cab, int field, LocalDate date) {
		cab.findViewById(field).performClick();
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months start at zero, so 1 is taken off LocalDate's month.
		picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The test waits until the dialog has closed before reading the field.
		TestSupport.idleUntil(() -> !picker.isShowing());
		assertEquals(label(date), text(cab, field));
	}

	private static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static Map<String, String> submit(Activity cab) {
		// The count before the click is the index the new inquiry gets. Waiting for both a new
		// entry and the hidden overlay means the screen has finished handling the reply.
		int before = BookingServiceStandIn.inquiries().size();
		cab.findViewById(R.id.btn_submit).performClick();
		TestSupport.idleUntil(() -> BookingServiceStandIn.inquiries().size() > before
				&& cab.findViewById(R.id.progress_container).getVisibility() == View.GONE);
		return BookingServiceStandIn.inquiries().get(before);
	}
}
