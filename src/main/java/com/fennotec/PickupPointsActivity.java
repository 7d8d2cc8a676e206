/*
 * Android screen that lists pickup points for one leg of a booking and either picks one (single
 * mode) or toggles several (multiselect, returned to the caller as a comma-separated id string).
 * onCreate reads the leg's stations, transit and seats from the shared BookingSerializer, swapping
 * them when isReturning, then PickupPointsTask fills jResult and chkIds in the background and
 * PickupAdapter renders them. A row click runs a worker thread: in single mode it first checks the
 * point's availability for the seats, and a usable reply opens a dialog of messages; otherwise the
 * selection is updated on the UI thread. A single-mode choice is saved to BookingSerializer before
 * moving to DropPointsActivity, and backing out releases blocked seats first.
 */
package com.fennotec;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickupPointsActivity extends Activity {

	BookingSerializer bookingSerializer;

	ListView pickup_list;

	RelativeLayout progress_container;

	Button btn_continue;

	Typeface tf;

	PickupPointsTask mTask;

	PickupAdapter adapter;

	/**
	 * Rows on screen, null until PickupPointsTask sets it; the adapter reports zero rows while it
	 * is null.
	 */
	JSONArray jResult;

	/**
	 * Set in onCreate from the "Multiselect" extra, which defaults to true when absent.
	 */
	boolean multiselect;

	String fromId, fromStationName, toStationName, transitNo, seatIds;

	JSONObject transitJSON;

	TextView lbl_title;

	/**
	 * One checked flag per jResult row, same index; rebuilt in PickupPointsTask each load.
	 */
	ArrayList<Boolean> chkIds;

	/**
	 * Single mode holds the chosen strPickUpPointId; multiselect holds comma-joined "ID" values,
	 * seeded from the caller's extra, e.g. "4,7,9".
	 */
	String selectionId = "";

	/**
	 * Index of the last row checked, not an id; it is what gets stored as pickupPoint or
	 * pickupPointReturn.
	 */
	int selectionPos = 0;

	TextView txt_city;

	String pickupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pickup_points);
		SetControlReference();
		bookingSerializer = BookingSerializer.getInstance(this);
		findViewById(R.id.btn_home).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						BookingSerializer.AbortBooking(
								PickupPointsActivity.this, bookingSerializer,
								progress_container, true);
					}
				});
		// On the return leg the trip runs backwards, so the to-station becomes the origin and the
		// return transit and seats are used.
		if (!bookingSerializer.isReturning) {
			fromStationName = bookingSerializer.fromStationName;
			toStationName = bookingSerializer.toStationName;
			transitJSON = bookingSerializer.transitJSON;
			fromId = bookingSerializer.fromStationId;
			seatIds = bookingSerializer.selectedDepartureSeats;
			Log.d("tag", "seatIds= " + seatIds);
		} else {
			fromStationName = bookingSerializer.toStationName;
			toStationName = bookingSerializer.fromStationName;
			transitJSON = bookingSerializer.returnTransitJSON;
			fromId = bookingSerializer.toStationId;
			seatIds = bookingSerializer.selectedReturnSeats;
		}

		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// In multiselect the back button returns the current selection with
						// RESULT_OK, whereas onBackPressed in that mode only calls super and sets
						// no result.
						if (multiselect) {
							Intent returnIntent = new Intent();
							returnIntent.putExtra("SelectedPickupPoints",
									selectionId);
							setResult(RESULT_OK, returnIntent);
							finish();
						} else {
							// The leg whose blocked seats are released is the one this
							// screen serves, as in onBackPressed.
							if (!bookingSerializer.isReturning)
								new DeleteBlockSeatsTask(
										PickupPointsActivity.this)
										.execute(
												ClsCommon.METHOD.DeleteBlockedTicketBySeatNo,
												"SeatArray",
												bookingSerializer.deleteBlockSeats,
												"RoundSeatArry", "");
							else
								new DeleteBlockSeatsTask(
										PickupPointsActivity.this)
										.execute(
												ClsCommon.METHOD.DeleteBlockedTicketBySeatNo,
												"SeatArray",
												"",
												"RoundSeatArry",
												bookingSerializer.deleteBlockSeatsReturn);
						}
					}
				});
		multiselect = getIntent().getBooleanExtra("Multiselect", true);
		if (!multiselect) {
			txt_city.setText(fromStationName);
			lbl_title.setText("Select Pick Up Point");
		} else {
			txt_city.setVisibility(View.GONE);
			selectionId = getIntent().getStringExtra("SelectedPickupPoints");
			btn_continue.setText("Done");
		}
		// Resource 0 is never inflated: getView inflates point_row itself and getCount reads
		// jResult, not the adapter's own list.
		adapter = new PickupAdapter(getApplicationContext(), 0);
		pickup_list.setAdapter(adapter);
		if (multiselect)
			pickup_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		else {
			pickup_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			btn_continue.setVisibility(View.GONE);
		}
		pickup_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				progress_container.setVisibility(View.VISIBLE);
				// The web service calls block, so they run on a plain thread and every view change
				// is posted back with runOnUiThread.
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							JSONObject jPickup = jResult
									.getJSONObject(position);
							pickupId = ClsCommon.getStringFromJSON(jPickup,
									"strPickUpPointId");

							// Multiselect rows (refine) are station points with no transit or
							// seats to check, so they toggle as on an empty reply.
							final String response = multiselect ? "" : ClsCommon
									.CallWebservice(
											ClsCommon.METHOD.GetPickupPointAvailableCount,
											"transitno",
											transitNo,
											"formId",
											pickupId,
											"seatIds",
											seatIds);
							Log.d("tag",
									"GetPickupPointAvailableCount RESPONSE: "
											+ response);
							// An empty reply or the "anyType{}" marker means nothing to warn
							// about, so the row is toggled; any other text is shown as a dialog
							// instead.
							if (response.length() > 0
									&& !response.equalsIgnoreCase("anyType{}")) {
								// The first reply is passed on as seatIds, and the same reply also
								// fills the dialog title in displayListDialog.
								String res = ClsCommon
										.CallWebservice(
												ClsCommon.METHOD.GetAvailablePickUpDropPointNameList,
												"transitno",
												transitNo,
												"dropPointId",
												pickupId,
												"seatIds",
												response,
												"stationId",
												fromId,
												"isPickup",
												"false");
     Log.d("tag",
								"GetAvailablePickUpDropPointNameList RESPONSE: "
										+ res);
								JSONObject obj = new JSONObject(res);
								JSONArray jsonArray = obj
										.getJSONArray(ClsCommon.RESULT.GetAvailablePickUpDropPointNameListResult);

								final String[] messages = new String[jsonArray
										.length()];
								for (int i = 0; i < jsonArray.length(); i++) {
									messages[i] = jsonArray.getJSONObject(i)
											.getString("Message");
								}
							
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										progress_container
												.setVisibility(View.GONE);
										displayListDialog(messages, response);
									}
								});
							} else {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										progress_container
												.setVisibility(View.GONE);
										try {
											if (!multiselect) {
												// Single mode clears every flag before the toggle,
												// so the clicked row always ends checked: flags
												// [F,T,F] and a click on row 0 give [F,F,F] then
												// [T,F,F].
												for (int i = 0; i < chkIds
														.size(); i++) {
													chkIds.set(i, false);
												}
											}

											chkIds.set(position,
													!chkIds.get(position));
											if (!multiselect)
												selectionId = ClsCommon
														.getStringFromJSON(
																jResult.getJSONObject(position),
																"strPickUpPointId");
											else if (!chkIds.get(position)) {
												// Rebuilds the list without the unchecked row's ID,
												// so unchecking 7 in "4,7,9" leaves "4,9"; every
												// copy of that ID is dropped.
												String[] array = selectionId
														.split(",");
												String strTempSelectionIds = "";

												// Keep every selected id except the one just unchecked
												for (String str : array) {
													if (!str.equals(ClsCommon.getStringFromJSON(
															jResult.getJSONObject(position),
															"ID")))
														if (strTempSelectionIds
																.length() == 0)
															strTempSelectionIds = str;
														else {
															strTempSelectionIds += "," + str;
														}
												}
												selectionId = strTempSelectionIds;
											} else if (selectionId.length() == 0)
												selectionId = ClsCommon
														.getStringFromJSON(
																jResult.getJSONObject(position),
																"ID");
											else
												selectionId += ","
														+ ClsCommon.getStringFromJSON(
																jResult.getJSONObject(position),
																"ID");
											// The ListView's own checked state is kept in step
											// with chkIds so the row looks the same as the flag.
											pickup_list.setItemChecked(
													position,
													chkIds.get(position));
											if (chkIds.get(position))
												selectionPos = position;
											// The continue button is hidden in single mode but
											// still handles performClick, so a pick moves straight
											// on.
											if (!multiselect)
												btn_continue.performClick();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progress_container.setVisibility(View.GONE);
								}
							});
							ClsCommon.showMessageForValiDation(PickupPointsActivity.this, ClsCommon.MSG_INTERNET_OFFLINE, "", false);
						}

					}
				});
				thread.start();

			}
		});
		// Read once here; the click handler and PickupPointsTask use it only later, after a click
		// or on execute.
		transitNo = ClsCommon.getStringFromJSON(transitJSON,
				"strTransitNumber");
		btn_continue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only single mode needs a choice; multiselect may return an empty string.
				if (!multiselect && selectionId.length() == 0)
					ClsCommon.Alert(getString(R.string.error_select_pickup_point), PickupPointsActivity.this);
				else if (multiselect) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("SelectedPickupPoints", selectionId);
					setResult(RESULT_OK, returnIntent);
					finish();
				} else {
					// The position is stored on the leg this screen serves, then Serialize
					// persists the booking before the next screen reads it.
					if (!bookingSerializer.isReturning)
						bookingSerializer.pickupPoint = selectionPos;
					else
						bookingSerializer.pickupPointReturn = selectionPos;
					bookingSerializer.Serialize();
					Intent i = new Intent(getApplicationContext(),
							DropPointsActivity.class);
					i.putExtra("Multiselect", multiselect);
					startActivity(i);
				}
			}
		});

		mTask = new PickupPointsTask(getApplicationContext());
		progress_container.setVisibility(View.VISIBLE);
		// Only the multiselect call uses these parameters; in single mode PickupPointsTask ignores
		// them and reads listpickuppointid from the leg's transit JSON.
		if (multiselect)
			mTask.execute(ClsCommon.METHOD.GetPickUpDropPointByStationId,
					"stationId", fromId);
		else
			mTask.execute(ClsCommon.METHOD.PickupPointDetails,
					"transitno", transitNo,
					"fromId", fromId);
	}

	/**
	 * Must run before onCreate touches txt_city, lbl_title or btn_continue, since those fields are
	 * null until assigned here.
	 */
	private void SetControlReference() {
		pickup_list = (ListView) findViewById(R.id.pickup_list);
		progress_container = (RelativeLayout) findViewById(R.id.progress_container);
		tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
		lbl_title = (TextView) findViewById(R.id.lbl_title);
		lbl_title.setTypeface(tf);
		btn_continue = (Button) findViewById(R.id.btn_continue);
		btn_continue.setTypeface(tf);
		txt_city = (TextView) findViewById(R.id.txt_city);
		txt_city.setTypeface(tf);

	}

	/**
	 * In single mode super is not called; DeleteBlockSeatsTask finishes the activity after the
	 * release call, departure seats going in SeatArray and return seats in RoundSeatArry.
	 */
	@Override
	public void onBackPressed() {
		if (!multiselect) {
			if (!bookingSerializer.isReturning)
				new DeleteBlockSeatsTask(this).execute(
						ClsCommon.METHOD.DeleteBlockedTicketBySeatNo,
						"SeatArray", bookingSerializer.deleteBlockSeats,
						"RoundSeatArry", "");
			else
				new DeleteBlockSeatsTask(this).execute(
						ClsCommon.METHOD.DeleteBlockedTicketBySeatNo,
						"SeatArray", "", "RoundSeatArry",
						bookingSerializer.deleteBlockSeatsReturn);
		} else
			super.onBackPressed();
	}

	class PickupAdapter extends ArrayAdapter<String> {

		public PickupAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public int getCount() {
			return jResult != null ? jResult.length() : 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.point_row, null);
			}
			try {
				JSONObject jPickup = jResult.getJSONObject(position);
				if (jPickup != null) {
					CheckedTextView lbl_pickup_point = (CheckedTextView) v
							.findViewById(R.id.lbl_pickup_point);
					if (multiselect) {
						lbl_pickup_point.setText(ClsCommon.getStringFromJSON(
								jPickup, "PickUpDropPoint"));
						// The tag carries the row's id, whose key depends on mode: "ID" for
						// station points, "strPickUpPointId" for transit points.
						v.setTag(jPickup.getString("ID"));
					} else {
						lbl_pickup_point.setText(ClsCommon.getStringFromJSON(
								jPickup, "strPickupPointName"));
						v.setTag(jPickup.getString("strPickUpPointId"));
					}
					// chkIds can be null or shorter than the rows while a load is still running,
					// so the flag is applied only when present.
					if (chkIds != null && chkIds.size() > position)
						lbl_pickup_point.setChecked(chkIds.get(position));

					lbl_pickup_point.setTypeface(tf);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return v;
		}
	}

	protected class PickupPointsTask extends AsyncTask<String, Void, String> {
		Context mcontext;

		public PickupPointsTask(Context context) {
			mcontext = context;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// jResult is set only when the status equals SUCCESS; otherwise it stays null, the
				// loop below throws, the catch absorbs it and onPostExecute shows the offline
				// message.
				if (multiselect) {
					String str = ClsCommon.CallWebservice(params);
					Log.d("STR", "RESPONSE: " + str);
					JSONObject jsonResponse = new JSONObject(str);
					if (ClsCommon.getStringFromJSON(jsonResponse,
							ClsCommon.STATUS).equalsIgnoreCase(
							ClsCommon.SUCCESS))

						jResult = jsonResponse
								.getJSONArray(ClsCommon.RESULT.GetPickUpPointByStationIdResult);
				} else {
					if (bookingSerializer.isReturning)
						jResult = bookingSerializer.returnTransitJSON
								.getJSONArray("listpickuppointid");
					else
						jResult = bookingSerializer.transitJSON
								.getJSONArray("listpickuppointid");
				}
				chkIds = new ArrayList<Boolean>();
				// A row starts checked when its "ID" appears among the ids the caller passed in;
				// single mode starts with every row unchecked.
				String[] array = selectionId.split(",");
				for (int i = 0; i < jResult.length(); i++) {
					if (multiselect) {
						boolean flag = false;
						for (String str : array) {
							if (str.equals(ClsCommon.getStringFromJSON(
									jResult.getJSONObject(i), "ID"))) {
								flag = true;
								break;
							}
						}
						chkIds.add(flag);
					} else
						chkIds.add(false);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The return value is ignored; onPostExecute decides success by whether jResult is
			// set.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (jResult != null)
					adapter.notifyDataSetChanged();
				else
					ClsCommon.showMessageForValiDation(PickupPointsActivity.this, ClsCommon.MSG_INTERNET_OFFLINE, "", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			progress_container.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
			// Clears the task reference and hides the spinner so the screen is not left blocked
			// after a cancel.
			mTask = null;
			progress_container.setVisibility(View.GONE);
			super.onCancelled();
		}
	}

	protected class DeleteBlockSeatsTask extends AsyncTask<String, Void, String> {
		Context mcontext;
		String errorText = "";

		public DeleteBlockSeatsTask(Context context) {
			mcontext = context;
		}

		@Override
		protected void onPreExecute() {
			progress_container.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// The reply is only logged; any failure is caught and the task still proceeds to
				// onPostExecute.
				String str = ClsCommon.CallWebservice(params);
				Log.d("STR", "RESPONSE: " + str);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				progress_container.setVisibility(View.GONE);
				// The screen closes after the call, whether or not the seats were released.
				finish();
			} catch (Exception e) {
			}
		}
	}

	private void displayListDialog(String[] items, String seats) {
		// The "@@@" placeholder in the string resource is replaced by the availability reply.
		String title = getString(R.string.seat_pickup).replaceAll("@@@", seats);

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A transparent window background lets only the layout's own background show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_pickupdrop_check);

		ListView listView = (ListView) dialog
				.findViewById(R.id.dialog_pickdrop_listview);
		TextView txtHeader = (TextView) dialog
				.findViewById(R.id.dialog_pickdrop_txtHeader);
		txtHeader.setText(title);
		Button btnOk = (Button) dialog.findViewById(R.id.dialog_pickdrop_btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Each message from the service becomes one row in the dialog list.
		ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(this,
				R.layout.row_textview, R.id.rowtextview_text, items);
		listView.setAdapter(arrAdapter);

		dialog.show();
	}
}
