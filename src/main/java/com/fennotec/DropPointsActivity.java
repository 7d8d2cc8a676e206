/*
 * Lets the user pick drop points from a list, in one of two modes chosen by the "Multiselect"
 * extra. In multiselect mode, the points of one station are loaded from a web service and the
 * caller gets back a comma-separated ID string. In single-select mode, the points come from the
 * current transit JSON, and a seat-availability check runs before the chosen row position is
 * stored in the shared BookingSerializer and the flow moves on. DropPointsTask fills jResult and
 * the parallel chkIds list in the background, and DropAdapter draws rows from both. The item click
 * handler updates chkIds and selectionId, and btn_continue acts on selectionId and selectionPos.
 * bookingSerializer.isReturning decides which transit, seats and stations are used.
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

public class DropPointsActivity extends Activity {

	ListView pickup_list;
	TextView lbl_title, txt_city;
	DropAdapter adapter;
	Typeface tf;
	boolean multiselect;
	/**
	 * Checked state for each row of jResult, at the same indexes; rebuilt by DropPointsTask,
	 * toggled by item clicks and read by getView.
	 */
	ArrayList<Boolean> chkIds;
	RelativeLayout progress_container;
	DropPointsTask mTask;
	/**
	 * Rows shown by the list; null until DropPointsTask loads it, so getCount reports zero before
	 * then.
	 */
	JSONArray jResult;
	Button btn_continue;
	/**
	 * dropPointId is overwritten on every click from a worker thread; toId is the station whose
	 * points are loaded; fromId is sent as stationId in the name-list call.
	 */
	String dropPointId, toId, transitNo, seatIds, fromId;

	/**
	 * In multiselect, a comma-separated list of row "ID" values such as "3,7"; in single select,
	 * the strPickUpPointId of the chosen row, empty until one is picked.
	 */
	String selectionId = "";

	JSONObject transitJSON;

	boolean returnSearch = false;
	/**
	 * Position of the last row turned on; stored into the booking as dropPoint or dropPointReturn.
	 */
	int selectionPos = 0;

	BookingSerializer bookingSerializer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drop_points);
		// Must run before the listeners and mode setup below, which use btn_continue, txt_city and
		// lbl_title.
		SetControlReference();

		// Setting click listener on back button
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (multiselect) {

					Intent returnIntent = new Intent();
					// In multiselect, back also returns the current selection with RESULT_OK, so
					// toggles made here are kept just as with Done.
					returnIntent.putExtra("SelectedDropPoints", selectionId);
					setResult(RESULT_OK, returnIntent);
					finish();
				} else {
					finish();
				}
			}
		});

		// Initializing booking serializer class
		bookingSerializer = BookingSerializer.getInstance(this);

		// Setting click listener on home button
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				BookingSerializer.AbortBooking(DropPointsActivity.this,
						bookingSerializer, progress_container, true);
			}
		});

		// Handling Return search
		String locName = "";
		// On the return leg the stations swap roles: the shown city is the departure station and
		// fromId becomes the destination station id.
		if (bookingSerializer.isReturning) {
			locName = bookingSerializer.fromStationName;
			transitJSON = bookingSerializer.returnTransitJSON;
			seatIds = bookingSerializer.selectedReturnSeats;
			fromId = bookingSerializer.toStationId;
		} else {
			locName = bookingSerializer.toStationName;
			transitJSON = bookingSerializer.transitJSON;
			seatIds = bookingSerializer.selectedDepartureSeats;
			fromId = bookingSerializer.fromStationId;
		}

		// Single selection shows the city, multiselect restores the previous selection
		multiselect = getIntent().getBooleanExtra("Multiselect", true);
		// The Multiselect extra defaults to true, so a caller that omits it gets the multiselect
		// mode.
		if (multiselect == false) {
			btn_continue.setVisibility(View.GONE);
			txt_city.setText(locName);
			lbl_title.setText("Select Drop Point");
		} else {
			txt_city.setVisibility(View.GONE);
			// The caller's previous selection; DropPointsTask pre-checks the rows whose ID appears
			// in it.
			selectionId = getIntent().getStringExtra("SelectedDropPoints");
			btn_continue.setText("Done");
		}

		adapter = new DropAdapter(getApplicationContext(), 0);

		pickup_list.setAdapter(adapter);
		// Multiple choice mode is used in both modes; single choice is kept by clearing chkIds in
		// the click handler instead.
		pickup_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		pickup_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The lookup runs on a worker thread; the progress view stays up until one of the
				// runOnUiThread blocks below hides it.
				progress_container.setVisibility(View.VISIBLE);
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							JSONObject jDrop = jResult.getJSONObject(position);
							dropPointId = ClsCommon.getStringFromJSON(jDrop, "strPickUpPointId");

							// Multiselect rows (refine) are station points with no transit or
							// seats to check, so they toggle as on an empty reply.
							String response = multiselect ? "" : ClsCommon.CallWebservice(
									"GetDropPointAvailableCount", "transitno",
									transitNo, "dropPointId", dropPointId,
									"seatIds", seatIds);
							Log.d("tag", "GetDropPointAvailableCount RESPONSE: "
									+ response);

							// An empty reply or the literal anyType{} lets the row toggle at once,
							// and multiselect always takes this path. Any other reply is passed to
							// the name lookup and shown in a dialog, and no selection is made.
							if (response.length() <= 0
									|| response.equalsIgnoreCase("anyType{}")) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										progress_container
												.setVisibility(View.GONE);
										try {
											if (multiselect == false) {
												// Single select clears every row first, so at most
												// one stays checked.
												for (int i = 0; i < chkIds
														.size(); i++) {
													chkIds.set(i, false);
												}
											}
											chkIds.set(position,
													!chkIds.get(position));

											if (multiselect == false) {
												selectionId = ClsCommon
														.getStringFromJSON(
																jResult.getJSONObject(position),
																"strPickUpPointId");
											} else {
												// Unchecking rebuilds selectionId without this row's
												// ID: for "3,7,9" and row ID 7 the loop keeps 3 and
												// 9, giving "3,9".
												if (chkIds.get(position) == false) {
													String[] selection = selectionId
															.split(",");
													String strTempSelectionIds = "";
													for (String id : selection) {
														if (!id.equals(ClsCommon
																.getStringFromJSON(
																		jResult.getJSONObject(position),
																		"ID"))) {
															if (strTempSelectionIds
																	.length() == 0) {
																strTempSelectionIds = id;
															} else {
																strTempSelectionIds += ","
																		+ id;
															}
														}
													}
													selectionId = strTempSelectionIds;
												} else {
													// Checking appends the ID, with a comma only when
													// the list already has entries, e.g. "3" becomes
													// "3,9".
													if (selectionId.length() == 0) {
														selectionId = ClsCommon
																.getStringFromJSON(
																		jResult.getJSONObject(position),
																		"ID");
													} else {
														selectionId += ","
																+ ClsCommon
																		.getStringFromJSON(
																				jResult.getJSONObject(position),
																				"ID");
													}
												}
											}

											pickup_list.setItemChecked(
													position,
													chkIds.get(position));

											// Only a row turned on updates selectionPos;
											// unchecking leaves the earlier position in place.
											if (chkIds.get(position))
												selectionPos = position;

											// clicking button for single
											// search
											if (multiselect == false)
												btn_continue.performClick();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
								return;
							}

							// Passes the first reply on as seatIds, with fromId as stationId and
							// isPickup true. The Message of each returned entry is collected for
							// the dialog, and the first reply becomes its header text.
							String res = ClsCommon
									.CallWebservice(
											ClsCommon.METHOD.GetAvailablePickUpDropPointNameList,
											"transitno", transitNo,
											"dropPointId", dropPointId, "seatIds",
											response, "stationId", fromId,
											"isPickup", "true");
							Log.d("tag",
									"GetAvailablePickUpDropPointNameList RESPONSE: "
											+ res);

							JSONObject jsonResponse = new JSONObject(res);
							JSONArray jsonArray = jsonResponse
									.getJSONArray(ClsCommon.RESULT.GetAvailablePickUpDropPointNameListResult);

							final String[] messages = new String[jsonArray
									.length()];
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jMessage = jsonArray
										.getJSONObject(i);
								messages[i] = jMessage.getString("Message");
							}

							final String curResponse = response;
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progress_container.setVisibility(View.GONE);
									displayListDialog(messages, curResponse);
								}
							});
						} catch (Exception ex) {
							// Any failure in either call or in JSON parsing lands here; the
							// progress view is hidden on the UI thread.
							ex.printStackTrace();
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progress_container.setVisibility(View.GONE);
								}
							});
							ClsCommon.showMessageForValiDation(DropPointsActivity.this, ClsCommon.MSG_INTERNET_OFFLINE, "", false);
						}
					}
				});
				thread.start();

			}

		});
		// The outbound leg uses the departure transit and destination station; the return leg uses
		// the return transit and the departure station.
		if (bookingSerializer.isReturning == false) {
			transitNo = ClsCommon.getStringFromJSON(
					bookingSerializer.transitJSON, "strTransitNumber");
			toId = bookingSerializer.toStationId;
		} else {
			transitNo = ClsCommon.getStringFromJSON(
					bookingSerializer.returnTransitJSON, "strTransitNumber");
			toId = bookingSerializer.fromStationId;
		}

		btn_continue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Single select needs a chosen point before it can continue; multiselect may
				// return an empty selection.
				if (multiselect == false && selectionId.length() == 0) {
					ClsCommon
							.Alert(getString(R.string.error_select_drop_point),
									DropPointsActivity.this);
				} else if (multiselect) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("SelectedDropPoints",
							selectionId);
					setResult(RESULT_OK, returnIntent);
					finish();
				} else if (bookingSerializer.isReturnSearch
						&& bookingSerializer.isReturning == false) {
					// Booking information serializer code
					bookingSerializer.dropPoint = selectionPos;
					// Outbound leg of a round trip: record the drop point, switch the shared
					// booking to the return leg and open search results for the return transit.
					bookingSerializer.isReturning = true;
					bookingSerializer.Serialize();

					Intent i = new Intent(getApplicationContext(),
							SearchResultActivity.class);
					startActivity(i);
				} else {
					// Booking information serializer code
					if (bookingSerializer.isReturning) {
						// A row position is stored, not a point id; it indexes the listdroppointid
						// array of the current leg's transit.
						bookingSerializer.dropPointReturn = selectionPos;
					} else {
						bookingSerializer.dropPoint = selectionPos;
					}

					bookingSerializer.Serialize();

					Intent i = new Intent(getApplicationContext(),
							ReviewTripActivity.class);
					startActivity(i);
				}
			}
		});

		mTask = new DropPointsTask(getApplicationContext());
		progress_container.setVisibility(View.VISIBLE);
		if (multiselect) {
			// Multiselect asks the service for every point of station toId. In single select the
			// task reads the transit JSON and ignores these arguments.
			mTask.execute(ClsCommon.METHOD.GetPickUpDropPointByStationId,
					"stationId", toId);
		} else {
			mTask.execute(ClsCommon.METHOD.DropPointDetails, "transitno",
					transitNo, "toId", toId);
		}
	}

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

	class DropAdapter extends ArrayAdapter<String> {

		public DropAdapter(Context c, int res) {
			super(c, res);
		}

		@Override
		public int getCount() {
			// The count follows jResult, not the adapter's own item list, which stays empty.
			return jResult != null ? jResult.length() : 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Rows are recycled, so a reused view gets its text, tag and typeface set again below.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.point_row, null);
			}

			try {
				JSONObject jDrop = jResult.getJSONObject(position);
				if (jDrop != null) {
					CheckedTextView lbl_pickup_point = (CheckedTextView) v
							.findViewById(R.id.lbl_pickup_point);
					// Multiselect rows come from the station service and use PickUpDropPoint and
					// ID; single-select rows come from the transit and use strPickupPointName and
					// strPickUpPointId.
					if (multiselect) {
						lbl_pickup_point
								.setText(ClsCommon.getStringFromJSON(jDrop,
										"PickUpDropPoint"));
						v.setTag(jDrop.getString("ID"));
					} else {
						v.setTag(jDrop.getString("strPickUpPointId"));
						lbl_pickup_point.setText(ClsCommon.getStringFromJSON(
								jDrop, "strPickupPointName"));
					}

					if (chkIds.size() > position)
						lbl_pickup_point.setChecked(chkIds.get(position));
					lbl_pickup_point.setTypeface(tf);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return v;
		}
	}

	// AsyncTask for loading drop points
	protected class DropPointsTask extends AsyncTask<String, Void, String> {
		Context mcontext;

		public DropPointsTask(Context context) {
			mcontext = context;
		}

		@Override
		protected String doInBackground(String... arg0) {
			try {
				if (multiselect) {
					String str = ClsCommon.CallWebservice(arg0);
					JSONObject jsonResponse = new JSONObject(str);

					// Getting status of response
					String status = ClsCommon.getStringFromJSON(jsonResponse,
							ClsCommon.STATUS);
					// On a status other than success, jResult stays null and onPostExecute shows
					// the offline message.
					if (status.equalsIgnoreCase(ClsCommon.SUCCESS)) {
						jResult = jsonResponse
								.getJSONArray(ClsCommon.RESULT.GetPickUpPointByStationIdResult);
					}
				} else if (getIntent().getBooleanExtra("ReturnSearch", false)) {
					jResult = transitJSON.getJSONArray("listdroppointid");
				} else {
					jResult = transitJSON.getJSONArray("listdroppointid");
				}

				// One flag per row. In multiselect a row starts checked when its ID is in
				// selectionId, so "3,9" checks the rows with ID 3 and 9; single select starts all
				// rows unchecked.
				chkIds = new ArrayList<Boolean>();

				String[] selectedIDlist = selectionId.split(",");
				for (int i = 0; i < jResult.length(); i++) {
					if (multiselect) {
						boolean booAdded = false;
						for (String id : selectedIDlist) {
							if (id.equals(ClsCommon.getStringFromJSON(
									jResult.getJSONObject(i), "ID"))) {
								booAdded = true;
								break;
							}
						}
						chkIds.add(booAdded);
					} else {
						chkIds.add(false);
					}
				}

				Log.d("tag", "jResult= " + jResult);
				return "";
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return "";

		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// If the load failed, jResult stays null and the failure is shown.
				if (jResult != null) {
					// Makes the list query getCount again and redraw with the loaded rows.
					adapter.notifyDataSetChanged();
					progress_container.setVisibility(View.GONE);
				} else {
					progress_container.setVisibility(View.GONE);
					ClsCommon.showMessageForValiDation(DropPointsActivity.this, ClsCommon.MSG_INTERNET_OFFLINE, "", false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		@Override
		protected void onCancelled() {
			// Drops the reference to the cancelled task and hides the progress view it showed.
			mTask = null;
			progress_container.setVisibility(View.GONE);
			super.onCancelled();
		}
	}

	private void displayListDialog(String[] pickDropNames, String seatNos) {
		String header = getString(R.string.seat_drop);
		// Every @@@ in the seat_drop string is replaced with the seat reply.
		String seatDropMsg = header.replaceAll("@@@", seatNos);

		// custom dialog
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Transparent background so the dialog layout is drawn without the default frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_pickupdrop_check);

		ListView listView = (ListView) dialog
				.findViewById(R.id.dialog_pickdrop_listview);
		TextView txtHeader = (TextView) dialog
				.findViewById(R.id.dialog_pickdrop_txtHeader);
		txtHeader.setText(seatDropMsg);

		Button btnOk = (Button) dialog.findViewById(R.id.dialog_pickdrop_btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(this,
				R.layout.row_textview, R.id.rowtextview_text, pickDropNames);
		listView.setAdapter(arrAdapter);

		dialog.show();
	}
}
