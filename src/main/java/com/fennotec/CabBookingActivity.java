/*
 * Shows a cab booking inquiry form inside a sliding menu container, loads car models and booking
 * stations from a web service in parallel, and posts the completed form back to the service.
 * onCreate inflates the menu and form into a SlideMenuView, binds the controls, fills contact
 * fields from the logged-in user's JSON, wires the listeners and starts both loading tasks. A
 * shared counter hides the progress overlay once both tasks report back. Stations come back
 * through onActivityResult as a name and an ID, and dates come through a static picker fragment
 * that shares static calendars and labels with the activity. Submit checks the fields in a fixed
 * order, alerts on the first problem only, then sends a flat array of method name and key/value
 * pairs.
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

public class CabBookingActivity extends FragmentActivity {
		TextView lbl_title, lbl_return_required, lbl_select_car;
		/**
		 * Static so the static TravelDatePickerFragment can update both date labels from onDateSet
		 * when one date pushes the other.
		 */
		static TextView txt_date_of_travel, txt_till_date;
		TextView txt_starting_from, txt_traveling_to;
		EditText txt_name, txt_mobile_no, txt_email, txt_remarks;
		Spinner spinner_car;
		Button btn_submit;
		View menu, app;
		ImageView btnSlide;
		CheckBox chk_return_required;
		Typeface tf;
		MyAdapter carAdapter;
		RelativeLayout progress_container;
		SlideMenuView scrollView;
		
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        
	    	// Window features must be requested before any content is set, so this comes ahead of
	    	// setContentView.
	    	getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    	super.onCreate(savedInstanceState);
	    	
			LayoutInflater inflater = LayoutInflater.from(this);

			scrollView = (SlideMenuView) inflater.inflate(
					R.layout.slide_menu_view, null);
			setContentView(scrollView);
			menu = inflater.inflate(R.layout.activity_main_menu, null);

			app = inflater.inflate(R.layout.activity_cab_booking, null);

			SearchFleetWithMenu.ClickListenerForScrolling clickListener = new SearchFleetWithMenu.ClickListenerForScrolling(
					scrollView, menu);
			
			ClsCommon.SetupMenu(this, menu);

			/* Menu button slides the menu in and out */
			btnSlide = (ImageView) app.findViewById(R.id.btn_menu);
			btnSlide.setOnClickListener(clickListener);
						
			// The order matters: the menu is child 0 and the form child 1, and the index passed
			// below refers to this array.
			final View[] children = new View[] { menu, app };

			// Scroll to app (view[1]) when layout finished.
			int scrollToViewIdx = 1;
			scrollView.initViews(children, scrollToViewIdx,
					new SearchFleetWithMenu.SizeCallbackForMenu(btnSlide));

	    	// Every prefill and listener below relies on the fields this assigns.
	    	SetControlReference();

	    	if(ClsCommon.isLoggedin && ClsCommon.userJSON!=null){
	    		try {
	    			// A field whose value reads as the text "null" is left empty rather than
	    			// showing that word. Any exception stops the remaining fields from being
	    			// filled, and it is swallowed.
	    			if(!ClsCommon.getStringFromJSON(ClsCommon.userJSON, "Email").equals("null"))
	    				txt_email.setText(ClsCommon.getStringFromJSON(ClsCommon.userJSON, "Email"));
	    			
	    			if(!ClsCommon.getStringFromJSON(ClsCommon.userJSON, "Mobile").equals("null"))
	    				txt_mobile_no.setText(ClsCommon.getStringFromJSON(ClsCommon.userJSON, "Mobile"));
	    			
	    			if(!ClsCommon.getStringFromJSON(ClsCommon.userJSON, "FirstName").equals("null"))
	    				txt_name.setText(ClsCommon.getStringFromJSON(ClsCommon.userJSON, "FirstName"));
	    			
				} catch (Exception e) {}
	    	}
	    	
	    	// All three start at the moment the form opens. The picker opens on departure_date or
	    	// return_date, and current_date fixes the earliest selectable day.
	    	current_date 	= Calendar.getInstance();
	    	departure_date 	= Calendar.getInstance();
			return_date		= Calendar.getInstance();
			
	    	chk_return_required.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
				@Override				
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// INVISIBLE keeps the row's space in the layout. Unchecking does not clear a
					// chosen till date; that date only gates validation and is not among the
					// submitted parameters.
					if(isChecked)
						txt_till_date.setVisibility(View.VISIBLE);
					else
						txt_till_date.setVisibility(View.INVISIBLE);
				}
			});
	    	
	    	// carArray must exist before the adapter is attached, because getCount reads its size
	    	// as soon as the spinner lays out.
	    	carArray = new ArrayList<String>();
	    	carAdapter = new MyAdapter();
	    	spinner_car.setAdapter(carAdapter);
	    	
	    	btn_submit.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					boolean isOK = ValidateControls();					
					try {
						if(isOK){
							// Guests, and users whose JSON has no readable "ID", are sent as user
							// "0".
							String userID = "0";
							if(ClsCommon.isLoggedin && ClsCommon.userJSON!=null){
								try {
									userID = ClsCommon.userJSON.getInt("ID") + "";
								} catch (Exception e) {}
							}
							
							// The overlay is shown before the parameters are built; if a JSON
							// lookup below throws, the catch hides it again.
							progress_container.setVisibility(View.VISIBLE);
							
							// Element 0 is the service method name, then keys and values
							// alternate, e.g. param[1] is "fullName" and param[2] the typed name.
							String[] param = new String[]{
									"SaveUpdateInqiry", 
									"fullName", txt_name.getText().toString(), 
									"inquirytypeid", "0",
									"emailId", txt_email.getText().toString(),
									"contactNo", txt_mobile_no.getText().toString(),
									"inquiryRemarks", txt_remarks.getText().toString(),  
									"startingFrom", from_station_id,
									"travellingTo", to_station_id, 
									"travellDate", DateFormat.format("dd-MM-yyyy", departure_date.getTime()).toString(),
									"carModelId", jCars.getJSONObject(spinner_car.getSelectedItemPosition()).getString("CarModelId"),
									"createdUserID", userID
							};
							
							new CabBookingTask(getApplicationContext()).execute(param);						
						}
					} catch (JSONException e) { progress_container.setVisibility(View.GONE); ClsCommon.Alert(getString(R.string.error_error_occured), CabBookingActivity.this); e.printStackTrace(); }
				}
				
				// Checks run in this order and stop at the first failure, so the user sees one
				// alert at a time.
				private boolean ValidateControls() {		
					boolean isOK = true;

					// Station IDs stay empty strings until onActivityResult stores a picked
					// station.
					if(from_station_id.length()==0){
						ClsCommon.Alert(getString(R.string.error_select_from_station), CabBookingActivity.this);
						isOK = false;
					}else if(to_station_id.length()==0){
						ClsCommon.Alert(getString(R.string.error_select_to_station), CabBookingActivity.this);
						isOK = false;
					}else if(txt_name.getText().toString().length()==0){
						ClsCommon.Alert(getString(R.string.error_enter_name), CabBookingActivity.this);
						isOK = false;
					}else if(txt_mobile_no.getText().toString().length()==0){
						ClsCommon.Alert(getString(R.string.error_enter_mobile_no), CabBookingActivity.this);
						isOK = false;
					}else if(txt_email.getText().toString().length()==0){
						ClsCommon.Alert(getString(R.string.error_please_enter_email), CabBookingActivity.this);
						isOK = false;
					}else if (!Patterns.EMAIL_ADDRESS.matcher(txt_email.getText().toString()).matches()) {
						ClsCommon.Alert(getString(R.string.error_invalid_email), CabBookingActivity.this);
						isOK = false;
					}else if(txt_date_of_travel.getText().toString().equalsIgnoreCase("Date of Travel")){
						ClsCommon.Alert(getString(R.string.error_date_of_travel), CabBookingActivity.this);
						isOK = false;
					}else if(chk_return_required.isChecked() && txt_till_date.getText().toString().equalsIgnoreCase("Till Date")){
						ClsCommon.Alert(getString(R.string.error_till_date), CabBookingActivity.this);
						isOK = false;
					}				
					return isOK;	
				}
			});
	    	
	    	txt_starting_from.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// The station list travels as JSON text. The picker answers with "Station" and
					// "ID" extras, and FROM_CITY_REQUEST tells onActivityResult which field to
					// fill.
					Intent i = new Intent(getApplicationContext(), SelectCabStationActivity.class);
					i.putExtra("Stations", jStations.toString());
					startActivityForResult(i, ClsCommon.FROM_CITY_REQUEST);
				}
			});
	    	
	    	txt_traveling_to.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), SelectCabStationActivity.class);
					i.putExtra("Stations", jStations.toString());
					startActivityForResult(i, ClsCommon.TO_CITY_REQUEST);
				}
			});
	    	
	    	txt_date_of_travel.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Must be set before show: the fragment reads it both to pick the calendar it
					// opens on and to decide which date onDateSet changes.
					isDeparting = true;
					DialogFragment newFragment = new TravelDatePickerFragment();
			        // These statics are how the fragment finds the label to update, so they are
			        // set before the dialog is shown.
			        TravelDatePickerFragment.txt_date = txt_date_of_travel;
			        TravelDatePickerFragment.context = getApplicationContext();
			        newFragment.show(getSupportFragmentManager(), "datePicker");
			        HideKeyboard();
				}
			});
	    	
	    	lbl_select_car.setOnClickListener(new View.OnClickListener() {			
				@Override				
				public void onClick(View v) {
					spinner_car.performClick();
					// Copies the current selection at tap time; the user's later pick is applied
					// by onItemSelected. Nothing to copy while the car list is empty (not loaded).
					if(spinner_car.getSelectedItem()!=null)
						lbl_select_car.setText(spinner_car.getSelectedItem().toString());
				}
			});
	    	
	    	spinner_car.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		  	    
				@Override
			    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The first callback comes from the initial layout, not from the user
					if(carFlag)
						lbl_select_car.setText(spinner_car.getSelectedItem().toString());
					// Set only after the first call, so the label keeps its prompt until the user
					// actually picks a car.
					carFlag = true;
			    }
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					lbl_select_car.setText(spinner_car.getSelectedItem().toString());
				}
		 
			});
	    	
	    	txt_till_date.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// false makes the fragment work on return_date and the till date label.
					isDeparting = false;					
					DialogFragment newFragment = new TravelDatePickerFragment();
			        TravelDatePickerFragment.txt_date = txt_till_date;
			        TravelDatePickerFragment.context = getApplicationContext();
			        newFragment.show(getSupportFragmentManager(), "datePicker");
			        HideKeyboard();
				}
			});
	    	
	    	// Both tasks run at once, and each one's onPostExecute adds one to count; the overlay
	    	// hides when the second arrives, whichever finishes first.
	    	progress_container.setVisibility(View.VISIBLE);
			new CarTask(getApplicationContext()).execute(new String[]{"CarModelList"});
			new CarBookingStationTask(getApplicationContext()).execute(new String[]{"CarBookingStation"});
	    }
	  
	    /**
	     * HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly. With nothing
	     * focused there is no window token and nothing to hide.
	     */
	    private void HideKeyboard(){
	    	InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	if(getCurrentFocus()!=null)
	    		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	    
		private void SetControlReference() {
			// One Typeface from the app's assets is shared by every styled label and field.
			tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");			
			lbl_title = (TextView) findViewById(R.id.lbl_title);
			lbl_title.setTypeface(tf);
			
			txt_date_of_travel = (TextView) findViewById(R.id.txt_date_of_travel);
			txt_date_of_travel.setTypeface(tf);
			lbl_return_required = (TextView) findViewById(R.id.lbl_return_required);
			lbl_return_required.setTypeface(tf);
			txt_till_date = (TextView) findViewById(R.id.txt_till_date);
			txt_till_date.setTypeface(tf);
			// Hidden at start to match the unchecked return box; the checkbox listener toggles it.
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
		 * Number of loading tasks that have finished. It is only changed in onPostExecute, which
		 * runs on the main thread.
		 */
		int count = 0;
		/**
		 * An empty string means no station picked yet; ValidateControls tests their length.
		 */
		String from_station_id = "", to_station_id = "";
		// Empty, not null, until loaded: a failed load leaves an empty station list to open and a
		// submit that fails as a JSON failure.
		JSONArray jStations = new JSONArray(), jCars = new JSONArray();
		boolean carFlag = false;

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// When the picker is cancelled, data is normally null or the result is not OK, and the
			// earlier station and ID stay as they were.
			if (data != null) {
				if (resultCode == RESULT_OK) {
					if (requestCode == ClsCommon.FROM_CITY_REQUEST) {
						txt_starting_from.setText(data.getStringExtra("Station"));
						from_station_id = data.getStringExtra("ID");
						
					} else if (requestCode == ClsCommon.TO_CITY_REQUEST) {
						txt_traveling_to.setText(data.getStringExtra("Station"));
						to_station_id = data.getStringExtra("ID");
					}
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		/**
		 * isOK and response are written in doInBackground and read in onPostExecute; isOK needs a
		 * reply longer than one character that is not the service's error marker, as the feedback
		 * form reads it, and response carries only an exception's message (none for such a reply).
		 */
		class CabBookingTask extends AsyncTask<String, Void, String>{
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
					// For example, a one-character reply, or one containing the error marker,
					// counts as a failure with no message, so the generic alert is shown.
					isOK = str.length() > 1 && !str.contains("[{'Error':'Error'}]");
				} catch (Exception e) {	isOK = false; response = e.getMessage(); e.printStackTrace(); }
				return "";
			}

			@Override
			protected void onPostExecute(String s) {
				try {
					progress_container.setVisibility(View.GONE);
					// A caught exception's message is shown when there is one; otherwise the
					// generic error string is used.
					if(!isOK){
						if(response != null && response.length() > 0)
							ClsCommon.Alert(response, CabBookingActivity.this);
						else
							ClsCommon.Alert(getString(R.string.error_error_occured), CabBookingActivity.this);
					}else{
						// After a successful inquiry, both the OK button and cancelling the dialog
						// finish the activity, so the user cannot resubmit the same form.
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CabBookingActivity.this);					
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
							public void onCancel(DialogInterface dialog) {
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
		
		class CarBookingStationTask extends AsyncTask<String, Void, String>{
			Context mcontext;
			public CarBookingStationTask(Context context) {
				mcontext = context;
			}
			@Override
			protected String doInBackground(String... method) {
				try {
					String str = ClsCommon.CallWebservice(method);
					Log.d("STR", "RESPONSE: " + str);
					JSONObject jsonResponse = new JSONObject(str);			
					// On any status other than success, or any exception, jStations keeps its
					// earlier value, which is the empty array unless a load already succeeded.
					if (ClsCommon.getStringFromJSON(jsonResponse, ClsCommon.STATUS).equalsIgnoreCase(ClsCommon.SUCCESS)) {
						jStations = jsonResponse.getJSONArray("CarBookingStationResult");					
					} 
				} catch (Exception e) { e.printStackTrace(); }
				return "";
			}

			@Override
			protected void onPostExecute(String s) {
				try {
					// Hide progress once both the car and station lists are loaded
					count++;				
					// Hides the overlay only if the car list task has already finished too.
					if (count >= 2)					
						progress_container.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}		
		}
		
		class CarTask extends AsyncTask<String, Void, String>{
			Context mcontext;			
			ArrayList<String> cars;
			public CarTask(Context context) {
				mcontext = context;
			}

			@Override
			protected String doInBackground(String... method) {
				try {
					String str = ClsCommon.CallWebservice(method);
					Log.d("STR", "RESPONSE: " + str);
					JSONObject jsonResponse = new JSONObject(str);

					if (ClsCommon.getStringFromJSON(jsonResponse, ClsCommon.STATUS).equalsIgnoreCase(ClsCommon.SUCCESS)) {
						jCars = jsonResponse.getJSONArray("CarModelListResult");
						// A fresh list is built here; onPostExecute, on the main thread, puts it in
						// place of the old one before notifyDataSetChanged.
						cars = new ArrayList<String>();
						for (int i = 0; i < jCars.length(); i++) {
							Log.d("CAR", "CAR ADD " + jCars.getJSONObject(i).getString("CarModelName"));							
							cars.add(jCars.getJSONObject(i).getString("CarModelName"));
						}
					} 
				} catch (Exception e) {					
					e.printStackTrace();
				}
				return "";
			}

			@Override
			protected void onPostExecute(String s) {
				try {
					// cars stays null when the load failed, so the old list, empty on first load,
					// remains in place.
					if(cars != null)
						carArray = cars;
					// MyAdapter reads carArray on every call, so swapping the list and notifying
					// is enough for the spinner to show the new names.
					carAdapter.notifyDataSetChanged();
					count++;
					if (count >= 2)
						progress_container.setVisibility(View.GONE);
				} catch (Exception e) { e.printStackTrace(); }
			}
		}
		
		ArrayList<String> carArray;
		/**
		 * Static state shared with TravelDatePickerFragment: which date is being edited, and the
		 * calendars it reads and writes.
		 */
		static boolean isDeparting = false;
		static Calendar current_date, departure_date, return_date;
		/**
		 * Has no reference to the activity; it works only through the static fields above and its
		 * own static label and context, which the activity sets before each show.
		 */
		public static class TravelDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
			public static TextView txt_date;
			public static Context context;
	
	        @SuppressLint({ "InlinedApi", "NewApi" })
			@Override
	        public Dialog onCreateDialog(Bundle savedInstanceState) {
	            // Start the picker at the previously chosen departure or return date
	        	Calendar c;
	        	if(isDeparting)
	        		c = departure_date;
	        	else
	        		c = return_date;
	            DatePickerDialog dialog;
	            // Holo dialog theme on API 11 and later; older devices get the default dialog
	            // style.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	            	dialog = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar , this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		        }else{
		        	// Calendar.DATE is the day of the month. Month is zero-based both here and in
		        	// onDateSet, so it passes through unchanged.
		        	dialog = new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		        }
	            
	            // The minimum is the start of today: the picker's calendar holds the day it opens on
	            // at midnight and throws when the minimum is later than that.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	            	dialog.getDatePicker().setMinDate(new GregorianCalendar(current_date.get(Calendar.YEAR), current_date.get(Calendar.MONTH), current_date.get(Calendar.DAY_OF_MONTH)).getTimeInMillis());
	            
	            // Removes the dialog window's default background behind the themed picker.
	            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        		
	            if(isDeparting)
	            	dialog.setTitle("Select Date of Travel");
	            else
	            	dialog.setTitle("Select Till Date");
	            
	            return dialog;
	        }	
	
	        @Override
	        public void onDateSet(DatePicker view, int year, int month, int day) {
	            // Keep the return date from falling before the departure date
	        	Calendar c;
	        	// Picking a departure after the return date moves the return date along with it.
	        	// For example, with the return on the 10th, choosing the 12th as departure makes
	        	// the return the 12th too.
	        	if(isDeparting){
	        		departure_date.set(year, month, day);
	        		c = departure_date;					
					if(return_date.before(departure_date)){
						// Cloned rather than shared, so a later set on one calendar does not move
						// the other.
						return_date = (Calendar) departure_date.clone();
						// Updated even while the till date label is hidden, so it shows the right
						// date when the return box is checked.
						txt_till_date.setText(DateFormat.format("EEE, d MMM", c.getTime()));
					}
	        	}else{
	        		return_date.set(year, month, day);
	        		c = return_date;
					if(return_date.before(departure_date)){
						Log.d("BEFORE", "BEFORE R");
						// The mirror case: a return date before departure pulls departure back to
						// the return date, and the travel date label follows.
						departure_date = (Calendar) return_date.clone();
						txt_date_of_travel.setText(DateFormat.format("EEE, d MMM", c.getTime()));
					}
	        	}
	        
	            // txt_date is whichever label the activity attached before showing the dialog. It
	            // is made visible so the till date label appears even if it was hidden.
	            txt_date.setText(DateFormat.format("EEE, d MMM", c.getTime()));
	            txt_date.setVisibility(View.VISIBLE);
	        }
	    }
			
	    /**
	     * Backs the car spinner from the outer carArray field rather than its own copy.
	     * BaseAdapter's drop-down view defaults to getView, so the list and the closed spinner
	     * share the same rows.
	     */
	    private class MyAdapter extends BaseAdapter implements SpinnerAdapter {
		 
		    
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
		    public long getItemId(int i) {
		        // The position doubles as the ID, because car names carry no ID of their own here.
		        return i;
		    }
		
		    @Override
		    public View getView(int position, View recycle, ViewGroup parent) {
		     
		        TextView text;
		        // A recycled row is reused as is, which assumes spinner_item's root view is a
		        // TextView.
		        if (recycle != null) {
		            text = (TextView)recycle;
		        } else {
		            text = (TextView) getLayoutInflater().inflate(R.layout.spinner_item, parent, false);
		        }
		        
		        text.setTextColor(Color.BLACK);
		        text.setText(carArray.get(position));		
		        return text;
		    }
		    
		}
}
