/*
 * Walks the bus screens the way a user does. Each step clicks a view, takes the intent that the
 * click started, builds that screen from it, and for pickers hands the result back with giveBack.
 * Screens that load from the service are waited on until their progress containers are gone.
 * ClsCommon's service calls are also used directly, to book seats as another customer.
 */
package com.fennotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The bus-booking screens driven as a user drives them: the search form opened from the
 * home screen, pickers opened for a result and their result handed back, rows and seats tapped.
 */
final class BusFlow {

	/**
	 * The four seat-map column containers; seat searches them in this order.
	 */
	static final int[] SEAT_COLUMNS = { R.id.checkin_seat_arrangement_LinrCol_1, R.id.checkin_seat_arrangement_LinrCol_2,
			R.id.checkin_seat_arrangement_LinrCol_3, R.id.checkin_seat_arrangement_LinrCol_4 };

	/**
	 * Today plus fromToday days: day(1) is tomorrow, and Calendar rolls over months and years.
	 */
	static Calendar day(int fromToday) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, fromToday);
		return c;
	}

	/** The search form as the home screen's Book Connect opens it, once stations and limit are in. */
	static SearchFleetWithMenu openForm() {
		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.btn_book_connect).performClick();
		SearchFleetWithMenu form = start(home, SearchFleetWithMenu.class);
		// The form counts its finished loads, and the wait ends when the count reaches 2.
		TestSupport.idleUntil(() -> form.completedTasks == 2);
		return form;
	}

	/** Builds the activity the last click on from started (of the given class). */
	static <T extends Activity> T start(Activity from, Class<T> cls) {
		// Takes the next queued started intent, so each click is paired with one start; with
		// nothing queued, getComponent fails on null.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// Built from that intent so its extras reach the new screen.
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Hands a finished picker's result back to the screen that started it. */
	static void giveBack(Activity from, Activity picker) {
		// The picker must already have set its result, so call this after its Done or row tap.
		shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	static void pickStation(SearchFleetWithMenu form, View field, String typed, String name) {
		field.performClick();
		SelectCityActivity city = start(form, SelectCityActivity.class);
		// The typed text goes in before a row is chosen; form types nothing.
		city.txt_station.setText(typed);
		clickRow(city.station_list, R.id.lbl_station, name);
		giveBack(form, city);
	}

	static void travellers(SearchFleetWithMenu form, int adults) {
		form.rl_travellers.performClick();
		SelectTravellersActivity picker = start(form, SelectTravellersActivity.class);
		picker.num_adults.setValue(adults);
		picker.btn_done.performClick();
		giveBack(form, picker);
	}

	/** Taps a date field and sets the day in the date picker it opens. */
	static void pickDate(View field, Calendar day) {
		field.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months count from 0, as DatePickerDialog expects, so the fields pass straight
		// through.
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drains the looper so the date listener has updated the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A filled search form: stations, departure day (and return day when returnIn >= 0), adults. */
	static SearchFleetWithMenu form(String from, String to, int departIn, int returnIn, int adults) {
		SearchFleetWithMenu form = openForm();
		pickStation(form, form.txt_from, "", from);
		pickStation(form, form.txt_to, "", to);
		pickDate(form.rl_depart, day(departIn));
		// A negative returnIn keeps a one-way trip; round trip is switched on before the return
		// field is used.
		if (returnIn >= 0) {
			form.btn_roundtrip.performClick();
			pickDate(form.rl_return, day(returnIn));
		}
		travellers(form, adults);
		return form;
	}

	/** The results screen the form's search opens, once its search is answered. */
	static SearchResultActivity search(String from, String to, int departIn, int returnIn, int adults) {
		SearchFleetWithMenu form = form(from, to, departIn, returnIn, adults);
		form.btn_search.performClick();
		return results(form);
	}

	static SearchResultActivity results(Activity from) {
		SearchResultActivity results = start(from, SearchResultActivity.class);
		TestSupport.idleUntil(() -> results.progress_container.getVisibility() == View.GONE);
		return results;
	}

	/** The seat map of the bus in the given result row. */
	static SeatSelectionActivity seats(SearchResultActivity results, int row) {
		// A null view with row as both position and id, so the list's click listener must not need
		// the row view.
		results.result_list.performItemClick(null, row, row);
		SeatSelectionActivity seats = start(results, SeatSelectionActivity.class);
		TestSupport.idleUntil(() -> seats.progress_container.getVisibility() == View.GONE);
		return seats;
	}

	static View seat(Activity seats, String no) {
		for (int column : SEAT_COLUMNS) {
			// Seats are found by the number tagged on them under the key R.string.seats.
			ViewGroup col = (ViewGroup) seats.findViewById(column);
			for (int i = 0; i < col.getChildCount(); i++)
				if (no.equals(col.getChildAt(i).getTag(R.string.seats)))
					return col.getChildAt(i);
		}
		// Fails the test when no column holds that seat number.
		throw new AssertionError("no seat " + no);
	}

	/** Taps the seats and Continue, and returns the pickup point screen the block opens. */
	static PickupPointsActivity block(SeatSelectionActivity seats, String... nos) {
		for (String no : nos)
			seat(seats, no).performClick();
		seats.btn_continue.performClick();
		// Waits for the block request before taking the pickup screen.
		TestSupport.idleUntil(() -> seats.progress_container.getVisibility() == View.GONE);
		return points(seats, PickupPointsActivity.class);
	}

	static <T extends Activity> T points(Activity from, Class<T> cls) {
		T points = start(from, cls);
		View progress = points.findViewById(R.id.progress_container);
		// The points screens load their list when they open; the wait ends when the progress
		// container is gone.
		TestSupport.idleUntil(() -> progress.getVisibility() == View.GONE);
		return points;
	}

	/** Taps a point row and waits for its availability check to answer. */
	static void tapPoint(Activity points, String name) {
		ListView list = (ListView) points.findViewById(R.id.pickup_list);
		clickRow(list, R.id.lbl_pickup_point, name);
		View progress = points.findViewById(R.id.progress_container);
		TestSupport.idleUntil(() -> progress.getVisibility() == View.GONE);
	}

	static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// Each row view is built from the adapter with no convertView, so rows that are off screen
		// are read too.
		for (int i = 0; i < adapter.getCount(); i++)
			texts.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
		return texts;
	}

	static void clickRow(ListView list, int textId, String startOfText) {
		List<String> texts = rows(list, textId);
		for (int i = 0; i < texts.size(); i++)
			if (texts.get(i).startsWith(startOfText)) {
				// The first row whose text starts with the given text wins, so a shared prefix
				// picks the earlier row; the built row view is passed to the click.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		// Fails with the list of row texts, to show what was there.
		fail("no row " + startOfText + " in " + texts);
	}

	/** Another traveller's booking: blocks the seats and, with a pickup and drop point, holds them. */
	static void otherTraveller(String transit, String pickup, String drop, String... nos) throws Exception {
		StringBuilder block = new StringBuilder(), passengers = new StringBuilder();
		for (String no : nos) {
			// Seats "5" and "6" give "C5~5|C6~6|".
			block.append("C").append(no).append("~").append(no).append("|");
			// One tilde-separated passenger record per seat, each ending in |.
			passengers.append("Ravi~Male~40~x-").append(no).append("~").append(no).append("~Window~350~0~350|");
		}
		// Calls the service directly, not through a screen, so the seats are taken before the
		// tested user sees them.
		ClsCommon.CallWebservice(ClsCommon.METHOD.SaveBlockTicket, "strTransitNo", transit, "SeatArray", block.toString());
		// A null pickup blocks the seats without saving passenger details.
		if (pickup != null)
			ClsCommon.CallWebservice(ClsCommon.METHOD.SaveCustomerDetails, "emailID", "ravi@example.com", "transitNumber", transit,
					"passengerArray", passengers.toString(), "pickUpPoint", pickup, "dropPoint", drop, "isroundtrip", "false");
	}

	static String transit(String code, int fromToday) {
		// The bus code, a dash and the travel day as yyyyMMdd.
		return code + "-" + android.text.format.DateFormat.format("yyyyMMdd", day(fromToday));
	}
}
