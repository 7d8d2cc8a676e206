/*
 * Shows the review screen for the trip held in the shared BookingSerializer: route, pickup and
 * drop points, times, leg duration, traveller count, fare and a seat map for the outbound leg,
 * plus the return leg when isReturnSearch is set. onCreate binds the views through
 * SetControlReference, fills the labels from the booking and its transit JSON, then starts one
 * SeatsTask per leg. Each SeatsTask takes that leg's seat array from the booking and, on the UI
 * thread, rebuilds four column layouts that mark booked, chosen and free seats. Continue leads to
 * an email screen when no user is logged in; otherwise it stores the user's email on the booking
 * and opens passenger details.
 */
package com.fennotec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is set in onCreate: views come from SetControlReference and data from the
 * BookingSerializer instance, and the inner SeatsTask reads both the views and the booking.
 */
public class ReviewTripActivity extends Activity {
	Button btn_continue;
	ImageView img_departure_arrow, img_return_arrow;
	String fromStation, toStation;
	ScrollView scroll_contents;
	JSONObject transitJSON;
	JSONObject returnTransitJSON;
	Float fare, returnFare;
	String selectedSeats = "";
	String transitNo = "", returnTransitNo = "";

	/**
	 * Shared booking state from BookingSerializer.getInstance, and the source of every value this
	 * screen shows; the continue handler also writes the email back into it.
	 */
	BookingSerializer bookingSerializer;

	/**
	 * One task per leg; mTask2 is only created when the booking is a return search.
	 */
	SeatsTask mTask, mTask2;
	LinearLayout ll_departure_seats, ll_return_seats;

	Typeface tf;

	TextView lbl_title, txt_departure, txt_return, departure_duration, return_duration, txt_departure_from, txt_departure_fromdate, txt_departure_fromstation,
			txt_departure_to, txt_departure_todate, txt_departure_tostation, txt_departure_from_origin, lbl_dseat_no, txt_dseat_no, lbl_d_adult,
			txt_d_travellers, lbl_dbus_fare, txt_dbus_fare, lbl_d_total, txt_d_total, txt_return_from, txt_return_fromdate, txt_return_fromstation,
			txt_return_to, txt_return_todate, txt_return_tostation, txt_return_from_origin, lbl_rseat_no, txt_rseat_no, lbl_r_adult, txt_r_travellers,
			lbl_rbus_fare, txt_rbus_fare, lbl_r_total, txt_r_total;
	RelativeLayout progress_container, rl_return_container, rl_d_contents, rl_departure_seats2;

	String selectedDepartureSeats = "", selectedReturnSeats = "";

	/**
	 * These calendars first hold the outbound leg's dtDepartureDate and dtReturnDate times, then
	 * are overwritten with the return leg's, so the outbound labels must be set before the return
	 * block runs.
	 */
	Calendar dt_departure, dt_return;

	String strFromStationId, strToStationId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features have to be requested before content is added, so this call has to stay
		// ahead of setContentView, where Android would otherwise throw.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review_trip);

		// Must run after setContentView, since findViewById looks in the inflated layout, and
		// before any code below uses the view fields.
		SetControlReference();

		bookingSerializer = BookingSerializer.getInstance(ReviewTripActivity.this);

		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		findViewById(R.id.btn_home).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				BookingSerializer.AbortBooking(ReviewTripActivity.this, bookingSerializer, progress_container, true);
			}
		});

		// The fare is shown after the currency prefix with two decimals, so 450.5 becomes 450.50;
		// the total shows the same amount.
		txt_dbus_fare.setText("\u20B9" + String.format("%.2f", bookingSerializer.fare));
		txt_d_total.setText("\u20B9" + String.format("%.2f", bookingSerializer.fare));

		if (bookingSerializer.isReturnSearch) {
			txt_rbus_fare.setText("\u20B9" + String.format("%.2f", bookingSerializer.returnFare));
			txt_r_total.setText("\u20B9" + String.format("%.2f", bookingSerializer.returnFare));
		}

		// Parses server times as day, English short month, year and a 12 hour clock with dots and
		// an AM/PM marker; they are shown in 24 hour form, so 2.30.00 PM appears as 14:30.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy hh.mm.ss a", Locale.US);
		SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);

		txt_departure.setText(bookingSerializer.fromStationName + " to " + bookingSerializer.toStationName);
		txt_departure_from.setText(bookingSerializer.fromStationName);
		txt_departure_to.setText(bookingSerializer.toStationName);

		// The return lookups run first in this try, so a missing key in the return JSON also skips
		// the departure station labels below; transitJSON is already assigned, so the later reads
		// of it still run.
		try {
			
			transitJSON = bookingSerializer.transitJSON;
			
			if(bookingSerializer.isReturnSearch) {
				
				returnTransitJSON = bookingSerializer.returnTransitJSON;
				
				// The booking's pickupPointReturn and dropPointReturn are indexes into the
				// transit's pickup and drop lists, and both lists carry the name under
				// strPickupPointName.
				txt_return_fromstation.setText(ClsCommon.getStringFromJSON(returnTransitJSON.getJSONArray("listpickuppointid").getJSONObject(bookingSerializer.pickupPointReturn), "strPickupPointName"));
				txt_return_tostation.setText(ClsCommon.getStringFromJSON(returnTransitJSON.getJSONArray("listdroppointid").getJSONObject(bookingSerializer.dropPointReturn), "strPickupPointName"));
				
			}
			
			txt_departure_fromstation.setText(ClsCommon.getStringFromJSON(transitJSON.getJSONArray("listpickuppointid").getJSONObject(bookingSerializer.pickupPoint), "strPickupPointName"));
			txt_departure_tostation.setText(ClsCommon.getStringFromJSON(transitJSON.getJSONArray("listdroppointid").getJSONObject(bookingSerializer.dropPoint), "strPickupPointName"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The transit number becomes the strTransitNo argument of the outbound seat task.
		transitNo = ClsCommon.getStringFromJSON(transitJSON, "strTransitNumber");
		
		if (bookingSerializer.isReturnSearch) {
			returnTransitNo = ClsCommon.getStringFromJSON(returnTransitJSON, "strTransitNumber");
		}

		// Both calendars start at the current time, and a failed parse leaves them there, so the
		// labels then show the present time and the duration reads 0 hours.
		dt_departure = Calendar.getInstance();
		dt_return = Calendar.getInstance();

		try {
			dt_departure.setTime(dateFormat.parse(ClsCommon.getStringFromJSON(transitJSON, "dtDepartureDate")));
			dt_return.setTime(dateFormat.parse(ClsCommon.getStringFromJSON(transitJSON, "dtReturnDate")));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// The arrival label for the leg is taken from the dtReturnDate time parsed above.
		txt_departure_fromdate.setText(DateFormat.format("EEE dd MMM, yyyy", dt_departure).toString() + "\n(" + time.format(dt_departure.getTime()) + ")");
		txt_departure_todate.setText(DateFormat.format("EEE dd MMM, yyyy", dt_return).toString() + "\n(" + time.format(dt_return.getTime()) + ")");

		// Worked example for the leg length: 9,000,000 ms gives 9000 s, then 150 min, so mins is
		// 30 and hour is 2, which reads "Approx 2 hours 30 minutes". A 26 hour leg shows as 26
		// hours.
		long difference = dt_return.getTimeInMillis() - dt_departure.getTimeInMillis();

		long seconds = difference / 1000;
		long min = seconds / 60;
		int mins = (int) (min % 60);
		int hour = (int) (min / 60);

		// When mins is 0 nothing is appended, so an exact three hour leg reads "Approx 3 hours "
		// with a trailing space.
		String duration = "Approx " + hour + " hours ";

		if (mins > 0) {
			duration += mins + " minutes";
		}

		departure_duration.setText(duration);

		txt_departure_from_origin.setText("Departure from Origin: " + time.format(dt_departure.getTime()));

		txt_dseat_no.setText(bookingSerializer.selectedDepartureSeats);
		
		txt_d_travellers.setText("" + bookingSerializer.travelers);
		
		
		// SET SEATS
		mTask = new SeatsTask(getApplicationContext(), ll_departure_seats, bookingSerializer.selectedDepartureSeats);
		// doInBackground reads isReturn, so it has to be set before execute; left false, the task
		// would draw the outbound seats.
		mTask.setIsReturn(false);
		mTask.execute(new String[] { ClsCommon.METHOD.GetAvailableSeats, "strTransitNo", transitNo, "fromId", bookingSerializer.fromStationId, "toId", bookingSerializer.toStationId });

		if (bookingSerializer.isReturnSearch) {

			txt_return.setText(bookingSerializer.toStationName + " to " + bookingSerializer.fromStationName);
			txt_return_from.setText(bookingSerializer.toStationName);
			txt_return_to.setText(bookingSerializer.fromStationName);

			try {
				// Reuses the outbound calendars for the return leg; the outbound labels and seat
				// task were already set up, so overwriting them here is safe for that leg.
				dt_departure.setTime(dateFormat.parse(ClsCommon.getStringFromJSON(returnTransitJSON, "dtDepartureDate")));
				dt_return.setTime(dateFormat.parse(ClsCommon.getStringFromJSON(returnTransitJSON, "dtReturnDate")));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			txt_return_fromdate.setText(DateFormat.format("EEE dd MMM, yyyy", dt_departure).toString() + "\n(" + time.format(dt_departure.getTime()) + ")");
			txt_return_todate.setText(DateFormat.format("EEE dd MMM, yyyy", dt_return).toString() + "\n(" + time.format(dt_return.getTime()) + ")");

			difference = dt_return.getTimeInMillis() - dt_departure.getTimeInMillis();

			seconds = difference / 1000;
			min = seconds / 60;
			mins = (int) (min % 60);
			hour = (int) (min / 60);

			// Same arithmetic as the outbound leg, but this label has no "Approx" prefix.
			duration = hour + " hours ";

			if (mins > 0) {
				duration += mins + " minutes";
			}

			return_duration.setText(duration);

			txt_return_from_origin.setText("Return from Destination: " + time.format(dt_departure.getTime()));

			txt_rseat_no.setText(bookingSerializer.selectedReturnSeats);
			
			txt_r_travellers.setText("" + bookingSerializer.travelers);

			txt_rseat_no.setText(bookingSerializer.selectedReturnSeats);
			
			
			// SET SEATS 2
			mTask2 = new SeatsTask(getApplicationContext(), ll_return_seats, bookingSerializer.selectedReturnSeats);
			mTask2.setIsReturn(true);
			// The return leg runs the opposite way, so the station ids are swapped compared with
			// the outbound task.
			mTask2.execute(new String[] { ClsCommon.METHOD.GetAvailableSeats, "strTransitNo", returnTransitNo, "fromId", bookingSerializer.toStationId, "toId", bookingSerializer.fromStationId });
		} else {

			// On a one way booking the return section is hidden; the section's header and arrow
			// are hidden further down.
			rl_return_container.setVisibility(View.GONE);
		}
		
		
		// CONTINUE
		btn_continue.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				final Intent intent;

				// A user who isn't logged in goes to the email screen first; the booking is not
				// serialized on that branch.
				if (!ClsCommon.isLoggedin) {
					intent = new Intent(getApplicationContext(), EMailActivity.class);
				} else {
					
					bookingSerializer.email = ClsCommon.getStringFromJSON(ClsCommon.userJSON, "Email");
					// The email is copied from the logged in user's JSON before Serialize is
					// called, so the serialized booking includes it.
					bookingSerializer.Serialize();
					
					intent = new Intent(getApplicationContext(), PassengerDetailsActivity.class);
				}

				startActivity(intent);
			}
		});
		
		
		// TOGGLE DEPARTURE CONTENT
		txt_departure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Each tap flips the outbound details between shown and hidden and points the
				// arrow to match.
				if (rl_d_contents.getVisibility() == View.VISIBLE) {
					rl_d_contents.setVisibility(View.GONE);
					img_departure_arrow.setImageResource(R.drawable.arrow_down);
				} else {
					rl_d_contents.setVisibility(View.VISIBLE);
					img_departure_arrow.setImageResource(R.drawable.arrow_up);
				}
			}
		});

		
		// TOGGLE RETURN CONTENT
		txt_return.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// This toggle hides or shows the whole return container, not just a part of it.
				if (rl_return_container.getVisibility() == View.VISIBLE) {
					
					rl_return_container.setVisibility(View.GONE);
					img_return_arrow.setImageResource(R.drawable.arrow_down);
				} else {
					
					rl_return_container.setVisibility(View.VISIBLE);
					img_return_arrow.setImageResource(R.drawable.arrow_up);
				}
			}
		});
		
		// SET DEFAULT VIEWS
		if (bookingSerializer.isReturnSearch) {
			// A return booking opens with the outbound details collapsed and the return section
			// expanded; a one way booking shows only the outbound section, expanded.
			rl_d_contents.setVisibility(View.GONE);
			img_departure_arrow.setImageResource(R.drawable.arrow_down);
			img_return_arrow.setImageResource(R.drawable.arrow_up);
		} else {
			txt_return.setVisibility(View.GONE);
			img_return_arrow.setVisibility(View.GONE);
			img_departure_arrow.setImageResource(R.drawable.arrow_up);
		}
	}

	/**
	 * Looks up every view the screen uses and gives each label, and the continue button, the same
	 * asset font.
	 */
	private void SetControlReference() {

		progress_container = (RelativeLayout) findViewById(R.id.progress_container);

		rl_departure_seats2 = (RelativeLayout) findViewById(R.id.rl_departure_seats2);
		// The font is loaded from assets once and shared by all labels and by the seat numbers
		// drawn in SeatsTask.
		tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");

		scroll_contents = (ScrollView) findViewById(R.id.scroll_contents);

		ll_departure_seats = (LinearLayout) findViewById(R.id.ll_departure_seats);
		ll_return_seats = (LinearLayout) findViewById(R.id.ll_return_seats);

		rl_return_container = (RelativeLayout) findViewById(R.id.rl_return_container);

		lbl_title = (TextView) findViewById(R.id.lbl_title);
		lbl_title.setTypeface(tf);

		txt_departure = (TextView) findViewById(R.id.txt_departure);
		txt_departure.setTypeface(tf);

		departure_duration = (TextView) findViewById(R.id.departure_duration);
		departure_duration.setTypeface(tf);

		txt_departure_from = (TextView) findViewById(R.id.txt_departure_from);
		txt_departure_from.setTypeface(tf);

		txt_departure_fromdate = (TextView) findViewById(R.id.txt_departure_fromdate);
		txt_departure_fromdate.setTypeface(tf);

		txt_departure_fromstation = (TextView) findViewById(R.id.txt_departure_fromstation);
		txt_departure_fromstation.setTypeface(tf);

		txt_departure_to = (TextView) findViewById(R.id.txt_departure_to);
		txt_departure_to.setTypeface(tf);

		txt_departure_todate = (TextView) findViewById(R.id.txt_departure_todate);
		txt_departure_todate.setTypeface(tf);

		txt_departure_tostation = (TextView) findViewById(R.id.txt_departure_tostation);
		txt_departure_tostation.setTypeface(tf);

		txt_departure_from_origin = (TextView) findViewById(R.id.txt_departure_from_origin);
		txt_departure_from_origin.setTypeface(tf);

		lbl_dseat_no = (TextView) findViewById(R.id.lbl_dseat_no);
		lbl_dseat_no.setTypeface(tf);

		txt_dseat_no = (TextView) findViewById(R.id.txt_dseat_no);
		txt_dseat_no.setTypeface(tf);

		lbl_d_adult = (TextView) findViewById(R.id.lbl_d_adult);
		lbl_d_adult.setTypeface(tf);

		txt_d_travellers = (TextView) findViewById(R.id.txt_d_travellers);
		txt_d_travellers.setTypeface(tf);

		lbl_dbus_fare = (TextView) findViewById(R.id.lbl_dbus_fare);
		lbl_dbus_fare.setTypeface(tf);

		txt_dbus_fare = (TextView) findViewById(R.id.txt_dbus_fare);
		txt_dbus_fare.setTypeface(tf);

		lbl_d_total = (TextView) findViewById(R.id.lbl_d_total);
		lbl_d_total.setTypeface(tf);

		txt_d_total = (TextView) findViewById(R.id.txt_d_total);
		txt_d_total.setTypeface(tf);

		txt_return = (TextView) findViewById(R.id.txt_return);
		txt_return.setTypeface(tf);

		return_duration = (TextView) findViewById(R.id.return_duration);
		return_duration.setTypeface(tf);

		txt_return_from = (TextView) findViewById(R.id.txt_return_from);
		txt_return_from.setTypeface(tf);

		txt_return_fromdate = (TextView) findViewById(R.id.txt_return_fromdate);
		txt_return_fromdate.setTypeface(tf);

		txt_return_fromstation = (TextView) findViewById(R.id.txt_return_fromstation);
		txt_return_fromstation.setTypeface(tf);

		txt_return_to = (TextView) findViewById(R.id.txt_return_to);
		txt_return_to.setTypeface(tf);

		txt_return_todate = (TextView) findViewById(R.id.txt_return_todate);
		txt_return_todate.setTypeface(tf);

		txt_return_tostation = (TextView) findViewById(R.id.txt_return_tostation);
		txt_return_tostation.setTypeface(tf);

		txt_return_from_origin = (TextView) findViewById(R.id.txt_return_from_origin);
		txt_return_from_origin.setTypeface(tf);

		lbl_rseat_no = (TextView) findViewById(R.id.lbl_rseat_no);
		lbl_rseat_no.setTypeface(tf);

		txt_rseat_no = (TextView) findViewById(R.id.txt_rseat_no);
		txt_rseat_no.setTypeface(tf);

		lbl_r_adult = (TextView) findViewById(R.id.lbl_r_adult);
		lbl_r_adult.setTypeface(tf);

		txt_r_travellers = (TextView) findViewById(R.id.txt_r_travellers);
		txt_r_travellers.setTypeface(tf);

		lbl_rbus_fare = (TextView) findViewById(R.id.lbl_rbus_fare);
		lbl_rbus_fare.setTypeface(tf);

		txt_rbus_fare = (TextView) findViewById(R.id.txt_rbus_fare);
		txt_rbus_fare.setTypeface(tf);

		lbl_r_total = (TextView) findViewById(R.id.lbl_r_total);
		lbl_r_total.setTypeface(tf);

		txt_r_total = (TextView) findViewById(R.id.txt_r_total);
		txt_r_total.setTypeface(tf);

		btn_continue = (Button) findViewById(R.id.btn_continue);
		btn_continue.setTypeface(tf);

		rl_d_contents = (RelativeLayout) findViewById(R.id.rl_d_contents);

		img_departure_arrow = (ImageView) findViewById(R.id.img_departure_arrow);
		img_return_arrow = (ImageView) findViewById(R.id.img_return_arrow);

	}

	/**
	 * Converts through ClsCommon.getPixelToDp with this screen's display metrics; used for the 3
	 * unit margins around each seat.
	 */
	protected int dp(int pixel) {
		return ClsCommon.getPixelToDp(pixel, getResources().getDisplayMetrics());
	}

	/**
	 * Draws one leg's seat map. The background step only picks the seat array stored on the
	 * booking, and onPostExecute builds one view per seat and places it in a column layout on the
	 * UI thread.
	 */
	protected class SeatsTask extends AsyncTask<String, Void, String> {

		Context mcontext;
		/**
		 * Filled in doInBackground and read in onPostExecute; AsyncTask makes the background write
		 * visible to the UI thread.
		 */
		JSONArray jResult;
		boolean isReturn;
		private LinearLayout linrCol_1;
		String[] selectedSeats;

		public SeatsTask(Context context) {
			mcontext = context;
		}

		public void setIsReturn(boolean isReturn) {
			this.isReturn = isReturn;
		}

		public SeatsTask(Context context, LinearLayout ll_seats, String str_selectedSeats) {
			mcontext = context;
			// Chosen seats come as a comma separated list, so "A1,A2" becomes two entries; spaces
			// are not trimmed, so "A1, A2" would not match seat A2.
			selectedSeats = str_selectedSeats.split(",");
		}

		@Override
		protected String doInBackground(String... method) {
			try {

				// isReturn picks availableSeatsReturn or availableSeats from the booking, so the
				// booking must already hold these arrays when the task runs.
				if (isReturn) {
					jResult = bookingSerializer.availableSeatsReturn;
				} else {
					jResult = bookingSerializer.availableSeats;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String s) {

			try {

				// A null or empty seat array draws nothing, but the progress overlay is still
				// hidden at the end.
				if (jResult != null) {

					if (jResult.length() > 0) {
						int columns = 3;

						// Layouts with 36 or more seats use four columns, and smaller ones three.
						if (jResult.length() >= 36) {
							columns = 4;
						}

						// Worked example: 30 seats gives columns 3 and seatsPerColumn 10, so
						// seats 0–9, 10–19 and 20–29 fill columns 1 to 3. 40 seats gives four
						// columns of 10. Seats left over by the division go to column 4.
						int seatsPerColumn = jResult.length() / columns;
						int k = 0;

						// arraySequence maps each position to the same index, so seat i is read
						// from entry i of jResult.
						int[] arraySequence = new int[(jResult.length() / columns + 1) * columns];

						int[][] twoD_arr = new int[jResult.length() / columns + 1][columns];

						for (int i = columns - 1; i >= 0; i--) {
							for (int j = 0; j < jResult.length() / columns; j++) {
								twoD_arr[j][i] = k++;
							}
						}

						k = 0;
						for (int m = 0; m < jResult.length(); m++) {
							arraySequence[k++] = m;
						}

						k = 0;
						boolean isMatch = false;

						LinearLayout LinrCol_1, LinrCol_2, LinrCol_3, LinrCol_4;

						if (isReturn) {
							LinrCol_1 = (LinearLayout) findViewById(R.id.ReviewTrip_Return_arrangement_LinrCol_1);
							LinrCol_2 = (LinearLayout) findViewById(R.id.ReviewTrip_Return_arrangement_LinrCol_2);
							LinrCol_3 = (LinearLayout) findViewById(R.id.ReviewTrip_Return_arrangement_LinrCol_3);
							LinrCol_4 = (LinearLayout) findViewById(R.id.ReviewTrip_Return_arrangement_LinrCol_4);
						} else {
							LinrCol_1 = (LinearLayout) findViewById(R.id.ReviewTrip_arrangement_LinrCol_1);
							LinrCol_2 = (LinearLayout) findViewById(R.id.ReviewTrip_arrangement_LinrCol_2);
							LinrCol_3 = (LinearLayout) findViewById(R.id.ReviewTrip_arrangement_LinrCol_3);
							LinrCol_4 = (LinearLayout) findViewById(R.id.ReviewTrip_arrangement_LinrCol_4);
						}

						// Columns are cleared first so that running the task again doesn't add a
						// second copy of every seat.
						LinrCol_1.removeAllViews();
						LinrCol_2.removeAllViews();
						LinrCol_3.removeAllViews();
						LinrCol_4.removeAllViews();

						for (int i = 0; i < jResult.length(); i++) {
							isMatch = false;

							RelativeLayout rl_seat = new RelativeLayout(getApplicationContext());
							rl_seat.setGravity(Gravity.CENTER);
							LayoutParams rllp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							rllp.setMargins(dp(3), dp(3), 0, 0);

							rl_seat.setLayoutParams(rllp);

							ImageView imgSeat = new ImageView(getApplicationContext());

							// A seat whose bookflg is true gets the sseat_o image; other seats get
							// sseat_s if their number is in the chosen list and sseat if not.
							if (!ClsCommon.getBooleanFromJSON(jResult.getJSONObject(arraySequence[k]), "bookflg")) {
								for (String matchSeat : selectedSeats) {
									// Matching ignores case but is otherwise exact on StrSeatNo.
									if (matchSeat.equalsIgnoreCase(ClsCommon.getStringFromJSON(jResult.getJSONObject(arraySequence[k]), "StrSeatNo"))) {
										isMatch = true;
										break;
									}
								}

								if (isMatch) {
									imgSeat.setImageResource(R.drawable.sseat_s);
								} else {
									imgSeat.setImageResource(R.drawable.sseat);
								}

							} else {
								imgSeat.setImageResource(R.drawable.sseat_o);
							}

							imgSeat.setScaleType(ScaleType.FIT_CENTER);

							rl_seat.addView(imgSeat);

							VerticalTextView vtxtvw = new VerticalTextView(getApplicationContext(), Gravity.RIGHT);
							RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
							vtxtvw.setLayoutParams(relativeParams);
							// k advances only here, once per seat, so both lookups above and this
							// one read the same entry in each pass.
							vtxtvw.setText(ClsCommon.getStringFromJSON(jResult.getJSONObject(arraySequence[k++]), "StrSeatNo"));
							if (isMatch) {
								vtxtvw.setTextColor(Color.WHITE);
							} else {
								vtxtvw.setTextColor(Color.BLACK);
							}
							vtxtvw.setTypeface(tf);
							vtxtvw.setTextSize(12);
							rl_seat.addView(vtxtvw);

							// Any count other than 36 is split evenly by seatsPerColumn; exactly
							// 36 seats uses a fixed pattern instead.
							if (jResult.length() != 36) {

								if (i >= 0 && i < seatsPerColumn) {
									LinrCol_1.addView(rl_seat);
								} else if (i >= seatsPerColumn && i < seatsPerColumn * 2) {
									LinrCol_2.addView(rl_seat);
								} else if (i >= seatsPerColumn * 2 && i < seatsPerColumn * 3) {
									LinrCol_3.addView(rl_seat);
								} else if (i >= seatsPerColumn * 3) {
									LinrCol_4.addView(rl_seat);
								}

							} else {

								// For 36 seats, column 1 takes seats 0 to 11, column 2 takes 12 to
								// 22, column 3 holds only seat 23, centred vertically, and column
								// 4 takes 24 to 35.
								if (i >= 0 && i < 12) {
									LinrCol_1.addView(rl_seat);
								} else if (i >= 12 && i < 23) {
									LinrCol_2.addView(rl_seat);
								} else if (i >= 23 && i < 24) {
									LinrCol_3.setGravity(Gravity.CENTER_VERTICAL);
									LinrCol_3.addView(rl_seat);
								} else if (i >= 24 && i < 36) {
									LinrCol_4.addView(rl_seat);
								}
							}

							// The scroll area is made visible as soon as at least one seat has
							// been drawn.
							scroll_contents.setVisibility(View.VISIBLE);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Runs after the try, so the overlay is hidden whether drawing succeeded, threw, or
			// had no seats to draw.
			progress_container.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
			// A cancelled task never reaches onPostExecute, so the overlay is hidden here as well.
			mTask = null;
			progress_container.setVisibility(View.GONE);
			super.onCancelled();
		}
	}
}
