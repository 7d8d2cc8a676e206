/*
 * Shows the seats of one transit leg and lets the user pick exactly as many as there are
 * travellers, then reserves them on the server before moving on. The leg is the departure or the
 * return one, chosen from the shared BookingSerializer. AvailableSeatsTask fetches the seat list
 * into jResult and draws each seat as a tappable tile in up to four column layouts. Taps update
 * five fields that stay in step: selectedSeats, selectedSeatsIds, blockSeats, deleteBlockSeats and
 * fare. BlockSeatsTask sends blockSeats to the server; on success it copies the selection and
 * jResult into the serializer and opens PickupPointsActivity, and on error it restarts this
 * activity.
 */
package com.fennotec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeatSelectionActivity extends Activity{
	/**
	 * Each string holds one entry per selected seat, in tap order, and all four are rebuilt
	 * together on deselect. The first two are comma separated; the block strings end each entry
	 * with "|", as in "ctrId~seatNo|". The delete form adds transit number, from id and to id.
	 */
	String selectedSeats = "",selectedSeatsIds = "",blockSeats = "",deleteBlockSeats = "";
	/**
	 * Exact number of seats the continue button requires, read from the serializer.
	 */
	int travellers;
	/**
	 * Running total of the StrSeatRate values of the selected seats; added on select and
	 * subtracted on deselect.
	 */
	float fare;
	JSONObject transitJSON;
	/**
	 * Sent to GetAvailableSeats as "1" for the return leg and "0" for the departure leg.
	 */
	String transitNo,fromStationId,toStationId, strIsRoundTrip = "0";
	TextView lbl_title, txt_journey, txt_seats, txt_total_fare;
	Button btn_continue;
	RelativeLayout rl_seats, progress_container, rl_WholeBusView;
	Typeface tf;
	/**
	 * Seat list from the last GetAvailableSeats response whose status was success. While it is
	 * null no tiles are drawn, and BlockSeatsTask stores whatever value it holds.
	 */
	JSONArray jResult;
	BookingSerializer bookingSerializer;
	ScrollView scroll_contents;
	
	/**
	 * Kept in a field so onPreExecute can cancel it; onCancelled sets it to null.
	 */
	AvailableSeatsTask mTask;
	private BlockSeatsTask blockSeatsTask ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seat_selection);
		
		// Must run before the lines below, which use txt_journey, btn_continue and
		// progress_container.
		SetControlReference();

		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		bookingSerializer = BookingSerializer.getInstance(SeatSelectionActivity.this);
		findViewById(R.id.btn_home).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				BookingSerializer.AbortBooking(SeatSelectionActivity.this, bookingSerializer,progress_container,true);
				
			}
		});
		

		// For the return leg the stations are swapped, so both web calls ask for seats in the
		// opposite direction.
		travellers = bookingSerializer.travelers;
		// handle return journey if needed
		if(bookingSerializer.isReturning)
		{
			transitJSON = bookingSerializer.returnTransitJSON;	
			txt_journey.setText(bookingSerializer.toStationName + " to\n" + bookingSerializer.fromStationName);
			
			//reverse from and to stations for taking booking for return journey
			fromStationId = bookingSerializer.toStationId;
			toStationId = bookingSerializer.fromStationId;
			strIsRoundTrip = "1";
			
		}
		else
		{
			transitJSON = bookingSerializer.transitJSON;
			
			txt_journey.setText(bookingSerializer.fromStationName + " to\n" + bookingSerializer.toStationName);
			fromStationId = bookingSerializer.fromStationId;
			toStationId = bookingSerializer.toStationId;
			strIsRoundTrip = "0";
		}
		// Used by both web calls and written into every deleteBlockSeats entry.
		transitNo = ClsCommon.getStringFromJSON(transitJSON, "strTransitNumber");
		
		btn_continue.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Both checks are needed because "".split(",") yields one element. Example: with
				// travellers 2 and selectedSeats "5,7" the split gives 2, so blocking starts. The
				// tap handler caps selection at travellers, so this mainly rejects too few seats.
				if(selectedSeats.length() > 0 && travellers == selectedSeats.split(",").length) {
					progress_container.setVisibility(View.VISIBLE);
					
					if(!ClsCommon.isInternetAvailable(SeatSelectionActivity.this)){
						progress_container.setVisibility(View.GONE);
						ClsCommon.showMessageForValiDation(SeatSelectionActivity.this, ClsCommon.MSG_INTERNET_OFFLINE, "", false);
					}
					else{
						blockSeatsTask = new BlockSeatsTask(SeatSelectionActivity.this);
						// The first argument is the web method; the rest are name/value pairs,
						// with blockSeats as the SeatArray value.
						blockSeatsTask.execute(ClsCommon.METHOD.SaveBlockTicket,"strTransitNo",transitNo,"fromId",fromStationId,"toId",toStationId,"SeatArray",blockSeats);
					}
				}
				else
				{
					// Singular message for one traveller, plural with the count otherwise.
					if(travellers == 1) {
						ClsCommon.Alert("Please select 1 seat to continue booking.", SeatSelectionActivity.this);
					}
					else
					ClsCommon.Alert("Please select " + travellers + " seats to continue booking.", SeatSelectionActivity.this);
				}
			}
		});
		
		// The spinner is shown before execute and hidden in onPostExecute or onCancelled.
		mTask = new AvailableSeatsTask(getApplicationContext());
        progress_container.setVisibility(View.VISIBLE);
        mTask.execute(ClsCommon.METHOD.GetAvailableSeats,"strTransitNo",transitNo,"fromId",fromStationId,"toId",toStationId,"strIsRoundTrip",strIsRoundTrip);
        
	}

	/**
	 * Creates the bitmap at the view's current size, then lays the view out at its layout-param
	 * size and draws it. createBitmap throws if either current dimension is zero, so the view must
	 * already be measured.
	 */
	public static Bitmap loadBitmapFromView(View v) {
	    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);
	    v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
	    v.draw(c);
	    return b;
	}

	private void SetControlReference() {
		// One typeface loaded here is applied to the labels and to every seat number label.
		tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");

		lbl_title = (TextView) findViewById(R.id.lbl_title);
		lbl_title.setTypeface(tf);
		
		btn_continue = (Button) findViewById(R.id.btn_continue);
		btn_continue.setTypeface(tf);
		
		rl_seats = (RelativeLayout) findViewById(R.id.rl_seats);
		
		rl_WholeBusView = (RelativeLayout) findViewById(R.id.All_seats_Contents);
		
		txt_total_fare = (TextView)findViewById(R.id.txt_total_fare);
		txt_total_fare.setTypeface(tf);

		txt_seats = (TextView)findViewById(R.id.txt_seats);
		txt_seats.setTypeface(tf);

		txt_journey = (TextView)findViewById(R.id.txt_journey);
		txt_journey.setTypeface(tf);

		progress_container = (RelativeLayout)findViewById(R.id.progress_container);
		
		scroll_contents = (ScrollView)findViewById(R.id.scroll_contents);
	}
	
	/**
	 * The new intent carries no extras. The fresh instance rebuilds its state from
	 * BookingSerializer and refetches seats, so the local selection starts empty.
	 */
	protected void RelaunchActivity() {
		Intent i = new Intent(getApplicationContext(), SeatSelectionActivity.class);
        finish();
        startActivity(i);
	}

	/**
	 * Converts the given value through ClsCommon with this screen's display metrics; used for the
	 * 40-unit tile size and the 5-unit margins.
	 */
	protected int dp(int pixel) {
		return ClsCommon.getPixelToDp(pixel, this.getResources()
				.getDisplayMetrics());
	}

	
	/**
	 * Fetches seats for the current leg in the background, then builds the seat tiles on the UI
	 * thread. Results are passed through jResult, not the returned string.
	 */
	protected class AvailableSeatsTask extends AsyncTask<String, Void, String> {
		
		Context mcontext;
		public AvailableSeatsTask(Context context) {
			mcontext = context;
		}
		
		@Override
    	protected void onPreExecute() {
			super.onPreExecute();
			// Cancelling here means onCancelled runs instead of onPostExecute, which hides the
			// spinner.
			if(!ClsCommon.isInternetAvailable(SeatSelectionActivity.this)){
				ClsCommon.showMessageForValiDation(SeatSelectionActivity.this, ClsCommon.MSG_INTERNET_OFFLINE, "", true);
				mTask.cancel(true);	
			}
		}
		
		@Override
		protected String doInBackground(String... method) {
			try{
				// Any network or JSON failure lands in the catch and leaves jResult unchanged.
				String str = ClsCommon.CallWebservice(method);
				Log.d("STR", "RESPONSE: " + str);
				JSONObject jsonResponse = new JSONObject(str);
				String res=ClsCommon.getStringFromJSON(jsonResponse,ClsCommon.STATUS);
				// jResult is assigned only when the status field matches SUCCESS, ignoring case.
				if(res.equalsIgnoreCase(ClsCommon.SUCCESS))
					jResult = jsonResponse.getJSONArray(ClsCommon.RESULT.GetAvailableSeatsResult);

			}catch (Exception e)
			{
				ClsCommon.showMessageForValiDation(SeatSelectionActivity.this, ClsCommon.MSG_INTERNET_OFFLINE, "", false);
			}
			return "";
		}
		
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String s) {
			try {
				LinearLayout linrCol_1 = (LinearLayout) findViewById(R.id.checkin_seat_arrangement_LinrCol_1);
				LinearLayout linrCol_2 = (LinearLayout) findViewById(R.id.checkin_seat_arrangement_LinrCol_2);
				LinearLayout linrCol_3 = (LinearLayout) findViewById(R.id.checkin_seat_arrangement_LinrCol_3);
				LinearLayout linrCol_4 = (LinearLayout) findViewById(R.id.checkin_seat_arrangement_LinrCol_4);
				
				// Clearing the columns first keeps tiles from being added twice if this runs
				// again.
				linrCol_1.removeAllViews();
				linrCol_2.removeAllViews();
				linrCol_3.removeAllViews();
				linrCol_4.removeAllViews();
				if (jResult != null && jResult.length() > 0) {
					// Fewer than 36 seats use three columns and 36 or more use four.
					// seatsPerColumn uses integer division, so 40 seats give 4 columns of 10; the
					// seats it leaves over go to the fourth column.
					int columns = 3;
					if(jResult.length() >= 36)
						columns = 4;
					
					// Example: 30 seats give 3 columns of 10; 37 seats give 4 columns of 9, so
					// indices 27 to 36 (ten seats) go to the fourth column. With 1 or 2 seats
					// seatsPerColumn is 0, and every seat falls through to the fourth column.
					int seatsPerColumn = jResult.length() / columns;
					int[] arrange = new int[(jResult.length() / columns + 1) * columns];
					int[][] arrange_table = new int[jResult.length()/columns + 1][columns];
					
					int index = 0;
					// Numbers the grid column by column, starting from the rightmost column, over
					// rows 0 to seatsPerColumn-1; the extra last row stays zero.
					for (int j = arrange_table[0].length - 1; j >= 0; j--) {
						for (int i = 0; i < jResult.length() / columns; i++) {
							arrange_table[i][j] = index++;
						}
					}

					index = 0;
					// arrange[i] equals i for every seat. Its size, (n/columns+1)*columns, is
					// always more than n, so the writes stay in bounds.
					for (int i = 0; i < jResult.length(); i++) {
						arrange[index++] = i;

					}
					
					for(int i = 0; i< jResult.length();i++)
					{
						RelativeLayout rlSeat = 
								new RelativeLayout(getApplicationContext());
						

						rlSeat.setGravity(Gravity.CENTER);
						// The tile id is SEED+i and its label id is SEED+600+i, so the tap handler
						// can find the label from the "name" tag.
						rlSeat.setId(ClsCommon.SEED + i);
						LayoutParams lp = new LayoutParams(dp(40), dp(40));
						lp.setMargins(dp(5), dp(5), dp(5), dp(5));
						rlSeat.setLayoutParams(lp);
						// A booked seat only shows an alert when tapped and can never enter the
						// selection strings.
						if (ClsCommon.getBooleanFromJSON(jResult.getJSONObject(arrange[i]), "bookflg")) {
							rlSeat.setBackgroundResource(R.drawable.seat_o);
							rlSeat.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
									ClsCommon.Alert(getString(R.string.this_seat_is_already_booked),SeatSelectionActivity.this);
								}
							});
						}
						else
						{
							rlSeat.setBackgroundResource(R.drawable.seat);
							rlSeat.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View view) {
									// Recovers this tile's index from its "name" tag to look up
									// the matching seat label.
									TextView tvSeat = (TextView)findViewById(600+Integer.parseInt(view.getTag(R.string.name).toString()) + ClsCommon.SEED);
									// The plain tag is "0" for unselected and "1" for selected;
									// keyed tags carry the seat data.
									if(view.getTag().toString().equals("0"))
									{
										// Once the count reaches travellers, taps on free seats do
										// nothing until one seat is deselected.
										if(selectedSeats.length() == 0 || selectedSeats.split(",").length < travellers)
										{
											
											view.setBackgroundResource(R.drawable.seat_s);
											tvSeat.setTextColor(Color.WHITE);
											view.setTag("1");
											if(selectedSeats.length() == 0)
											{
												selectedSeats = view.getTag(R.string.seats).toString();
												selectedSeatsIds = view.getTag(R.string.seat_no).toString(); 
											}
											else
											{
												selectedSeats += "," + view.getTag(R.string.seats).toString();
												
												selectedSeatsIds += "," + view.getTag(R.string.seat_no).toString();
											}
											// blockSeats and deleteBlockSeats gain one entry per
											// selection, keeping them aligned with selectedSeats
											// by position.
											blockSeats += view.getTag(R.string.control_id).toString() + "~" + view.getTag(R.string.seats).toString() + "|";
											deleteBlockSeats += view.getTag(R.string.control_id).toString() + "~" + view.getTag(R.string.seats).toString() + "~" + transitNo + "~" + fromStationId + "~" + toStationId + "|";
											fare += Float.parseFloat(view.getTag(R.string.total_fare).toString()); 
											
											txt_seats.setText("Seats#\n" + selectedSeats);
											// Shows two decimals, so a fare of 450.5 is shown as
											// 450.50.
											txt_total_fare.setText("Total Fare\n\u20b9 " + String.format("%.2f", fare));
										}	
									}
									else
									{
										//unselect selected seat
										
										tvSeat.setTextColor(Color.BLACK);
										view.setBackgroundResource(R.drawable.seat);
										view.setTag("0");
										
										String tmpSelectedSeats = "";
										String tmpSelectedIds = "";
										String tmpBlockSeats = "";
										String tmpDeleteBlockSeats ="";
										
										// Rebuilds all four lists, skipping the position whose
										// seat number matches the tapped seat. This works only
										// while the lists stay aligned by index. Trailing empty
										// entries after the last "|" are dropped by split, so
										// blocks and deleteBlocks keep the same length as seats.
										String[] seats = selectedSeats.split(",");
										String[] seatIds = selectedSeatsIds.split(",");
										String[] blocks = blockSeats.split("\\|");
										String[] deleteBlocks = deleteBlockSeats.split("\\|");
										
										for(int i = 0; i < seats.length;i++ )
										{
											// Removes every position whose seat number equals this
											// tile's number and keeps the same positions in the
											// other three lists.
											if(!seats[i].equals(view.getTag(R.string.seats))) 
											{
												if(tmpSelectedSeats.length() == 0)
												{
													tmpSelectedSeats =  seats[i];
													tmpSelectedIds = seatIds[i];
												}
												else
												{
													tmpSelectedSeats += "," +  seats[i];
													tmpSelectedIds += "," + seatIds[i];
												}
												tmpBlockSeats += blocks[i] + "|";
												tmpDeleteBlockSeats += deleteBlocks[i] + "|";
											}
										}
										selectedSeats = tmpSelectedSeats;
										selectedSeatsIds = tmpSelectedIds;
										blockSeats = tmpBlockSeats;
										deleteBlockSeats = tmpDeleteBlockSeats;
										// Subtracts the same rate that was added on selection, so
										// fare returns to the sum of the remaining seats.
										fare -= Float.parseFloat(view.getTag(R.string.total_fare).toString()); 
										txt_seats.setText("Seats#\n" + selectedSeats);
										txt_total_fare.setText("Total Fare\n\u20b9 " + String.format("%.2f", fare));
									}
									
								}
							});
						}
						TextView tvSeatNo = new TextView(getApplicationContext());
						LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						tvSeatNo.setLayoutParams(lp1);
						tvSeatNo.setGravity(Gravity.CENTER);
						tvSeatNo.setText(ClsCommon.getStringFromJSON(jResult.getJSONObject(arrange[i]), "StrSeatNo"));
						tvSeatNo.setTextColor(Color.BLACK);
						tvSeatNo.setTypeface(tf);
						tvSeatNo.setId(i+ClsCommon.SEED+600);
						tvSeatNo.setTextSize(12);
						rlSeat.addView(tvSeatNo);
	
						
						// Keyed tags store seat number, seat id, tile index, control id and rate
						// for the click handler to read.
						rlSeat.setTag("0");
						rlSeat.setTag(R.string.seats, ClsCommon.getStringFromJSON(jResult.getJSONObject(arrange[i]), "StrSeatNo"));
						rlSeat.setTag(R.string.seat_no, ClsCommon.getStringFromJSON(jResult.getJSONObject(arrange[i]), "StrID"));
						rlSeat.setTag(R.string.name, i + "");
						rlSeat.setTag(R.string.control_id, ClsCommon.getStringFromJSON(jResult.getJSONObject(arrange[i]), "StrCtrId"));
						rlSeat.setTag(R.string.total_fare, ClsCommon.getStringFromJSON(jResult.getJSONObject(arrange[i]), "StrSeatRate"));
						
						// Exactly 36 seats use a fixed layout; any other count is split by
						// seatsPerColumn.
						if(jResult.length() != 36) {
							if(i>=0 && i<seatsPerColumn)
							{
								linrCol_1.addView(rlSeat);
							}
							else if(i>=seatsPerColumn && i<seatsPerColumn*2)
							{
								linrCol_2.addView(rlSeat);
							}
							else if(i>=seatsPerColumn*2 && i<seatsPerColumn*3)
							{
								linrCol_3.addView(rlSeat);
							}
							else if(i>=seatsPerColumn*3)
							{
								linrCol_4.addView(rlSeat);
							}
						}
						else
						{
							// 36 seats: 12 and 11 in the first two columns, one centred seat in the third, 12 in the fourth
							if(i>=0 && i<12)
							{
								linrCol_1.addView(rlSeat);
							}
							else if(i>=12 && i<23)
							{
								linrCol_2.addView(rlSeat);
							}
							else if(i>=23 && i<24)
							{
								// Centring the single seat in the third column keeps it apart from
								// the side columns.
								linrCol_3.setGravity(Gravity.CENTER_HORIZONTAL);
								linrCol_3.addView(rlSeat);
							}
							else if(i>=24 && i<36)
							{
								linrCol_4.addView(rlSeat);
							}						
						}
					}
					
					// The seat area becomes visible only when at least one seat was drawn.
					scroll_contents.setVisibility(View.VISIBLE);
					
				}
			} catch (Exception e) {
				e.printStackTrace();
				ClsCommon.showMessageForValiDation(SeatSelectionActivity.this, ClsCommon.MSG_INTERNET_OFFLINE, "", false);
			}
			
			// Runs after both success and the catch, so the spinner never stays up after this
			// task.
			progress_container.setVisibility(View.GONE);
	    }

		@Override
		protected void onCancelled() {
			// Clearing mTask marks that no seat fetch is running.
			mTask = null;
			progress_container.setVisibility(View.GONE);
			super.onCancelled();
			
		}
	}
	
	/**
	 * Saves the block entries to the serializer, calls SaveBlockTicket, and reads the server's
	 * error text. Empty error text means success.
	 */
	protected class BlockSeatsTask extends AsyncTask<String, Void, String> {
		String errorText = "";
		Context mcontext;
		public BlockSeatsTask(Context context) { 
			mcontext = context;
		}
		
        @Override
        protected String doInBackground(String... method) {

     		try {
     			//keep the block entries with the booking before blocking the seats
				if(!bookingSerializer.isReturning)
					bookingSerializer.deleteBlockSeats = deleteBlockSeats;
				else
					bookingSerializer.deleteBlockSeatsReturn = deleteBlockSeats;
				// Serializing before the web call keeps the block entries stored even if the call
				// fails.
				bookingSerializer.Serialize();
				
     			String str= ClsCommon.CallWebservice(method);
	 			Log.d("STR", "RESPONSE: " + str);
    			JSONObject jsonResponse = new JSONObject(str);
    			// getString throws when the key is absent, so a response without ERROR_TEXT is
    			// handled like a network failure.
    			errorText = jsonResponse.getString(ClsCommon.ERROR_TEXT);
    			

            } catch (Exception e) {
                e.printStackTrace();
                // A non-empty text here makes onPostExecute show the error dialog.
                errorText = ClsCommon.MSG_INTERNET_OFFLINE;
            }
            return "";
        }

        @Override
		protected void onPostExecute(String s) {
			try{
				progress_container.setVisibility(View.GONE);
				Log.d("error", "eror:"+errorText );
				// Either dismissing with OK or cancelling the dialog relaunches the screen, which
				// refetches seats and clears the selection.
				if(errorText.length()>0)
				{
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SeatSelectionActivity.this);
					dialogBuilder.setTitle(errorText);
					dialogBuilder.setPositiveButton( "OK",
							new DialogInterface.OnClickListener() 
					{
						public void onClick (DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							RelaunchActivity();
						}
					});
					dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){

						@Override
						public void onCancel(DialogInterface arg0) {
							RelaunchActivity();
						}
						});
					dialogBuilder.show();
				}
				
				else
				{		
					// Departure and return selections go into separate serializer fields, so both
					// legs can be held at once.
					if(!bookingSerializer.isReturning)
					{
						bookingSerializer.availableSeats = jResult;
						bookingSerializer.selectedDepartureSeats = selectedSeats;
						bookingSerializer.selectedDepartureSeatsIds = selectedSeatsIds;
						bookingSerializer.fare = fare;
					}
					else
					{
						bookingSerializer.availableSeatsReturn = jResult;
						bookingSerializer.selectedReturnSeats = selectedSeats;
						bookingSerializer.selectedReturnSeatsIds = selectedSeatsIds;
						bookingSerializer.returnFare = fare;
					}
					
					// Persists the selection before the next screen starts reading from the
					// serializer.
					bookingSerializer.Serialize();
					Intent i = new Intent(getApplicationContext(), PickupPointsActivity.class);
					// Opens the pickup screen with single selection.
					i.putExtra("Multiselect",false);
					startActivity(i);
				}
				
			}catch (Exception e)
			{
			}
	    }
	}	
}
