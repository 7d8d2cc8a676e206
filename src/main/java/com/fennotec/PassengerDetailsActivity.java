/*
 * Collects a name, age, gender and food choice for each booked seat, plus contact details, before
 * a booking moves on to billing. onCreate builds one tappable row per departure seat, and per
 * return seat on a return trip, while two background tasks fetch each leg's food menu. Tapping a
 * row opens PassengerInfoActivity, and onActivityResult stores its answers as tags on that row's
 * name TextView and lists the chosen food on the row's second line. Continue validates the contact
 * fields and every row, turns the tags into passenger strings and per-seat food JSON, saves them
 * on the shared BookingSerializer and opens BillingInfoActivity.
 */
package com.fennotec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassengerDetailsActivity  extends Activity {
	RelativeLayout progress_container,rl_passenger_details,rl_return_passenger_details;
	Typeface tf;
	TextView lbl_title,lbl_passenger_details,lbl_return_passenger_details,lbl_contact_information;
	EditText txt_mobile,txt_email_address;
	Button btn_continue;
	BookingSerializer  bookingSerializer;
	/**
	 * Seat numbers from splitting the selected-seat text on commas, one row each;
	 * current_passenger is the index of the row last tapped, read back in onActivityResult to find
	 * which row the answers belong to.
	 */
	String[] departureSeats;int current_passenger=0;
	String[] returnSeats;
	/**
	 * Food menus filled by FnbTask and FnbReturnTask, and the per-seat food selections rebuilt on
	 * each Continue; the final arrays start empty so Continue can serialize them even when no food
	 * was picked.
	 */
	JSONArray jFnbArray,jFnbReturnArray ;
	JSONArray jFinalFnb=new JSONArray(),jFinalFnbReturn=new JSONArray();
	/**
	 * Passenger strings built by ValidateControls and copied to the BookingSerializer only after
	 * validation passes.
	 */
	String departurePassengers,returnPassengers;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_passenger_details);
		// Must follow setContentView, since every lookup in it uses findViewById on the inflated
		// layout.
		SetControlReference();
		bookingSerializer=BookingSerializer.getInstance(this);
		// custom  home & back button 
		
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.btn_home).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				BookingSerializer.AbortBooking(PassengerDetailsActivity.this, bookingSerializer, progress_container, true);
			}
		});
		txt_email_address.setText(bookingSerializer.email);
		// The Mobile value is used only when its text is not the literal string "null", so an
		// empty server value does not show up in the field.
		if(ClsCommon.userJSON!=null)
		if (ClsCommon.userJSON.has("Mobile")) {
			try {
				if (!ClsCommon.userJSON.getString("Mobile").equals("null"))
					txt_mobile.setText(ClsCommon.userJSON.getString("Mobile"));

				if (!ClsCommon.getStringFromJSON(ClsCommon.userJSON, "Mobile").equals("null"))
					txt_mobile.setText(ClsCommon.getStringFromJSON(ClsCommon.userJSON, "Mobile"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// Rows, menus and the Continue handler are set up only when online; offline, only a
		// message is shown and Continue does nothing.
		if (ClsCommon.isInternetAvailable(PassengerDetailsActivity.this)) {
			progress_container.setVisibility(View.VISIBLE);
			JSONObject transitJSON =null,returnTransitJSON =null;
			transitJSON = bookingSerializer.transitJSON;
			if (bookingSerializer.isReturnSearch)
				returnTransitJSON = bookingSerializer.returnTransitJSON;

			// The departure food menu loads in the background. jFnbArray stays unset until the
			// call succeeds; a row opened before then shows no food options.
			new FnbTask(getApplicationContext()).execute(ClsCommon.METHOD.GetTransitFnbbyTransitno, "strTransitno",
					ClsCommon.getStringFromJSON(transitJSON, "strTransitNumber"));
			// The return menu is fetched only when a return transit exists and its JSON text is
			// not empty.
			if (returnTransitJSON != null && returnTransitJSON.toString().length() > 0)
				new FnbReturnTask(getApplicationContext()).execute("GetTransitFnbbyTransitno", "strTransitno",
						ClsCommon.getStringFromJSON(returnTransitJSON, "strTransitNumber"));
			RelativeLayout  rl;
			ResizableImageView iv;
			View v;
			// Seat list "A1,A2" gives two rows titled "Passenger 1 - Seat# A1" and "Passenger 2 -
			// Seat# A2".
			departureSeats=bookingSerializer.selectedDepartureSeats.split(",");
			for (int i = 0; i < departureSeats.length; i++) {
				rl  = new RelativeLayout(getApplicationContext());
				// View ids are SEED plus an offset: 1000+i for the departure row, i for its name
				// text, 100+i for its food text; the return leg uses 1500+i, 500+i and 200+i.
				// onActivityResult and ValidateControls find views by these same sums.
				rl.setId(ClsCommon.SEED+1000 + i);
				RelativeLayout.LayoutParams lp_rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						dp(40));
				lp_rl.setMargins(0, dp(1), 0, 0);
				// Each row after the first is placed below the previous one by its id, which is
				// why the id is set before this rule.
				if (i > 0)
					lp_rl.addRule(RelativeLayout.BELOW, ClsCommon.SEED+1000 + i - 1);
				rl.setLayoutParams(lp_rl);
				rl.setTag(
						"Passenger " + (i +1) + " - Seat# " + departureSeats[i]);
				// The plain tag holds the title passed to the next screen, and the keyed tag holds
				// the seat index the click handler reads back.
				rl.setTag(R.string.passenger_details, i);
				
				TextView txt = new TextView(getApplicationContext());
				txt.setLines(1);
				// These keyed tags are the passenger's stored answers; empty name and age make the
				// row count as unfilled, and "[]" means no food chosen.
				txt.setTag(R.string.name, "");
				txt.setTag(R.string.age, "");
				txt.setTag(R.string.gender, 0);
				txt.setTag(R.string.fnb, "[]");
				txt.setId(ClsCommon.SEED+i);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						dp(40));
				lp.setMargins(dp(5), 0, 0, 0);

				txt.setHint("Passenger " + (i +1) + " - Seat# " + departureSeats[i]);
				txt.setLayoutParams(lp);
				txt.setTypeface(tf);
				txt.setTextColor(Color.BLACK);
				txt.setTextSize(16);
				rl.addView(txt);

				// Second line of the row, pinned to the bottom, which onActivityResult fills with
				// the chosen food items.
				txt = new TextView(getApplicationContext());
				txt.setLines(1);
				txt.setId(ClsCommon.SEED+100 + i);
				lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.setMargins(dp(5), 0, 0, dp(5));
				txt.setLayoutParams(lp);
				txt.setTypeface(tf);
				txt.setTextColor(Color.parseColor("#606060"));
				txt.setTextSize(12);
				rl.addView(txt);
				
				iv=new ResizableImageView(getApplicationContext(),null);
				iv.setImageResource(R.drawable.arrow_right_big);
				lp = new RelativeLayout.LayoutParams(dp(13),dp(20));
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				lp.setMargins(0, 0, dp(10), 0);
				iv.setLayoutParams(lp);
				iv.setBackgroundColor(Color.TRANSPARENT);
				rl.addView(iv);
				
				
				v=new View(getApplicationContext());
				v.setBackgroundColor(Color.parseColor("#b4e4fb"));
				lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,dp(1));
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				v.setLayoutParams(lp);
				rl.addView(v);
				
				rl.setOnClickListener(new OnClickListener() {			
					@Override
					public void onClick(View v) {
						// The row index comes from the clicked view's tag, not the loop variable,
						// and is kept in a field so the result can be matched back to this row.
						current_passenger=(int) v.getTag(R.string.passenger_details);
						Intent i=new Intent(getApplicationContext(),PassengerInfoActivity.class);
						i.putExtra("title", v.getTag().toString());
						
						TextView tv=(TextView) findViewById(ClsCommon.SEED+current_passenger);

						i.putExtra("name", tv.getTag(R.string.name).toString());
						i.putExtra("age", tv.getTag(R.string.age).toString());
						i.putExtra("gender", (int) tv.getTag(R.string.gender));
						// String.valueOf gives the text "null" while jFnbArray is unset.
						i.putExtra("fnb", String.valueOf(jFnbArray));
						i.putExtra("fnbarray", tv.getTag(R.string.fnb).toString());						
						startActivityForResult(i,ClsCommon.PASSENGER_INFO);
					}
				});
				
				rl_passenger_details.addView(rl);	
			}
			
			
			if (bookingSerializer.isReturnSearch) {
				returnSeats=bookingSerializer.selectedReturnSeats.split(",");
				lbl_return_passenger_details.setVisibility(View.VISIBLE);
				for (int i = 0; i < returnSeats.length; i++) {
					rl  = new RelativeLayout(getApplicationContext());
					rl.setId(ClsCommon.SEED+1500 + i);
					RelativeLayout.LayoutParams lp_rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							dp(40));
					lp_rl.setMargins(0, dp(1), 0, 0);
					if (i > 0)
						lp_rl.addRule(RelativeLayout.BELOW, ClsCommon.SEED+1500 + i - 1);
					rl.setLayoutParams(lp_rl);
					rl.setTag(
							"Passenger " + (i +1) + " - Seat# " + returnSeats[i]);
					rl.setTag(R.string.passenger_details, i);
					
					TextView txt = new TextView(getApplicationContext());
					txt.setLines(1);
					txt.setTextColor(Color.BLACK);
					txt.setId(ClsCommon.SEED+500 + i);
					txt.setTag(R.string.name, "");
					txt.setTag(R.string.age, "");
					txt.setTag(R.string.gender, 0);
					txt.setTag(R.string.fnb, "[]");
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							dp(40));
					lp.setMargins(dp(5), 0, 0, 0);

					txt.setHint(
							"Passenger " + (i + 1) + " - Seat# " + returnSeats[i]);
					txt.setLayoutParams(lp);
					txt.setTypeface(tf);
				
					txt.setTextSize(16);
					rl.addView(txt);

					txt = new TextView(getApplicationContext());
					txt.setLines(1);
					txt.setId(ClsCommon.SEED+200 + i);
					lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					lp.setMargins(dp(5), 0, 0, dp(5));
					txt.setLayoutParams(lp);
					txt.setTypeface(tf);
					txt.setTextColor(Color.parseColor("#606060"));
					txt.setTextSize(12);
					rl.addView(txt);
					
					
					
							
					iv=new ResizableImageView(getApplicationContext(),null);
					iv.setImageResource(R.drawable.arrow_right_big);
					lp = new RelativeLayout.LayoutParams(dp(13),dp(20));
					lp.setMargins(0, 0, dp(10), 0);
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					lp.addRule(RelativeLayout.CENTER_VERTICAL);
					iv.setLayoutParams(lp);
					iv.setBackgroundColor(Color.TRANSPARENT);
					rl.addView(iv);
					
					
					v=new View(getApplicationContext());
					v.setBackgroundColor(Color.parseColor("#b4e4fb"));
					lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,dp(1));
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					v.setLayoutParams(lp);
					rl.addView(v);
					
					rl.setOnClickListener(new OnClickListener() {			
						@Override
						public void onClick(View v) {
							current_passenger=(int) v.getTag(R.string.passenger_details);
							Intent i=new Intent(getApplicationContext(),PassengerInfoActivity.class);
							i.putExtra("title", v.getTag().toString());
							Log.d("CURRENT", "CURRENT " + current_passenger);
							// Return rows keep their answers on the TextView at SEED+500 plus the
							// index.
							TextView tv=(TextView) findViewById(ClsCommon.SEED+500+current_passenger);
							i.putExtra("name", tv.getTag(R.string.name).toString());
							i.putExtra("age", tv.getTag(R.string.age).toString());
							i.putExtra("gender", (int) tv.getTag(R.string.gender));
							i.putExtra("fnb", String.valueOf(jFnbReturnArray));
							i.putExtra("fnbarray", tv.getTag(R.string.fnb).toString());
							// Only the return leg sends isDisabled as true.
							i.putExtra("isDisabled", true);
							startActivityForResult(i,ClsCommon.PASSENGER_INFO_RETURN);
						}
					});
					
					rl_return_passenger_details.addView(rl);
				}
			}
			
			
			btn_continue.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					// ValidateControls also builds departurePassengers, returnPassengers and the
					// final food arrays, so it must run before they are copied below.
					if(ValidateControls()){
							bookingSerializer.departurePassengers=departurePassengers;
							bookingSerializer.fnbArray=jFinalFnb.toString();
							bookingSerializer.email=txt_email_address.getText().toString();
							bookingSerializer.mobile=txt_mobile.getText().toString();
							
							if (bookingSerializer.isReturnSearch) {
								bookingSerializer.returnPassengers = returnPassengers;
								bookingSerializer.fnbArrayReturn=jFinalFnbReturn.toString();
								// Food charges are worked out only for a return trip, after both
								// legs' food arrays are set.
								bookingSerializer.GetFnbCharges();
							}
							bookingSerializer.paymentMethod="Credit Card";
							// The booking is saved before billing opens, so BillingInfoActivity
							// sees these values.
							bookingSerializer.Serialize();
							
							Intent i=new Intent(getApplicationContext(),BillingInfoActivity.class);
							startActivity(i);
					}
				}

				private boolean ValidateControls() {
					boolean returnValue=true;
					View focusView = null;
					if (TextUtils.isEmpty(txt_mobile.getText().toString())) {
						focusView =  txt_mobile;
						txt_mobile.setError(getString(R.string.error_mobile_required));
						returnValue = false;
					}else if(txt_mobile.getText().toString().length()!=10 && txt_mobile.getText().toString().length()!=11){
						focusView =  txt_mobile;
						txt_mobile.setError(getString(R.string.error_invalid_mobile_no));
						returnValue = false;
					}
					
					if (TextUtils.isEmpty(txt_email_address.getText().toString())) {
						focusView =  txt_mobile;
						txt_email_address.setError(getString(R.string.error_email_required));
						returnValue = false;
					}else if (!Patterns.EMAIL_ADDRESS.matcher(txt_email_address.getText().toString()).matches()) {
						txt_email_address.setError(getString(R.string.error_invalid_email));
						// Keeps an earlier mobile error as the focus target, taking the email
						// field only when nothing is set yet.
						focusView = (focusView ==  null) ? txt_email_address : focusView;
						returnValue = false;
					}					
					
					 // Rebuilt from scratch on each Continue so pressing it twice never appends
					 // passengers twice.
					 departurePassengers="";
					 JSONObject jSeat;
					JSONArray jTransit = bookingSerializer.availableSeats,jFnbSeatArray=new JSONArray();
					TextView txt;
					JSONObject jFnbDetails;
					// Stops at the first row with no name or age, shows one alert and returns
					// false without building the rest.
					for (int i = 0; i < departureSeats.length; i++) {
						txt=(TextView) findViewById(ClsCommon.SEED+i);
						if(TextUtils.isEmpty(txt.getTag(R.string.name).toString())){
							ClsCommon.Alert(getString(R.string.error_enter_all_pessangers_details), PassengerDetailsActivity.this);
							returnValue=false;
							return returnValue;
						}
						if(TextUtils.isEmpty(txt.getTag(R.string.age).toString())){
							ClsCommon.Alert(getString(R.string.error_enter_all_pessangers_details), PassengerDetailsActivity.this);
							returnValue=false;
							return returnValue;
						}if(TextUtils.isEmpty(txt.getTag(R.string.gender).toString())){
							ClsCommon.Alert(getString(R.string.error_enter_all_pessangers_details), PassengerDetailsActivity.this);
							returnValue=false;
							return returnValue;
						}
						if (departurePassengers.length() > 0)
							departurePassengers += "|";
						// Gender code is "2" when the stored value equals R.string.male and "1"
						// otherwise, including the starting value 0.
						String gender = "1";
						if ((int) txt.getTag(R.string.gender) == R.string.male)
							gender = "2";
						
						// Finds the seat's record in the available-seat list by seat number,
						// ignoring case, and stops at the first match.
						for (int j = 0; j < jTransit.length(); j++) {

							try {
								jSeat = jTransit.getJSONObject(j);

								if (ClsCommon.getStringFromJSON(jSeat, "StrSeatNo")
										.equalsIgnoreCase(departureSeats[i])) {
									// Fields are joined with "~" and passengers with "|", as
									// name~gender~age~StrID~StrSeatNo~StrSeatType~StrSeatRate~0~StrSeatRate;
									// two passengers give "Ann~1~30~...|Raj~2~41~...".
									departurePassengers += txt.getTag(R.string.name).toString() + "~" + gender
											+ "~" + txt.getTag(R.string.age).toString() + "~"
											+ ClsCommon.getStringFromJSON(jSeat, "StrID") + "~"
											+ ClsCommon.getStringFromJSON(jSeat, "StrSeatNo") + "~"
											+ ClsCommon.getStringFromJSON(jSeat, "StrSeatType") + "~"
											+ ClsCommon.getStringFromJSON(jSeat, "StrSeatRate") + "~" + "0~"+
											ClsCommon.getStringFromJSON(jSeat, "StrSeatRate");
									// More than 5 characters means real items were chosen; the
									// starting "[]" has only 2, so that seat adds no food entry.
									if (txt.getTag(R.string.fnb).toString().length() > 5) {
										jFnbDetails = new JSONObject();
										jFnbDetails.put("seatno", ClsCommon.getStringFromJSON(jSeat, "StrSeatNo"));
										jFnbDetails.put("pnrno", "");
										jFnbDetails.put("passengerid", "0");
										jFnbDetails.put("fnbarray", new JSONArray(txt.getTag(R.string.fnb).toString()));
										
										jFnbDetails.put("fnbarray", new JSONArray(txt.getTag(R.string.fnb).toString()));
										jFnbSeatArray.put(jFnbDetails);
									}

									break;
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
					// Taken once all departure passengers are in, as for the return leg below.
					if (jFnbSeatArray.length() > 0) {
						// Replaced only when some seat has food; otherwise the array from an
						// earlier Continue stays.
						jFinalFnb = jFnbSeatArray;
						Log.d("FNB", "FNB:" + jFnbSeatArray.toString());
						// Cleared so return seats start their own list instead of adding to the
						// departure one.
						jFnbSeatArray = new JSONArray();
					}
					if (bookingSerializer.isReturnSearch) {
						 
						 returnPassengers="";
						 jTransit = bookingSerializer.availableSeatsReturn;
						// Repeats the departure checks and string format for the return seats,
						// using the return seat list and the SEED+500 name texts.
						for (int i = 0; i < returnSeats.length; i++) {
							txt=(TextView) findViewById(ClsCommon.SEED+500+i);
							if(TextUtils.isEmpty(txt.getTag(R.string.name).toString())){
								ClsCommon.Alert(getString(R.string.error_enter_all_pessangers_details), PassengerDetailsActivity.this);
								returnValue=false;
								return returnValue;
							}
							if(TextUtils.isEmpty(txt.getTag(R.string.age).toString())){
								ClsCommon.Alert(getString(R.string.error_enter_all_pessangers_details), PassengerDetailsActivity.this);
								returnValue=false;
								return returnValue;
							}if(TextUtils.isEmpty(txt.getTag(R.string.gender).toString())){
								ClsCommon.Alert(getString(R.string.error_enter_all_pessangers_details), PassengerDetailsActivity.this);
								returnValue=false;
								return returnValue;
							}
							if (returnPassengers.length() > 0)
								returnPassengers += "|";
							String gender = "1";
							if ((int) txt.getTag(R.string.gender) == R.string.male)
								gender = "2";
							
							for (int j = 0; j < jTransit.length(); j++) {

								try {
									jSeat = jTransit.getJSONObject(j);

									if (ClsCommon.getStringFromJSON(jSeat, "StrSeatNo")
											.equalsIgnoreCase(returnSeats[i])) {
										returnPassengers += txt.getTag(R.string.name).toString() + "~" + gender
												+ "~" + txt.getTag(R.string.age).toString() + "~"
												+ ClsCommon.getStringFromJSON(jSeat, "StrID") + "~"
												+ ClsCommon.getStringFromJSON(jSeat, "StrSeatNo") + "~"
												+ ClsCommon.getStringFromJSON(jSeat, "StrSeatType") + "~"
												+ ClsCommon.getStringFromJSON(jSeat, "StrSeatRate") + "~" + "0~"+
												ClsCommon.getStringFromJSON(jSeat, "StrSeatRate");
										if (txt.getTag(R.string.fnb).toString().length() > 5) {
											jFnbDetails = new JSONObject();
											jFnbDetails.put("seatno", ClsCommon.getStringFromJSON(jSeat, "StrSeatNo"));
											jFnbDetails.put("pnrno", "");
											jFnbDetails.put("passengerid", "0");
											jFnbDetails.put("fnbarray", new JSONArray(txt.getTag(R.string.fnb).toString()));
											
											jFnbDetails.put("fnbarray", new JSONArray(txt.getTag(R.string.fnb).toString()));
											Log.d("FNB LOG", "FNB TAG" + txt.getTag(R.string.fnb).toString());
											jFnbSeatArray.put(jFnbDetails);
										}

										break;
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
							
						}
						// As with departure, the return array is replaced only when at least one
						// return seat has food.
						if (jFnbSeatArray.length() > 0) {
							jFinalFnbReturn = jFnbSeatArray;
							Log.d("FNB", "FNB R:" + jFinalFnbReturn.toString());
						}
					}

					
					return returnValue;
				}
			});			
		} else {
			ClsCommon.showMessageForValiDation(PassengerDetailsActivity.this, ClsCommon.MSG_INTERNET_OFFLINE, "",
					false);
		}
		
	}
	
	/**
	 * Loads the font from assets once and applies it to every label, field and button; the mobile
	 * field also gets CustomDigitsKeyListener as its key listener.
	 */
	private void SetControlReference() {
		progress_container=(RelativeLayout) findViewById(R.id.progress_container);
		rl_passenger_details=(RelativeLayout) findViewById(R.id.rl_passenger_details);
		rl_return_passenger_details=(RelativeLayout) findViewById(R.id.rl_return_passenger_details);
		
		tf=Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
		
		lbl_title=(TextView) findViewById(R.id.lbl_title);
		lbl_title.setTypeface(tf);
		
		lbl_passenger_details=(TextView) findViewById(R.id.lbl_passenger_details);
		lbl_passenger_details.setTypeface(tf);
		
		lbl_return_passenger_details=(TextView) findViewById(R.id.lbl_return_passenger_details);
		lbl_return_passenger_details.setTypeface(tf);
		
		lbl_contact_information=(TextView) findViewById(R.id.lbl_contact_information);
		lbl_contact_information.setTypeface(tf);
		
		txt_mobile=(EditText) findViewById(R.id.txt_mobile);
		txt_mobile.setTypeface(tf);
		txt_mobile.setKeyListener(new CustomDigitsKeyListener());
		
		txt_email_address=(EditText) findViewById(R.id.txt_email_address);
		txt_email_address.setTypeface(tf);
		
		btn_continue=(Button) findViewById(R.id.btn_continue);
		btn_continue.setTypeface(tf);		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both legs return here; requestCode says which leg's row was opened.
		if(requestCode == ClsCommon.PASSENGER_INFO || requestCode == ClsCommon.PASSENGER_INFO_RETURN ){
			if(data!=null){
				TextView txt,txtFnb,txtReturn=null,txtFnbReturn=null;
				
				// On a return trip the same index is used on both legs, so returnSeats must have
				// an entry at current_passenger.
				if (bookingSerializer.isReturnSearch) {
					txt = (TextView) findViewById(ClsCommon.SEED+current_passenger);
					txtFnb = (TextView) findViewById(ClsCommon.SEED + current_passenger + 100);
					
					txtReturn = (TextView) findViewById(ClsCommon.SEED + 500 + current_passenger);
					txtFnbReturn = (TextView) findViewById(ClsCommon.SEED + current_passenger + 200);
				} else {
					txt = (TextView) findViewById(ClsCommon.SEED + current_passenger);
					txtFnb = (TextView) findViewById(ClsCommon.SEED + current_passenger + 100);
				}
				
				// The row's text changes only when a name came back; on a return trip the name,
				// age and gender also go onto the matching return row.
				if(data.getStringExtra("name").length() > 0){
					if(bookingSerializer.isReturnSearch){
						txt.setText(data.getStringExtra("name") + " - Seat# " +  departureSeats[current_passenger]);
						txtReturn.setText(data.getStringExtra("name") + " - Seat# " +  returnSeats[current_passenger]);
						
						txtReturn.setTag(R.string.name, data.getStringExtra("name"));
						txtReturn.setTag(R.string.age, data.getStringExtra("age"));
						txtReturn.setTag(R.string.gender, data.getIntExtra("gender", 0));
						// Food is stored only on the leg whose row was opened, since each leg has
						// its own menu.
						if(requestCode==ClsCommon.PASSENGER_INFO_RETURN)
							txtReturn.setTag(R.string.fnb, data.getStringExtra("fnbarray"));
					}else{
						txt.setText(data.getStringExtra("name") + " - Seat# " +  departureSeats[current_passenger]);
						
					}
				}
				
				// The departure row's answers are set after every result, whichever leg was
				// opened.
				txt.setTag(R.string.name,data.getStringExtra("name"));
				txt.setTag(R.string.age,data.getStringExtra("age"));
				txt.setTag(R.string.gender, data.getIntExtra("gender", 0));
				
				if(requestCode==ClsCommon.PASSENGER_INFO)
					txt.setTag(R.string.fnb,data.getStringExtra("fnbarray"));
				
				try {
					// Lists each chosen item as "ItemName : ( ₹ rate)" joined by ", "; items Tea
					// at 10 and Samosa at 15 give "Tea : ( ₹ 10), Samosa : ( ₹ 15)".
					JSONArray jFnb=new JSONArray(data.getStringExtra("fnbarray"));
					if(requestCode==ClsCommon.PASSENGER_INFO){
						txtFnb.setText("");
						for (int i = 0; i < jFnb.length(); i++) {
							if (i > 0)
								txtFnb.setText(txtFnb.getText().toString()+", ");
							txtFnb.setText(txtFnb.getText().toString()+ jFnb.getJSONObject(i).getString("ItemName") + " : ( \u20b9 "
										+ jFnb.getJSONObject(i).getString("rate") + ")");
						}
					}else{
						txtFnbReturn.setText("");
						for (int i = 0; i < jFnb.length(); i++) {
							if (i > 0)
								txtFnbReturn.setText(txtFnbReturn.getText().toString()+", ");
							txtFnbReturn.setText(txtFnbReturn.getText().toString()+  jFnb.getJSONObject(i).getString("ItemName") + " : ( \u20b9 "
										+ jFnb.getJSONObject(i).getString("rate") + ")");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}	
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Fetches the departure food menu off the main thread and hides the progress view when done.
	 */
	class FnbTask extends AsyncTask<String, Void, String> {
		Context mcontext;

		public FnbTask(Context context) {
			this.mcontext = context;
		}

		@Override
		protected String doInBackground(String... method) {
			String str;
			try {
				str = ClsCommon.CallWebservice(method);
				Log.d("STR", "RESPONSE: " + str);
				JSONObject jsonResponse = new JSONObject(str);
				if (ClsCommon.getStringFromJSON(jsonResponse, ClsCommon.STATUS).equalsIgnoreCase(ClsCommon.SUCCESS)) {

					jFnbArray = jsonResponse.getJSONArray("GetTransitFnbbyTransitnoResult");

				}

			} catch (Exception e) {
				e.printStackTrace();
				ClsCommon.showMessageForValiDation(PassengerDetailsActivity.this, e.getMessage(), "", true);

			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				progress_container.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Same as FnbTask but stores the return leg's menu in jFnbReturnArray.
	 */
	class FnbReturnTask extends AsyncTask<String, Void, String> {
		Context mcontext;

		public FnbReturnTask(Context context) {
			this.mcontext = context;
		}

		@Override
		protected String doInBackground(String... method) {
			String str;
			try {
				str = ClsCommon.CallWebservice(method);
				Log.d("STR", "RESPONSE: " + str);
				JSONObject jsonResponse = new JSONObject(str);
				if (ClsCommon.getStringFromJSON(jsonResponse, ClsCommon.STATUS).equalsIgnoreCase(ClsCommon.SUCCESS)) {

					jFnbReturnArray = jsonResponse.getJSONArray("GetTransitFnbbyTransitnoResult");

				}

			} catch (Exception e) {
				e.printStackTrace();
				ClsCommon.showMessageForValiDation(PassengerDetailsActivity.this, e.getMessage(), "", true);

			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				progress_container.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
	/**
	 * Every row size and margin in onCreate passes through here, using ClsCommon.getPixelToDp with
	 * this screen's display metrics.
	 */
	protected int dp(int px) {
		
		return ClsCommon.getPixelToDp(px, getResources().getDisplayMetrics());
	}
}
