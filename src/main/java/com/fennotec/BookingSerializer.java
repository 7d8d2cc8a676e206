/*
 * Holds an in-progress booking in public fields. Serialize saves them to a private
 * SharedPreferences file named "BookingSerializer", getInstance rebuilds an object from that file,
 * and Clear wipes it, with JSON values kept as strings. GetFnbCharges sums the "rate" entries in
 * fnbArray, and in fnbArrayReturn for return searches. AbortBooking, after an optional confirm
 * dialog, releases blocked seats through one or two chained DeleteBlockSeatsTask web calls, then
 * clears the file and, when confirming, restarts navigation. The static context links these steps,
 * so it must point at an Activity before DeleteBlocked runs.
 */
package com.fennotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingSerializer {
	/**
	 * Static: every constructor call replaces it for all instances. DeleteBlocked and
	 * DeleteBlockSeatsTask use this field to finish the Activity; AbortBooking sets it to the
	 * Activity it is called from.
	 */
	public static Context context;
	public int travelers, infants;
	/**
	 * Empty-string defaults matter: DeleteBlocked calls length() on randomNo, deleteBlockSeats and
	 * deleteBlockSeatsReturn, so these must never be null.
	 */
	public String fromStationId = "", toStationId = "", fromStationName = "", toStationName = "", transitNo = "", selectedDepartureSeats = "", selectedDepartureSeatsIds = "", selectedReturnSeats = "", selectedReturnSeatsIds = "", deleteBlockSeats = "", deleteBlockSeatsReturn = "", email = "", mobile = "", departurePassengers = "", returnPassengers = "", fnbArray = "", fnbArrayReturn = "", paymentMethod = "";
	/**
	 * Stored as epoch milliseconds, and getInstance replaces them with new GregorianCalendars. A
	 * date that was never saved, such as lReturnDate on a one-way search, comes back as
	 * millisecond 0.
	 */
	public Calendar dtDepartureDate = Calendar.getInstance(), dtReturnDate = Calendar.getInstance(), dtCurrentDate = Calendar.getInstance();
	/**
	 * Boxed values that Serialize unboxes into putFloat, so fare, returnFare and discount must
	 * stay non-null.
	 */
	public Float fare = 0f, returnFare = 0f;
	public JSONObject transitJSON, returnTransitJSON;
	public boolean isReturnSearch, isReturning;
	public int pickupPoint, dropPoint, pickupPointReturn, dropPointReturn;
	public JSONArray availableSeats, availableSeatsReturn;
	public String randomNo = "", randomNoReturn = "";
	public String promoCode = "";
	public Float discount = 0f;

	BookingSerializer(Context mcontext) {
		this.context = mcontext;
	}

	public void Serialize() {
		SharedPreferences indexPrefs = context.getSharedPreferences("BookingSerializer", Context.MODE_PRIVATE);
		// The file is edited without clearing it first, so any key skipped on this call keeps its
		// older stored value. For example, a null availableSeats leaves a previously saved array
		// in place.
		SharedPreferences.Editor editor = indexPrefs.edit();

		editor.putInt("travelers", travelers);
		editor.putInt("infants", infants);

		editor.putString("fromStationId", fromStationId);
		editor.putString("toStationId", toStationId);
		editor.putString("fromStationName", fromStationName);
		editor.putString("toStationName", toStationName);
		editor.putString("email", email);
		editor.putString("mobile", mobile);
		editor.putString("departurePassengers", departurePassengers);
		editor.putString("returnPassengers", returnPassengers);
		editor.putString("fnbArray", fnbArray);
		editor.putString("fnbArrayReturn", fnbArrayReturn);
		editor.putString("paymentMethod", paymentMethod);
		editor.putString("randomNo", randomNo);
		editor.putString("randomNoReturn", randomNoReturn);
		editor.putString("promoCode", promoCode);
		editor.putFloat("discount", discount);

		editor.putLong("lDepartureDate", dtDepartureDate.getTimeInMillis());
		editor.putLong("lCurrentDate", dtCurrentDate.getTimeInMillis());
		editor.putInt("pickupPoint", pickupPoint);
		editor.putInt("dropPoint", dropPoint);
		editor.putBoolean("isReturnSearch", isReturnSearch);
		// A null JSON field is skipped rather than stored, so getInstance leaves it null.
		if (availableSeats != null)
			editor.putString("availableSeats", availableSeats.toString());
		if (availableSeatsReturn != null)
			editor.putString("availableSeatsReturn", availableSeatsReturn.toString());
		if (transitJSON != null)
			editor.putString("transitJSON", transitJSON.toString());

		// The empty-string default passes this test, so fare and the seats to release are written
		// whenever the field has not been set to null.
		if (selectedDepartureSeats != null) {
			editor.putString("selectedDepartureSeats", selectedDepartureSeats);
			editor.putString("selectedDepartureSeatsIds", selectedDepartureSeatsIds);
			editor.putFloat("fare", fare);
			editor.putString("deleteBlockSeats", deleteBlockSeats);
		}
		// Return-leg data is written only for return searches. The return pick-up and drop points
		// are written only once isReturning is true.
		if (isReturnSearch) {
			if (isReturning) {
				editor.putInt("pickupPointReturn", pickupPointReturn);
				editor.putInt("dropPointReturn", dropPointReturn);
			}
			editor.putLong("lReturnDate", dtReturnDate.getTimeInMillis());
			editor.putBoolean("isReturning", isReturning);
			if (returnTransitJSON != null)
				editor.putString("returnTransitJSON", returnTransitJSON.toString());

			if (selectedReturnSeats != null) {
				editor.putString("selectedReturnSeats", selectedReturnSeats);
				editor.putString("selectedReturnSeatsIds", selectedReturnSeatsIds);
				editor.putFloat("returnFare", returnFare);
				editor.putString("deleteBlockSeatsReturn", deleteBlockSeatsReturn);
			}

		}
		// commit writes synchronously, so the data is on disk before Serialize returns.
		editor.commit();
	}

	public static BookingSerializer getInstance(Context context) {
		// The constructor also repoints the static context to this argument.
		BookingSerializer obj = new BookingSerializer(context);
		SharedPreferences indexPrefs = context.getSharedPreferences("BookingSerializer", Context.MODE_PRIVATE);
		obj.travelers = indexPrefs.getInt("travelers", 0);
		obj.infants = indexPrefs.getInt("infants", 0);

		obj.fromStationId = indexPrefs.getString("fromStationId", "");
		obj.toStationId = indexPrefs.getString("toStationId", "");
		obj.fromStationName = indexPrefs.getString("fromStationName", "");
		obj.toStationName = indexPrefs.getString("toStationName", "");
		obj.email = indexPrefs.getString("email", "");
		obj.mobile = indexPrefs.getString("mobile", "");
		obj.departurePassengers = indexPrefs.getString("departurePassengers", "");
		obj.returnPassengers = indexPrefs.getString("returnPassengers", "");
		obj.fnbArray = indexPrefs.getString("fnbArray", "");
		obj.fnbArrayReturn = indexPrefs.getString("fnbArrayReturn", "");
		obj.paymentMethod = indexPrefs.getString("paymentMethod", "");
		obj.randomNo = indexPrefs.getString("randomNo", "");
		obj.randomNoReturn = indexPrefs.getString("randomNoReturn", "");
		obj.promoCode = indexPrefs.getString("promoCode", "");
		obj.discount = indexPrefs.getFloat("discount", 0);

		obj.dtCurrentDate = new GregorianCalendar();
		obj.dtCurrentDate.setTimeInMillis(indexPrefs.getLong("lCurrentDate", 0));
		obj.dtDepartureDate = new GregorianCalendar();
		obj.dtDepartureDate.setTimeInMillis(indexPrefs.getLong("lDepartureDate", 0));
		obj.dtReturnDate = new GregorianCalendar();
		obj.dtReturnDate.setTimeInMillis(indexPrefs.getLong("lReturnDate", 0));
		obj.isReturnSearch = indexPrefs.getBoolean("isReturnSearch", false);
		obj.isReturning = indexPrefs.getBoolean("isReturning", false);

		// A JSONException stops restoration at the failing parse, and the partly filled object is
		// still returned. For example, a malformed transitJSON leaves the return data and both
		// available-seat arrays at their defaults.
		try {
			// Departure seats, fare and pick-up and drop points are restored only when transitJSON
			// was saved. So if transitJSON was null at save time, pickupPoint stays 0 even though
			// Serialize wrote it.
			if (indexPrefs.getString("transitJSON", null) != null) {
				obj.transitJSON = new JSONObject(indexPrefs.getString("transitJSON", ""));

				if (indexPrefs.getString("selectedDepartureSeats", null) != null) {
					obj.selectedDepartureSeats = indexPrefs.getString("selectedDepartureSeats", null);
					obj.selectedDepartureSeatsIds = indexPrefs.getString("selectedDepartureSeatsIds", null);
					obj.fare = indexPrefs.getFloat("fare", 0);
					obj.deleteBlockSeats = indexPrefs.getString("deleteBlockSeats", "");
					obj.pickupPoint = indexPrefs.getInt("pickupPoint", 0);
					obj.dropPoint = indexPrefs.getInt("dropPoint", 0);
				}
			}
			// The same gate applies to the return leg: its seats, fare and points are read only if
			// returnTransitJSON was stored.
			if (indexPrefs.getString("returnTransitJSON", null) != null) {
				obj.returnTransitJSON = new JSONObject(indexPrefs.getString("returnTransitJSON", ""));
				if (indexPrefs.getString("selectedReturnSeats", null) != null) {
					obj.selectedReturnSeats = indexPrefs.getString("selectedReturnSeats", null);
					obj.selectedReturnSeatsIds = indexPrefs.getString("selectedReturnSeatsIds", null);
					obj.returnFare = indexPrefs.getFloat("returnFare", 0);
					obj.deleteBlockSeatsReturn = indexPrefs.getString("deleteBlockSeatsReturn", "");
					obj.pickupPointReturn = indexPrefs.getInt("pickupPointReturn", 0);
					obj.dropPointReturn = indexPrefs.getInt("dropPointReturn", 0);
				}
			}
			if (indexPrefs.getString("availableSeats", null) != null)
				obj.availableSeats = new JSONArray(indexPrefs.getString("availableSeats", null));
			if (indexPrefs.getString("availableSeatsReturn", null) != null)
				obj.availableSeatsReturn = new JSONArray(indexPrefs.getString("availableSeatsReturn", null));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Removes every key in the file, so a later getInstance returns only defaults.
	 */
	public static void Clear(Context context) {
		SharedPreferences indexPrefs = context.getSharedPreferences("BookingSerializer", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = indexPrefs.edit();

		editor.clear();
		editor.commit();
	}

	/**
	 * Each array is expected to hold objects with an "fnbarray" array of objects carrying a string
	 * "rate", and every rate that parses is added up. For example,
	 * [{"fnbarray":[{"rate":"2.5"},{"rate":"x"}]}] gives 2.5, because the bad rate is skipped.
	 */
	public Float GetFnbCharges() {
		float fnbCharges = 0;
		try {
			Log.d("FNB", "FNBARRAY " + fnbArray);
			// The default "" is not valid JSON, so parsing throws and the outer catch returns 0,
			// and the return-leg charges are skipped as well.
			JSONArray jFnbArray = new JSONArray(fnbArray);
			if (jFnbArray.length() > 0) {
				for (int i = 0; i < jFnbArray.length(); i++) {
					try {
						// An entry without "fnbarray" is skipped by this inner catch, and the
						// remaining entries are still summed.
						JSONArray jFnb = jFnbArray.getJSONObject(i).getJSONArray("fnbarray");
						for (int k = 0; k < jFnb.length(); k++) {
							try {
								fnbCharges += Float.parseFloat(jFnb.getJSONObject(k).getString("rate"));
							} catch (Exception ignore) {
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Return-leg charges are added to the same total, and only for return searches.
			if (isReturnSearch) {
				Log.d("FNB", "FNBARRAY " + fnbArrayReturn);

				JSONArray jFnbArrayReturn = new JSONArray(fnbArrayReturn);
				if (jFnbArrayReturn.length() > 0) {
					for (int i = 0; i < jFnbArrayReturn.length(); i++) {
						try {
							JSONArray jFnb = jFnbArrayReturn.getJSONObject(i).getJSONArray("fnbarray");
							for (int k = 0; k < jFnb.length(); k++) {
								try {
									fnbCharges += Float.parseFloat(jFnb.getJSONObject(k).getString("rate"));
								} catch (Exception ignore) {
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("FNB", "FNBARRAY CHG " + fnbCharges);
		return fnbCharges;
	}

	public static void AbortBooking(final Activity activity, final BookingSerializer bookingSerializer, final View progress_container, final boolean doConfirm) {
		// Sets the static context so that DeleteBlocked and the tasks finish this activity. With
		// doConfirm false, seats are released at once with no dialog and no navigation afterwards.
		context = activity;
		if (!doConfirm)
			DeleteBlocked(bookingSerializer, progress_container, doConfirm);
		else {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setMessage(activity.getResources().getString(R.string.cancel_booking_message));

			// Only OK starts the release, while Cancel just dismisses the dialog and leaves the
			// booking in place.
			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					DeleteBlocked(bookingSerializer, progress_container, doConfirm);
				}
			});

			dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			dialogBuilder.show();

		}
	}

	public static void DeleteBlocked(BookingSerializer bookingSerializer, View progress_container, boolean doConfirm) {
		progress_container.setVisibility(View.VISIBLE);
		// When randomNo is set, both legs are released by random number. The task is built with
		// isReturn true, so it then chains a seat-number release of the departure seats.
		if (bookingSerializer.randomNo.length() > 0) {
			new DeleteBlockSeatsTask(context, progress_container, true, bookingSerializer, doConfirm).execute(ClsCommon.METHOD.DeleteBlockedTicketByRandNo, "strRandomNo", bookingSerializer.randomNo, "strRandomNoRoundTrip",
					bookingSerializer.randomNoReturn);
		} else if (bookingSerializer.isReturning && bookingSerializer.deleteBlockSeatsReturn.length() > 0)
			new DeleteBlockSeatsTask(context, progress_container, true, bookingSerializer, doConfirm).execute(ClsCommon.METHOD.DeleteBlockedTicketBySeatNo, "SeatArray", "", "RoundSeatArry",
					bookingSerializer.deleteBlockSeatsReturn);
		else if (bookingSerializer.deleteBlockSeats.length() > 0)
			new DeleteBlockSeatsTask(context, progress_container, false, bookingSerializer, doConfirm).execute(ClsCommon.METHOD.DeleteBlockedTicketBySeatNo, "SeatArray", bookingSerializer.deleteBlockSeats,
					"RoundSeatArry", "");
		else {
			// Nothing to release, so the end step that onPostExecute normally runs is done here
			// directly.
			progress_container.setVisibility(View.GONE);
			BookingSerializer.Clear(context);

			if (doConfirm) {

				((Activity) context).finish();
				// Starts MainActivity with the task cleared (CLEAR_TASK only exists from Honeycomb
				// on), then starts SearchFleetWithMenu on top of it.
				Intent i = new Intent(context, MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // 3.0 required
				}
				((Activity) context).startActivityForResult(i, 0);

				Intent i1 = new Intent(context, SearchFleetWithMenu.class);
				((Activity) context).startActivityForResult(i1, 0);
			}

		}

	}

	/**
	 * execute takes a web method name followed by parameter name and value strings, and these are
	 * passed unchanged to ClsCommon.CallWebservice.
	 */
	public static class DeleteBlockSeatsTask extends AsyncTask<String, Void, String> {
		Context mcontext;
		View progress_container;
		/**
		 * When true, onPostExecute starts a second task with false for the departure seats, so at
		 * most two calls are chained.
		 */
		boolean isReturn;
		BookingSerializer bookingSerializer;
		String errorText = "";
		boolean doConfirm;

		public DeleteBlockSeatsTask(Context context, View progress_container, boolean isReturn, BookingSerializer bookingSerializer, boolean doConfirm) {
			this.doConfirm = doConfirm;
			this.mcontext = context;
			this.progress_container = progress_container;
			this.isReturn = isReturn;
			this.bookingSerializer = bookingSerializer;
		}

		@Override
		protected String doInBackground(String... method) {
			String strResponse = null;
			try {
				// The response is only logged, and doInBackground always returns "". So
				// onPostExecute proceeds the same way whether the call succeeded or threw.
				strResponse = ClsCommon.CallWebservice(method);
				Log.d("STR", "RESPONSE: " + strResponse);

			} catch (Exception e) {
				e.printStackTrace();

			}
			return "";
		}

		@Override
		protected void onPostExecute(String s) {
			try {
				// After the return leg, release the departure seats
				if (isReturn) {
					// Uses the static context rather than mcontext, and sends deleteBlockSeats
					// even when it is empty.
					new DeleteBlockSeatsTask(context, progress_container, false, bookingSerializer, doConfirm).execute(ClsCommon.METHOD.DeleteBlockedTicketBySeatNo, "SeatArray",
							bookingSerializer.deleteBlockSeats, "RoundSeatArry", "");
				} else {
					progress_container.setVisibility(View.GONE);
					// The saved booking is cleared only after the last call in the chain.
					Clear(context);

					if (doConfirm) {
						((Activity) context).finish();
						Intent i = new Intent(context, MainActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // 3.0 required
						}
						((Activity) context).startActivityForResult(i, 0);

						Intent i1 = new Intent(context, SearchFleetWithMenu.class);
						((Activity) context).startActivityForResult(i1, 0);
					}

				}
			} catch (Exception e) {
				// Any failure in the end step only hides the progress view. If it happens before
				// Clear, the saved booking remains.
				progress_container.setVisibility(View.GONE);
			}
		}
	}

}
