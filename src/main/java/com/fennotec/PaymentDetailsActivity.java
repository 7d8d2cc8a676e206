/*
 * Shows the trip summary before payment and lets the user choose how to pay. All data comes from
 * the BookingSerializer instance fetched in onCreate: transit JSON for times, station names, the
 * traveller count, a delimited passenger string and the fare parts. Passenger labels are added to
 * rl_people_travelling, and the return leg appears only when isReturnSearch is set. The total adds
 * both fares and the F&B charges. Credit card records the method, serializes the booking and opens
 * BillingInfoActivity; home aborts the booking and back only closes the screen.
 */
package com.fennotec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class PaymentDetailsActivity extends Activity {

    TextView lbl_title;
	TextView lbl_choose_option;
    TextView lbl_debit_card;
    TextView lbl_credit_card;
    TextView lbl_net_banking;

	Typeface tf;
    RelativeLayout rl_debit_card;
    RelativeLayout rl_credit_card;
    RelativeLayout rl_net_banking;
    RelativeLayout rl_people_travelling;
    RelativeLayout progress_container;

    TextView lbl_travel_summary;
    TextView lbl_departure;
    TextView lbl_departure_time;
    TextView lbl_return;
    TextView lbl_return_time;
    TextView lbl_people_travelling;
    TextView lbl_total_fare;
    TextView lbl_fare;
    TextView lbl_payment_details_safe;

    Calendar dt_departure;
    Calendar dt_return;
    Calendar dt_departure2;
    Calendar dt_return2;

    JSONObject transitJSON;
    JSONObject returnTransitJSON;

    BookingSerializer bookingSerializer;

    Float fare;
    Float returnFare;
    Float fnbCharges = 0f;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
	    // The title bar is removed; this request has to come before the layout is set.
	    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_details);
		
		SetControlReference();
        // Fetched after the controls are bound and before any label or handler reads it.
        bookingSerializer = BookingSerializer.getInstance(this);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home aborts the whole booking and passes progress_container to the abort call,
                // while back only finishes this screen.
                BookingSerializer.AbortBooking(PaymentDetailsActivity.this, bookingSerializer, progress_container, true);
            }
        });

        // Transit times are parsed with a 12-hour pattern that has dots between hour, minute and
        // second plus an AM/PM marker. Locale.US keeps month abbreviations and the marker in
        // English, and sdf2 reformats the times as 24-hour HH:mm.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh.mm.ss a", Locale.US);
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm", Locale.US);

        dt_departure = Calendar.getInstance();
        dt_return = Calendar.getInstance();

        // If a string fails to parse, that Calendar keeps the current time and the labels show it.
        try {
            transitJSON = bookingSerializer.transitJSON;
            dt_departure.setTime(sdf.parse(ClsCommon.getStringFromJSON(transitJSON, "dtDepartureDate")));
            dt_return.setTime(sdf.parse(ClsCommon.getStringFromJSON(transitJSON, "dtReturnDate")));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        lbl_departure.setText(bookingSerializer.fromStationName + " to " + bookingSerializer.toStationName + "," +
            DateFormat.format("EEE dd MMM, yyyy", dt_departure));
        // Shows a range from the departure time to the dtReturnDate time of the same transit.
        lbl_departure_time.setText(sdf2.format(dt_departure.getTime()) + " - " + sdf2.format(dt_return.getTime()));
        lbl_people_travelling.setText(bookingSerializer.travelers + " people travelling");

        // Passengers are separated by "|", which has to be escaped because split takes a regex.
        // Each passenger's fields are separated by "~", and field 0 is shown as the name and field
        // 2 as the age, so "A~x~30" becomes "A, 30 year old".
        String[] passengers = bookingSerializer.departurePassengers.split("\\|");
        Log.d("DEPARTURE","DEPARTURE " +bookingSerializer.departurePassengers);
        if (passengers[0].length() == 0) {
            passengers[0] = bookingSerializer.departurePassengers;
        }
        for (int i = 0; i < passengers.length; i++) {
            Log.d("PASSENGERS" , "PASSENGERS " + passengers[i]);
            String[] passengersdata = passengers[i].split("~");
            TextView lbl_passenger_name = new TextView(getApplicationContext());
            lbl_passenger_name.setTextSize(16);
            lbl_passenger_name.setTextColor(Color.BLACK);
            lbl_passenger_name.setTypeface(tf);
            // The id SEED + i lets the next label be placed BELOW this one. The first label gets
            // no rules and sits at the layout's top-left.
            lbl_passenger_name.setId(ClsCommon.SEED + i);
            if (i > 0) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.BELOW, ClsCommon.SEED + i - 1);
                lbl_passenger_name.setLayoutParams(lp);
            }
            // Each passenger entry needs at least three "~" fields, or reading field 2 throws
            // ArrayIndexOutOfBoundsException.
            lbl_passenger_name.setText(passengersdata[0] + ", " + passengersdata[2] + " year old");
            rl_people_travelling.addView(lbl_passenger_name);
        }

        // The return leg swaps the station names and reads its times from returnTransitJSON with
        // the same patterns. Without a return search, both return labels are hidden.
        if (bookingSerializer.isReturnSearch) {
            try {
                dt_departure2 = Calendar.getInstance();
                dt_return2 = Calendar.getInstance();

                returnTransitJSON = bookingSerializer.returnTransitJSON;
                dt_departure2.setTime(sdf.parse(ClsCommon.getStringFromJSON(returnTransitJSON, "dtDepartureDate")));
                dt_return2.setTime(sdf.parse(ClsCommon.getStringFromJSON(returnTransitJSON, "dtReturnDate")));

                lbl_return.setText(bookingSerializer.toStationName + " to " + bookingSerializer.fromStationName + "," +
                        DateFormat.format("EEE dd MMM, yyyy", dt_departure2));
                lbl_return_time.setText(sdf2.format(dt_departure2.getTime()) + " - " + sdf2.format(dt_return2.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else {
            lbl_return.setVisibility(View.GONE);
            lbl_return_time.setVisibility(View.GONE);
        }
        // The three amounts are added inside the parentheses before the prefix is joined, so the
        // label shows a single total.
        lbl_fare.setText("\u0930 " + (bookingSerializer.fare + bookingSerializer.returnFare + bookingSerializer.GetFnbCharges()));

		rl_credit_card.setOnClickListener(new RelativeLayout.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                // The method is stored and the booking serialized before BillingInfoActivity
                // starts, so the saved state already holds the choice.
                bookingSerializer.paymentMethod = "Credit Card";
                bookingSerializer.Serialize();

                Intent i = new Intent(getApplicationContext(), BillingInfoActivity.class);
                startActivity(i);
			}
		});
		
		rl_debit_card.setOnClickListener(new RelativeLayout.OnClickListener() {
			@Override
			public void onClick(View arg0) {

			}
		});
		
		rl_net_banking.setOnClickListener(new RelativeLayout.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
			}
		});
	}
	
	/**
	 * CutPasteId silences lint's check on repeated findViewById casts. Must run after
	 * setContentView; it loads the typeface once and applies it to each label.
	 */
	@SuppressLint("CutPasteId")
	private void SetControlReference() {
		tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");

        rl_credit_card = (RelativeLayout) findViewById(R.id.rl_credit_card);
        rl_debit_card = (RelativeLayout) findViewById(R.id.rl_debit_card);
        rl_net_banking = (RelativeLayout) findViewById(R.id.rl_net_banking);
        rl_people_travelling = (RelativeLayout) findViewById(R.id.rl_people_travelling);

		lbl_title = (TextView) findViewById(R.id.lbl_title);
		lbl_title.setTypeface(tf);

		lbl_choose_option = (TextView) findViewById(R.id.lbl_choose_option);
		lbl_choose_option.setTypeface(tf);
		
		lbl_credit_card = (TextView) findViewById(R.id.lbl_credit_card);
		lbl_credit_card.setTypeface(tf);
		
		lbl_debit_card = (TextView) findViewById(R.id.lbl_debit_card);
		lbl_debit_card.setTypeface(tf);

		lbl_net_banking = (TextView) findViewById(R.id.lbl_net_banking);
		lbl_net_banking.setTypeface(tf);

        lbl_travel_summary = (TextView) findViewById(R.id.lbl_travel_summary);
        lbl_travel_summary.setTypeface(tf);

        lbl_departure = (TextView) findViewById(R.id.lbl_departure);
        lbl_departure.setTypeface(tf);

        lbl_departure_time = (TextView) findViewById(R.id.lbl_departure_time);
        lbl_departure_time.setTypeface(tf);

        lbl_return = (TextView) findViewById(R.id.lbl_return);
        lbl_return.setTypeface(tf);

        lbl_return_time = (TextView) findViewById(R.id.lbl_return_time);
        lbl_return_time.setTypeface(tf);

        lbl_people_travelling = (TextView) findViewById(R.id.lbl_people_travelling);
        lbl_people_travelling.setTypeface(tf);

        lbl_total_fare = (TextView) findViewById(R.id.lbl_total_fare);
        lbl_total_fare.setTypeface(tf);

        lbl_fare = (TextView) findViewById(R.id.lbl_fare);
        lbl_fare.setTypeface(tf);

        lbl_payment_details_safe = (TextView) findViewById(R.id.lbl_payment_details_safe);
        lbl_payment_details_safe.setTypeface(tf);

        progress_container = (RelativeLayout) findViewById(R.id.progress_container);
	}
}
