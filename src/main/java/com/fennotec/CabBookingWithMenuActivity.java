/*
 * Runs a cab booking inquiry form inside a slide-out menu layout. onCreate inflates the menu and
 * the form, wires the listeners, then starts two background loads, one for car models and one for
 * stations, which share a counter so the progress overlay hides only after both finish. Stations
 * are picked in a separate activity and come back through onActivityResult as a name and an id.
 * Dates are picked in a dialog fragment that writes into static calendars and text views shared
 * with the activity. On submit the form is validated in a fixed order and CabBookingTask sends the
 * inquiry, then shows either an error or a confirmation that closes the screen.
 */
package com.fennotec;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CabBookingWithMenuActivity extends FragmentActivity {
	View app;
	TextView lbl_title, lbl_select_car, lbl_return_required;
	TextView txt_starting_from, txt_traveling_to;
	EditText txt_name, txt_mobile_no, txt_email,txt_remarks;
	ImageView btnSlide;
	Button btn_submit;
	Spinner spinner_car;
	CheckBox chk_return_required;
	RelativeLayout progress_container;
	Typeface tf;
	/**
	 * Number of load tasks that have finished. CarTask and CarBookingStationTask each add one in
	 * onPostExecute, which runs on the main thread, and the overlay is hidden once the count
	 * reaches 2.
	 */
	int count = 0;
	
// Variables for slideMenu
	SlideMenuView scrollView;
	View menu;
	
	/**
	 * Static so that the static nested date fragment, which holds no reference to this activity,
	 * can read and update them. isDeparting tells the fragment whether the open picker belongs to
	 * the travel date or to the till date.
	 */
	static boolean isDeparting = false;
	static TextView txt_date_of_travel, txt_till_date;
	/**
	 * current_date is the moment the screen was created and serves as the picker's minimum. The
	 * other two calendars hold the chosen dates, and every onCreate resets all three.
	 */
	static Calendar departure_date, return_date, current_date;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this call has to come
		// before super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);
		scrollView = (SlideMenuView) inflater.inflate(R.layout.slide_menu_view, null);
		setContentView(scrollView);

		menu = inflater.inflate(R.layout.activity_main_menu, null);
		app = inflater.inflate(R.layout.activity_cab_booking, null);
		View.OnClickListener clickListener = new SearchFleetWithMenu.ClickListenerForScrolling(scrollView, menu);
		ClsCommon.SetupMenu(this, menu);

		btnSlide = (ImageView) app.findViewById(R.id.btn_menu);
		btnSlide.setOnClickListener(clickListener);

		// The order of this array matters: index 0 is the menu and index 1 is the form, so
		// scrollToViewIdx 1 opens on the form.
		final View[] children = new View[] { menu, app };

		// Scroll to app (view[1]) when layout finished.
		int scrollToViewIdx = 1;
		scrollView.initViews(children, scrollToViewIdx, new SearchFleetWithMenu.SizeCallbackForMenu(btnSlide));

		ImageView btnMenu = (ImageView) findViewById(R.id.btn_menu);
		btnMenu.setVisibility(View.GONE);

		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// Fills the view fields that the prefill and all the listeners below read, so it must run
		// before them.
		SetControlReference();
		if(ClsCommon.isLoggedin && ClsCommon.userJSON != null){
			try {
				// A value equal to the text "null" is skipped so the field keeps its hint. An
				// exception stops the prefill, and any fields not yet reached stay empty.
				if(!ClsCommon.getStringFromJSON(ClsCommon.userJSON, "Email").equals("null")){
					txt_email.setText(ClsCommon.getStringFromJSON(ClsCommon.userJSON, "Email"));
				}
				if(!ClsCommon.getStringFromJSON(ClsCommon.userJSON, "Mobile").equals("null")){
					txt_mobile_no.setText(ClsCommon.getStringFromJSON(ClsCommon.userJSON, "Mobile"));
				}
				if(!ClsCommon.getStringFromJSON(ClsCommon.userJSON, "FirstName").equals("null")){
					txt_name.setText(ClsCommon.getStringFromJSON(ClsCommon.userJSON, "FirstName"));
				}

			} catch (Exception e) {
			}
		}

		// Until a date is picked, the calendars hold the current time. The date fields keep their
		// initial text meanwhile, and validation checks that text.
		current_date = Calendar.getInstance();
		departure_date = Calendar.getInstance();
		return_date = Calendar.getInstance();

		// The checkbox only shows or hides the till date. The request below sends only the travel
		// date, so the return date is checked by validation but not submitted.
		chk_return_required.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					txt_till_date.setVisibility(View.VISIBLE);
				} else {
					txt_till_date.setVisibility(View.INVISIBLE);
				}
			}
		});

		// Starts empty, so the spinner has no items until CarTask replaces the list.
		carArray = new ArrayList<String>();
		carAdapter = new MyAdapter();
		spinner_car.setAdapter(carAdapter);
		
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!ClsCommon.isInternetAvailable(CabBookingWithMenuActivity.this)) {
					ClsCommon.showMessageForValiDation(CabBookingWithMenuActivity.this, ClsCommon.MSG_INTERNET_OFFLINE, "", false);
				} else {
					if(ValidateControls()){
						try {
								// Guests are sent "0". It also stays "0" when the user JSON has no
								// integer "ID".
								String userID = "0";
								if(ClsCommon.isLoggedin && ClsCommon.userJSON != null){
									try {
										Log.d("USER", "USER: " + ClsCommon.userJSON);
										userID = ""+ClsCommon.userJSON.getInt("ID");
									} catch (Exception e) {
									}
								}
	
								progress_container.setVisibility(View.VISIBLE);
								// The first argument names the service method and the rest are
								// name/value pairs, all passed as one array to CallWebservice. For
								// example, the 5th day of March is formatted as "05-03" followed
								// by the four-digit year. The spinner position indexes jCars
								// directly because carArray was built from jCars in the same
								// order.
								new CabBookingTask(getApplicationContext()).execute("SaveUpdateInqiry",
										"fullName", txt_name.getText().toString(),
										"inquirytypeid", "0",
										"emailId", txt_email.getText().toString(),
										"contactNo",  txt_mobile_no.getText().toString(),
	                                    "inquiryRemarks", txt_remarks.getText().toString(),
										"startingFrom", from_station_id,
										"travellingTo", to_station_id,
										"travellDate", DateFormat.format("dd-MM-yyyy", departure_date.getTime()).toString(),
										"carModelId", jCars.getJSONObject(spinner_car.getSelectedItemPosition()).getString("CarModelId"),
										"createdUserID", userID);									
								
								} catch (JSONException e) {	
									// A JSON failure here means no request was started (no car list
									// loaded, say), so the overlay is hidden again and the user told.
									progress_container.setVisibility(View.GONE);
									ClsCommon.Alert(getString(R.string.error_error_occured), CabBookingWithMenuActivity.this);
									e.printStackTrace();
								}
						}
				}
			}
			// Stops at the first failing check, so only one alert is shown: from station, to
			// station, name, mobile, empty email, email pattern, travel date, then till date. The
			// date checks treat a field as unset while its text still equals "Date of Travel" or
			// "Till Date", ignoring case.
			private boolean ValidateControls() {
				boolean isValidationSuccess = true;
				if(from_station_id.length()==0){
					isValidationSuccess = false;
					ClsCommon.Alert(getString(R.string.error_select_from_station), CabBookingWithMenuActivity.this);
				}else if(to_station_id.length()==0){
					isValidationSuccess = false;
					ClsCommon.Alert(getString(R.string.error_select_to_station), CabBookingWithMenuActivity.this);
				}else if(txt_name.getText().toString().length()==0){
					isValidationSuccess = false;
					ClsCommon.Alert(getString(R.string.error_enter_name), CabBookingWithMenuActivity.this);
				}else if(txt_mobile_no.getText().toString().length()==0){
					isValidationSuccess = false;
					ClsCommon.Alert(getString(R.string.error_enter_mobile_no), CabBookingWithMenuActivity.this);
				}else if(txt_email.getText().toString().length()==0){
					isValidationSuccess = false;
					ClsCommon.Alert(getString(R.string.error_please_enter_email), CabBookingWithMenuActivity.this);
				}else if(!Patterns.EMAIL_ADDRESS.matcher(txt_email.getText().toString()).matches()){
					isValidationSuccess = false;
					ClsCommon.Alert(getString(R.string.error_invalid_email), CabBookingWithMenuActivity.this);
				}else if(txt_date_of_travel.getText().toString().equalsIgnoreCase("Date of Travel")){
					isValidationSuccess = false;
					ClsCommon.Alert(getString(R.string.error_date_of_travel), CabBookingWithMenuActivity.this);
				}else if(chk_return_required.isChecked() && txt_till_date.getText().toString().equalsIgnoreCase("Till Date")){
					isValidationSuccess = false;
					ClsCommon.Alert(getString(R.string.error_till_date), CabBookingWithMenuActivity.this);
				}
				return isValidationSuccess;
			}
		});

		txt_starting_from.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getApplicationContext(), SelectCabStationActivity.class);
				// The list is passed as JSON text. Before the stations load it is "[]".
				i.putExtra("Stations", jStations.toString());
				startActivityForResult(i, ClsCommon.FROM_CITY_REQUEST);
			}
		});

		txt_traveling_to.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), SelectCabStationActivity.class);
				i.putExtra("Stations", jStations.toString());
				startActivityForResult(i, ClsCommon.TO_CITY_REQUEST);
			}
		});

		txt_date_of_travel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				// The flag and the fragment's static txt_date must be set before show, because the
				// fragment reads them in onCreateDialog and again in onDateSet.
				isDeparting = true;
				DialogFragment newFragment = new TravelDatePickerFragment();
				TravelDatePickerFragment.txt_date = txt_date_of_travel;
				TravelDatePickerFragment.context = getApplicationContext();
				newFragment.show(getSupportFragmentManager(), "datePicker");
				HideKeyboard();
			}

		});
		
		lbl_select_car.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// performClick opens the spinner's list. The label copies the current selection at
				// once, and the selection listener updates it again once the user picks an item.
				spinner_car.performClick();
				// Nothing to copy while the car list is empty (not loaded).
				if (spinner_car.getSelectedItem() != null)
					lbl_select_car.setText(spinner_car.getSelectedItem().toString());
			}
		});

		
		spinner_car.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The first call comes from the initial selection, not from the user
				if(carFlag)
					lbl_select_car.setText(spinner_car.getSelectedItem().toString());
				// The first onItemSelected call is skipped and every later one copies the
				// selection into the label.
				carFlag = true;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				lbl_select_car.setText(spinner_car.getSelectedItem().toString());
			}
		});

		
		txt_till_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				isDeparting = false;
				DialogFragment newFragment = new TravelDatePickerFragment();
				TravelDatePickerFragment.txt_date = txt_till_date;
				TravelDatePickerFragment.context = getApplicationContext();
				newFragment.show(getSupportFragmentManager(), "datePicker");
				HideKeyboard();
			}
		});

		// Both loads run at once, and whichever finishes second hides the overlay.
		progress_container.setVisibility(View.VISIBLE);
		new CarTask(getApplicationContext()).execute("CarModelList");
		new CarBookingStationTask(getApplicationContext()).execute("CarBookingStation");

	}

	/**
	 * Does nothing when no view has focus, because there is no window token to hide the keyboard
	 * from.
	 */
	private void HideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null)
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void SetControlReference() {
		// The font is loaded once from assets and set on each text view and edit field. The
		// checkbox, spinner and button keep the default font.
		tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
		lbl_title = (TextView) findViewById(R.id.lbl_title);
		lbl_title.setTypeface(tf);
		txt_date_of_travel = (TextView) findViewById(R.id.txt_date_of_travel);
		txt_date_of_travel.setTypeface(tf);
		lbl_return_required = (TextView) findViewById(R.id.lbl_return_required);
		lbl_return_required.setTypeface(tf);
		txt_till_date = (TextView) findViewById(R.id.txt_till_date);
		txt_till_date.setTypeface(tf);
		// Hidden until the return checkbox is checked.
		txt_till_date.setVisibility(View.INVISIBLE);
		chk_return_required = (CheckBox) findViewById(R.id.chk_return_required);
		txt_starting_from = (TextView) findViewById(R.id.txt_starting_from);
		txt_starting_from.setTypeface(tf);
		txt_traveling_to = (TextView) findViewById(R.id.txt_traveling_to);
		txt_traveling_to.setTypeface(tf);
		txt_name = (EditText) findViewById(R.id.txt_name);
		txt_name.setTypeface(tf);
		txt_mobile_no = (EditText) findViewById(R.id.txt_mobile_no);
		txt_mobile_no.setTypeface(tf);
		txt_email = (EditText) findViewById(R.id.txt_email);
		txt_email.setTypeface(tf);
		txt_remarks = (EditText) findViewById(R.id.txt_remarks);
		txt_remarks.setTypeface(tf);
		spinner_car = (Spinner) findViewById(R.id.spinner_car);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		lbl_select_car = (TextView) findViewById(R.id.lbl_select_car);
		lbl_select_car.setTypeface(tf);
		progress_container = (RelativeLayout) findViewById(R.id.progress_container);
	}

	/**
	 * Empty until a station is chosen. Validation treats an empty id as "not selected".
	 */
	String from_station_id = "", to_station_id = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or a missing result leaves the previous station and id in place.
		if ((data != null) && (resultCode == RESULT_OK)) {
			if (requestCode == ClsCommon.FROM_CITY_REQUEST) {
				txt_starting_from.setText(data.getStringExtra("Station"));
				from_station_id = data.getStringExtra("ID");

			} else if (requestCode == ClsCommon.TO_CITY_REQUEST) {
				txt_traveling_to.setText(data.getStringExtra("Station"));
				to_station_id = data.getStringExtra("ID");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Its static txt_date and context are set by the activity before each show, and it reads and
	 * writes the activity's static calendars directly.
	 */
	public static class TravelDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		public static TextView txt_date;
		public static Context context;

		@SuppressLint({"InlinedApi", "NewApi"})
		@SuppressWarnings("deprecation")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Start the picker at the date currently chosen for this field
			Calendar c;
			if (isDeparting)
				c = departure_date;
			else
				c = return_date;

			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog dialog;
			// From Honeycomb on, the dialog uses the light Holo theme without an action bar. Older
			// versions use the default constructor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar, this, year, month, day);
			} else {
				dialog = new DatePickerDialog(getActivity(), this, year, month, day);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The minimum is the start of today: the picker's calendar holds the day it opens on
				// at midnight and throws when the minimum is later than that.
				dialog.getDatePicker().setMinDate(new GregorianCalendar(current_date.get(Calendar.YEAR), current_date.get(Calendar.MONTH), current_date.get(Calendar.DAY_OF_MONTH)).getTimeInMillis());
			}
			// A transparent background shows only the themed picker and not the
			// window frame.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			// The title follows the same flag that chose the starting calendar.
			if (isDeparting)
				dialog.setTitle("Select Date of Travel");
			else
				dialog.setTitle("Select Till Date");

			return dialog;
		}

		/**
		 * Keeps the return date on or after the departure date. For example, with travel on the
		 * 10th and till on the 12th, picking travel on the 15th copies the departure into the
		 * return and sets the till text to the 15th. Picking a return before the departure moves
		 * the departure back in the same way. set keeps each calendar's time of day, so before
		 * compares dates whose times came from creation.
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			Calendar c;
			if (isDeparting) {
				departure_date.set(year, month, day);
				c = departure_date;
				if (return_date.before(departure_date)) {
					// clone gives the return date its own object, so later changes to one calendar
					// do not move the other.
					return_date = (Calendar) departure_date.clone();
					txt_till_date.setText(DateFormat.format("EEE, d MMM", c.getTime()));
				}

			} else {
				return_date.set(year, month, day);
				c = return_date;
				if (return_date.before(departure_date)) {
					Log.d("BEFORE", "BEFORE R");
					departure_date = (Calendar) return_date.clone();
					txt_date_of_travel.setText(DateFormat.format("EEE, d MMM", c.getTime()));
				}
			}
			// The field being edited is written last, whichever calendar the picker changed.
			txt_date.setText(DateFormat.format("EEE, d MMM", c.getTime()));
			txt_date.setVisibility(View.VISIBLE);
		}
	}

	ArrayList<String> carArray;
	// Empty, not null, until the stations load: a failed load leaves an empty list to open.
	JSONArray jStations = new JSONArray();
	boolean carFlag = false;

	/**
	 * Fetches the station list into jStations on the background thread. On an exception or a
	 * non-success status, jStations keeps its previous value. The returned string is always empty
	 * and is not used.
	 */
	class CarBookingStationTask extends AsyncTask<String, Void, String> {
		Context mcontext;

		public CarBookingStationTask(Context context) {
			mcontext = context;
		}

		@Override
		protected String doInBackground(String... method) {
			try {
				String response = ClsCommon.CallWebservice(method);
				Log.d("STR", "RESPONSE: " + response);
				JSONObject mainObj = new JSONObject(response);
				String strStatus = ClsCommon.getStringFromJSON(mainObj,
						ClsCommon.STATUS);
				if (strStatus.equalsIgnoreCase(ClsCommon.SUCCESS)) {
					jStations = mainObj.getJSONArray("CarBookingStationResult");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// The same counter that CarTask increments, so this task and CarTask both count
				// toward the threshold.
				count++;
				if (count >= 2) {
					progress_container.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Submits the inquiry. isOK means the call returned a text longer than one character and not
	 * the service's error marker, the confirmation the feedback form also reads; response carries
	 * only an exception's message.
	 */
	class CabBookingTask extends AsyncTask<String, Void, String> {
		/**
		 * mcontext is stored but not read inside this task. The alerts and dialog use the activity
		 * instead.
		 */
		Context mcontext;
		boolean isOK;
		String response = "";
		public CabBookingTask(Context context) {
			mcontext = context;
		}
		@Override
		protected String doInBackground(String... method) {
			try {
				String str = ClsCommon.CallWebservice(method);
				Log.d("STR", "RESPONSE: " + str);
				// For example, a one-character reply such as "1" gives false, while "OK" gives
				// true because it has no error marker.
				isOK = str.length() > 1 && !str.contains("[{'Error':'Error'}]");
			} catch (Exception e) {
				isOK = false;
				response = e.getMessage();
				e.printStackTrace();
			}
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				// The overlay is hidden whatever the outcome, so the form can be used again after
				// an error.
				progress_container.setVisibility(View.GONE);
				if(!isOK){
					// Shows the exception message when there is one, or the generic error text
					// otherwise (a short reply, or an exception without a message).
					if(response != null && response.length()>0){
						ClsCommon.Alert(response, CabBookingWithMenuActivity.this);
					}else{
						ClsCommon.Alert(getString(R.string.error_error_occured), CabBookingWithMenuActivity.this);
					}
				}else{
					// The screen closes whether the user taps OK or cancels the dialog with the
					// back key.
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CabBookingWithMenuActivity.this);
					dialogBuilder.setTitle("Inquiry for cab booking done!");
					dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
					dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							finish();
						}
					});
					dialogBuilder.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the car model names. A new list is built and, on the main thread, assigned to
	 * carArray; the adapter reads the field, so the new names appear after notifyDataSetChanged.
	 */
	class CarTask extends AsyncTask<String, Void, String> {
		Context mcontext;
		/**
		 * Stays null unless the status is success, which tells onPostExecute to keep the old list.
		 */
		ArrayList<String> cars;

		public CarTask(Context context) {
			mcontext = context;
		}

		@Override
		protected String doInBackground(String... method) {
			try {
				String response = ClsCommon.CallWebservice(method);
				Log.d("STR", "RESPONSE: " + response);
				JSONObject mainObj = new JSONObject(response);
				String strStatus = ClsCommon.getStringFromJSON(mainObj,
						ClsCommon.STATUS);
				if (strStatus.equalsIgnoreCase(ClsCommon.SUCCESS)) {
					jCars = mainObj.getJSONArray("CarModelListResult");
					// If parsing fails partway through the loop, cars keeps the names read so far.
					// jCars already holds the full array at that point.
					cars = new ArrayList<String>();
					for (int i = 0; i < jCars.length(); i++) {
						Log.d("CAR","CAR ADD "+ jCars.getJSONObject(i).getString("CarModelName"));
						cars.add(jCars.getJSONObject(i).getString("CarModelName"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// The list is assigned here on the main thread, because the adapter reads carArray
				// during layout.
				if (cars != null) {
					carArray = cars;
				}
				// Called even when no new list arrived, which just redraws the same items.
				carAdapter.notifyDataSetChanged();
				count++;
				if (count >= 2) {
					progress_container.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created in onCreate before either task starts, so onPostExecute always has an adapter to
	 * notify.
	 */
	MyAdapter carAdapter;
	// Empty, not null, until the cars load: a submit then fails as a JSON failure.
	JSONArray jCars = new JSONArray();

	/**
	 * Reads carArray on every call, so assigning a new list to the field plus notifyDataSetChanged
	 * is enough to refresh it. BaseAdapter's default drop-down view calls getView, so the open
	 * list and the closed spinner share one look.
	 */
	private class MyAdapter extends BaseAdapter implements SpinnerAdapter
	{
	    public MyAdapter() {
	    }

	    @Override
	    public int getCount() {
	        return carArray.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return carArray.get(position);
	    }

	    @Override
	    public long getItemId(int i)
	    {
	        // Ids are just positions. No stable ids come from the car JSON.
	        return i;
	    }

	    @Override
	    public View getView(int position, View recycle, ViewGroup parent) 
	    {
	        TextView text;
	        // A recycled view is reused as is. This relies on spinner_item's root being a
	        // TextView, and the cast fails otherwise.
	        if(recycle != null) {
	            text = (TextView) recycle;
	        } else {
	            text = (TextView) getLayoutInflater().inflate(R.layout.spinner_item, parent, false);
	        }
	        // The colour is set on every bind, so the text stays black whether the view was
	        // recycled or newly inflated.
	        text.setTextColor(Color.BLACK);
	        text.setText(carArray.get(position));
	        return text;
	    }
	}
}
