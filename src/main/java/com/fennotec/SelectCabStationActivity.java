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

public class SelectCabStationActivity extends Activity 
{
	//Local variables
	Typeface tf;
	TextView lbl_title;
	EditText txt_station;
	ListView station_list;
	StationAdapter adapter;
	JSONArray jAllStations;
	JSONArray jStations;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_cab_station);

        SetControlReference(); 
        
        //Back Button
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
        	
        });
		
		try {
			// jAllStations keeps the full list for filtering. jStations is the displayed subset
			// and is replaced on every edit, so both are parsed separately from the same extra.
			jAllStations = new JSONArray(getIntent().getStringExtra("Stations"));
			jStations = new JSONArray(getIntent().getStringExtra("Stations"));
			// The adapter's own list stays empty. getCount and getView read jStations, so rows
			// change only through notifyDataSetChanged.
			adapter = new StationAdapter(getApplicationContext(), 0);
			//Setup adapter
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
			 returnIntent.putExtra("Station",((TextView)view.findViewById(R.id.lbl_station)).getText().toString());
			 // The ID is the tag set in getView, which is the string form of the entry's "ID".
			 returnIntent.putExtra("ID",view.findViewById(R.id.lbl_station).getTag().toString());
			 setResult(RESULT_OK,returnIntent);
			 finish();

   		 }
   	 });
			
		txt_station.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// This is a case-insensitive substring match with English lowercasing, so results
				// don't depend on the device locale. Empty text matches every station, and "gat"
				// matches "North Gate".
				jStations = new JSONArray();
				for(int i=0; i < jAllStations.length(); i++){
					try {
						if(ClsCommon.getStringFromJSON(jAllStations.getJSONObject(i), "StationName").toLowerCase(Locale.ENGLISH).contains(txt_station.getText().toString().toLowerCase(Locale.ENGLISH))){
							jStations.put(jAllStations.getJSONObject(i));
						}
					} catch (JSONException e) {
						// An entry that can't be read as an object is left out of the filtered
						// list.
						e.printStackTrace();
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
    
    }
	
	private void SetControlReference()
	{
		tf = Typeface.createFromAsset(getAssets(),"fonts/KABELM.TTF");
		lbl_title = (TextView)findViewById(R.id.lbl_title);
		lbl_title.setTypeface(tf);
		txt_station = (EditText)findViewById(R.id.txt_station);
		txt_station.setTypeface(tf);
		station_list = (ListView)findViewById(R.id.station_list);
	}
	
	/**
	 * ArrayAdapter serves only as the base class; the rows come from jStations.
	 */
	class StationAdapter extends ArrayAdapter<String> {

		public StationAdapter(Context c, int res) {
			super(c,res);
		}
		
		@Override
		public int getCount() {
			// Zero rows when jStations was never assigned.
			return (jStations != null)? jStations.length(): 0; 
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			
			// Recycled rows are reused, and their text, tag and typeface are overwritten below.
			if (v == null) {
				LayoutInflater vi =
						(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.city_row, null);
			}
			
			try {
				JSONObject jStation = jStations.getJSONObject(position);
				
				if (jStation != null) 
				{
					TextView lbl_station = (TextView) v.findViewById(R.id.lbl_station);
					
					lbl_station.setText(ClsCommon.getStringFromJSON(jStation, "StationName"));
					lbl_station.setTag(ClsCommon.getStringFromJSON(jStation, "ID"));
					lbl_station.setTypeface(tf);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return v;
		}
	}

}
