/*
 * Displays one trip from the "TripJSON" string extra built by MyTripsActivity. onCreate inflates
 * the layout, SetControlReference finds the views and applies the font, and the JSON then fills
 * the PNR, total amount, stations, formatted departure and arrival times, travel duration and one
 * row per passenger. Passenger rows are TextViews added at runtime to rl_traveller_details,
 * chained vertically by generated ids.
 */
package com.fennotec;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTripsDetailsActivity extends Activity {
	TextView departure_duration;
	TextView lbl_title;
	TextView lbl_from_to;
	TextView lbl_booked_on;
	TextView lbl_trip_details;
	TextView txt_departure_from;
	TextView txt_departure_fromdate;
	TextView txt_departure_to;
	TextView txt_departure_todate;
	TextView lbl_traveler_details;
	TextView lbl_payment_details;
	TextView txt_payment_details;
	RelativeLayout rl_traveller_details;
	Typeface tf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_trips_details);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MyTripsDetailsActivity.this.finish();
			}
		});

		SetControlReference();

		JSONObject tripJSON;

		try {
			// A JSONException anywhere in this block skips every remaining step, so later views
			// keep their layout text.
			tripJSON = new JSONObject(getIntent().getStringExtra("TripJSON"));
			lbl_from_to.setText("PNR: " + ClsCommon.getStringFromJSON(tripJSON, "PnrNumber"));
			txt_payment_details.setText("Total - \u0930 " +
					tripJSON.getInt("Amount"));
			JSONArray travelers = tripJSON.getJSONArray("PassengerDetailsArry");

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
			Calendar dt_departure = Calendar.getInstance();
			Calendar dt_return = Calendar.getInstance();

			// A bad date string leaves that Calendar at the current time from
			// Calendar.getInstance, so the screen still fills but the duration is measured against
			// now.
			try {
				dt_departure.setTime(dateFormat.parse(ClsCommon.getStringFromJSON(tripJSON, "DepartureTime")));
				dt_return.setTime(dateFormat.parse(ClsCommon.getStringFromJSON(tripJSON, "ArrivalDate")));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			txt_departure_from.setText(ClsCommon.getStringFromJSON(tripJSON, "FromStationName"));
			txt_departure_to.setText(ClsCommon.getStringFromJSON(tripJSON, "ToStationName"));
			txt_departure_fromdate.setText(DateFormat.format("EEE dd MMM, yyyy", dt_departure).toString() +
					"\n" + "(" + time.format(dt_departure.getTime()) + ")");
			lbl_booked_on.setText("Booked on " + DateFormat.format("EEE dd MMM, yyyy", dt_departure).toString());
			txt_departure_todate.setText(DateFormat.format("EEE dd MMM, yyyy", dt_return).toString() +
					"\n" + "(" + time.format(dt_return.getTime()) + ")");

			// A difference of 5,400,000 ms is 90 minutes, which gives 1 hour and 30 minutes, and
			// 26 hours shows as 26.
			long difference = dt_return.getTimeInMillis() - dt_departure.getTimeInMillis();
			// Integer division truncates, so any seconds left over are dropped before the hours
			// and minutes are split.
			long differenceBack = difference/1000/60;
			int mins = (int)(differenceBack % 60);
			int hours = (int)(differenceBack / 60);

			String duration = "Approx " + hours + " hrs ";

			// When mins is 0, only the hours are shown, and the text keeps its trailing space.
			if (mins > 0)
				duration += mins + " mins";

			departure_duration.setText(duration);

			// Each passenger gets a TextView with id SEED + i, placed BELOW the row with id SEED +
			// i - 1; row 0 has no rule and sits at the top, so the ids have to stay consecutive
			// and unique within this layout.
			for (int i=0; i<travelers.length(); i++) {
				TextView tv = new TextView(getApplicationContext());
				tv.setText(travelers.getString(i));
				tv.setId(ClsCommon.SEED + i);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						dp(40));
				// Heights and margins go through dp(), which converts the value with ClsCommon and
				// the screen's display metrics.
				lp.setMargins(dp(10), 0, 0, 0);

				if (i > 0) {
					lp.addRule(RelativeLayout.BELOW, (ClsCommon.SEED + i - 1));
				}

		        tv.setLayoutParams(lp);
		        tv.setTextColor(Color.BLACK);
		        tv.setTextSize(18);
		        tv.setTypeface(tf);
		        tv.setGravity(Gravity.CENTER_VERTICAL);

				rl_traveller_details.addView(tv);

		        View v = new View(getApplicationContext());

				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						dp(1));
				lp1.setMargins(dp(10), 0, 0, 0);
				// The divider is anchored below row i, the same place row i + 1 is anchored, so it
				// sits along the top edge of the next row.
				lp1.addRule(RelativeLayout.BELOW, (ClsCommon.SEED + i));

				v.setBackgroundColor(Color.parseColor("#88B4E4FB"));
				v.setLayoutParams(lp1);
				rl_traveller_details.addView(v);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MyTripsDetailsActivity.this.finish();
			}
		});
	}

	private void SetControlReference() {
		tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
		lbl_title = (TextView) findViewById(R.id.lbl_title);
		lbl_title.setTypeface(tf);
		lbl_from_to = (TextView) findViewById(R.id.lbl_from_to);
		lbl_from_to.setTypeface(tf);
		lbl_booked_on = (TextView) findViewById(R.id.lbl_booked_on);
		lbl_booked_on.setTypeface(tf);
		lbl_trip_details = (TextView) findViewById(R.id.lbl_trip_details);
		lbl_trip_details.setTypeface(tf);
		departure_duration = (TextView) findViewById(R.id.departure_duration);
		departure_duration.setTypeface(tf);
		txt_departure_from = (TextView) findViewById(R.id.txt_departure_from);
		txt_departure_from.setTypeface(tf);
		txt_departure_fromdate = (TextView) findViewById(R.id.txt_departure_fromdate);
		txt_departure_fromdate.setTypeface(tf);
		txt_departure_to = (TextView) findViewById(R.id.txt_departure_to);
		txt_departure_to.setTypeface(tf);
		txt_departure_todate = (TextView) findViewById(R.id.txt_departure_todate);
		txt_departure_todate.setTypeface(tf);
		lbl_traveler_details = (TextView) findViewById(R.id.lbl_traveler_details);
		lbl_traveler_details.setTypeface(tf);
		lbl_payment_details = (TextView) findViewById(R.id.lbl_payment_details);
		lbl_payment_details.setTypeface(tf);
		txt_payment_details = (TextView) findViewById(R.id.txt_payment_details);
		txt_payment_details.setTypeface(tf);
		rl_traveller_details = (RelativeLayout) findViewById(R.id.rl_traveller_details);
	}

	/**
	 * Delegates the conversion to ClsCommon.getPixelToDp, using this activity's current display
	 * metrics.
	 */
	protected int dp(int pixel) {
		return ClsCommon.getPixelToDp(pixel, getResources().getDisplayMetrics());
	}
}
