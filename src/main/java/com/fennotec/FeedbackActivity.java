/*
 * Shows a feedback form inside a sliding menu container, loads the list of feedback types from a
 * web service, and posts the filled form back to that service. onCreate builds the menu and form
 * views, wires the controls, then starts FeedbackTypeTask. Its result fills feedbackTypeArray,
 * which MyAdapter shows in the spinner with a "Feedback type" placeholder at index 0, and the raw
 * entries are kept in jFeedback. Once the user picks a real type the placeholder is removed, so
 * spinner positions then match jFeedback indices. The submit button validates the fields and runs
 * SubmitFeedbackTask, which closes the screen after a confirmed save.
 */
package com.fennotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity {

	View app;
	View menu;
	ImageView btnSlide;
	RelativeLayout progress_container;
	SlideMenuView scrollView;
	WebView webview;
	EditText txt_feedback, txt_fullname, txt_email, txt_contact_number;
	/**
	 * Raw type entries from the last successful type load, written from FeedbackTypeTask's
	 * background thread; the submit handler reads InquiryTypeID from it by spinner position.
	 */
	JSONArray jFeedback;
	Spinner spinner_feedback_type;
	MyAdapter feedbackTypeAdapter;
	/**
	 * Labels shown by MyAdapter; FeedbackTypeTask.onPostExecute replaces the whole list, and it
	 * shrinks by one when the placeholder is dropped.
	 */
	ArrayList<String> feedbackTypeArray;
	boolean feedback_default_selected = true;
	int feedback_position = 0;
	
	Button btn_submit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before any content is set, so this must
		// come before setContentView.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater=LayoutInflater.from(this);
		scrollView = (SlideMenuView) inflater.inflate(R.layout.slide_menu_view, null);
		setContentView(scrollView);
		menu=inflater.inflate(R.layout.activity_main_menu, null);
		app=inflater.inflate(R.layout.activity_feedback, null);

		final SearchFleetWithMenu.ClickListenerForScrolling listener = new SearchFleetWithMenu.ClickListenerForScrolling(scrollView, menu);

		ClsCommon.SetupMenu(this, menu);

		btnSlide = (ImageView) app.findViewById(R.id.btn_menu);

		btnSlide.setOnClickListener(listener);

		final View[] children = new View[] { menu, app };

		// Index 1 of children is app, so initViews is asked to show the form first rather than the
		// menu.
		int scrollToViewIdx = 1;
		scrollView.initViews(children, scrollToViewIdx, new SearchFleetWithMenu.SizeCallbackForMenu(btnSlide));
		
		// Must come before the spinner setup below, which uses spinner_feedback_type as assigned
		// there.
		SetControlReference();
		
		// Starts empty, so MyAdapter.getCount returns 0 until the type list arrives.
		feedbackTypeArray = new ArrayList<String>();
		feedbackTypeAdapter = new MyAdapter();
		spinner_feedback_type.setAdapter(feedbackTypeAdapter);

		spinner_feedback_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Drop the "Feedback type" placeholder once a real type has been picked
				if ((position > 0) && feedbackTypeArray.get(0).equalsIgnoreCase("Feedback type")) {
						// E.g. ["Feedback type","Car","Bus"] with "Bus" picked at 2 becomes
						// ["Car","Bus"] with selection 1. The setSelection call fires this
						// listener again, but item 0 is no longer the placeholder, so nothing is
						// removed twice.
						feedbackTypeArray.remove(0);
						feedback_default_selected = false;
					feedback_position = position;
					feedbackTypeAdapter.notifyDataSetChanged();
					// The picked type moved up one place with the placeholder gone: keep it selected.
					spinner_feedback_type.setSelection(position - 1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Stays visible until FeedbackTypeTask.onPostExecute hides it.
		progress_container.setVisibility(View.VISIBLE);
		// The argument array starts with the web service method name; the submit call below adds
		// alternating parameter names and values after it.
		new FeedbackTypeTask(getApplicationContext()).execute(new String[] { "GetFeedbackTypeMaster" });

	}

	/**
	 * Looks up the form controls and applies the bundled font. These go through the activity's
	 * findViewById, so they find only views already in the content view. spinner_feedback_type and
	 * progress_container are set at the end, before onCreate uses them.
	 */
	private void SetControlReference() {
		btn_submit = (Button) findViewById(R.id.btn_submit);
		
		Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/KABELM.TTF");

		((TextView) findViewById(R.id.lbl_title)).setTypeface(tf);
		
		btn_submit.setTypeface(tf);
		
		txt_feedback = (EditText) findViewById(R.id.txt_feedback);		
		txt_feedback.setTypeface(tf);

		txt_fullname = (EditText) findViewById(R.id.txt_fullname);
		txt_fullname.setTypeface(tf);

		txt_email = (EditText) findViewById(R.id.txt_email);
		txt_email.setTypeface(tf);

		txt_contact_number = (EditText) findViewById(R.id.txt_contact_number);
		txt_contact_number.setTypeface(tf);
		txt_contact_number.setKeyListener(new CustomDigitsKeyListener());
		
		btn_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				if(ValidateControls()){
					try{
						Calendar c = Calendar.getInstance();
						progress_container.setVisibility(View.VISIBLE);
						// inquirytypeid comes from jFeedback at the spinner position. Validation
						// has already rejected the placeholder, and once it is gone position 1
						// means jFeedback index 1. The travel fields and ids are fixed at "0", and
						// travellDate is the current day as two-digit day, two-digit month and
						// four-digit year.
						new SubmitFeedbackTask(getApplicationContext()).execute(new String[] { 
							"SaveUpdateInqiry", 
							"fullName", txt_fullname.getText().toString(), 
							"inquirytypeid", jFeedback.getJSONObject(spinner_feedback_type.getSelectedItemPosition()).getString("InquiryTypeID"), 
							"emailId", txt_email.getText().toString(), 
							"contactNo", txt_contact_number.getText().toString(), 
							"inquiryRemarks", txt_feedback.getText().toString(), 
							"stratingfrom", "0",
							"travellingTo", "0", 
							"travellDate", DateFormat.format("dd-MM-yyyy", c.getTime()).toString(), 
							"carModelId", "0", 
							"createdUserID", "0" 
						});
					}catch(JSONException e){
						// A JSONException here means the selected position has no entry, or no
						// InquiryTypeID, in jFeedback; nothing is submitted.
						e.printStackTrace();
					}
				}
			}
			
			// Checks fields in screen order and stops at the first failure, showing one alert for
			// it: name, email present and well formed, contact number of at least 10 characters, a
			// real feedback type, then the feedback text.
			private boolean ValidateControls() {
				boolean returnValue = true;

				if (txt_fullname.getText().length() == 0) {
					ClsCommon.Alert(getString(R.string.error_please_enter_name), FeedbackActivity.this);
					returnValue = false;
					return returnValue;
				}
				
				if (txt_email.getText().length() == 0) {
					ClsCommon.Alert(getString(R.string.error_please_enter_email), FeedbackActivity.this);
					returnValue = false;
					return returnValue;
				} else if(!Patterns.EMAIL_ADDRESS.matcher(txt_email.getText()).matches()){
					ClsCommon.Alert(getString(R.string.error_invalid_email), FeedbackActivity.this);
					returnValue = false;
					return returnValue;
				}			

				if (txt_contact_number.getText().length() == 0) {
					ClsCommon.Alert(getString(R.string.error_select_contact_number), FeedbackActivity.this);
					returnValue = false;
					return returnValue;
				} else if (txt_contact_number.getText().length() < 10) {
					ClsCommon.Alert(getString(R.string.error_invalid_contact_number), FeedbackActivity.this);
					returnValue = false;
					return returnValue;
				}
								
				// getSelectedItem is null when the list is empty, e.g. after the type load failed;
				// the text check catches the placeholder while it is still selected.
				Object selectedType = spinner_feedback_type.getSelectedItem();
				if (selectedType == null || selectedType.toString().contains("Feedback type")) {
					ClsCommon.Alert(getString(R.string.error_select_feedback_type), FeedbackActivity.this);
					returnValue = false;
					return returnValue;
				} 
				
				if (txt_feedback.getText().toString().length() == 0) {
					ClsCommon.Alert(getString(R.string.error_please_enter_feedback), FeedbackActivity.this);
					returnValue = false;
				}				
				
				return returnValue;
			}
		});
		
		spinner_feedback_type = (Spinner) findViewById(R.id.spinner_feedback_type);
				
		progress_container = (RelativeLayout) findViewById(R.id.progress_container);
	}

	/**
	 * Loads feedback types off the main thread. doInBackground fills types only on a success
	 * status, and onPostExecute, back on the main thread, swaps them into the adapter or alerts.
	 */
	class FeedbackTypeTask extends AsyncTask<String, Void, String> {

		Context mcontext;
		/**
		 * Stays null unless the response status matched ClsCommon.SUCCESS, which is how
		 * onPostExecute tells success from failure.
		 */
		ArrayList<String> types;

		public FeedbackTypeTask(Context context) {
			mcontext = context;
		}

		@Override
		protected String doInBackground(String... method) {
			try {
				String str = ClsCommon.CallWebservice(method);
				Log.d("STR", "RESPONSE: " + str);
				JSONObject jsonResponse = new JSONObject(str);
				if (ClsCommon.getStringFromJSON(jsonResponse, ClsCommon.STATUS).equalsIgnoreCase(ClsCommon.SUCCESS)) {
					// On a non-success status or any exception the list keeps its earlier
					// contents, and onPostExecute tells the user.
					jFeedback = jsonResponse.getJSONArray("GetFeedBackTypeResult");
					// Built here; onPostExecute, on the main thread, puts it in place before
					// notifyDataSetChanged.
					types = new ArrayList<String>();
					// Index 0 is the placeholder, so until it is removed list position p maps to
					// jFeedback index p - 1.
					types.add("Feedback type");
					for (int i = 0; i < jFeedback.length(); i++) {
						types.add(jFeedback.getJSONObject(i).getString("InquiryTypeName"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Results go back through types and jFeedback rather than through the return value.
			return "";
		}

		@Override
		protected void onPostExecute(String s) {
			try {
				if (types != null)
					feedbackTypeArray = types;
				else
					ClsCommon.Alert(getString(R.string.error_error_occured), FeedbackActivity.this);
				// Runs in both cases, so the spinner redraws with whatever feedbackTypeArray now
				// holds.
				feedbackTypeAdapter.notifyDataSetChanged();
				progress_container.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Spinner adapter that reads the feedbackTypeArray field at call time, so a replaced list only
	 * shows after notifyDataSetChanged.
	 */
	private class MyAdapter extends BaseAdapter implements SpinnerAdapter {	
		
		public MyAdapter() {
			
		}

		@Override
		public int getCount() {
			int count=0;
			// A null or empty list gives 0 items.
			if(feedbackTypeArray != null && feedbackTypeArray.size() != 0){
				count=feedbackTypeArray.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return feedbackTypeArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView txt;
			// Reuses the recycled TextView when the spinner supplies one; otherwise inflates
			// spinner_item. BaseAdapter's getDropDownView calls this too, so dropdown rows look
			// the same as the closed spinner.
			if (convertView != null) {
				txt = (TextView) convertView;
			} else {
				txt = (TextView) getLayoutInflater().inflate(R.layout.spinner_item, parent, false);
			}
			
			if(position==0){
				txt.setId(ClsCommon.SEED);
			}
			txt.setTextColor(Color.BLACK);
			txt.setText(feedbackTypeArray.get(position));
			return txt;
		}
	}
	
	/**
	 * Posts the form; status carries the outcome from doInBackground to onPostExecute.
	 */
	class SubmitFeedbackTask extends AsyncTask<String, Void, String> {

		Context mcontext;		
		boolean status;

		public SubmitFeedbackTask(Context context) {
			mcontext = context;
		}

		@Override
		protected String doInBackground(String... method) {
			try {
				String str = ClsCommon.CallWebservice(method);
				Log.d("STR", "RESPONSE: " + str);
				// Any response longer than one character counts as saved, unless it is the
				// service's error marker. An empty or one-character response, or any exception (a
				// null response included), counts as failure.
				if(str.length() > 1 && !str.contains("[{'Error':'Error'}]")){
					status = true;
				} else {
					status = false;
				}
			} catch (Exception e) {
				status = false;				
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String s) {
			try {
				// On success, both the dialog's OK button and cancelling it finish the activity;
				// on failure the form stays open for another try.
				if(status){
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FeedbackActivity.this);
					dialogBuilder.setTitle("Feedback submited successfully!");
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
				} else {
					ClsCommon.Alert("Failed to save feedback.", FeedbackActivity.this);
				}
				// Hidden in either outcome, after the dialog or alert is shown.
				progress_container.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
