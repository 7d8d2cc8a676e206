package com.fennotec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCityActivity extends Activity {
	// Local variables
	Typeface tf;
	TextView lbl_title;
	EditText txt_station;
	ListView station_list;
	StationAdapter adapter;
	JSONArray jAllStations;
	JSONArray jStations;
	String stationId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_city);

		SetControlReference();

		// This extra is optional. When it is set, the entry whose ID matches it is hidden from the
		// list.
		stationId = getIntent().getStringExtra("StationId");
		// Back Button
		findViewById(R.id.btn_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						finish();
					}

				});

		try {
			jAllStations = new JSONArray(getIntent().getStringExtra("Stations"));
			// The full list stays in jAllStations, while jStations is the filtered view rebuilt on
			// every edit.
			jStations = new JSONArray(getIntent().getStringExtra("Stations"));
			adapter = new StationAdapter(getApplicationContext(), 0);
			// Setup adapter
			station_list.setAdapter(adapter);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		station_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				Log.d("LIST", "ITEM CLICKED " + position);

				Intent returnIntent = new Intent();
				returnIntent.putExtra("Station",
						((TextView) view.findViewById(R.id.lbl_station))
								.getText().toString());
				// Returns the ID held in the row tag set in getView.
				returnIntent.putExtra("ID", view.findViewById(R.id.lbl_station)
						.getTag().toString());
				setResult(RESULT_OK, returnIntent);
				finish();

			}
		});

		txt_station.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// This is the same case-insensitive, English-lowercased substring filter. Empty
				// text brings back every station.
				jStations = new JSONArray();
				for (int i = 0; i < jAllStations.length(); i++) {
					try {
						if (ClsCommon
								.getStringFromJSON(
										jAllStations.getJSONObject(i),
										"StationName")
								.toLowerCase(Locale.ENGLISH)
								.contains(
										txt_station.getText().toString()
												.toLowerCase(Locale.ENGLISH))) {
							jStations
									.put(jAllStations.getJSONObject(i));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Required because the adapter reads jStations directly rather than its own list.
				adapter.notifyDataSetChanged();
			}
		});

	}

	private void SetControlReference() {
		tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
		lbl_title = (TextView) findViewById(R.id.lbl_title);
		lbl_title.setTypeface(tf);
		txt_station = (EditText) findViewById(R.id.txt_station);
		txt_station.setTypeface(tf);
		station_list = (ListView) findViewById(R.id.station_list);
	}

	class StationAdapter extends ArrayAdapter<String> {

		public StationAdapter(Context c, int res) {
			super(c, res);
		}

		@Override
		public int getCount() {
			// With stationId in the list, one row fewer is reported, matching the one entry
			// GetStationJSON steps over. For example, 3 stations give 2 rows.
			if (jStations == null)
				return 0;
			for (int i = 0; stationId != null && i < jStations.length(); i++)
				if (stationId.equals("" + ClsCommon.getIntFromJSON(jStations.optJSONObject(i), "ID")))
					return jStations.length() - 1;
			return jStations.length();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.city_row, null);
			}

			JSONObject jStation = GetStationJSON(position);
			Log.d("POS", "POSITION " + position + " " + ClsCommon.getStringFromJSON(jStation, "StationName"));
			if (jStation != null) {
				TextView lbl_station = (TextView) v
						.findViewById(R.id.lbl_station);

				lbl_station.setText(ClsCommon.getStringFromJSON(jStation,
						"StationName"));
				lbl_station.setTag(ClsCommon
						.getStringFromJSON(jStation, "ID"));
				lbl_station.setTypeface(tf);
			}

			return v;
		}

		// Shifts positions past the entry whose ID matches stationId, so that entry is hidden
		private JSONObject GetStationJSON(int position) {
			JSONObject jData = null;
			try {
				if (stationId != null) {
					boolean doSkip = false;
					// Only entries at or before position are compared, because only a hidden entry
					// there shifts this row. Example with IDs 5, 7, 9 and stationId "7": position
					// 0 reads index 0, and position 1 finds 7 at index 1 and reads index 2.
					for (int i = 0; i < jStations.length(); i++) {
						if (i <= position) {
							// The comparison uses the decimal string of getIntFromJSON, so
							// stationId "7" matches an integer ID 7.
							if (stationId
									.equals(""
											+ ClsCommon
													.getIntFromJSON(
															jStations
																	.getJSONObject(i),
															"ID")) == true) {
								doSkip = true;
								break;
							}
						}
					}
					if (doSkip == true) {
						jData = jStations.getJSONObject(position + 1);
					} else {
						jData = jStations.getJSONObject(position);
					}
				} else {
					jData = jStations.getJSONObject(position);
				}
			} catch (JSONException e) {
				// On failure null is returned, and getView then leaves the row as it was.
				e.printStackTrace();
			}
			return jData;
		}
	}

}
