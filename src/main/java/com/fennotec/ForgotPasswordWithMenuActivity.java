/*
 * Lets a user request a password reset by email from a form hosted in the sliding menu container,
 * where the menu button slides the app menu into view. onCreate builds the menu and form views,
 * hides the back button, wires the menu button, and starts the container on the form.
 * SetControlReference then looks up the controls within app, before the submit listener that needs
 * them is attached. A valid email starts SubmitTask, which calls the ForgotPassword web method,
 * shows the returned message or error, and finishes the activity only when the response had no
 * ErrorText.
 */
package com.fennotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class ForgotPasswordWithMenuActivity extends Activity {
	
	View app;
	View menu;
	ImageView btnSlide;
	RelativeLayout progress_container;
	SlideMenuView scrollView;
	WebView webview;
	TextView lbl_submit; 
	EditText txt_email;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The feature request must come before any content is set, or Android rejects it.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		LayoutInflater inflater=LayoutInflater.from(this);
		scrollView = (SlideMenuView) inflater.inflate(R.layout.slide_menu_view, null);
		setContentView(scrollView);
		menu=inflater.inflate(R.layout.activity_main_menu, null);
		app=inflater.inflate(R.layout.activity_forgot_password, null);

		// The menu button uses this listener to slide between the menu and the form held by
		// scrollView.
		final SearchFleetWithMenu.ClickListenerForScrolling listener = new SearchFleetWithMenu.ClickListenerForScrolling(scrollView, menu);

		ClsCommon.SetupMenu(this, menu);

		((ImageView) app.findViewById(R.id.btn_back)).setVisibility(View.GONE);

		btnSlide = (ImageView) app.findViewById(R.id.btn_menu);
		btnSlide.setOnClickListener(listener);
		
		// Looked up early from app; SetControlReference assigns the same view again.
		progress_container = (RelativeLayout)app.findViewById(R.id.progress_container);

		final View[] children = new View[] { menu, app };

		// Index 1 of children is app, so initViews is asked to show the form first.
		int scrollToViewIdx = 1;
		scrollView.initViews(children, scrollToViewIdx, new SearchFleetWithMenu.SizeCallbackForMenu(btnSlide));
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Must run before the listener below, since it assigns lbl_submit and txt_email.
		SetControlReference();
		
		lbl_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ValidateControls()){
					progress_container.setVisibility(View.VISIBLE);
					InputMethodManager inputManager = (InputMethodManager)
		                    getSystemService(Context.INPUT_METHOD_SERVICE); 

		            // Hides the soft keyboard, using the focused view's window token, before the
		            // request starts.
		            inputManager.hideSoftInputFromWindow(
		                    getCurrentFocus().getWindowToken(),
		                    InputMethodManager.HIDE_NOT_ALWAYS);
		            
					// Sends the method name, then the parameter name email and its value.
					new SubmitTask(ForgotPasswordWithMenuActivity.this).execute(new String[] { 
						ClsCommon.METHOD.ForgotPassword,
						"email", txt_email.getText().toString()
					});
				}
			}
			
			// Empty input gets the required-field error; otherwise the text must match
			// Patterns.EMAIL_ADDRESS. Errors appear on the field itself rather than in an alert.
			private boolean ValidateControls() {
				boolean returnValue = true;
				
				String email = txt_email.getText().toString();

				if (TextUtils.isEmpty(email)) {
					txt_email.setError(getString(R.string.error_field_required));
					return false;
				} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					txt_email.setError(getString(R.string.error_invalid_email));
					returnValue = false;
				}
				
				return returnValue;
			}
		});
	}

	/**
	 * Lookups go through app, the inflated form tree, so they find its controls directly rather
	 * than searching the activity's whole content view.
	 */
	private void SetControlReference() {
		Typeface svll_regular = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
		((TextView) app.findViewById(R.id.lbl_title)).setTypeface(svll_regular);
		txt_email = (EditText) app.findViewById(R.id.txt_email);
		txt_email.setTypeface(svll_regular);
		lbl_submit = (TextView) app.findViewById(R.id.lbl_submit);
		lbl_submit.setTypeface(svll_regular);
		progress_container = (RelativeLayout) app.findViewById(R.id.progress_container);
	}

	class SubmitTask extends AsyncTask<String, Void, String> {

		Context mcontext;
		/**
		 * If the call or parsing throws, this says so and result stays false: the screen stays open.
		 */
		String response = "";
		/**
		 * True only when the response parsed and its ErrorText was empty; it decides whether
		 * closing the dialog also finishes the activity.
		 */
		boolean result;

		public SubmitTask(Context context) {
			mcontext = context;
		}

		@Override
		protected String doInBackground(String... method) {
			try {
				String str = ClsCommon.CallWebservice(method);
				Log.d("STR", "RESPONSE: " + str);
				JSONObject jsonResponse = new JSONObject(str);
				// A non-empty ErrorText takes precedence over ForgotPasswordResult: the error text
				// is shown and the screen stays open.
				if (ClsCommon.getStringFromJSON(jsonResponse, "ErrorText").length() > 0) {
					response = ClsCommon.getStringFromJSON(jsonResponse, "ErrorText");
					result = false;
				} else {
					response = ClsCommon.getStringFromJSON(jsonResponse, "ForgotPasswordResult");
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failed call and unparsable JSON both end here with the same offline message.
				response = ClsCommon.MSG_INTERNET_OFFLINE;
			}
			return "";
		}

		@Override
		protected void onPostExecute(String s) {
			try {
				progress_container.setVisibility(View.GONE);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ForgotPasswordWithMenuActivity.this);
				dialogBuilder.setTitle("Alert");
				dialogBuilder.setMessage(response);
				// OK and cancel behave alike: dismiss, then finish only if result is true.
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(result){
							finish();
						}
					}
				});
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						if(result){
							finish();
						}
					}
				});
	
				dialogBuilder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
