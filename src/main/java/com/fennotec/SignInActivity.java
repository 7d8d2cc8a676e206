/*
 * Presents an email and password sign-in form, checks it locally, and runs a background login call
 * whose JSON reply is saved to the "user" shared preferences and to static fields on ClsCommon.
 * onCreate binds the views through SetControlReference and restores a remembered username when
 * "save_password" is set. Both the sign-in button and the Enter or Done key lead to attemptLogin.
 * attemptLogin starts at most one UserLoginTask at a time, tracked by mAuthTask, and onPostExecute
 * and onCancelled reset mAuthTask to null. On success the activity finishes itself; on failure it
 * clears the stored session and puts an error on the password field.
 */
package com.fennotec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends Activity {
	
	/* Variable for Loggin in */
	boolean isLoggingIn = false;
	
	/* Variables for sign in page */
	EditText txtUsername;
	EditText txtPassword;
	CheckBox chk_remember;
	Button btnSignin ;
	TextView btn_forgot_password;
	Typeface tf ;
	RelativeLayout progress_container ;
	/* Variables for sign in page */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because requesting a window feature after content has
		// been added throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// SetControlReference needs this layout already set, since its findViewById lookups search
		// the current content.
		setContentView(R.layout.activity_sign_in);
		
		//Setting Control Properties
		SetControlReference();
		
		//Assigning Click Event On Forgot Password Button
		btn_forgot_password.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				
				//starting forgot password activity
				Intent forgot_password = new Intent(getApplicationContext(), ForgotPasswordActivity.class);
				startActivity(forgot_password);
				
			}
		});
		
		/**
		 * check for saved username (the password is not kept)
		 */
		SharedPreferences indexPrefs = getSharedPreferences("user", MODE_PRIVATE);
		// A saved login is restored only when save_password is true and the stored user is not
		// "guest" in any letter case; otherwise the box starts unchecked. A successful login
		// removes "pass", so the password field normally gets the empty default.
		if(indexPrefs.getBoolean("save_password", false) && 
				!indexPrefs.getString("user", "").equalsIgnoreCase("guest")){
			chk_remember.setChecked(true);
			txtUsername.setText(indexPrefs.getString("user", ""));
			txtPassword.setText(indexPrefs.getString("pass", ""));
		} else {
			chk_remember.setChecked(false);
		}
		
		//Assigning Click Event On Signin Button
		btnSignin.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				//this will verify that user has entered email and password
				try {
					// Runs on the UI thread, so the task in attemptLogin starts from the thread
					// AsyncTask requires.
					attemptLogin();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		/**
		 * check for keypress event on password
		 */
		txtPassword.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter key arrives with a non-null KeyEvent, while the soft keyboard's
				// Done may pass a null event with only actionId set, hence the null check.
				// Returning false leaves default handling in place.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					attemptLogin();
				}
				return false;
			}
		});
	}
	
	/**
	 * method for initializing control references
	 */
	private void SetControlReference(){
		// One typeface is loaded from assets and shared by every control styled here.
		tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
		progress_container = (RelativeLayout)findViewById(R.id.progress_container);
		txtUsername = (EditText)findViewById(R.id.txt_email);
		txtUsername.setTypeface(tf);
		txtPassword = (EditText)findViewById(R.id.txt_password);
		txtPassword.setTypeface(tf);
		chk_remember = (CheckBox)findViewById(R.id.chk_remember);
		chk_remember.setTypeface(tf);
		btnSignin = (Button)findViewById(R.id.btn_login);
		btnSignin.setTypeface(tf);
		btn_forgot_password = (TextView)findViewById(R.id.btn_forgot_password);
		btn_forgot_password.setTypeface(tf);
	}
	
	/**
	 * method for user login
	 */
	String mUsername, mPassword;
	/**
	 * Non-null while a login is running; attemptLogin returns early in that case, so repeated taps
	 * or Enter presses start only one task.
	 */
	private UserLoginTask mAuthTask = null;
	public void attemptLogin(){
		// Connectivity is checked first; when offline, only the message is shown and no field is
		// validated.
		if(!ClsCommon.isInternetAvailable(SignInActivity.this)) {
			ClsCommon.showMessageForValiDation(SignInActivity.this, ClsCommon.MSG_INTERNET_OFFLINE,"",false);
		} else {
			if(mAuthTask != null){
				return;
			}
			InputMethodManager inputManager = (InputMethodManager) 
					getSystemService(Context.INPUT_METHOD_SERVICE); 
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
			
			// Clears errors from the previous attempt so only the current problems are shown.
			txtUsername.setError(null);
			txtPassword.setError(null);
			
			mUsername = txtUsername.getText().toString();
			mPassword = txtPassword.getText().toString();

			boolean cancel = false;
			View focusView = null;
			
			// Check for a valid password.
			if (TextUtils.isEmpty(mPassword)) {
				txtPassword.setError(getString(R.string.error_field_required));
				focusView = txtPassword;
				cancel = true;
			} 
			
			// Check for a valid email address.
			if (TextUtils.isEmpty(mUsername)) {
				txtUsername.setError(getString(R.string.error_field_required));
				focusView = txtUsername;
				cancel = true;
			} else if (!Patterns.EMAIL_ADDRESS.matcher(mUsername).matches()){
				txtUsername.setError(getString(R.string.error_invalid_email));
				if(focusView == null){
					focusView = txtUsername;
				}
				cancel = true;
			} 

			// focusView is never null here, because every branch that sets cancel also sets
			// focusView or finds it already set.
			if(cancel){
				// There was an error; don't attempt login and focus the first
				// form field with an error.
				focusView.requestFocus();
			} else {
				progress_container.setVisibility(View.VISIBLE);
				isLoggingIn = true;
				mAuthTask = new UserLoginTask();
				// The arguments are an operation name followed by name/value pairs and are passed
				// unchanged to ClsCommon.CallWebservice in doInBackground.
				mAuthTask.execute("Login", "email", mUsername,
						"password", mPassword);
			}
		}
	}
	
	@Override
	public void onBackPressed() {

		// Back on this screen finishes it and then ends the process, so it exits the app instead
		// of returning to an earlier activity.
		Log.d("SIGNIN", "SIGNIN1");
		// close LoginPage
		finish();
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/* Boolean Variable for getting webservice error */
	boolean error_webview = false;
	
	public class UserLoginTask extends AsyncTask<String, Void, Boolean> {
        
		/**
		 * Set when the reply carries the error marker, so onPostExecute shows a connectivity alert
		 * and leaves the stored session alone rather than treating the case as bad credentials.
		 */
		boolean noInternet = false;
		String view_more = "", error_msg = "";
		
		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			String _response = "";
			// Read from the field that attemptLogin filled on the UI thread before execute.
			String username = mUsername;
			try {
				_response = ClsCommon.CallWebservice(params);
				// The reply is matched against a fixed error marker as plain text before any JSON
				// parsing.
				if (_response.contains("[{'Error':'Error'}]")) {
					noInternet = true;
					return false;
				} else {
					noInternet = false;
					 // Both lookups go through LoginResult, and a missing key throws
					 // JSONException. That is caught below and returns false, which onPostExecute
					 // reports as an invalid username or password.
					 responseJson = new JSONObject(_response).getJSONObject("LoginResult").getJSONObject("CustomerUserDetails");
					 jCustomerPassengers = new JSONObject(_response).getJSONObject("LoginResult").getJSONArray("CustomerPassengerDetails");
				}
			}catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			// Writes the "Username" key, which is separate from the "user" key that onPostExecute
			// writes.
			SharedPreferences indexPrefs = getSharedPreferences("user", MODE_PRIVATE);
			SharedPreferences.Editor indexEditor = indexPrefs.edit();
			try {
				indexEditor.putString("Username", username);
				indexEditor.commit();
				Log.d("RESULT", "RESULT TRUE ");
				result = true;
			} catch (Exception e) {
				ClsCommon.showMessageForValiDation(SignInActivity.this, e.getMessage(),"",false);
				e.printStackTrace();
				result = false;
			}
			return result;
		}
		
		
		JSONArray jCustomerPassengers;
		JSONObject responseJson = null;
		
		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first, whatever the outcome, so attemptLogin can start a new task.
			mAuthTask = null;
			if (success) {
				/**
				 * saving username; the password is not kept
				 */
				
				SharedPreferences indexPrefs = getSharedPreferences("user", MODE_PRIVATE);
				SharedPreferences.Editor indexEditor = indexPrefs.edit();
				Log.d("User", "User "+txtUsername.getText().toString());
					
					// Read back by onCreate on the next launch to decide whether to pre-fill the
					// username.
					indexEditor.putBoolean("save_password", chk_remember.isChecked());
					String _user = txtUsername.getText().toString();
					indexEditor.putString("user", _user);
					// Only the username is kept; any previously stored password is removed.
					indexEditor.remove("pass");
					indexEditor.putBoolean("isLoggedIn", true);
					// The CustomerUserDetails object is kept both as a string in preferences and
					// as a live object in ClsCommon.userJSON.
					indexEditor.putString("userJSON", responseJson.toString());
					ClsCommon.isLoggedin = true;
					ClsCommon.userJSON = responseJson;
					if(jCustomerPassengers != null) {
						ClsCommon.customerPassengers = new JSONArray();
					}
					for(int i = 0;i < jCustomerPassengers.length();i++) {
						try {
							boolean repeat = false;
							for(int j = 0;j < ClsCommon.customerPassengers.length();j++) {
								if(jCustomerPassengers.getJSONObject(i).getString("PassengerName")
										.equalsIgnoreCase(ClsCommon.customerPassengers.getJSONObject(j).getString("PassengerName"))) {
									repeat = true;
									break;
								}
							}
							if(!repeat) {
								ClsCommon.customerPassengers.put(jCustomerPassengers.getJSONObject(i));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					ClsCommon.customerPassengers = jCustomerPassengers;
					progress_container.setVisibility(View.GONE);
					// Every put above is written in one synchronous commit before the screen
					// closes.
					indexEditor.commit();
					
					// Finishing returns to whichever activity started sign-in.
					SignInActivity.this.finish();
			} else {
				// A connectivity failure only hides the overlay and alerts, so any earlier saved
				// login stays in place.
				if (noInternet) {
					progress_container.setVisibility(View.GONE);
					ClsCommon.Alert("Internet connection not available. Please try again later.", SignInActivity.this);
				} else {
					// Any other failure, such as a parse error or missing keys, wipes the stored
					// user, password, userJSON and customerPassengers and marks the session logged
					// out.
					SharedPreferences indexPrefs = getSharedPreferences("user", MODE_PRIVATE);
					SharedPreferences.Editor indexEditor = indexPrefs.edit();
					Log.d("User", "User "+"failed");
					indexEditor.putString("user", "");
					indexEditor.putString("pass", "");
					indexEditor.putString("userJSON", "");
					indexEditor.putString("customerPassengers", "");
					indexEditor.putBoolean("isLoggedIn", false);
					ClsCommon.isLoggedin = false;
					indexEditor.commit();
					
					// The error always goes on the password field, whichever part of the
					// credentials the server rejected.
					txtPassword.setError(getResources().getString(R.string.error_invalid_username_password));
					txtPassword.requestFocus();
					progress_container.setVisibility(View.GONE);
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			// Resets the guard and hides the overlay so the form can be used again after a
			// cancellation.
			mAuthTask = null;
			progress_container.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Delegates to ClsCommon.getPixelToDp with the current display metrics.
	 */
	protected int dp(int pixel) {
		return ClsCommon.getPixelToDp(pixel,getResources().getDisplayMetrics());
	}
}
