/*
 * Shows a list of trips inside a slide-menu shell and opens a details screen for the tapped trip.
 * onCreate builds the menu and content views, hands both to SlideMenuView, binds MyAdapter to the
 * list and starts MyTripsTask with the email read from ClsCommon.userJSON. The task calls the web
 * service off the UI thread; onPostExecute hides the progress view and either shows the error text
 * or stores the trip array in tripsResult and refreshes the adapter. The adapter and the item
 * click listener both index tripsResult by list position.
 */
package com.fennotec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTripsActivity extends Activity {
	ListView listview;
	RelativeLayout progress_container;
	Typeface tf;
	MyAdapter myAdapter;
	SlideMenuView scrollView;
	View menu;
	View app;
	/**
	 * Stays null until a successful MyTripsTask sets it in onPostExecute; getCount reports 0 while
	 * it is null, so the list starts empty.
	 */
	JSONArray tripsResult = null;
	ImageView btnSlide;
	WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestFeature must run before any content view is set, so it comes ahead of
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = LayoutInflater.from(this);

		scrollView = (SlideMenuView) inflater.inflate(R.layout.slide_menu_view, null);
		setContentView(scrollView);

		menu = inflater.inflate(R.layout.activity_main_menu, null);
		app = inflater.inflate(R.layout.activity_my_trips, null);
		SearchFleetWithMenu.ClickListenerForScrolling menuClickListener = new SearchFleetWithMenu.ClickListenerForScrolling(scrollView, menu);
		ClsCommon.SetupMenu(MyTripsActivity.this, menu);

		btnSlide = (ImageView) app.findViewById(R.id.btn_menu);
		btnSlide.setOnClickListener(menuClickListener);
		View[] children = new View[] { menu, app };
		// Index 1 selects app, the second child, as the view shown at start, with the menu at
		// index 0 off to the side.
		int scrollToViewIdx = 1;
		scrollView.initViews(children, scrollToViewIdx,
				new SearchFleetWithMenu.SizeCallbackForMenu(btnSlide));

		// Views are looked up through the activity rather than through app, so this runs only
		// after setContentView and initViews.
		SetControlReference();

		myAdapter = (new MyAdapter());
		listview.setAdapter(myAdapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent i = new Intent(getApplicationContext(), MyTripsDetailsActivity.class);
					// The list position indexes tripsResult directly, and the trip travels as a
					// JSON string that MyTripsDetailsActivity parses back.
					i.putExtra("TripJSON", tripsResult.getJSONObject(position).toString());
					startActivity(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Stays visible until onPostExecute hides it, whether the call succeeded or failed.
		progress_container.setVisibility(View.VISIBLE);
		// The varargs go to ClsCommon.CallWebservice as one array: the method name, then the
		// "EmailID" key and its value.
		new MyTripsTask(MyTripsActivity.this).execute(ClsCommon.METHOD.GetMyTripDetails,
				"EmailID", ClsCommon.getStringFromJSON(ClsCommon.userJSON, "Email"));
	}

	private void SetControlReference() {
		tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
		TextView lbl_title = (TextView) findViewById(R.id.lbl_title);
		lbl_title.setTypeface(tf);

		listview = (ListView) findViewById(R.id.listview);
		progress_container = (RelativeLayout) findViewById(R.id.progress_container);
	}

	private class MyAdapter extends BaseAdapter implements SpinnerAdapter {
		public MyAdapter() {
		}

		@Override
		public int getCount() {
			return (tripsResult != null) ? tripsResult.length() : 0;
		}

		@Override
		public Object getItem(int position) {
			Object o = null;
			try {
				// Returns null when the position has no element in tripsResult, since the
				// JSONException is caught here.
				o = tripsResult.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return o;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View recycle, ViewGroup parent) {
			// A new row is inflated on every call; the recycle view is not reused.
			View rowView = getLayoutInflater().inflate(R.layout.my_trips_row, parent, false);
			TextView txtDay = (TextView) rowView.findViewById(R.id.lbl_day);
			TextView lbl_day_number = (TextView) rowView.findViewById(R.id.lbl_day_number);
			TextView lbl_month = (TextView) rowView.findViewById(R.id.lbl_month);
			TextView lbl_from = (TextView) rowView.findViewById(R.id.lbl_from);
			TextView lbl_to = (TextView) rowView.findViewById(R.id.lbl_to);
			TextView lbl_travelers = (TextView) rowView.findViewById(R.id.lbl_travelers);
			TextView lbl_pnr = (TextView) rowView.findViewById(R.id.lbl_pnr);
			lbl_pnr.setTypeface(tf);
			TextView lbl_th = (TextView) rowView.findViewById(R.id.lbl_th);

			// Locale.US keeps parsing independent of the device locale; the server time string has
			// to match this pattern exactly.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Calendar dt_departure = Calendar.getInstance();

			try {
				// If parsing fails, the ParseException skips every setText below, so the row keeps
				// its layout defaults.
				dt_departure.setTime(dateFormat.parse(ClsCommon.getStringFromJSON(
						tripsResult.getJSONObject(position), "DepartureTime")));

				// DateFormat.format gives the full weekday name here and the full month name
				// below, using the device locale.
				txtDay.setText(DateFormat.format("EEEE", dt_departure).toString());
				txtDay.setTypeface(tf);
				lbl_day_number.setText(DateFormat.format("dd", dt_departure).toString());
				lbl_day_number.setTypeface(tf);
				lbl_month.setText(DateFormat.format("MMMM", dt_departure).toString());
				lbl_month.setTypeface(tf);
				lbl_from.setText(ClsCommon.getStringFromJSON(
						tripsResult.getJSONObject(position), "FromStationName"));
				lbl_from.setTypeface(tf);
				lbl_to.setText(ClsCommon.getStringFromJSON(
						tripsResult.getJSONObject(position), "ToStationName"));
				lbl_pnr.setText("PNR: " + ClsCommon.getStringFromJSON(
						tripsResult.getJSONObject(position), "PnrNumber"));
				lbl_to.setTypeface(tf);
				lbl_travelers.setTypeface(tf);
				lbl_th.setTypeface(tf);
				// The two-digit day text is turned back into a number, so "07" becomes 7 before it
				// is passed to getDayOfMonthSuffix.
				lbl_th.setText(ClsCommon.getDayOfMonthSuffix(Integer.parseInt(DateFormat.format("dd", dt_departure).toString())));

				// Concatenate all traveller names from PassengerDetailsArry
				String travelers = "";
				JSONArray jsonTravelers = tripsResult.getJSONObject(position).getJSONArray("PassengerDetailsArry");

				// Names are joined with commas and no spaces, so ["A","B","C"] gives "A,B,C", and
				// an empty array leaves the label as " traveled".
				for (int i=0; i<jsonTravelers.length(); i++)
				{
					if (i > 0)
						travelers += "," + jsonTravelers.getString(i);
					else
						travelers += jsonTravelers.getString(i);
				}

				lbl_travelers.setText(travelers + " traveled");
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return rowView;
		}
	}

	class MyTripsTask extends AsyncTask<String, Void, String> {
		String response = "";
		JSONObject jsonResponse;
		JSONArray trips;
		/**
		 * Starts false, so any exception in doInBackground before a branch sets it makes
		 * onPostExecute show the alert with response as it stood, which is "" if the call or parse
		 * threw first.
		 */
		boolean result;
		Context mcontext;

		public MyTripsTask(Context context){
			mcontext = context;
		}

		/**
		 * Results reach onPostExecute through the fields; the returned string is always empty and
		 * is not read.
		 */
		protected String doInBackground(String...method) {
			try {
				String str = ClsCommon.CallWebservice(method);

				Log.d("STR", "RESPONSE: " + str);

				jsonResponse = new JSONObject(str);

				// A non-empty ErrorText takes precedence, and PassengerArryResult is read only
				// when it is empty.
				if (ClsCommon.getStringFromJSON(jsonResponse, "ErrorText").length() > 0) {
					response = ClsCommon.getStringFromJSON(jsonResponse, "ErrorText");
					result = false;
				} else {
					response = ClsCommon.getStringFromJSON(jsonResponse, "PassengerArryResult");
					// tripsResult is replaced in onPostExecute on the UI thread, where the adapter is
					// told of it.
					trips = new JSONArray(response);
					result = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return "";
		}

		protected void onPostExecute(String str) {

			try {				
				progress_container.setVisibility(View.GONE);

				if (!result) {
					ClsCommon.Alert(response, mcontext);
				} else {
					// The array is swapped in on the UI thread, just before notifyDataSetChanged,
					// so the adapter never reads a half-updated list.
					tripsResult = trips;
					myAdapter.notifyDataSetChanged();
				}
			} catch (Exception e2) {
			}
		}
	}

}
