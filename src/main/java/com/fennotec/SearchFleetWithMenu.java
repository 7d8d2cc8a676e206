/*
 * Runs a trip search form shown inside a sliding side menu. onCreate builds the menu and form
 * views, wires every control, fills the station list and seat limit from the "settings"
 * preferences, and starts two background tasks that refresh both from web services. Station,
 * traveller and date choices come back through onActivityResult and a static date picker fragment,
 * which share the static calendars and text views declared here. Search checks the form with
 * ValidateControls, saves a BookingSerializer and opens SearchResultActivity. Deals fetches promo
 * codes and pages them in a dialog.
 */
package com.fennotec;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFleetWithMenu extends FragmentActivity {

	TextView txt_from, txt_to;
	
	RelativeLayout progress_container;
	ArrayList<String> fromArray,toArray;
	Typeface tf;
	CustomSpinner spinner_travellers;
	Button btn_search;
	/**
	 * Set from the city screen's result, swapped by img_swap and cleared by reset, but
	 * ValidateControls looks both up again from the displayed names before a search, so the names
	 * are what count.
	 */
	String from_station_id,to_station_id;
	ImageView btnSlide;
	TextView lbl_fleet_info,lbl_adults,lbl_infants;
	TextView lbl_travellers;
	ArrayList<String> travellersArray = new ArrayList<String>();
	ArrayList<String> travellersArrayReturn = new ArrayList<String>();
	ArrayAdapter<String> travellerAdapter,travellerAdapterReturn;
	SharedPreferences indexPrefs;
	/**
	 * Starts as an empty array, so GetStationIdFromName returns "" until stations are loaded from
	 * the cache or AutocompleteTask.
	 */
	JSONArray jStations = new JSONArray();
	View menu;
    View app;
    ImageView img_swap;

    TextView lbl_reset;

    TextView lbl_depart_on;
    /**
     * Static so the static SearchFleetDatePickerFragment can write the picked dates into them;
     * onCreate points them at the views of the newest form.
     */
    static TextView txt_depart_on;
    TextView lbl_return;
    static TextView txt_return;
    
	/**
	 * Counts finished startup tasks; the loading overlay is hidden only when it reaches exactly 2,
	 * one per task.
	 */
	int completedTasks=0;
	CustomSpinner spinner_travellers_return;
	
	
    Button btn_oneway,btn_roundtrip, btn_checkDeal;
    ImageView img_oneway,img_roundtrip;
    ImageButton img_booking_history;
    RelativeLayout rl_travellers,rl_oneway,rl_roundtrip,rl_depart,rl_return;
	
	/**
	 * Upper limit passed to the traveller screen as "Max"; it stays 0 until the cache or
	 * MaxSeatsTask supplies a value.
	 */
	int maxNo=0; 
	
	/**
	 * Static so the date picker fragment can read and change them; onCreate resets all three to
	 * the current moment each time the form is built.
	 */
	static Calendar current_date;
	static Calendar departure_date;
	static Calendar return_date;
	/**
	 * Set by the tapped date field just before the picker opens; it decides which calendar the
	 * picker shows and which one onDateSet updates.
	 */
	static boolean isDeparting=false;
	
	int adults = 0,infants=0;

	SlideMenuView scrollView;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// A window feature must be requested before any content is added, so this comes ahead of
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// ----------------------Slide Menu ----------------------//
		LayoutInflater inflater = LayoutInflater.from(this);
        scrollView = (SlideMenuView) inflater
                .inflate(R.layout.slide_menu_view, null);
        setContentView(scrollView);
		
        current_date = Calendar.getInstance();
        departure_date = Calendar.getInstance();
        return_date = Calendar.getInstance();
        
        menu = inflater.inflate(R.layout.activity_main_menu, null);
        app = inflater.inflate(R.layout.activity_search_fleet, null);
        
        ClickListenerForScrolling menuClickListener = new ClickListenerForScrolling(scrollView, menu);
        ClsCommon.SetupMenu(this, menu);
        
        // Add onclick listener to button
        btnSlide = (ImageView) app.findViewById(R.id.btn_menu);
        btnSlide.setOnClickListener(menuClickListener);

		// The menu must be at index 0: SizeCallbackForMenu.getViewSize narrows only index 0, and
		// scroll index 1 starts the screen on the form.
		final View[] children = new View[]{ menu, app };

        // Scroll to app (view[1]) when layout finished.
        int scrollToViewIdx = 1;
        scrollView.initViews(children, scrollToViewIdx, new SizeCallbackForMenu(btnSlide));
        // ----------------------Slide Menu End ----------------------//
		
		
		SetControlReference();

		

		// Holds "Stations" (the station JSON array as text) and "MaxNo", written by
		// AutocompleteTask and MaxSeatsTask and read below as a cache for the next start.
		indexPrefs = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		// SetControlReference, called above, has already bound every view this code uses and put a
		// listener on this row; this call replaces that listener, so the row opens the traveller
		// screen with the current counts.
		rl_travellers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent i = new Intent(getApplicationContext(), SelectTravellersActivity.class);
				
				i.putExtra("Max", maxNo);
				i.putExtra("Adults", adults);
				i.putExtra("Infants", infants);
				startActivityForResult(i, ClsCommon.TRAVELLERS);
			}
		});
		
		// Both fields start on today's date, taken from the calendars just created.
		txt_depart_on.setText(DateFormat.format("EEE, d MMM", departure_date.getTime()));
		txt_return.setText(DateFormat.format("EEE, d MMM", return_date.getTime()));
		
		lbl_reset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				 //clear all data that is added
				 
				txt_from.setText("");
				txt_to.setText("");
				lbl_adults.setText("");
				lbl_infants.setText("");
				txt_depart_on.setText("");
				txt_depart_on.setVisibility(View.INVISIBLE);
				txt_return.setText("");
				// Also hides the return fields, so the form falls back to one way. The calendars
				// keep their last dates; the texts are cleared and the dates count as unpicked.
				btn_oneway.performClick();
				 
				infants = 0;
				adults = 0;
				to_station_id = "";
				from_station_id = "";
				
			}
		});
		
		btn_oneway.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// One way hides both return views; ValidateControls and the search use the return
				// views' visibility to tell one way from round trip.
				btn_oneway.setBackgroundColor(Color.parseColor("#d6f1ff"));
				img_oneway.setVisibility(View.VISIBLE);
				img_roundtrip.setVisibility(View.INVISIBLE);
						
				btn_roundtrip.setBackgroundColor(Color.TRANSPARENT);
				lbl_return.setVisibility(View.INVISIBLE);
				txt_return.setVisibility(View.INVISIBLE);
			}
		});
		btn_roundtrip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				btn_roundtrip.setBackgroundColor(Color.parseColor("#d6f1ff"));
				img_oneway.setVisibility(View.INVISIBLE);
				img_roundtrip.setVisibility(View.VISIBLE);
				
				btn_oneway.setBackgroundColor(Color.TRANSPARENT);		
				// Only the label is shown; txt_return stays hidden until a return date is picked,
				// and ValidateControls rejects the search until then.
				lbl_return.setVisibility(View.VISIBLE);
				 
			}
		});
		btn_checkDeal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The task shows the loading overlay while it fetches the current promo codes.
				new PromoCodeTask().execute();
			}
		});
		
		txt_depart_on.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The static fields are set before show so the fragment's onCreateDialog and
				// onDateSet can read them.
				isDeparting = true;
				DialogFragment newFragment = new SearchFleetDatePickerFragment();
				SearchFleetDatePickerFragment.txt_date = txt_depart_on;
				SearchFleetDatePickerFragment.context = getApplicationContext();
				newFragment.show(getSupportFragmentManager(), "datePicker");
				HideKeyboard();
			}
		});
		
		txt_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				isDeparting = false;
				DialogFragment newFragment = new SearchFleetDatePickerFragment();
				SearchFleetDatePickerFragment.txt_date = txt_return;
				SearchFleetDatePickerFragment.context = getApplicationContext();
				newFragment.show(getSupportFragmentManager(), "datePicker");
				HideKeyboard();
			}
		});
		
		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// On failure ValidateControls has already shown the alert, so nothing else
				// happens.
				if(ValidateControls())
				{
					// Clears any saved booking first, so values from an earlier search cannot
					// carry over into this one.
					BookingSerializer.Clear(getApplicationContext());
					BookingSerializer bookingSerializer = new BookingSerializer(getApplicationContext());
					bookingSerializer.fromStationId = from_station_id;
					bookingSerializer.toStationId = to_station_id;
					bookingSerializer.travelers = adults;
					bookingSerializer.infants = infants;
					bookingSerializer.fromStationName = txt_from.getText().toString();
					bookingSerializer.toStationName = txt_to.getText().toString();
					bookingSerializer.dtDepartureDate = departure_date;
					bookingSerializer.dtCurrentDate = current_date;
					bookingSerializer.isReturning = false;
					
					// A visible return date is what makes this a round trip; for one way,
					// dtReturnDate is left unset.
					if(txt_return.getVisibility() == View.VISIBLE){
						bookingSerializer.isReturnSearch = true;
						bookingSerializer.dtReturnDate = return_date;
					}else{
						bookingSerializer.isReturnSearch = false;
					}
					
					bookingSerializer.Serialize();
					Intent i = new Intent(getApplicationContext(), SearchResultActivity.class);
					startActivity(i);
				}
			}
		});

		txt_from.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getApplicationContext(), SelectCityActivity.class);
				i.putExtra("Stations", jStations.toString());
				// Sends the other end's station id, so the city screen knows the station already
				// chosen on the opposite side.
				i.putExtra("StationId", to_station_id);
				startActivityForResult(i, ClsCommon.FROM_CITY_REQUEST);
			}
		});
		
		txt_to.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				Intent i = new Intent(getApplicationContext(), SelectCityActivity.class);
				i.putExtra("Stations", jStations.toString());
				i.putExtra("StationId", from_station_id);
				startActivityForResult(i, ClsCommon.TO_CITY_REQUEST);				
			}
		});
		
		// The cache is used only when both keys hold data; otherwise the overlay stays up until
		// both tasks finish.
		if (indexPrefs.getInt("MaxNo", 0) > 0 && indexPrefs.getString("Stations", "").length() > 0) 
		{
			maxNo = indexPrefs.getInt("MaxNo", 0);
			
			// Builds the choices "1" to maxNo; for example, maxNo 4 gives "1", "2", "3", "4".
			for (int i =1; i <= maxNo; i++) 
			{
				travellersArray.add("" + i);
			}
			
			try 
			{
				jStations = new JSONArray(indexPrefs.getString("Stations", ""));

				fromArray = new ArrayList<String>();
				toArray = new ArrayList<String>();

				for (int i=0;i<jStations.length();i++) 
				{
					fromArray.add(ClsCommon.getStringFromJSON(jStations.getJSONObject(i),"StationName"));
					toArray.add(ClsCommon.getStringFromJSON(jStations.getJSONObject(i),"StationName"));
					
				}
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}			
		} 
		else 
		{
			progress_container.setVisibility(View.VISIBLE);
		}

		// Both tasks run even when the cache was used, so the cached values get refreshed; when
		// offline neither runs and only the message is shown.
		if (ClsCommon.isInternetAvailable(SearchFleetWithMenu.this)) 
		{
			new AutocompleteTask(getApplicationContext())
					.execute(ClsCommon.METHOD.GetStationDetails);
			new MaxSeatsTask(getApplicationContext()).execute(ClsCommon.METHOD.TicketLimitMaxno);
		} 
		else 
		{
			ClsCommon.showMessageForValiDation(SearchFleetWithMenu.this,
					ClsCommon.MSG_INTERNET_OFFLINE, "", true);
		}		
	}

    //--------------------------------promocode dialog----------------------------------
    protected void showDialogPromocode(final ArrayList<ModelPromocode> arrModel) {

        final Dialog promoDialog = new Dialog(this);
        final Window window = promoDialog.getWindow();
        // Like the activity's title, the dialog's title must be removed before setContentView
        // below.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        // set promo code dialog layout
        promoDialog.setContentView(R.layout.dialog_promocode);
        final ViewPager viewpager = (ViewPager) promoDialog.findViewById(R.id.promocode_viewpager);
        ImageView imgClose = (ImageView) promoDialog
                .findViewById(R.id.promocode_imgClose);

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promoDialog.dismiss();
            }
        });

        AdapterPromocode adapterPromocode=new AdapterPromocode(this,arrModel);
        viewpager.setAdapter(adapterPromocode);

        final LinearLayout dots = (LinearLayout) promoDialog.findViewById(R.id.promocode_dots);
        // Draws the dots once for the first page; afterwards only scroll state changes redraw
        // them.
        updateIndicator(viewpager.getCurrentItem(), dots, arrModel.size());

        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // Scroll state changes fire several times per swipe, the last when the pager comes
                // to rest, so the dots end on the settled page; for example, swiping to the second
                // of three codes gives index 1 of 3.
                SearchFleetWithMenu.this.updateIndicator(viewpager.getCurrentItem(), dots, arrModel.size());
            }
        });

        promoDialog.show();
    }

    public void updateIndicator(int currentPage,LinearLayout dots,int totalPage){
        // The old dots are removed first; otherwise each redraw would add a new row next to the
        // previous one.
        dots.removeAllViews();
        PageIndicater.createDotScrollBar(SearchFleetWithMenu.this, dots, currentPage, totalPage);
    }

    //------------------------------promocode Task-------------------------------//
    private class PromoCodeTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progress_container.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(Void... params)
        {
            String response=null;
            try
            {
                // Sends the app's source id as "strsourceid".
                response=ClsCommon.CallWebservice("GetPromotionalCode", "strsourceid", ClsCommon.sourceID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            progress_container.setVisibility(View.GONE);
            try
            {
                // A null response from a failed call throws here, and the failure is shown.
                JSONObject jsonResponse=new JSONObject(result);
                // If the status is not a success, the overlay is just hidden and nothing is shown.
                if(ClsCommon.getStringFromJSON(jsonResponse, ClsCommon.STATUS).equalsIgnoreCase(ClsCommon.SUCCESS))
                {
                    JSONArray promoArray=jsonResponse.getJSONArray("PromotionalCodeDetailsResult");
                    final ArrayList<ModelPromocode> arrModel=new ArrayList<ModelPromocode>();
                    for (int i = 0; i < promoArray.length(); i++) {
                        JSONObject object=promoArray.getJSONObject(i);
                        ModelPromocode model=new ModelPromocode();
                        model.WebsitePromoTitle=object.getString("WebsitePromoTitle");
                        model.ValidFrom=object.getString("ValidFrom");
                        model.ValidTill=object.getString("ValidTill");
                        model.PromoCode=object.getString("PromoCode");
                        model.CampaignName=object.getString("CampaignName");
                        model.ExpiredInDays=object.getString("ExpiredInDays");
                        arrModel.add(model);
                    }

                    // A successful reply with an empty list gets an alert instead of an empty
                    // pager.
                    if(arrModel.size()>0){
                        showDialogPromocode(arrModel);
                    }else{
                        ClsCommon.Alert(getString(R.string.promo_noRecord),SearchFleetWithMenu.this);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                ClsCommon.showMessageForValiDation(SearchFleetWithMenu.this, ClsCommon.MSG_INTERNET_OFFLINE, "", false);
            }
        }
    }

	private void HideKeyboard() {

		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// With no focused view there is no window token to pass, so the keyboard is left as it is.
		if (getCurrentFocus() != null) {
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private boolean ValidateControls() {

		boolean isValid = true;

		// Ids are looked up again from the displayed names, so typed, swapped or reset names
		// always match the ids that are sent.
		from_station_id = GetStationIdFromName(txt_from.getText().toString());

		// The checks run in order and stop at the first failure, so only one alert is shown; for
		// example, a valid origin with no destination alerts about the destination and never
		// reaches the traveller check.
		if (from_station_id.length() == 0) {
			ClsCommon.Alert(getString(R.string.error_select_from_station),
					SearchFleetWithMenu.this);
			isValid = false;
		} else {

			to_station_id = GetStationIdFromName(txt_to.getText().toString());

			if (to_station_id.length() == 0) {
				ClsCommon.Alert(getString(R.string.error_select_to_station),
						SearchFleetWithMenu.this);
				isValid = false;
				
			} else if (txt_depart_on.getVisibility() == View.INVISIBLE) {
				// A departure field that is hidden means no date has been picked, for example
				// after reset.
				ClsCommon.Alert(getString(R.string.error_departure_date), SearchFleetWithMenu.this);
				isValid = false;
			}
			else if(lbl_return.getVisibility() == View.VISIBLE && txt_return.getVisibility() == View.INVISIBLE)
			{
				// In round trip mode (label shown) a hidden return date means it has not been
				// picked yet.
				ClsCommon.Alert(getString(R.string.error_return_date), SearchFleetWithMenu.this);
				isValid = false;
			}
			else if (adults == 0) {
			
				ClsCommon.Alert(getString(R.string.error_select_traveller),
						SearchFleetWithMenu.this);
				isValid = false;
			}
		}

		return isValid;
	}

	class AutocompleteTask extends AsyncTask<String, Void, String> {

		Context mcontext;

		public AutocompleteTask(Context context) {
			this.mcontext = context;
		}

		@Override
		protected String doInBackground(String... method) {

			try {
				// The method name comes from execute, here GetStationDetails.
				String str = ClsCommon.CallWebservice(method[0]);

				Log.d("STR", "RESPONSE: " + str);

				JSONObject jsonResponse = new JSONObject(str);

				if (ClsCommon.getStringFromJSON(jsonResponse, ClsCommon.STATUS).equalsIgnoreCase(ClsCommon.SUCCESS)) {

					// Replaces the shared station array and stores it as text so the next start
					// can use it without waiting.
					jStations = jsonResponse.getJSONArray(ClsCommon.RESULT.StationMasterResult);

					SharedPreferences.Editor editor = indexPrefs.edit();
					editor.putString("Stations", jStations.toString());
					editor.commit();
				}

			} catch (Exception e) {
				e.printStackTrace();

				ClsCommon.showMessageForValiDation(SearchFleetWithMenu.this,
						e.getMessage(), "", false);
			}

			// The result is not used; the outcome is handed to onPostExecute through jStations.
			return "";
		}

		@Override
		protected void onPostExecute(String s) {

			try {
				// onPostExecute runs on the UI thread after doInBackground, so it sees the
				// jStations value set there; on a failed fetch the previous array is kept.
				if (jStations != null) {
					fromArray = new ArrayList<String>();
					toArray = new ArrayList<String>();

					for (int i = 0; i < jStations.length(); i++) {
						Log.d("STATION",ClsCommon.getStringFromJSON(jStations.getJSONObject(i),"StationName"));
						fromArray.add(ClsCommon.getStringFromJSON(jStations.getJSONObject(i),"StationName"));
						toArray.add(ClsCommon.getStringFromJSON(jStations.getJSONObject(i),"StationName"));
					}
					
					completedTasks++;
					
					if(completedTasks == 2)
					{
						progress_container.setVisibility(View.GONE);
					}
				}

			} catch (Exception e) {
				// The counter also goes up on failure so the overlay can still be hidden once the
				// other task finishes.
				completedTasks++;
				e.printStackTrace();
				ClsCommon.showMessageForValiDation(SearchFleetWithMenu.this,e.getMessage(), "", false);
			}
		}
	}

	private String GetStationIdFromName(String stationName) {

		String stationId = "";

		// Names are compared without regard to case and the first match wins; a name that is not
		// found, or an empty list, gives "".
		for (int i = 0; i < jStations.length(); i++) {

			try {
				if (stationName.equalsIgnoreCase(ClsCommon.getStringFromJSON(jStations.getJSONObject(i),"StationName"))) {
					stationId = ClsCommon.getStringFromJSON(jStations.getJSONObject(i),"ID");
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return stationId;
	}

	private void SetControlReference() {

		// Views found with app.findViewById come straight from the inflated form; the ones found
		// with the activity's findViewById resolve only because initViews has already placed the
		// form inside scrollView.
		progress_container = (RelativeLayout) app.findViewById(R.id.progress_container);

		tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");

		TextView tvTitle = (TextView) findViewById(R.id.lbl_title);
		tvTitle.setTypeface(tf);
		
		btn_search = (Button) app.findViewById(R.id.btn_search);
		btn_search.setTypeface(tf);
		
		btn_oneway = (Button) app.findViewById(R.id.btn_oneway);
		btn_oneway.setTypeface(tf);
		
		btn_roundtrip = (Button) app.findViewById(R.id.btn_roundtrip);
		btn_roundtrip.setTypeface(tf);
		btn_checkDeal = (Button) app.findViewById(R.id.btn_checkDeal);

		img_oneway = (ImageView) app.findViewById(R.id.img_oneway);
		img_roundtrip = (ImageView) app.findViewById(R.id.img_roundtrip);
		
		txt_from = (TextView) app.findViewById(R.id.txt_from);
		txt_from.setTypeface(tf);
		txt_from.setHintTextColor(Color.BLACK);

		txt_to = (TextView) app.findViewById(R.id.txt_to);
		txt_to.setTypeface(tf);
		txt_to.setHintTextColor(Color.BLACK);

		img_swap = (ImageView) findViewById(R.id.img_swap);

		lbl_depart_on = (TextView) findViewById(R.id.lbl_depart_on);
		lbl_depart_on.setTypeface(tf);
		
		txt_depart_on = (TextView) findViewById(R.id.lbl_depart_date);
		txt_depart_on.setTypeface(tf);
		
		lbl_return = (TextView) findViewById(R.id.lbl_return);
		lbl_return.setTypeface(tf);

		txt_return = (TextView) findViewById(R.id.lbl_return_date);
		txt_return.setTypeface(tf);

		lbl_travellers = (TextView) findViewById(R.id.lbl_travellers);
		lbl_travellers.setTypeface(tf);
		
		lbl_fleet_info = (TextView) findViewById(R.id.lbl_fleet_info);
		lbl_fleet_info.setTypeface(tf);

		lbl_adults = (TextView) findViewById(R.id.lbl_adults);
		lbl_adults.setTypeface(tf);
		
		lbl_infants = (TextView) findViewById(R.id.lbl_infants);
		lbl_infants.setTypeface(tf);
		
		lbl_reset = (TextView) findViewById(R.id.lbl_reset);
		lbl_reset.setTypeface(tf);
		
		rl_travellers = (RelativeLayout) findViewById(R.id.rl_travellers);
		rl_depart = (RelativeLayout) findViewById(R.id.rl_depart);
		rl_return = (RelativeLayout) findViewById(R.id.rl_return);

		
		View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View view, boolean hasFocus) {
	            if (hasFocus) {

	                // The cast requires both station fields to be AutoCompleteTextView in the
	                // layout.
	                AutoCompleteTextView txt = (AutoCompleteTextView) view;
	                
	                // Moves the cursor to the end of the existing text when the field gains focus.
	                txt.setSelection(txt.getText().length());
	            }
	        }
	    };

	    txt_from.setOnFocusChangeListener(focusChangeListener);
	    txt_to.setOnFocusChangeListener(focusChangeListener);
		
		img_swap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Swaps both the names and the ids, so the two ends stay paired.
				String tmp_from = txt_from.getText().toString();

				txt_from.setText(txt_to.getText().toString());
				txt_to.setText(tmp_from);

				String tmp = from_station_id;
				from_station_id = to_station_id;
				to_station_id = tmp;
				
				HideKeyboard();
			}
		});
		
		// This listener is replaced in onCreate by the one that opens the traveller screen.
		rl_travellers.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				spinner_travellers.performClick(); 
			}
		});
		
		rl_depart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				txt_depart_on.performClick(); 
			}
		});
		
		rl_return.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// In one way mode the return row opens the departure picker instead; performClick
				// runs the text's listener even while that text is hidden.
				if(lbl_return.getVisibility()==View.VISIBLE)
				{
					txt_return.performClick();
				}
				else
				{
					txt_depart_on.performClick();
				}
			}
		});
			
	}
	
	class MaxSeatsTask extends AsyncTask<String, Void, String> {

		Context mcontext;

		public MaxSeatsTask(Context context) {
			this.mcontext = context;
		}

		@Override
		protected String doInBackground(String... method) {

			try {
				String str = ClsCommon.CallWebservice(method[0]);

				Log.d("STR", "RESPONSE: " + str);

				JSONObject jsonResponse = new JSONObject(str);

				if (ClsCommon.getStringFromJSON(jsonResponse,ClsCommon.STATUS).equalsIgnoreCase(ClsCommon.SUCCESS)) {

					// Stored so the next start can fill the traveller choices from the cache.
					maxNo = ClsCommon.getIntFromJSON(jsonResponse,ClsCommon.RESULT.TicketLimitMaxnoResult);

					SharedPreferences.Editor editor = indexPrefs.edit();
					editor.putInt("MaxNo", maxNo);
					editor.commit();
				}

			} catch (Exception e) {
				e.printStackTrace();

				ClsCommon.showMessageForValiDation(SearchFleetWithMenu.this,e.getMessage(), "", false);
			}

			return "";
		}

		@Override
		protected void onPostExecute(String s) {

			try {
				// Appends the choices "1" to maxNo to the traveller list.
				if (maxNo > 0) {					
					for (int i =1; i <= maxNo; i++) {
						travellersArray.add("" + i);
					}
				}

				completedTasks++;
				
				if(completedTasks == 2)
				{
					progress_container.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				
				completedTasks++;
				e.printStackTrace();
				ClsCommon.showMessageForValiDation(SearchFleetWithMenu.this,e.getMessage(), "", false);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.d("CREATE", "CREATE RESULT");
		
		// A cancelled screen or one without a result Intent leaves every field as it was.
		if (data != null && resultCode == RESULT_OK) {

			if (requestCode == ClsCommon.FROM_CITY_REQUEST) {
				txt_from.setText(data.getStringExtra("Station"));
				from_station_id = data.getStringExtra("ID");
				
			} else if (requestCode == ClsCommon.TO_CITY_REQUEST) {
				txt_to.setText(data.getStringExtra("Station"));
				to_station_id = data.getStringExtra("ID");
			}
			
			else if(requestCode == ClsCommon.TRAVELLERS)
			{
				// A missing extra counts as 0, which clears the label; the search is then blocked
				// until adults is above 0.
				adults = data.getIntExtra("Adults", 0);
				
				if(adults > 0)
				{
					if(adults == 1)
					{
						// Singular only for exactly 1: 1 gives "1 Adult", 3 gives "3 Adults".
						lbl_adults.setText(adults + " Adult");
					}
					else
					{
						lbl_adults.setText(adults + " Adults");
					}
				}
				else
				{
					lbl_adults.setText("");
				}
				
				infants = data.getIntExtra("Infants", 0);
				
				if(infants > 0)
				{
					if(infants == 1)
					{
						lbl_infants.setText(infants + " Infant");
					}
					else
					{
						lbl_infants.setText(infants + " Infants");
					}
				}
				else
				{
					lbl_infants.setText("");
				}
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {

			// Styles the view that shows the selected item: 18 sp text, the form's typeface,
			// black, and a 10 px left padding.
			if (parent != null && parent.getChildAt(0) != null) {

				((TextView) (parent.getChildAt(0))).setTextSize(18);

				((TextView) (parent.getChildAt(0))).setTypeface(tf);

				((TextView) (parent.getChildAt(0))).setTextColor(Color.BLACK);

				((TextView) (parent.getChildAt(0))).setPadding(10, 0, 0, 0);

				parent.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	static class SizeCallbackForMenu implements SlideMenuView.SizeCallback {
        int btnWidth;
        View btnSlide;
        public SizeCallbackForMenu(View btnSlide) {
            super();
            this.btnSlide = btnSlide;
        }

        @Override
        public void onGlobalLayout() {
            // Keeps 50 px more than the button's width so that strip of the form stays visible
            // while the menu is open.
            btnWidth = btnSlide.getMeasuredWidth() + 50;
            System.out.println("btnWidth=" + btnWidth);
        }

        @Override
        public void getViewSize(int idx, int w, int h, int[] dims) {
            dims[0] = w;
            dims[1] = h;
            final int menuIdx = 0;
            if (idx == menuIdx) {
                // Only the menu is narrowed; for example, w 720 and a 80 px button give btnWidth
                // 130 and a 590 px menu. If this runs before onGlobalLayout, btnWidth is still 0
                // and the menu takes the full width w.
                dims[0] = w - btnWidth;
            }
        }
    }

	static class ClickListenerForScrolling implements View.OnClickListener {
        HorizontalScrollView scrollView;
        View menu;
        /**
         * Menu must NOT be out/shown to start with.
         */
        boolean menuOut = false;

        public ClickListenerForScrolling(HorizontalScrollView scrollView,
                                         View menu) {
            super();
            this.scrollView = scrollView;
            this.menu = menu;
        }


        @Override
        public void onClick(View v) {
            String msg = "Slide " + new Date();
            System.out.println(msg);

           // Measured each time, so it follows the menu's current size; HorizontalScrollView stops
           // the scroll at the end of its range if this value goes past it.
           int menuWidth = menu.getMeasuredWidth()+50;
            Log.d("Width","MenuWidth "+menuWidth);
            menu.setVisibility(View.VISIBLE);
            // menuOut records only what this listener last did, so each tap alternates between
            // showing the menu (scroll to 0) and hiding it.
            if (!menuOut) {
                // Scroll to 0 to reveal menu
                int left = 0;
                scrollView.smoothScrollTo(left, 0);
            } else {
                // Scroll to menuWidth so menu isn't on screen.
                int left = menuWidth;
                scrollView.smoothScrollTo(left, 0);
            }
            menuOut = !menuOut;
        }
    }

	public static class SearchFleetDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		/**
		 * Set by the activity just before show; static so the fragment can use them without
		 * constructor arguments.
		 */
		public static TextView txt_date;
		public static Context context;

		@SuppressLint({ "InlinedApi", "NewApi" })
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			DatePickerDialog dialog;
			// Create a new instance of DatePickerDialog and return it
			Calendar c;
			
			// The picker opens on the date already held by the calendar it will change.
			if(isDeparting)
			{
				c = departure_date;
			}
			else
			{
				c = return_date;
			}
			
			// The Holo light theme exists only from Honeycomb on; older devices get the default
			// dialog.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dialog = new DatePickerDialog(getActivity(),android.R.style.Theme_Holo_Light_Dialog_NoActionBar, this, c.get(Calendar.YEAR),c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			} else {
				dialog = new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR),c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Past dates are blocked only from API 11 up; older devices can pick any date. The
				// minimum is the start of today: the picker's calendar holds the day it opens on at
				// midnight and throws when the minimum is later than that.
				dialog.getDatePicker().setMinDate(new GregorianCalendar(current_date.get(Calendar.YEAR), current_date.get(Calendar.MONTH), current_date.get(Calendar.DAY_OF_MONTH)).getTimeInMillis());
			}

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			if(isDeparting)
			{
				dialog.setTitle("Select Departure Date");
			}
			else
			{
				dialog.setTitle("Select Return Date");
			}
			return dialog;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {

			Calendar c;
			// The form may have been recreated since the picker opened (a rotation): write to its views.
			txt_date = isDeparting ? txt_depart_on : txt_return;
			
			if(isDeparting)
			{
				// Calendar.set(year, month, day) leaves the time of day unchanged, so the before
				// checks compare full timestamps, time included.
				departure_date.set(year, month, day);
				c = departure_date;
				
				// Keeps the return date from being earlier than departure; for example, return on
				// the 10th and departure moved to the 12th pushes the return date to the 12th.
				if(return_date.before(departure_date))
				{
					// A clone, not the same object, so a later set on one calendar does not also
					// change the other.
					return_date = (Calendar) departure_date.clone();
					
					txt_return.setText(DateFormat.format("EEE, d MMM", c.getTime()));
				}
			}
			else
			{
				
				return_date.set(year, month, day);
				c = return_date;
				
				// Pulls the departure date back instead; for example, departure on the 15th and
				// return picked for the 13th moves departure to the 13th.
				if(return_date.before(departure_date))
				{
					Log.d("BEFORE", "BEFORE R");
					
					departure_date = (Calendar) return_date.clone();
					
					txt_depart_on.setText(DateFormat.format("EEE, d MMM", c.getTime()));
				}
			}
			
			// Showing the field marks the date as picked, which is what ValidateControls and the
			// search check for.
			txt_date.setText(DateFormat.format("EEE, d MMM", c.getTime()));
			txt_date.setVisibility(View.VISIBLE);
		}
	}

}
