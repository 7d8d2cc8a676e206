package com.fennotec;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennotec.SearchFleetWithMenu.ClickListenerForScrolling;
import com.fennotec.SearchFleetWithMenu.SizeCallbackForMenu;

import org.json.JSONObject;

public class SettingsActivity extends Activity 
{
	//Local variables
	Typeface tf;
	TextView lbl_title;
	TextView btn_done;
	TextView lbl_preferences;
	TextView lbl_notifications;
	TextView lbl_audio;
	CheckBox chkNotifications;
	CheckBox chkSound;
	
	//Slide menu
	View menu;
    View app;
    ImageView btnSlide;
    SlideMenuView scrollView;
    
    //Controls
    RelativeLayout progress_container;
    WebView webview;
    
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(this);
        // scrollView is the content root. menu and app are inflated without a parent and handed to
        // it through initViews.
        scrollView = (SlideMenuView) inflater.inflate(R.layout.slide_menu_view, null);
        setContentView(scrollView);

        menu = inflater.inflate(R.layout.activity_main_menu, null);
        app = inflater.inflate(R.layout.activity_settings, null);
        
        ClickListenerForScrolling menuClickListener = new ClickListenerForScrolling(scrollView,menu);
        
        //Call common menu setup
        ClsCommon.SetupMenu(this, menu);
        
        //Menu button
        btnSlide = (ImageView) app.findViewById(R.id.btn_menu);
        btnSlide.setOnClickListener(menuClickListener);

        View[] children = new View[] { menu, app };
        
        // Scroll to app (view[1]) when app clicked
        int scrollToViewIdx = 1;
        scrollView.initViews(children, scrollToViewIdx, new SizeCallbackForMenu(btnSlide));
        
        // Runs after initViews because these views live in app, and Activity.findViewById only
        // searches what is attached under the content view.
        SetControlReference(); 
        
		btn_done.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				progress_container.setVisibility(RelativeLayout.VISIBLE);
                // The array is the method name followed by name/value pairs. Checkbox states are
                // sent as "true"/"false" text, devicetypeid is "0", and tokenid and imeid are
                // empty.
                new SaveSettingsTask(SettingsActivity.this).execute(new String[]{ClsCommon.METHOD.SetTokenId,
                		"userid", ""+ClsCommon.getIntFromJSON(ClsCommon.userJSON,"ID"),
                		"devicetypeid", "0",
                		"tokenid", "",
                		"imeid", "",
                		"blocknotification", ""+chkNotifications.isChecked(),
                		"sound", ""+chkSound.isChecked()
                		});
			}
			
		});
		

		// The spinner stays visible until LoadSettingsTask's onPostExecute hides it.
		progress_container.setVisibility(RelativeLayout.VISIBLE);
        new LoadSettingsTask(this).execute(new String[]{ClsCommon.METHOD.GetTokenId,
            		"userid", ""+ClsCommon.getIntFromJSON(ClsCommon.userJSON,"ID")
            		});
        
    }
	
	private void SetControlReference()
	{
		tf = Typeface.createFromAsset(getAssets(),"fonts/KABELM.TTF");
		lbl_title = (TextView)findViewById(R.id.lbl_title);
		lbl_title.setTypeface(tf);
		btn_done = (TextView)findViewById(R.id.lbl_done);
		btn_done.setTypeface(tf);
		lbl_preferences = (TextView)findViewById(R.id.txt_preferences);
		lbl_preferences.setTypeface(tf);
		lbl_audio = (TextView)findViewById(R.id.lbl_audio);
		lbl_audio.setTypeface(tf);
		lbl_notifications = (TextView)findViewById(R.id.lbl_notifications);
		lbl_notifications.setTypeface(tf);
		
		chkNotifications = (CheckBox)findViewById(R.id.chk_notifications);
		chkSound = (CheckBox)findViewById(R.id.chk_audio);
		
		progress_container = (RelativeLayout)findViewById(R.id.progress_container);
	}
	
	//Load Settings
    class LoadSettingsTask extends AsyncTask<String, Void, String> {
		
		Context mcontext;
		JSONObject response;
		
		public LoadSettingsTask(Context context)
		{
			mcontext = context;
		}
		
		@Override
		protected String doInBackground(String... method) {
			try {
				
				String str = ClsCommon.CallWebservice(method);
				Log.d("STR", "RESPONSE: " + str);
                // response stays null if the call or the parse fails. onPostExecute then throws
                // and catches, and the checkboxes keep their layout state.
                response = new JSONObject(str);

				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The return value is unused; the result travels through the response field.
			return "";
		}
		
		@Override
        protected void onPostExecute(String u) {

			try{
					// Hidden before parsing, so the spinner clears even when the response is
					// missing or malformed.
					progress_container.setVisibility(RelativeLayout.GONE);
					
					// Both flags come from the first object of the SetTokenIdResult array.
					chkNotifications.setChecked(response.getJSONArray("SetTokenIdResult").getJSONObject(0).getBoolean("BlockNotification"));
					chkSound.setChecked(response.getJSONArray("SetTokenIdResult").getJSONObject(0).getBoolean("Sound"));
					
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
    
  //Save Settings
    class SaveSettingsTask extends AsyncTask<String, Void, String> {
		
		Context mcontext;
		
		public SaveSettingsTask(Context context)
		{
			mcontext = context;
		}
		
		@Override
		protected String doInBackground(String... method) {
			try {
				
				String str = ClsCommon.CallWebservice(method);
				Log.d("STR", "RESPONSE: " + str);

				
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return "";
		}
		
		@Override
        protected void onPostExecute(String u) {

			try{
				progress_container.setVisibility(RelativeLayout.GONE);
				// The screen closes once saved; a failed call says so and keeps the changes.
				if(u == null)
					ClsCommon.showMessageForValiDation(SettingsActivity.this, ClsCommon.MSG_INTERNET_OFFLINE, "", false);
				else
					finish();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
    
}
