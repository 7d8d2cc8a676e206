/*
 * Shows the confirmation screen after a card payment and records the booking on the server.
 * onCreate reads the payment outcome from the "Data" query parameter of the "url" extra. On a
 * ResponseCode of "0" it fills in the outbound journey, and the return journey for round trips,
 * from the TransitJSON extra, the shared BookingSerializer and other intent extras. It then runs
 * SaveCustomerBookingandPaymentInformationTask while a progress view hides the details. That task
 * reveals the details, writes the PNRs and, when a promotional discount applied, starts
 * SavePromotionalCodeTransaction; any other response code, or a failed save, shows the message and
 * calls BookingSerializer.AbortBooking.
 */
package com.fennotec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PostPaymentActivity extends Activity {
	TextView lbl_title, lbl_booking_details, lbl_payment_date, txt_payment_date,
		lbl_payment_type, txt_payment_type, lbl_payment_amount, txt_payment_amount,
		txt_departure_from, txt_departure_to, departure_duration, txt_departure_from_origin,
		txt_departure_fromdate, txt_departure_todate, txt_departure_fromstation, txt_departure_tostation,
		lbl_seats, lbl_travellers, lbl_seatsr, lbl_roundtrip_details, lbl_travellers_return, 
		txt_return_from, txt_return_from_origin, txt_return_to, return_duration, txt_return_fromdate,
		txt_return_todate, txt_return_fromstation, txt_return_tostation, txt_PNR, txt_ReturnPNR, txt_message;
	Button btn_continue;
	RelativeLayout progress_container, rl_travelers, rl_traveller_names, rl_traveller_names_return,
		rl_top, rl_round;
	/**
	 * Font loaded once in SetControlReference and applied to the layout's views and to every
	 * passenger row built in onCreate.
	 */
	Typeface tf;
	/**
	 * JSON parsed from the "Data" query parameter; ResponseCode, ResponseMessage and PaymentID are
	 * read from it. It stays null if decoding or parsing throws.
	 */
	JSONObject data = null;
	/**
	 * Shared booking state supplying station names, passenger strings, pickup and drop indexes,
	 * the round-trip flag and the return transit JSON.
	 */
	BookingSerializer bookingSerializer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title-bar feature must be requested before setContentView, which is why it comes
		// first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_post_payment);
		
		// Must run after setContentView, since every findViewById in it depends on the inflated
		// layout.
		SetControlReference();
		
		bookingSerializer = BookingSerializer.getInstance(getApplicationContext());

		Uri uri = Uri.parse(getIntent().getStringExtra("url"));

		Log.d("URI", "URI " + getIntent().getStringExtra("url"));

		try {
			// The query value is URL-decoded as UTF-8 before parsing, so it must carry a JSON
			// object after decoding. Any failure is only printed and leaves data null.
			data = new JSONObject(URLDecoder.decode(uri.getQueryParameter("Data"), "UTF-8"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// Only a ResponseCode of "0", compared ignoring case, takes the success path; every other
		// value goes to the abort branch.
		if (ClsCommon.getStringFromJSON(data, "ResponseCode").equalsIgnoreCase("0")) {
			// Parses transit dates shaped like day-month-year followed by dotted 12-hour time and
			// an AM/PM marker; the second format gives the 24-hour clock shown in brackets.
			SimpleDateFormat objDateFormat = new SimpleDateFormat("dd-MMM-yyyy hh.mm.ss a", Locale.US);
			SimpleDateFormat objSimpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
			
			String fromStationName = bookingSerializer.fromStationName;
			String toStationName = bookingSerializer.toStationName;
	
			departure_duration.setText("");
	
			txt_departure_from.setText(fromStationName);
			txt_departure_to.setText(toStationName);
			
			JSONObject jsonObject = null;
			
			try {
				Log.d("transit", getIntent().getStringExtra("TransitJSON"));
				// Outbound journey details come from the TransitJSON extra, while the return
				// journey later comes from bookingSerializer.returnTransitJSON.
				jsonObject = new JSONObject(getIntent().getStringExtra("TransitJSON"));
				lbl_seats.setText(jsonObject.getString("intTotalSeats") + " Seater");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Both calendars start at the current time. If a parse fails, that calendar and any
			// after it keep it, and the duration then shows "Approx 0 hrs ".
			Calendar departure = Calendar.getInstance();
			Calendar arrival = Calendar.getInstance();
			
			try {
				departure.setTime(objDateFormat.parse(ClsCommon.getStringFromJSON(jsonObject, "dtDepartureDate")));
				arrival.setTime(objDateFormat.parse(ClsCommon.getStringFromJSON(jsonObject, "dtReturnDate")));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			txt_departure_fromdate.setText(DateFormat.format("EEE dd MMM, yyyy",
						departure).toString()
						+ "\n("
						+ objSimpleDateFormat.format(departure.getTime()) + ")");
	
			txt_departure_todate.setText(DateFormat.format("EEE dd MMM, yyyy",
						arrival).toString()
						+ "\n("
						+ objSimpleDateFormat.format(arrival.getTime()) + ")");
	
			// Whole hours and leftover minutes are derived from the millisecond gap. For example,
			// 10:00 to 15:45 gives 20,700,000 ms, so 20,700,000 / 60,000 = 345 and 345 % 60 = 45
			// minutes, while 20,700,000 / 3,600,000 = 5 hours, giving "Approx 5 hrs 45 mins".
			long diff = arrival.getTimeInMillis() - departure.getTimeInMillis();
	
			long diffMinutes = diff / (60 * 1000) % 60;
			long diffHours = diff / (60 * 60 * 1000);
	
			String str_date = "Approx " + diffHours + " hrs ";
	
			// With zero leftover minutes the text ends after "hrs ", so a five-hour trip reads
			// "Approx 5 hrs ".
			if (diffMinutes > 0) {
				str_date += diffMinutes + " mins";
			}
			
			departure_duration.setText(str_date);
			
			txt_departure_from_origin.setText("Departure from Origin: "
					+ objSimpleDateFormat.format(departure.getTime()));
			
			Calendar today = Calendar.getInstance();
			
			// The payment date shown is the device's current date, not a value from the payment
			// response.
			txt_payment_date.setText(DateFormat.format("EEE dd MMM, yyyy", today));
			
			txt_payment_amount.setText(getIntent().getStringExtra("amount"));
			txt_payment_type.setText("Credit Card");
			
			// Passengers are separated by "|" and each one's fields by "~". Field 0 is printed as
			// the name and field 4 as the seat, so every entry needs at least five fields.
			String[] passengerDepartureArray = bookingSerializer.departurePassengers.split("\\|");
			
			Log.d("DEPARTURE", "DEPARTURE " + bookingSerializer.departurePassengers);
			
			if (passengerDepartureArray[0].length() == 0) {
				passengerDepartureArray[0] = bookingSerializer.departurePassengers;
			}
			
			for(int i = 0; i < passengerDepartureArray.length; i++) {
				Log.d("PASSENGERS", "PASSENGERS " + passengerDepartureArray[i]);
				String[] str = passengerDepartureArray[i].split("~");
				TextView tv = new TextView(getApplicationContext());
				tv.setTextSize(16f);
				tv.setTextColor(Color.BLACK);
				tv.setTypeface(tf);
				// Ids run from ClsCommon.SEED upward so each later row can be placed below the
				// previous one. For example, row 2 gets SEED+2 and a BELOW rule pointing at
				// SEED+1, and the first row keeps default placement at the top.
				tv.setId(ClsCommon.SEED + i);
				if (i > 0) {
					RelativeLayout.LayoutParams RLParam = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					RLParam.addRule(RelativeLayout.BELOW, ClsCommon.SEED + i - 1);
					tv.setLayoutParams(RLParam);
				}
				
				tv.setText(str[0] + " - Seat # " + str[4]);
				
				rl_traveller_names.addView(tv);
			}
			
			try {
				// bookingSerializer.pickupPoint and dropPoint are positions in the
				// listpickuppointid and listdroppointid arrays. Both lists are read through the
				// "strPickupPointName" key.
				txt_departure_fromstation.setText(ClsCommon.getStringFromJSON(
						jsonObject.getJSONArray("listpickuppointid").getJSONObject(bookingSerializer.pickupPoint), "strPickupPointName"));
				txt_departure_tostation.setText(ClsCommon.getStringFromJSON(
						jsonObject.getJSONArray("listdroppointid").getJSONObject(bookingSerializer.dropPoint), "strPickupPointName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Round trips reuse the outbound logic with the station names swapped, the return
			// transit JSON, and the departure and arrival calendars reset by the new parse.
			if(bookingSerializer.isReturnSearch) {
				txt_return_to.setText(fromStationName);
				txt_return_from.setText(toStationName);
				
				jsonObject = bookingSerializer.returnTransitJSON;
				
				
				try {
					lbl_seatsr.setText(jsonObject.getString("intTotalSeats") + " Seater");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				try {
					departure.setTime(objDateFormat.parse(ClsCommon.getStringFromJSON(jsonObject, "dtDepartureDate")));
					arrival.setTime(objDateFormat.parse(ClsCommon.getStringFromJSON(jsonObject, "dtReturnDate")));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				txt_return_fromdate.setText(DateFormat.format("EEE dd MMM, yyyy",
							departure).toString()
							+ "\n("
							+ objSimpleDateFormat.format(departure.getTime()) + ")");
		
				txt_return_todate.setText(DateFormat.format("EEE dd MMM, yyyy",
							arrival).toString()
							+ "\n("
							+ objSimpleDateFormat.format(arrival.getTime()) + ")");
			
				diff = arrival.getTimeInMillis() - departure.getTimeInMillis();
		
				diffMinutes = diff / (60 * 1000) % 60;
				diffHours = diff / (60 * 60 * 1000);
		
				str_date = "Approx " + diffHours + " hrs ";
		
				if (diffMinutes > 0) {
					str_date += diffMinutes + " mins";
				}
				
				return_duration.setText(str_date);
				
				txt_return_from_origin.setText("Departure from Origin: "
						+ objSimpleDateFormat.format(departure.getTime()));
				
				// The return passenger string uses the same "|" and "~" layout, with name at field
				// 0 and seat at field 4.
				passengerDepartureArray = bookingSerializer.returnPassengers.split("\\|");
				
				if (passengerDepartureArray[0].length() == 0) {
					passengerDepartureArray[0] = bookingSerializer.returnPassengers;
				}
				
				for(int i = 0; i < passengerDepartureArray.length; i++) {
					String[] str = passengerDepartureArray[i].split("~");
					TextView tv = new TextView(getApplicationContext());
					tv.setTextSize(16f);
					tv.setTextColor(Color.BLACK);
					tv.setTypeface(tf);
					// These ids repeat the outbound ones, but the rows go into a different
					// RelativeLayout, and BELOW rules resolve only among siblings of the same
					// parent.
					tv.setId(ClsCommon.SEED + i);
					if (i > 0) {
						RelativeLayout.LayoutParams RLParam = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						RLParam.addRule(RelativeLayout.BELOW, ClsCommon.SEED + i - 1);
						tv.setLayoutParams(RLParam);
					}
					
					tv.setText(str[0] + " - Seat #  " + str[4]);
					
					rl_traveller_names_return.addView(tv);
					
					// This lookup sits inside the passenger loop, so the same two station labels
					// are written once per return passenger with the same values.
					try {
						txt_return_fromstation.setText(ClsCommon.getStringFromJSON(
								jsonObject.getJSONArray("listpickuppointid").getJSONObject(bookingSerializer.pickupPointReturn), "strPickupPointName"));
						txt_return_tostation.setText(ClsCommon.getStringFromJSON(
								jsonObject.getJSONArray("listdroppointid").getJSONObject(bookingSerializer.dropPointReturn), "strPickupPointName"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			// The progress view covers the screen and the details stay hidden until the save
			// task's onPostExecute decides what to reveal.
			progress_container.setVisibility(View.VISIBLE);
			rl_top.setVisibility(View.GONE);
			
			// The first array element is the web method name, followed by alternating parameter
			// names and values from the intent extras. The bank, cheque and card fields are fixed
			// values, and PaymentID fills both receipt fields.
			new SaveCustomerBookingandPaymentInformationTask(PostPaymentActivity.this).execute(new String[]{ClsCommon.METHOD.SaveCustomerBookingandPaymentInformation,
					"strRandomNo", getIntent().getStringExtra("strRandomNo"), "strTransitNumber", getIntent().getStringExtra("strTransitNumber"),
					"decFBAmount", getIntent().getStringExtra("decFBAmount"), "decInsuranceAmount", getIntent().getStringExtra("decInsuranceAmount"),
					"decTicketAmount", getIntent().getStringExtra("decTicketAmount"), "strPromotionalCode", getIntent().getStringExtra("strPromotionalCode"),
					"decDicountAmount", getIntent().getStringExtra("decDicountAmount"), "decNetTicketAmount", getIntent().getStringExtra("decNetTicketAmount"),
					"decTotalPayableAmount", getIntent().getStringExtra("decTotalPayableAmount"), "intPaymentMode", getIntent().getStringExtra("intPaymentMode"),
					"intCreatedUserID", getIntent().getStringExtra("intCreatedUserID"), "intUpdatedUserID", getIntent().getStringExtra("intUpdatedUserID"),
					"strRandomNoRoundTrip", getIntent().getStringExtra("strRandomNoRound"), "strTransitNumberRoundTrip", getIntent().getStringExtra("strTransitNumberRoundTrip"),
					"decF_B_AmountRound", getIntent().getStringExtra("decF_B_AmountRound"), "decInsuranceAmountRoundTrip", getIntent().getStringExtra("decInsuranceAmountRoundTrip"),
					"decTicketAmountRoundTrip", getIntent().getStringExtra("decTicketAmountRoundTrip"), "decNetTicketAmountRoundTrip", getIntent().getStringExtra("decNetTicketAmountRoundTrip"),
					"bankName", "NA", "checkNo", "0000", "checkDate", "0000-00-00", "creditCardNo", "0000", "Receipt_Number", ClsCommon.getStringFromJSON(data, "PaymentID"),
					"creditCardReceiptNo",  ClsCommon.getStringFromJSON(data, "PaymentID")});
			
		} else {
			
			// The details are hidden before the alert so nothing of the booking shows on failure.
			rl_top.setVisibility(View.INVISIBLE);
			
			ClsCommon.Alert(ClsCommon.getStringFromJSON(data, "ResponseMessage"), PostPaymentActivity.this);
			
			// The same abort call is made when the save task fails, passing the progress container
			// and false.
			BookingSerializer.AbortBooking(PostPaymentActivity.this, bookingSerializer, progress_container,false);
		}
		
		btn_continue.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The current activity is finished first, then MainActivity is started with flags
				// that clear the back stack. On HONEYCOMB and later, CLEAR_TASK also empties the
				// whole task.
				finish();
				
				Intent i = new Intent(getApplicationContext(),MainActivity.class);
				
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				startActivityForResult(i, 0);
			}
		});
	}

	private void SetControlReference() {

		// The font file must exist under assets/fonts or Typeface.createFromAsset throws and
		// onCreate fails.
		tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");

		progress_container = (RelativeLayout) findViewById(R.id.progress_container);

		rl_travelers = (RelativeLayout) findViewById(R.id.rl_travelers);
		
		btn_continue = (Button) findViewById(R.id.btn_continue);
		btn_continue.setTypeface(tf);

		lbl_title = (TextView) findViewById(R.id.lbl_title);
		lbl_title.setTypeface(tf);

		lbl_booking_details = (TextView) findViewById(R.id.lbl_booking_details);
		lbl_booking_details.setTypeface(tf);

		departure_duration = (TextView) findViewById(R.id.departure_duration);
		departure_duration.setTypeface(tf);
		
		lbl_seats = (TextView) findViewById(R.id.lbl_seats);
		lbl_seats.setTypeface(tf);
		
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
		
		lbl_payment_date = (TextView) findViewById(R.id.lbl_payment_date);
		lbl_payment_date.setTypeface(tf);
		
		txt_payment_date = (TextView) findViewById(R.id.txt_payment_date);
		txt_payment_date.setTypeface(tf);
		
		lbl_payment_type = (TextView) findViewById(R.id.lbl_payment_type);
		lbl_payment_type.setTypeface(tf);
		
		txt_payment_type = (TextView) findViewById(R.id.txt_payment_type);
		txt_payment_type.setTypeface(tf);
		
		lbl_payment_amount = (TextView) findViewById(R.id.lbl_payment_amount);
		lbl_payment_amount.setTypeface(tf);
		
		txt_payment_amount = (TextView) findViewById(R.id.txt_payment_amount);
		txt_payment_amount.setTypeface(tf);
		
		lbl_travellers = (TextView) findViewById(R.id.lbl_travellers);
		lbl_travellers.setTypeface(tf);
		
		rl_top = (RelativeLayout) findViewById(R.id.rl_top);
		
		rl_traveller_names = (RelativeLayout) findViewById(R.id.rl_traveller_names);
		
		rl_round = (RelativeLayout) findViewById(R.id.rl_round);
		
		return_duration = (TextView) findViewById(R.id.return_duration);
		return_duration.setTypeface(tf);

		lbl_roundtrip_details = (TextView) findViewById(R.id.lbl_roundtrip_details);
		lbl_roundtrip_details.setTypeface(tf);

		lbl_seatsr = (TextView) findViewById(R.id.lbl_seatsr);
		lbl_seatsr.setTypeface(tf);
		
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
		
		lbl_travellers_return = (TextView) findViewById(R.id.lbl_travellers_return);
		lbl_travellers_return.setTypeface(tf);
		
		rl_traveller_names_return = (RelativeLayout) findViewById(R.id.rl_traveller_names_return);
		
		txt_PNR = (TextView) findViewById(R.id.txt_PNR);
		txt_ReturnPNR = (TextView) findViewById(R.id.txt_Return_PNR);
		
		// Both PNR fields start empty and are filled only after the save task succeeds.
		txt_PNR.setText("");
		txt_ReturnPNR.setText("");
	}

	/**
	 * Back does nothing here, so the continue button is the only way off this screen.
	 */
	@Override
	public void onBackPressed() {
		return;
	}

	/**
	 * Sends the booking and payment to the server off the UI thread. The outcome passes to
	 * onPostExecute through the response and result fields, not through the return value.
	 */
	class SaveCustomerBookingandPaymentInformationTask extends AsyncTask<String, Void, String> {

		String response = "";
		boolean result;
		Context mcontext;

		public SaveCustomerBookingandPaymentInformationTask(Context context) {
			mcontext = context;
		}

		@Override
		protected String doInBackground(String... method) {
			
			try {
				// On success the response holds the server reply, which onPostExecute treats as
				// the PNR text. On exception it holds the exception message, which is later shown
				// in the failure alert.
				response = ClsCommon.CallWebservice(method);
				Log.d("STR", "RESPONSE: " + response);
				result = true;
			} catch (Exception e) {
				response = e.getMessage();
				result = false;
				e.printStackTrace();
			}
			// The return value is unused; onPostExecute reads the fields instead.
			return "";
		}

		@Override
		protected void onPostExecute(String str) {
			// Every exception in the UI update is caught and printed, so a failure partway through
			// leaves the screen as it was at that point.
			try {
				progress_container.setVisibility(View.GONE);
				// rl_round is shown only for round trips, so one-way bookings never display the
				// return section.
				if (result) {
					rl_top.setVisibility(View.VISIBLE);
					
					if(bookingSerializer.isReturnSearch) {
						rl_round.setVisibility(View.VISIBLE);
					}
					
					ClsCommon.Alert("Booking completed successfully.", PostPaymentActivity.this);
					
					if(bookingSerializer.isReturnSearch) {
						// For round trips the reply must hold two PNRs joined by "|", outbound
						// first and return second. For example, "A1|B2" shows "PNR: A1" and "PNR:
						// B2".
						String[] pnr = response.split("\\|");
						txt_PNR.setText("PNR: " + pnr[0]);
						txt_ReturnPNR.setText("PNR: " + pnr[1]);
					} else {
						txt_PNR.setText("PNR: " + response);
					}
					
					// The promotional transaction is recorded only when the
					// promotionalCodeDiscount extra is anything other than "0", ignoring case. It
					// receives the raw reply as PnrNumbers, so round trips send both PNRs with the
					// "|" kept.
					if(!getIntent().getStringExtra("promotionalCodeDiscount").equalsIgnoreCase("0")) {
						new SavePromotionalCodeTransaction(PostPaymentActivity.this).execute(new String[]{
								ClsCommon.METHOD.SavePromotionalCodeTransaction,
								"PromotionalCode", getIntent().getStringExtra("strPromotionalCode"), "PromotionalCodeDiscount",
								getIntent().getStringExtra("promotionalCodeDiscount"), "TicketAmount", getIntent().getStringExtra("ticketAmount"),
								"PromotionalCodeDiscountAmount", getIntent().getStringExtra("promotionalCodeDiscountAmount"), "EmailId", getIntent().getStringExtra("email"),
								"UserId", "0", "PnrNumbers", response, "Id", getIntent().getStringExtra("promoId"), "IsActive", "true", "IsPayment", "true" });
					}
					
				} else {
					rl_top.setVisibility(View.GONE);
					BookingSerializer.AbortBooking(PostPaymentActivity.this, bookingSerializer, progress_container,false);
					ClsCommon.Alert(response, PostPaymentActivity.this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Records the promotional code use after a successful booking. Its onPostExecute is empty, so
	 * the reply is only logged.
	 */
	class SavePromotionalCodeTransaction extends AsyncTask<String, Void, String> {

		String response = "";
		boolean result;
		Context mcontext;

		public SavePromotionalCodeTransaction(Context context) {
			mcontext = context;
		}

		@Override
		protected String doInBackground(String... method) {
			
			try {
				// Parameters follow the same layout as the booking call: method name first, then
				// name/value pairs.
				response = ClsCommon.CallWebservice(method);
				Log.d("STR", "RESPONSE: " + response);
			} catch (Exception e) {
				response = e.getMessage();
				result = false;
				e.printStackTrace();
			}
			result = true;
			return "";
		}

		@Override
		protected void onPostExecute(String str) {}
	}
}
