/*
 * Shows a registration form with email, password and confirmation fields, checks them locally, and
 * then runs SignupTask. SignupTask sends "RegisterUser" with the email and password through
 * ClsCommon.CallWebservice and parses the reply as JSON. The button listener checks connectivity,
 * then ValidateControls, then shows the progress overlay and starts the task. onPostExecute shows
 * one of three messages: offline, the server's ErrorText, or RegisterUserResult. It always hides
 * the overlay afterwards.
 */
package com.fennotec;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class SignUpActivity extends Activity {
	
	
	/* Variables for signup page */
	EditText txt_email, txt_password,txt_confirm_password;
	Button btn_signup;
	RelativeLayout progress_container;
	/* Variables for signup page */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		
		
		SetControlReference();
		
		
		btn_signup.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// When offline, only the message is shown; the form is not validated and no task
				// starts.
				if (!ClsCommon.isInternetAvailable(SignUpActivity.this)) {
		    		ClsCommon.showMessageForValiDation(SignUpActivity.this,ClsCommon.MSG_INTERNET_OFFLINE,"",false);
				}else{
					//Validating Controls
					if(ValidateControls()){
						// The overlay shown here is hidden again by onPostExecute's finally block
						// or by onCancelled.
						progress_container.setVisibility(View.VISIBLE);
						//Calling Async Task For SignUp
						new SignupTask(SignUpActivity.this).execute("RegisterUser", "email", txt_email.getText().toString(), "password", txt_password.getText().toString());
					}
				}
			}
			
			
			//validating controls
			private boolean ValidateControls() {
			    // Every check runs even after one fails, so all field errors are shown together;
			    // the result is true only if none failed.
			    boolean returnValue = true;
			    View focusView = null;
			    
			    String email = txt_email.getText().toString();
			    String password = txt_password.getText().toString();
			    String confirm_password = txt_confirm_password.getText().toString();
			    
			    if (TextUtils.isEmpty(email)) {
			    	txt_email.setError(getString(R.string.error_field_required));
			    	focusView = txt_password;
			    	returnValue = false;
			    } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
			    	txt_email.setError(getString(R.string.error_invalid_email));
			    	if (focusView == null) focusView = txt_email;
			    	returnValue = false;
			    }
			    
			    // Check for a valid password.
			    if (TextUtils.isEmpty(password)) {
			    	txt_password.setError(getString(R.string.error_field_required));
			    	if (focusView == null) focusView = txt_password;
			    	returnValue = false;
			    } else if (password.length() < 6) {
			    	txt_password.setError(getString(R.string.error_password_length));
			    	if (focusView == null) focusView = txt_password;
			    	returnValue = false;
			    } else if (!password.equals(confirm_password) ) {
			    	
			    	txt_password.setError(getString(R.string.error_passwords_dont_match));
			    	txt_confirm_password.setError(getString(R.string.error_passwords_dont_match));
			    	if (focusView == null) focusView = txt_confirm_password;
			    	returnValue = false;
			    }
			    
			    return returnValue;
			}
		});
		
	}
	
	//setting control references
	@SuppressWarnings("deprecation")
	private void SetControlReference(){
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
		
		txt_email = (EditText)findViewById(R.id.txt_email);
		txt_email.setTypeface(tf);
		
		txt_password = (EditText)findViewById(R.id.txt_password);
		txt_password.setTypeface(tf);
		// Masks the typed characters in both password fields.
		txt_password.setTransformationMethod(new PasswordTransformationMethod());
		
		txt_confirm_password = (EditText)findViewById(R.id.txt_confirm_password);
		txt_confirm_password.setTypeface(tf);
		txt_confirm_password.setTransformationMethod(new PasswordTransformationMethod());
		
		btn_signup = (Button)findViewById(R.id.btn_signup);
		btn_signup.setTypeface(tf);
		
		((TextView)findViewById(R.id.signup_text)).setTypeface(tf);
		
		// Stays hidden until a valid submission shows it.
		progress_container = (RelativeLayout)findViewById(R.id.progress_container);
	}
	
	//asyntask for signup
	class SignupTask extends AsyncTask<String, Void, String>{
	    /**
	     * Used only as the context for the error Toast.
	     */
	    Context mcontext;
	    public SignupTask(Context context) {
            this.mcontext = context;
        }

		@Override
		protected String doInBackground(String... urls) {
			try {
				// Any exception, whether from the call or from non-JSON text, leaves jResponse
				// null, which onPostExecute reports as the offline message.
				String _response = ClsCommon.CallWebservice(urls);
				jResponse = new JSONObject(_response);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The return value is unused; the result is passed to onPostExecute through the
			// jResponse field.
			return "";
		}
		JSONObject jResponse;
		@Override
		protected void onPostExecute(String result) {
			try {
				if(jResponse == null){
					ClsCommon.showMessageForValiDation(SignUpActivity.this, ClsCommon.MSG_INTERNET_OFFLINE,"",false);
				}else if(ClsCommon.getStringFromJSON(jResponse, "ErrorText").length() > 0){
					Toast.makeText(mcontext, ClsCommon.getStringFromJSON(jResponse, "ErrorText"), Toast.LENGTH_LONG).show();
				}else{
					ClsCommon.showMessageForValiDation(SignUpActivity.this, ClsCommon.getStringFromJSON(jResponse, "RegisterUserResult"),"",true);
				}
			} catch (Exception e) {
				ClsCommon.showMessageForValiDation(SignUpActivity.this, e.getMessage(),"",false);
			}finally{
				// In finally so the overlay is hidden even if building or showing a message
				// throws.
				progress_container.setVisibility(View.GONE);
			}
		}
		@Override
		protected void onCancelled() {
			progress_container.setVisibility(View.GONE);
			super.onCancelled();
		}
	}
}
