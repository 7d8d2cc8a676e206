/*
 * Fetches the available trips for one route and day from a web service, lists them, and lets the
 * user change the day, sort, filter and pick a trip. onCreate reads the shared BookingSerializer
 * to choose the leg (outbound, or return with the stations swapped), then each search runs through
 * a new SearchTask. That task fills jResult with the service list and jResultR with the list
 * shown, and ResultAdapter draws its rows from jResultR. Sorting and RefineSearch rewrite only
 * jResultR, so jResult stays the base for later filters. Static fields hold the day, station ids,
 * round-trip flag and version, so the static date-picker fragment can start a search; tapping a
 * row saves it and opens SeatSelectionActivity.
 */
package com.fennotec;

import static com.fennotec.ClsCommon.Alert;
import static com.fennotec.ClsCommon.DATE_FORMAT;
import static com.fennotec.ClsCommon.ERROR_TEXT;
import static com.fennotec.ClsCommon.METHOD;
import static com.fennotec.ClsCommon.MSG_INTERNET_OFFLINE;
import static com.fennotec.ClsCommon.REFINE_SEARCH;
import static com.fennotec.ClsCommon.RESULT;
import static com.fennotec.ClsCommon.STATUS;
import static com.fennotec.ClsCommon.SUCCESS;
import static com.fennotec.ClsCommon.getStringFromJSON;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends FragmentActivity {
	/**
	 * Parses the service's dtDepartureDate and dtReturnDate strings in US locale; both
	 * RefineSearch and ResultAdapter.getView use it.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy hh.mm.ss a", Locale.US);
	/**
	 * Static so the date-picker fragment can read and change it; it is assigned the serializer's
	 * Calendar reference, so adding days here also moves that Calendar.
	 */
	static Calendar bookingDate;
	Typeface tf;
	ListView result_list;
	/**
	 * jResult holds the last successful service list, and jResultR the filtered or sorted list
	 * that the adapter and row clicks index; both are null while a new search runs.
	 */
	JSONArray jResult, jResultR;
	static BookingSerializer bookingSerializer;
	/**
	 * Sent with every search; on the return leg the ids are swapped, and strIsRoundtrip is "0" or
	 * "1".
	 */
	static String fromStationId, toStationId;
	static String strIsRoundtrip = "0";
	TextView lbl_title, lbl_trip_indicator, lbl_date, lbl_duration, lbl_price, lbl_refine;
	ImageButton btn_previous, btn_next;
	ResultAdapter adapter;
	SearchTask mTask;
	static private String version;
	RelativeLayout rl_duration, rl_refine, rl_price, rl_date;
	RelativeLayout progress_container;
	ImageView img_duration_sort, img_price_sort;
	/**
	 * Refine criteria kept between visits to RefineSearchActivity: pickup and drop ids as
	 * comma-separated strings, and four departure-time bands.
	 */
	String selectedPickupPoints = "", selectedDropPoints = "";
	boolean before11, eleven5, five9, after9, isReturning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView adds content, or Android
		// throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);

		// Must run before anything below touches the view fields.
		SetControlReference();

		PackageInfo pInfo = null;
		try {
			pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// The version is sent as strVersion with every search; a versionName of "2.1" gives
		// "A2.1".
		version = "A" + pInfo.versionName;
		Log.i("Version", version);
		bookingSerializer = BookingSerializer.getInstance(SearchResultActivity.this);
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing isReturning before saving stores the booking as on the outbound leg
				// when this screen is left.
				bookingSerializer.isReturning = false;
				bookingSerializer.Serialize();
				finish();
			}
		});
		findViewById(R.id.btn_home).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				BookingSerializer.AbortBooking(SearchResultActivity.this, bookingSerializer, progress_container, true);
			}
		});

		// The same search call serves both legs: the outbound leg searches from -> to on
		// dtDepartureDate, and the return leg swaps the ids and uses dtReturnDate.
		if (!bookingSerializer.isReturning) {
			lbl_title.setText(bookingSerializer.fromStationName + " to " + bookingSerializer.toStationName);
			bookingDate = bookingSerializer.dtDepartureDate;
			fromStationId = bookingSerializer.fromStationId;
			toStationId = bookingSerializer.toStationId;
			strIsRoundtrip = "0";
		} else {
			lbl_trip_indicator.setText(getString(R.string.round_trip));
			lbl_title.setText(bookingSerializer.toStationName + " to " + bookingSerializer.fromStationName);
			bookingDate = bookingSerializer.dtReturnDate;
			fromStationId = bookingSerializer.toStationId;
			toStationId = bookingSerializer.fromStationId;
			strIsRoundtrip = "1";
		}

		// The flag finally sent is taken from whether SearchFleetWithMenu.txt_return is visible,
		// and it replaces the value set in the branch above.
		if (SearchFleetWithMenu.txt_return.getVisibility() == View.VISIBLE) {
			strIsRoundtrip = "1";
		} else {
			strIsRoundtrip = "0";
		}

		lbl_date.setText(DateFormat.format("EEE dd MMM, yyyy", bookingDate));
		// The adapter is given resource 0 and no items; its count and rows come from jResultR
		// through the overridden getCount and getView.
		adapter = new ResultAdapter(getApplicationContext(), 0);		
		result_list.setAdapter(adapter);
		result_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes jResultR, the list as currently filtered and sorted, so the
				// saved trip is the row shown. The day in view, possibly moved by previous, next
				// or the picker, is written back as that leg's date.
				try {
					if (bookingSerializer.isReturning) {
						bookingSerializer.dtReturnDate = bookingDate;
						bookingSerializer.returnTransitJSON = jResultR.getJSONObject(position);
					} else {
						bookingSerializer.transitJSON = jResultR.getJSONObject(position);
						bookingSerializer.dtDepartureDate = bookingDate;
					}
					bookingSerializer.Serialize();
					Intent i = new Intent(getApplicationContext(), SeatSelectionActivity.class);
					startActivity(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		btn_previous.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Stepping back happens only while bookingDate's day is still after dtCurrentDate's,
				// so the search never moves to a day before it.
				if (DateFormat.format("yyyyMMdd", bookingSerializer.dtCurrentDate).toString().compareTo(DateFormat.format("yyyyMMdd", bookingDate).toString()) < 0) {
					// Moves the shared Calendar itself, so the serializer's date moves as well.
					bookingDate.add(Calendar.DATE, -1);
					lbl_date.setText(DateFormat.format("EEE dd MMM, yyyy", bookingDate));

					String dtDepartureDate = DateFormat.format(DATE_FORMAT, bookingDate).toString();
					// Clearing both arrays and notifying empties the list while the search runs;
					// RefineSearch returns early until jResult is set again.
					jResult = jResultR = null;
					adapter.notifyDataSetChanged();
					progress_container.setVisibility(View.VISIBLE);
					// A new task is needed because an AsyncTask instance can be executed only
					// once.
					mTask = new SearchTask(getApplicationContext());
					// The method name comes first, then name/value pairs in order; the whole
					// varargs array reaches ClsCommon.CallWebservice in doInBackground.
					mTask.execute(METHOD.GetAvailableTransit, "strFromStationId", fromStationId, "strGoingTo", toStationId, "departureDate", dtDepartureDate,
							"strisroundtrip", strIsRoundtrip, "strVersion", version);
				}
			}
		});
		btn_next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Unlike previous, there is no limit on how far ahead the day can move.
				bookingDate.add(Calendar.DATE, 1);
				lbl_date.setText(DateFormat.format("EEE dd MMM, yyyy", bookingDate));
				String dtDepartureDate = DateFormat.format(DATE_FORMAT, bookingDate).toString();
				jResult = jResultR = null;
				adapter.notifyDataSetChanged();
				progress_container.setVisibility(View.VISIBLE);
				mTask = new SearchTask(getApplicationContext());
				mTask.execute(METHOD.GetAvailableTransit, "strFromStationId", fromStationId, "strGoingTo", toStationId, "departureDate", dtDepartureDate,
						"strisroundtrip", strIsRoundtrip, "strVersion", version);
			}
		});

		rl_date.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The task is only created here; onDateSet executes it and onCancel cancels it.
				// The fragment reaches this activity through the static fields set next.
				mTask = new SearchTask(getApplicationContext());
				DialogFragment newFragment = new SearchResultDatePickerFragment();
				SearchResultDatePickerFragment.activity = SearchResultActivity.this;
				SearchResultDatePickerFragment.context = getApplicationContext();
				newFragment.show(getSupportFragmentManager(), "datePicker");
			}
		});

		// First search, for the leg's own day.
		String dtDepartureDate = DateFormat.format(DATE_FORMAT, bookingDate).toString();
		mTask = new SearchTask(getApplicationContext());
		mTask.execute(METHOD.GetAvailableTransit, "strFromStationId", fromStationId, "strGoingTo", toStationId, "departureDate", dtDepartureDate, "strisroundtrip",
				strIsRoundtrip, "strVersion", version);

	}

	private void SetControlReference() {
		// Loaded once and applied to the labels here and to every list row in getView.
		tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
		result_list = (ListView) findViewById(R.id.result_listview);
		lbl_title = (TextView) findViewById(R.id.lbl_title);
		lbl_title.setTypeface(tf);
		lbl_trip_indicator = (TextView) findViewById(R.id.lbl_trip_indicator);
		lbl_trip_indicator.setTypeface(tf);
		lbl_date = (TextView) findViewById(R.id.lbl_date);
		lbl_date.setTypeface(tf);
		img_price_sort = (ImageView) findViewById(R.id.img_price_sort);
		img_duration_sort = (ImageView) findViewById(R.id.img_duration_sort);
		lbl_price = (TextView) findViewById(R.id.lbl_price);
		lbl_price.setTypeface(tf);

		rl_date = (RelativeLayout) findViewById(R.id.rl_date);
		rl_price = (RelativeLayout) findViewById(R.id.rl_price);
		rl_price.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The tag holds the price sort state: "1" is shown with the up icon and "2" with
				// the down icon, and each click toggles it. After RefineSearch the tag is the
				// Integer 0, whose text "0" takes the else branch, so the next click sets "1".
				if (rl_price.getTag().toString().equals("1")) {
					rl_price.setTag("2");
					img_price_sort.setImageResource(R.drawable.down_icon);
					// Price and duration sorts both rewrite jResultR, so one replaces the other's
					// order; only the matching icon is left visible.
					jResultR = ClsCommon.SortJSONArray(jResultR, "strBookingRate", false, true);
				} else {
					rl_price.setTag("1");
					img_price_sort.setImageResource(R.drawable.up_icon);
					jResultR = ClsCommon.SortJSONArray(jResultR, "strBookingRate", true, true);
				}
				img_duration_sort.setVisibility(View.INVISIBLE);
				img_price_sort.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			}
		});

		rl_duration = (RelativeLayout) findViewById(R.id.rl_duration);
		rl_duration.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (rl_duration.getTag().toString().equals("1")) {
					rl_duration.setTag("2");
					img_duration_sort.setImageResource(R.drawable.down_icon);
					// Duration sorting passes both the departure and the arrival field names to
					// the other SortJSONArray overload.
					jResultR = ClsCommon.SortJSONArray(jResultR, "dtDepartureDate", "dtReturnDate", false);
				} else {
					rl_duration.setTag("1");
					img_duration_sort.setImageResource(R.drawable.up_icon);
					jResultR = ClsCommon.SortJSONArray(jResultR, "dtDepartureDate", "dtReturnDate", true);
				}
				img_price_sort.setVisibility(View.INVISIBLE);
				img_duration_sort.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			}
		});

		rl_refine = (RelativeLayout) findViewById(R.id.rl_refine);
		rl_refine.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The current criteria go along so the refine screen starts from them; the chosen
				// ones come back to onActivityResult under REFINE_SEARCH.
				Intent i = new Intent(getApplicationContext(), RefineSearchActivity.class);
				i.putExtra("strFromStationId", fromStationId);
				i.putExtra("strToStationId", toStationId);
				i.putExtra("SelectedPickupPoints", selectedPickupPoints);
				i.putExtra("SelectedDropPoints", selectedDropPoints);
				i.putExtra("Before11", before11);
				i.putExtra("Eleven5", eleven5);
				i.putExtra("Five9", five9);
				i.putExtra("After9", after9);
				startActivityForResult(i, REFINE_SEARCH);
			}
		});
		lbl_duration = (TextView) findViewById(R.id.lbl_duration);
		lbl_duration.setTypeface(tf);
		lbl_refine = (TextView) findViewById(R.id.lbl_refine);
		lbl_refine.setTypeface(tf);
		btn_previous = (ImageButton) findViewById(R.id.btn_previous);
		btn_next = (ImageButton) findViewById(R.id.btn_next);
		progress_container = (RelativeLayout) findViewById(R.id.progress_container);
		// Shown from the start; onPostExecute or onCancelled hides it.
		progress_container.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result of RESULT_OK under REFINE_SEARCH replaces the criteria, so backing out of
		// the refine screen keeps the previous filters.
		if (resultCode == RESULT_OK && requestCode == REFINE_SEARCH) {
			// RefineSearchActivity
			selectedPickupPoints = data.getStringExtra("SelectedPickupPoints");
			selectedDropPoints = data.getStringExtra("SelectedDropPoints");
			before11 = data.getBooleanExtra("Before11", false);
			eleven5 = data.getBooleanExtra("Eleven5", false);
			five9 = data.getBooleanExtra("Five9", false);
			after9 = data.getBooleanExtra("After9", false);

			RefineSearch();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rebuilds jResultR from jResult by applying the pickup, drop and departure-time filters in
	 * turn, each working on the previous one's output. A filter with nothing selected passes every
	 * item through. The sort state is then reset, so the list shows service order filtered.
	 */
	private void RefineSearch() {
		// No search result yet (still running, or failed): nothing to refine.
		if (jResult == null)
			return;
		jResultR = new JSONArray();
		boolean found;
		// Filter1 : Pick up point.
		if (selectedPickupPoints.length() > 0) {
			// An item is kept if any of its pickup points matches any selected id; the inner break
			// and the check below stop both loops at the first match.
			for (int i = 0; i < jResult.length(); i++) {
				try {
					found = false;
					JSONArray jPickupPoints = jResult.getJSONObject(i).getJSONArray("listpickuppointid");
					for (int j = 0; j < jPickupPoints.length(); j++) {
						for (String str : selectedPickupPoints.split(",")) {
							// Only the text before the first "|" of a point id is compared, so
							// "12|abc" is matched against the selected id "12".
							if (str.equals(jPickupPoints.getJSONObject(j).getString("strPickUpPointId").split("\\|")[0])) {
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
					}
					if (found) {
						jResultR.put(jResult.getJSONObject(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// No pickup filter: every item is copied, so jResultR is a fresh array and sorting it
			// does not reorder jResult.
			for (int i = 0; i < jResult.length(); i++) {
				try {
					jResultR.put(jResult.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Filter2 : Drop point.
		JSONArray jTemp;
		if (selectedDropPoints.length() > 0) {
			// The current result is copied into jTemp so that jResultR can be rebuilt from it.
			jTemp = new JSONArray();
			for (int i = 0; i < jResultR.length(); i++) {
				try {
					jTemp.put(jResultR.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			jResultR = new JSONArray();
			for (int i = 0; i < jTemp.length(); i++) {
				try {
					found = false;
					JSONArray jDropPoints = jTemp.getJSONObject(i).getJSONArray("listdroppointid");
					for (int j = 0; j < jDropPoints.length(); j++) {
						for (String str : selectedDropPoints.split(",")) {
							// Drop points are read with the same "strPickUpPointId" key and the
							// same "|" split as pickup points.
							if (str.equals(jDropPoints.getJSONObject(j).getString("strPickUpPointId").split("\\|")[0])) {
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
					}
					if (found) {
						jResultR.put(jTemp.getJSONObject(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Filter3 : Departure time filter.
		if (before11 || eleven5 || five9 || after9) {
			jTemp = new JSONArray();
			for (int i = 0; i < jResultR.length(); i++) {
				try {
					// The departure hour (0-23) and minute are read from dtDepartureDate using the
					// shared parse pattern.
					Date departureDate = dateFormat.parse(getStringFromJSON(jResultR.getJSONObject(i), "dtDepartureDate"));

					SimpleDateFormat customFormat = new SimpleDateFormat("HH", Locale.US);
					int hours = Integer.parseInt(customFormat.format(departureDate));

					customFormat = new SimpleDateFormat("mm", Locale.US);
					int minutes = Integer.parseInt(customFormat.format(departureDate));

					found = false;
					// An item needs to fall in only one checked band: before 11:00; 11:00 up to
					// 17:00 exactly; 17:00 up to 21:00 exactly; 21:00 on. For example, 16:59 is in
					// the second band, 17:30 (hours 17, minutes 30) fails the second and is in the
					// third, and 17:00 is in both the second and third.
					if (before11 && hours < 11) {
						found = true;
					} else if (eleven5 && hours >= 11 && (hours < 17 || (hours == 17 && minutes == 0))) {
						found = true;
					} else if (five9 && hours >= 17 && (hours < 21 || (hours == 21 && minutes == 0))) {
						found = true;
					} else if (after9 && hours >= 21) {
						found = true;
					}
					if (found) {
						jTemp.put(jResultR.getJSONObject(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// Unlike the other filters, this one builds in jTemp and then replaces jResultR.
			jResultR = jTemp;
		}
		// The Integer 0 is neither "1" nor "2", so no sort is active: onPostExecute takes its
		// unsorted branch and the next sort click starts at "1".
		rl_duration.setTag(0);
		rl_price.setTag(0);
		img_duration_sort.setVisibility(View.INVISIBLE);
		img_price_sort.setVisibility(View.INVISIBLE);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		// Same as the back button: the booking is saved as on the outbound leg before leaving.
		bookingSerializer.isReturning = false;
		bookingSerializer.Serialize();
		finish();
		super.onBackPressed();
	}

	class ResultAdapter extends ArrayAdapter<String> {
		public ResultAdapter(Context c, int res) {
			super(c, res);
		}

		public int getCount() {
			// Returns 0 while jResultR is null, so the list is empty during a search.
			return jResultR != null ? jResultR.length() : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when one is given and inflates result_row only when none is.
			if (v == null) {
				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.result_row, null);
			}

			try {
				JSONObject jFleet = jResultR.getJSONObject(position);
				// Both timestamps are parsed before any view is set; a failure goes to the catch
				// below.
				Date departureDate = dateFormat.parse(getStringFromJSON(jFleet, "dtDepartureDate"));
				Date returnDate = dateFormat.parse(getStringFromJSON(jFleet, "dtReturnDate"));
				if (jFleet != null) {
					((TextView) v.findViewById(R.id.lbl_onwards)).setTypeface(tf);

					TextView txt_from_time = ((TextView) v.findViewById(R.id.txt_from_time));
					txt_from_time.setText(DateFormat.format("hh:mm A", departureDate));
					txt_from_time.setTypeface(tf);

					TextView txt_to_time = ((TextView) v.findViewById(R.id.txt_to_time));
					txt_to_time.setText(DateFormat.format("hh:mm A", returnDate));
					txt_to_time.setTypeface(tf);

					TextView txt_from_date = ((TextView) v.findViewById(R.id.txt_from_date));
					txt_from_date.setText(DateFormat.format("EEE dd MMM, yyyy", departureDate));
					txt_from_date.setTypeface(tf);

					TextView txt_to_date = ((TextView) v.findViewById(R.id.txt_to_date));
					txt_to_date.setText(DateFormat.format("EEE dd MMM, yyyy", returnDate));
					txt_to_date.setTypeface(tf);

					TextView txt_duration = ((TextView) v.findViewById(R.id.txt_duration));
					// Minutes between arrival and departure, shown as hours plus minutes. For
					// example, 08:00 to 14:45 is 405 min and shows "6 hrs 45 mins". A 26 h 30 m
					// trip shows "26 hrs 30 mins".
					long difference = returnDate.getTime() - departureDate.getTime();
					// The millisecond difference becomes whole minutes, then is split: 405 minutes
					// gives hours 6 and mins 45.
					long differenceBack = difference / 1000L / 60L;
					int mins = (int) (differenceBack % 60L);
					int hours = (int) (differenceBack / 60L);
					String duration = "Duration : Approx " + hours + " hrs ";
					// For a whole number of hours the minutes part is left out, e.g. "Approx 3 hrs
					// ".
					if (mins > 0) {
						duration += mins + " mins";
					}
					txt_duration.setText(duration);
					txt_duration.setTypeface(tf);

					TextView txt_price = ((TextView) v.findViewById(R.id.txt_price));
					// The booking rate string is shown after a currency sign.
					txt_price.setText("\u20b9" + getStringFromJSON(jFleet, "strBookingRate"));
					txt_price.setTypeface(tf);

					TextView txt_fleet_description = ((TextView) v.findViewById(R.id.txt_fleet_description));
					txt_fleet_description.setText(getStringFromJSON(jFleet, "strBusType") + " -");
					txt_fleet_description.setTypeface(tf);

					TextView txt_seats_left = ((TextView) v.findViewById(R.id.txt_seats_left));
					txt_seats_left.setText(getStringFromJSON(jFleet, "intAvailSeats") + " Seats Left");
					txt_seats_left.setTypeface(tf);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return v;
		}
	}

	/**
	 * A static nested fragment, so it reaches the activity only through the static activity and
	 * context fields, which rl_date's click sets before show.
	 */
	public static class SearchResultDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		public static SearchResultActivity activity;
		public static Context context;

		@SuppressLint({ "InlinedApi", "NewApi" })
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog;
			// c is the shared bookingDate, so the picker opens on the day now being searched.
			final Calendar c = bookingDate;
			// From API 11 a Holo light dialog theme without an action bar is used; older devices
			// get the default dialog.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar, this, c.get(Calendar.YEAR), c
						.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

			} else {
				dialog = new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			}

			// Blocks picking a day before dtCurrentDate on API 11 and up. The minimum is the start of
			// that day: the picker's calendar holds the day it opens on at midnight and throws when
			// the minimum is later than that.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Calendar today = bookingSerializer.dtCurrentDate;
				((DatePickerDialog) dialog).getDatePicker().setMinDate(new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).getTimeInMillis());
			}

			// A transparent window background, so only the picker's own layout is drawn.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setTitle("Select Date");
			return dialog;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The month from DatePicker is 0-based like Calendar's, so it can be set directly;
			// this changes the shared Calendar in place.
			bookingDate.set(year, month, day);
			activity.lbl_date.setText(DateFormat.format("EEE dd MMM, yyyy", bookingDate.getTime()));
			// As with previous and next, the old list is cleared and the progress shown before
			// searching.
			activity.jResult = activity.jResultR = null;
			activity.adapter.notifyDataSetChanged();
			activity.progress_container.setVisibility(View.VISIBLE);
			String dtDepartureDate = DateFormat.format(DATE_FORMAT, bookingDate).toString();
			// Runs the task created when the picker was opened; each opening makes a new one, so
			// each task is executed at most once.
			activity.mTask.execute(METHOD.GetAvailableTransit, "strFromStationId", fromStationId, "strGoingTo", toStationId, "departureDate", dtDepartureDate,
					"strisroundtrip", strIsRoundtrip, "strVersion", version);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancels the task prepared for this picker when the dialog is dismissed without a
			// date.
			activity.mTask.cancel(true);
			super.onCancel(dialog);
		}
	}

	/**
	 * Calls the service once with the given method and ignores the reply and any error;
	 * onPostExecute starts it after every search.
	 */
	protected class DeleteBlockedAfterTimeTask extends AsyncTask<String, Void, String> {
		Context mcontext;

		public DeleteBlockedAfterTimeTask(Context context) {
			mcontext = context;
		}

		@Override
		protected String doInBackground(String... method) {
			try {
				ClsCommon.CallWebservice(method);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
	}

	protected class SearchTask extends AsyncTask<String, Void, String> {

		Context mcontext;
		String error;

		public SearchTask(Context context) {
			mcontext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// When offline, a message is shown and mTask is cancelled, so the framework calls
			// onCancelled instead of onPostExecute.
			if (!ClsCommon.isInternetAvailable(SearchResultActivity.this)) {
				ClsCommon.showMessageForValiDation(SearchResultActivity.this, MSG_INTERNET_OFFLINE, "", true);
				mTask.cancel(true);
			}
		}

		@Override
		protected String doInBackground(String... method) {
			try {
				// The varargs array from execute is passed through unchanged.
				String str = ClsCommon.CallWebservice(method);
				Log.d("STR", "RESPONSE: " + str);
				JSONObject jsonResponse = new JSONObject(str);
				// The result arrays are set only when the status equals SUCCESS. Otherwise
				// jResultR stays as the caller left it (null), and onPostExecute shows the
				// alert with the error text.
				if (getStringFromJSON(jsonResponse, STATUS).equalsIgnoreCase(SUCCESS)) {
					jResult = jsonResponse.getJSONArray(RESULT.GetAvailableTransitResult);
					jResultR = jsonResponse.getJSONArray(RESULT.GetAvailableTransitResult);
					// On success the error text is read with getString, which throws if the key is
					// missing; the arrays are already set by then.
					error = jsonResponse.getString(ERROR_TEXT);
				} else
					error = getStringFromJSON(jsonResponse, ERROR_TEXT);
			} catch (Exception e) {
				e.printStackTrace();
				ClsCommon.showMessageForValiDation(SearchResultActivity.this, e.getMessage(), "", false);
			}
			return "";
		}

		@Override
		protected void onPostExecute(String s) {
			try {
				// For a non-empty result the active sort is applied again, checking the price tag
				// before the duration tag; with none active jResultR is set back to jResult, the
				// service order.
				if (jResultR != null && jResultR.length() > 0) {
					if (rl_price.getTag().toString().equals("1")) {
						jResultR = ClsCommon.SortJSONArray(jResultR, "strBookingRate", true, true);
					} else if (rl_price.getTag().toString().equals("2")) {
						jResultR = ClsCommon.SortJSONArray(jResultR, "strBookingRate", false, true);
					} else if (rl_duration.getTag().toString().equals("1")) {
						jResultR = ClsCommon.SortJSONArray(jResultR, "dtDepartureDate", "dtReturnDate", true);
					} else if (rl_duration.getTag().toString().equals("2")) {
						jResultR = ClsCommon.SortJSONArray(jResultR, "dtDepartureDate", "dtReturnDate", false);
					} else {
						jResultR = jResult;
					}
					adapter.notifyDataSetChanged();
				} else {					
					// An empty or failed search shows the service's error text.
					Alert(error, SearchResultActivity.this);					
				}
			} catch (Exception e) {
				ClsCommon.showMessageForValiDation(SearchResultActivity.this, e.getMessage(), "", false);
			} finally {
				// The finally block starts the DeleteBlockedAfterTime call after every search that
				// reaches onPostExecute, whether it showed results, an alert or an exception
				// message.
				new DeleteBlockedAfterTimeTask(mcontext).execute(METHOD.DeleteBlockedAfterTime);
			}
			progress_container.setVisibility(View.GONE);
		}
		@Override
		protected void onCancelled() {
			// Clears mTask and hides the progress that the search showed.
			mTask = null;
			progress_container.setVisibility(View.GONE);
			super.onCancelled();
		}
	}
}
