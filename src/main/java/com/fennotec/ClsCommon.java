/*
 * Shared static helpers and app-wide state for a bus booking Android app: a ksoap2 wrapper that
 * calls the SOAP service, JSON sorting and safe field lookups, connectivity checks, alert dialogs,
 * and wiring for the side navigation menu. Service calls pass one of the METHOD names as the first
 * argument to CallWebservice, and callers read the reply with the RESULT keys. Login state lives
 * in the static fields isLoggedin and userJSON. SetupMenu reads them to choose its labels and gate
 * settings, and its logout handler clears them together with the "user" SharedPreferences. The
 * network methods block, so callers must run them off the UI thread.
 */
package com.fennotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ClsCommon {
	
	/**
	 * WebService connection Properties
	 */
	public  static final String NAMESPACE = "http://tempuri.org/";
	public  static final String SOAP_ACTION_PRE = "http://tempuri.org/IMobileAppExternal/";
	/**
	 * The endpoint can be overridden with the fennotec.service.url JVM system property and is read
	 * once, when the class is initialised. CallWebservice also uses it as the transport address.
	 */
	public  static final String URL = System.getProperty("fennotec.service.url", "http://203.0.113.10:8082/MobileAppExternal.svc?wsdl");
	public  static final String sourceID = "4";
	public  static final String PAYMENT_URL = "http://payment.booking.example/ebs_mpay.aspx";
	public  static final String PAYMENT_RESPONSE_PAGE = "http://payment.booking.example/response.aspx?DR={DR}";
	public static final String PAYMENT_RESPONSE_PAGE_DEMO = "http://demo.booking.example/Response.aspx?DR={DR}";
	public  static final String PAYMENT_RESPONSE_PAGE2 = "Response2.aspx";
	 
	/**
	 * Log tag constant. The methods below log under their own literal tags instead.
	 */
	public static String TAG = "BusTravel";
	/**
	 * App-wide login flag. SetupMenu reads it when it builds the labels and again on each sign-in
	 * click, and its logout handler resets it to false.
	 */
	public static Boolean isLoggedin = false;
	public static String APP_VERSION = "1.0";
	public static String  STATUS = "Status";
	public static String SUCCESS = "Success";
	public static String ERROR_TEXT = "ErrorText";
	/**
	 * The logged-in user's record. The settings menu entry requires it to be non-null with an
	 * integer "ID" above 0, and logout sets it back to null.
	 */
	public static JSONObject userJSON;
	public static String deleteBlockSeats;
	public static String deleteBlockSeatsReturn;
	public static JSONArray customerPassengers;
	public static JSONArray availableSeats;
	public static JSONArray availableSeatsReturn;
	
	public static String DATE_FORMAT = "dd-MM-yyyy"; //AppDateFormat
    
	/*
	 * EBS Properties 
	 */
	public static String EBS_ACCOUNT_ID = "YOUR_EBS_ACCOUNT_ID";
	public static int SEED  = 1500;
	
	/**
	 * Operation names passed as params[0] to CallWebservice. Each is used both as the SOAP request
	 * element name and as the suffix of the SOAP action.
	 */
	public static class METHOD{
		public static String GetStationDetails = "GetStationDetails";
		public static String GetAvailableTransit = "GetAvailableTransit";
		public static String PickupPointDetails = "PickupPointDetails";
		public static String DropPointDetails = "DropPointDetails";
		public static String GetAvailableSeats = "GetAvailableSeats";
		public static String GetPickUpDropPointByStationId = "GetPickUpDropPointByStationId";
		public static String TicketLimitMaxno = "TicketLimitMaxno";
		public static String ForgotPassword = "ForgotPassword";
		public static String GetTokenId = "GetTokenId";
		public static String SetTokenId = "SetTokenId";
		public static String CheckPromoCodeAvability = "CheckPromoCodeAvability";
		public static String SaveCustomerDetails = "SaveCustomerDetails";
		public static String SaveCustomerBookingandPaymentInformation= "SaveCustomerBookingandPaymentInformation";
		public static String SaveBlockTicket= "SaveBlockTicket";
		public static String DeleteBlockedTicketBySeatNo= "DeleteBlockedTicketBySeatNo";
		public static String DeleteBlockedTicketByRandNo= "DeleteBlockedTicketByRandNo";
		public static String DeleteBlockedAfterTime= "DeleteBlockedAfterTime";
		public static String GetDiscountByPromoCode= "GetDiscountByPromoCode";
		public static String GetMyTripDetails= "GetMyTripDetails";
		public static String GetTransitFnbbyTransitno= "GetTransitFnbbyTransitno";
		public static final String GetDropPointAvailableCount = "GetDropPointAvailableCount";
		public static String GetPickupPointAvailableCount = "GetPickupPointAvailableCount";
		public static final String GetPromotionalCode = "GetPromotionalCode";
		public static String GetAvailablePickUpDropPointNameList = "GetAvailablePickUpDropPointNameList";
		public static String SavePromotionalCodeTransaction = "SavePromotionalCodeTransaction";
	}
	 
	/**
	 * Keys for reading service replies. Several values differ from their field names, so matching
	 * must use the string value exactly as written.
	 */
	public static class RESULT{
		public static String StationMasterResult = "StationMasterResult";
		public static String GetAvailableTransitResult = "GetavilabelTransitResult";
		public static String PickupPointDetailsResult = "PickupPointDetailsResult";
		public static String DropPointDetailsResult = "DropPointDetailsResult";
		public static String GetAvailableSeatsResult = "GetAvailableSeatsResult";
		public static String GetPickUpPointByStationIdResult = "GetPickUpPointByStationIdResult";
		public static String TicketLimitMaxnoResult = "TicketLimitMaxnoResult";
		public static String ForgotPassword = "ForgotPasswordResult";
		public static String SaveBlockTicketResponse = "SaveBlockTicketResponse";
		public static String GetDiscountByPromoCodeResponse = "GetDiscountByPromoCodeResponse";
		public static final String PromotionalCodeDetailsResult = "PromotionalCodeDetailsResult";
		public static String GetAvailablePickUpDropPointNameListResult = "GetAvailablePickUpDropPointNameListResult";
	}
	
	/**
	 * Distinct integer codes from 1001 to 1011. A new one needs a value not already in this range
	 * so that codes stay distinguishable.
	 */
	public static int REFINE_SEARCH = 1001;
	public static int PICKUP_POINT = 1002;
	public static int DROP_POINT = 1003;
	public static int PASSENGER_INFO = 1004;
	public static int PASSENGER_INFO_RETURN = 1005;
	
	public static int LOGIN = 1006;
	public static int BOOK_CONNECT = 1007;
	
	public static int FROM_CITY_REQUEST = 1008;
	public static int TO_CITY_REQUEST = 1009;
	
	public static int TRAVELLERS = 1010;
	public static int TRAVELLERS_RETURN = 1011;

	// Accepts only letters and spaces
	public static InputFilter[] charInputFilter = new InputFilter[] { new InputFilter() {
		@Override
		public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
			// Runs on each inserted chunk. Returning src keeps the whole chunk and returning ""
			// drops all of it, so pasting "ab1" inserts nothing, while "ab c" is kept.
			if (!src.equals("") && !src.toString().matches("[a-zA-Z ]+")) {
				return "";
			}
			return src;
		}
	} };

    
    /**
     * Picks the English ordinal suffix for n. The numbers 11 to 13 are caught first because their
     * last digit would otherwise give "st", "nd" or "rd". Examples: 22 gives 2, then "nd"; 12
     * gives "th"; 31 gives "st".
     */
    public static String getDayOfMonthSuffix(final int n) {
        if (n >= 11 && n <= 13) {
            return "th";
        }
        switch (n % 10) {
            case 1:  return "st";
            case 2:  return "nd";
            case 3:  return "rd";
            default: return "th";
        }
    }

	/**
	 * params must be the operation name followed by name/value pairs, so its length is odd. A
	 * trailing name without a value makes params[i+1] throw ArrayIndexOutOfBoundsException.
	 * Returns the string form of the first response property.
	 */
	public static String CallWebservice(String... params) throws Exception{
		 SoapObject request=new SoapObject(NAMESPACE, params[0]);
		 Log.d("SERVICE" , "SERVICE "+ params[0]);
		// The index steps by 2 from 1, so with ("Op", "a", "1", "b", "2") the pairs are a=1 and
		// b=2.
		for (int i = 1; i < params.length; i = i + 2) {
			// Only parameter names are logged, and only when their value is non-empty. Values
			// never reach the log.
			if(params[i+1] != null && params[i+1].length() >0){
				 Log.d("SERVICE" , "PARAM "+ params[i]);
			}
			// Every parameter is added, including null or empty values.
			request.addProperty(params[i],params[i+1]);
		} 
		 SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(100);
		  envelope.encodingStyle = "UTF-8";
		
		// Switches ksoap2 to the .NET-style serialisation that the tempuri.org service namespace
		// goes with.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		HttpTransportSE ht = new HttpTransportSE(URL);
		 ht.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		
		 ArrayList<HeaderProperty>    headerProp = new ArrayList<HeaderProperty>();
         // Sends Connection: Close so each call opens a fresh connection rather than reusing a
         // kept-alive one.
         headerProp.add(new HeaderProperty("Connection", "Close"));  
         
        // The SOAPAction header is the prefix plus the operation name, for example SOAP_ACTION_PRE
        // + "GetTokenId". Network and SOAP faults propagate to the caller as exceptions.
        ht.call(SOAP_ACTION_PRE+params[0],envelope,headerProp);

        Object response = envelope.getResponse(); 
		return response.toString();
	}
	

	/**
	 * Returns false only when no activity can handle the intent. Any other exception from
	 * startActivity propagates.
	 */
	private static boolean MyStartActivity(Context c, Intent aIntent) {
	    try 
	    {
	        c.startActivity(aIntent);
	        return true;
	    } catch (ActivityNotFoundException e) 
	    {
	        return false;
	    }
	}
	
	/**
	 * Copies the objects into a list, sorts it by sortField and returns a new JSONArray. The input
	 * array is left unchanged. If reading an element fails, the outer catch returns only the
	 * objects collected so far.
	 */
	public static JSONArray SortJSONArray(JSONArray jsonArray, final String sortField, final boolean isAscending, final boolean isFloat){
		List<JSONObject> jsons = new ArrayList<JSONObject>();
		try{
		    for (int i = 0; i < jsonArray.length(); i++) {
		        jsons.add(jsonArray.getJSONObject(i));
		    }
		    // A failure inside the comparator, such as a NumberFormatException from
		    // Float.parseFloat, escapes Collections.sort and is caught by the outer handler, which
		    // then returns jsons in whatever order it holds.
		    Collections.sort( jsons, new Comparator<JSONObject>() {
		        @Override
		        public int compare(JSONObject lhs, JSONObject rhs) {
		        	int returnval = 0;
		        	try {	
		        		// Numeric mode: "2.5" against "10" gives -1 when ascending and +1 when
		        		// descending.
		        		if(isFloat)
		            		{
		        				float lid = Float.parseFloat( lhs.getString( sortField ) );
			        			float rid = Float.parseFloat( rhs.getString( sortField ) );
			            		returnval=  lid > rid ? +1 : lid <  rid ? -1 : 0;
			            		if(!isAscending)
			            			returnval = -returnval;
		            		}
		        		else				        			
		        			{
		    	            	// Text mode compares characters, so "10" sorts before "9". Numeric
		    	            	// strings need isFloat set to true.
		    	            	String lid = lhs.getString(sortField);
			        			String rid = rhs.getString(sortField);
			        			if(isAscending){
			            			returnval =  lid.compareTo( rid );
			            		}else{
			            			returnval =  -lid.compareTo( rid );
			            		} 
		        			}
						 
					} catch (JSONException e) { 
						e.printStackTrace();
						// When either object lacks the field, the comparator reports lhs as
						// smaller no matter which side is missing.
						return -1 ;
					}		            		            	
					return returnval;
		        }
		    });
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	    return new JSONArray( jsons );
		
	}

	
	/**
	 * Orders objects by the span from dateField1 to dateField2, in milliseconds. Both fields must
	 * parse with the pattern below; otherwise that comparison returns -1.
	 */
	public static JSONArray SortJSONArray(JSONArray jsonArray, 
			final String dateField1, 
			final String dateField2, 
			final boolean isAscending){
		List<JSONObject> jsons = new ArrayList<JSONObject>();
		try{
		    for (int i = 0; i < jsonArray.length(); i++) {
		        jsons.add(jsonArray.getJSONObject(i));
		    }
		    Collections.sort( jsons, new Comparator<JSONObject>() {
		        @Override
		        public int compare(JSONObject lhs, JSONObject rhs) {
		        	int returnval = 0;
		        	try {	
		        			// Locale.US makes month abbreviations and AM/PM markers parse in
		        			// English whatever the device locale. A new formatter is built on
		        			// every compare call.
		        			SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy hh.mm.ss a", Locale.US);
		        			// A missing field yields "" from getStringFromJSON, and parse then
		        			// throws ParseException, handled below.
		        			Date recvd1 = format.parse(getStringFromJSON(lhs, dateField1)); 
		        			
		        			// With a single field the span is measured from now
		        			if(dateField1.equals(dateField2))
		        				recvd1 = new Date() ;
		        			
		        			// Span for lhs, computed as field2 minus field1. When the two fields
		        			// are the same, field1 was replaced by now, so a past timestamp gives
		        			// a negative span.
		        			Date recvd2 = format.parse(getStringFromJSON(lhs,dateField2));
		        			 
		        			// Example: a lhs span of 3600000 ms against a rhs span of 7200000 ms
		        			// gives -1 when ascending, so the shorter span comes first.
		        			long diff = (recvd2.getTime()-recvd1.getTime());
		        			
		        			// Same steps for rhs. field1 is parsed even when it is then replaced
		        			// by now, so it must still be valid.
		        			recvd1 = format.parse(getStringFromJSON(rhs, dateField1)); 
		        			
		        			if(dateField1.equals(dateField2))
		        				recvd1 = new Date() ;
		        			
		        			recvd2 = format.parse(getStringFromJSON(rhs,dateField2));
		        			 
		        			long diff2 = (recvd2.getTime()-recvd1.getTime());
		        			
		            		returnval=  diff > diff2 ? +1 : diff <  diff2 ? -1 : 0;
		            		if(!isAscending)
		            			returnval = -returnval; 
					} catch (ParseException e) { 
						e.printStackTrace();
						// A parse failure on either side places lhs first.
						return -1 ;
					}		            		            	
					return returnval;
		        }
		    });
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	    return new JSONArray( jsons );
		
	}

	/**
	 * Returns "" when the field is absent or the lookup fails, and logs the field name. Callers
	 * cannot tell a missing field from an empty string.
	 */
	public static String getStringFromJSON(JSONObject json, String field) {
		String returnValue = "";
		try {
			returnValue = json.getString(field);
		} catch (Exception e) { 
			Log.e("JSONException", "Field not Found - " + field);
		}
		return returnValue;
	}

	/**
	 * Returns 0 when the field is absent or not convertible to int. The settings gate relies on
	 * this: a missing "ID" reads as 0 and is refused.
	 */
	public static int getIntFromJSON(JSONObject json, String field) {
		int returnValue = 0;
		try {
			returnValue = json.getInt(field);
		} catch (Exception e) {  
			Log.e("JSONException", "Field not Found - " + field);
		} 
		return returnValue;
	} 
	
	/**
	 * Returns false when the field is absent or not a boolean.
	 */
	public static boolean getBooleanFromJSON(JSONObject json, String field) {
		boolean returnValue = false;
		try {
			returnValue = json.getBoolean(field);
		} catch (Exception e) {  
			Log.e("JSONException", "Field not Found - " + field);
		} 
		return returnValue;
	} 

	/**
	 * Multiplies by the display density and rounds half up through +0.5 and the int cast. Example:
	 * 7 at density 1.5 gives 10.5 + 0.5 = 11.
	 */
	public static int getPixelToDp(int pixel, DisplayMetrics metrics) {
		float logicalDensity = metrics.density;
		int dp = (int) (pixel * logicalDensity + 0.5);
		return dp;
	}

	/**
	 * Divides by the font scaling density without rounding. Example: 30 at scaledDensity 1.5 gives
	 * 20.0.
	 */
	public static float getPixelsToSp(float pixel , DisplayMetrics metrics) {
	    float scaledDensity = metrics.scaledDensity;
	    float sp = pixel / scaledDensity;
	    return sp;
	}

	/**
	 * Instance method, so it needs a ClsCommon object. It blocks on network I/O and must not run
	 * on the UI thread. Returns null on an IOException or when BitmapFactory cannot decode the
	 * stream.
	 */
	public Bitmap getImageBitmap(String url) {
		Bitmap bm = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (IOException e) {
			Log.d("xx", "Error getting bitmap" + e.getMessage());
		}
		return bm;
	}

	/**
	 * Scans every network the ConnectivityManager reports and returns true as soon as one is
	 * CONNECTED. A missing service, a null list or no connected entry all give false.
	 */
	public static boolean isNetworkAvailable(Activity mActivity) 
	{

		ConnectivityManager connectivity = (ConnectivityManager) mActivity.getApplicationContext()
		        .getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) 
		{
		        Log.d("isNetworkAvailable", " connectivity is null");
		} 
		else 
		{
		    Log.d("isNetworkAvailable", " connectivity is not null");
		        // get all network info
		        NetworkInfo[] info = connectivity.getAllNetworkInfo();
		        if (info != null) 
		        {
		            Log.d("isNetworkAvailable", " info is not null");
		                //loop through all the network info and check 
		                //for at least one network with state CONNECTED
		            for (int i = 0; i < info.length; i++) 
		            {
		            // Only the fully CONNECTED state counts. A network that is still connecting is
		            // skipped and logged.
		            if (info[i].getState() == NetworkInfo.State.CONNECTED)
		            {
		                return true;
		            }else
		            {
		                Log.d("isNetworkAvailable", " info[" + i + "] is not connected");
		            }
		            }
		            return false;  
		        }
		        else 
		        {
		            Log.d("isNetworkAvailable", " info is null");
		        }
			}
			return false;
	}
	
	/**
	 * Checks that an active network is connected and then confirms real reachability with an HTTP
	 * request. Blocks, so it must run off the UI thread.
	 */
	public static boolean isOnline( Activity mActivity ) {   
	    ConnectivityManager cm = (ConnectivityManager)mActivity.getApplicationContext()
	    		.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        try {
	            URL url = new URL("http://www.google.com");
	            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
	            // Only the connection attempt is limited to 3000 ms.
	            urlc.setConnectTimeout(3000);
	            urlc.connect();
	            int responseCode = urlc.getResponseCode();
	            urlc.disconnect();
	            // Any status other than 200, including a redirect, counts as offline.
	            if (responseCode == 200) {
	                return true;
	            }
	        } catch (MalformedURLException e1) {
	           e1.printStackTrace();
	        } catch (IOException e) { 
	            e.printStackTrace();
	        }
	    }
	    return false;
	}
	
	/**
	 * The title argument is shown as the message text, while the dialog title is always the fixed
	 * app name. The context must be able to host a window, which means an Activity, and the call
	 * must be made on the UI thread.
	 */
	public static void Alert(String title,Context context){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Bus Travel");
		builder.setMessage(title);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
			dialog.dismiss(); 
			} 
			});   
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Same as the two-argument Alert, with an extra flag that is passed to
	 * setInverseBackgroundForced.
	 */
	public static void Alert(String title,Context context, boolean inverseForced){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Bus Travel");
		builder.setMessage(title); 
		builder.setInverseBackgroundForced(inverseForced);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
			dialog.dismiss(); 
			} 
			});   
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	

	/**
	 * Fades the view from alpha to alphato over 500 ms.
	 */
	public static void SetAlpha(View view, Float alpha, Float alphato) {
		AlphaAnimation alphaAnim = new AlphaAnimation(alpha, alphato);
		alphaAnim.setDuration(500);
		// Keeps the final transparency after the animation ends. Only drawing changes; the view's
		// own alpha property and its clickability stay as they were.
		alphaAnim.setFillAfter(true);
		view.startAnimation(alphaAnim);
	}

	/**
	 * Unlike isOnline, this makes no request. A network that is still connecting already counts as
	 * available.
	 */
	public static boolean isInternetAvailable(Context context) {
	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting())
	    return true;
	    return false;
	}

	/**
	 * Shared text for callers to show when the connectivity checks fail.
	 */
	public static String  MSG_INTERNET_OFFLINE ="Internet appears to be offline. Please try again later.";


	/**
	 * Safe to call from a background thread, because the dialog is posted to the activity's UI
	 * thread.
	 */
	public static void showMessageForValiDation(final Activity activity, final String message, final String title, final boolean isFinish) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setTitle(title).setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// The activity finishes only through OK. Dismissing the
										// dialog with Back skips this listener, so the activity
										// stays open.
										if (isFinish) {
											activity.finish();
										}
									}
								}).setIcon(android.R.drawable.ic_dialog_alert)
						.show();
			}
		});
	}

	
	/**
	 * v must contain every view id looked up below, or findViewById returns null and the
	 * setTypeface call throws. c must be an Activity, because the handlers cast it in order to
	 * finish it.
	 */
	public static void SetupMenu(final Context c, View v) { 
		// Loads the menu font from the app's assets on every call, and applies it to every label
		// and button.
		Typeface tf = Typeface.createFromAsset(c.getAssets(),"fonts/KABELM.TTF");   
		TextView lbl_home = (TextView)v.findViewById(R.id.lbl_home); 
		lbl_home.setTypeface(tf); 
		TextView lbl_book_connect = (TextView)v.findViewById(R.id.lbl_book_connect); 
		lbl_book_connect.setTypeface(tf);	
		TextView lbl_notification = (TextView)v.findViewById(R.id.lbl_notification); 
		lbl_notification.setTypeface(tf);
		TextView lbl_mytrips = (TextView)v.findViewById(R.id.lbl_mytrips); 
		lbl_mytrips.setTypeface(tf);	
		TextView lbl_settings = (TextView)v.findViewById(R.id.lbl_settings); 
		lbl_settings.setTypeface(tf); 
		TextView lbl_forgot_password = (TextView)v.findViewById(R.id.lbl_forgot_password); 
		lbl_forgot_password.setTypeface(tf);
		TextView lbl_help = (TextView)v.findViewById(R.id.lbl_help); 
		lbl_help.setTypeface(tf);  
		TextView lbl_aboutus = (TextView)v.findViewById(R.id.lbl_aboutus); 
		lbl_aboutus.setTypeface(tf);  
		TextView lbl_terms_of_use = (TextView)v.findViewById(R.id.lbl_terms_of_use); 
		lbl_terms_of_use.setTypeface(tf);  
		TextView lbl_privacy = (TextView)v.findViewById(R.id.lbl_privacy); 
		lbl_privacy.setTypeface(tf);  
		TextView lbl_signin = (TextView)v.findViewById(R.id.lbl_signin);  
		lbl_signin.setTypeface(tf);	
		final TextView lbl_or = (TextView)v.findViewById(R.id.lbl_or);  
		lbl_or.setTypeface(tf);	
		final TextView lbl_register = (TextView)v.findViewById(R.id.lbl_register);   
		lbl_register.setTypeface(tf);	
		Button btn_support = (Button)v.findViewById(R.id.btn_support); 
		btn_support.setTypeface(tf);
		Button btn_feedback = (Button)v.findViewById(R.id.btn_feedback); 
		btn_feedback.setTypeface(tf);
		TextView btn_share = (TextView)v.findViewById(R.id.btn_share);
		btn_share.setTypeface(tf);
		TextView btn_rateus = (TextView)v.findViewById(R.id.btn_rateus); 
		btn_rateus.setTypeface(tf);
		
		// The labels reflect isLoggedin at setup time only. A later login elsewhere shows up when
		// the menu is set up again.
		if(isLoggedin){
			lbl_signin.setText("Logout");
			lbl_or.setText("");
			lbl_register.setText("");
		}else{
			lbl_signin.setText("Login");
			lbl_or.setText("or");
			lbl_register.setText("Register");
		}
		
		
		// Reads isLoggedin at click time to choose between confirming a logout and opening
		// sign-in.
		lbl_signin.setOnClickListener(new OnClickListener() { 
			public void onClick(final View view) {
		
				if(isLoggedin ){   
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(c);
					dialogBuilder.setMessage(c.getString(R.string.logout_confirmation));
		            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	dialog.dismiss();
		                    // Clears the in-memory session first, so that the settings gate and
		                    // later menu setups see a logged-out user.
		                    userJSON = null;
		        			isLoggedin = false;
		        			SharedPreferences indexPrefs = c.getSharedPreferences("user",	Context.MODE_PRIVATE);
		        			SharedPreferences.Editor indexEditor = indexPrefs.edit();
		        			// Blanks the stored credentials and flags under the "user" preferences
		        			// file. commit writes them synchronously before the labels are reset.
		        			indexEditor.putString("user", "");
		        			indexEditor.putString("pass", "");
		        			indexEditor.putBoolean("isLoggedIn", false);
		        			indexEditor.putString("userJSON", null);
		        			indexEditor.commit();
		        			((TextView) view).setText("Sign In");
		        			lbl_or.setText("or");
		    				lbl_register.setText("Register");
		                }
		            });

		            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	dialog.dismiss();
		                }
		            });
		            dialogBuilder.show();
					 
				}else{
		            ((Activity)c).finish();
					// Sign-in replaces the current screen: the activity was already told to
					// finish, and finish only takes effect after this handler returns, so the
					// start still runs.
					Intent i = new Intent(c.getApplicationContext(), SignInActivity.class);  
					c.startActivity(i); 
				}
			} 
		});   
		
		// Opens registration and finishes the current screen, like most menu entries.
		lbl_register.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((Activity) c).finish();
				Intent i = new Intent(c.getApplicationContext(), SignUpActivity.class);
				c.startActivity(i);
			} 
		});
		
		
		// Home only finishes the current activity and so returns to whatever screen is below it.
		v.findViewById(R.id.menu_home).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) { 
				((Activity) c).finish();
			}
		});
		
		v.findViewById(R.id.menu_book_connect).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((Activity)c).finish();
				Intent i = new Intent(c , SearchFleetWithMenu.class);
				c.startActivity(i);
			}
		});
		
		v.findViewById(R.id.menu_notifications).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((Activity)c).finish();
				Intent i = new Intent(c , NotificationsActivity.class);
				c.startActivity(i);		
			}
		});
		
		v.findViewById(R.id.menu_my_trips).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)c).finish();
				Intent i = new Intent(c , MyTripsActivity.class);
				c.startActivity(i);
			}
		});
		
		v.findViewById(R.id.menu_cab_booking).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)c).finish();
				Intent i = new Intent(c , CabBookingActivity.class);
				c.startActivity(i);
			}
		});
		
		v.findViewById(R.id.menu_settings).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					// Settings needs a stored user with a positive integer "ID". Otherwise it
					// shows an alert and keeps the current screen.
					if(userJSON == null || getIntFromJSON(userJSON, "ID") <= 0){
						Alert("Please login to access settings.",c);
						return;
					}
					((Activity)c).finish();
					Intent i = new Intent(c , SettingsActivity.class); 
					c.startActivity(i);  
			}
		}); 
		
		v.findViewById(R.id.menu_forgot_password).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				((Activity)c).finish(); 
				Intent i = new Intent(c , ForgotPasswordWithMenuActivity.class); 
				c.startActivity(i);   
			} 
		}); 
		 
		// Help, About Us, Terms of Use and Privacy Policy all open WebViewActivity and pass a
		// "title" extra and a "url" extra.
		v.findViewById(R.id.menu_help).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)c).finish();
				Intent i = new Intent(c , WebViewActivity.class);
				i.putExtra("title", "Help");
				i.putExtra("url", "http://demo.travelapp.example/bus/bus.html");
				c.startActivity(i);  
			}
		});
		
		v.findViewById(R.id.menu_about_us).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)c).finish();
				Intent i = new Intent(c , WebViewActivity.class);
				i.putExtra("title", "About Us");
				i.putExtra("url", "http://demo.travelapp.example/bus/bus.html");
				c.startActivity(i);  
			}
		});
		
		v.findViewById(R.id.menu_terms_of_use).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)c).finish();
				Intent i = new Intent(c , WebViewActivity.class);
				i.putExtra("title", "Terms of Use");
				i.putExtra("url", "http://demo.travelapp.example/bus/bus.html");				
				c.startActivity(i);  
			}
		});
		
		v.findViewById(R.id.menu_privacy_policy).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)c).finish();
				Intent i = new Intent(c , WebViewActivity.class);
				i.putExtra("title", "Privacy Policy");
				i.putExtra("url", "http://demo.travelapp.example/bus/bus.html");
				c.startActivity(i);  
			}
		});
		
		// Asks for confirmation before dialling. Cancel only closes the dialog.
		v.findViewById(R.id.btn_support).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(c);
				dialogBuilder.setTitle("Call 055-50-10-01-00?"); 
				dialogBuilder.setIcon(R.drawable.icon_support);
	            dialogBuilder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	((Activity)c).finish();
	                	dialog.dismiss();
	                	// ACTION_CALL dials right away. It needs the CALL_PHONE permission, and
	                	// startActivity throws SecurityException without it.
	                	Intent callIntent = new Intent(Intent.ACTION_CALL);
	                    callIntent.setData(Uri.parse("tel:05550100100"));
	                    c.startActivity(callIntent);					
	                }
	            });

	            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	dialog.dismiss(); 
	                }
	            });
	            dialogBuilder.show();
				 
			}
		});
		
		 
		v.findViewById(R.id.btn_feedback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)c).finish();
				Intent i = new Intent(c , FeedbackActivity.class); 
				c.startActivity(i);	
			}
		});
		  
		// Sharing opens the text/plain share sheet without finishing the current screen, so the
		// user returns to it afterwards.
		v.findViewById(R.id.btn_share).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Download Bus Travel app from https://play.google.com/store/apps/details?id=com.fennotec");
				sendIntent.setType("text/plain");
				c.startActivity(sendIntent);
				
			}
		});

		// The current screen finishes before any store app or browser opens, even when neither can
		// be found.
		v.findViewById(R.id.btn_rateus).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 ((Activity)c).finish();
				// Create a new Intent to view the Android Market preferences
				// for this application
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Construct the Uri with the application package name
				intent.setData(Uri.parse("market://details?id=com.fennotec"));
				// First tries the market: scheme, which an installed store app handles.
				if (MyStartActivity(c, intent) == false) {
					// if the Android Market is not present, try to open
					// default browser
					intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.fennotec"));
					// Falls back to the web store page. A toast is shown only when no app at all
					// can open either link.
					if (MyStartActivity(c, intent) == false) {
						// if other browser is not present then just toast it
						Toast.makeText(
								c,
								"Could not open Android market, please install the market app.",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
	} 
	  
}
