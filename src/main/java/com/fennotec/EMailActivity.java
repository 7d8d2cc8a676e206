/*
 * Takes the traveller's email for the booking. When the "already have account" box is unchecked,
 * the email goes straight into the shared BookingSerializer. When it is checked, the email and
 * password are first sent to the Login web service. The continue button validates both fields and
 * then either stores the email at once or starts UserLoginTask. On success, UserLoginTask records
 * the login state and user JSON in ClsCommon before storing the email, and both paths open
 * PassengerDetailsActivity. Checking the box shows the password field and makes it required.
 */
package com.fennotec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class EMailActivity extends Activity {

	CheckBox chk_already_have_account;
	TextView lbl_i_have_account, lbl_title;
	EditText txt_email_address, txt_password;
	Button btn_continue;
	Typeface tf;
	RelativeLayout progress_container;
	UserLoginTask mAuthTask;

	BookingSerializer bookingSerializer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email);
		SetControlReference();

		// Initializing booking serializer object
		bookingSerializer = BookingSerializer.getInstance(this);

		// Handling back navigation button
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				EMailActivity.this.finish();
			}
		});

		btn_continue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (ValidateControls()) {
					if (chk_already_have_account.isChecked()) {
						progress_container.setVisibility(View.VISIBLE);
						// A new task is made per click, since an AsyncTask instance runs only
						// once; mAuthTask holds it until it finishes.
						mAuthTask = new UserLoginTask();
						mAuthTask.execute(
								"Login",
								"email",
								txt_email_address.getText().toString(),
								"password",
								txt_password.getText().toString()
								);
					} else {
						// Guest path: no login call, the email is stored and the flow continues.
						bookingSerializer.email = txt_email_address.getText()
								.toString();
						bookingSerializer.Serialize();

						Intent i = new Intent(getApplicationContext(),
								PassengerDetailsActivity.class);
						startActivityForResult(i, 0);
					}
				}
			}

			private boolean ValidateControls() {
				boolean returnValue = true;
				EditText focusView = null;
				String email = txt_email_address.getText().toString();
				String password = txt_password.getText().toString();
				if (TextUtils.isEmpty(email)) {
					txt_email_address
							.setError(getString(R.string.error_email_required));
					focusView = txt_email_address;
					returnValue = false;
				} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					txt_email_address
							.setError(getString(R.string.error_invalid_email));
					if (focusView == null)
						focusView = txt_email_address;
					returnValue = false;
				}

				// The password is only required when logging in; with the box unchecked its
				// content is ignored.
				if (chk_already_have_account.isChecked()) {
					if (TextUtils.isEmpty(password)) {
						txt_password
								.setError(getString(R.string.error_password_required));
						if (focusView == null)
							focusView = txt_password;
						returnValue = false;
					}
				}

				return returnValue;
			}

		});
	}

	private void SetControlReference() {
		tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
		progress_container = (RelativeLayout) findViewById(R.id.progress_container);
		lbl_title = (TextView) findViewById(R.id.lbl_title);
		lbl_title.setTypeface(tf);
		lbl_i_have_account = (TextView) findViewById(R.id.lbl_i_have_account);
		lbl_i_have_account.setTypeface(tf);
		btn_continue = (Button) findViewById(R.id.btn_continue);
		btn_continue.setTypeface(tf);
		txt_email_address = (EditText) findViewById(R.id.txt_email_address);
		txt_email_address.setTypeface(tf);
		txt_password = (EditText) findViewById(R.id.txt_password);
		txt_password.setTypeface(tf);

		chk_already_have_account = (CheckBox) findViewById(R.id.chk_already_have_account);
		chk_already_have_account.setTypeface(tf);
		chk_already_have_account
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton chk,
							boolean isChecked) {
						if (isChecked)
							txt_password.setVisibility(View.VISIBLE);
						else
							txt_password.setVisibility(View.GONE);
					}
				});
	}

	public class UserLoginTask extends AsyncTask<String, Void, Boolean> {
		boolean noInternet = false;
		String view_more = "";
		String error_msg = "";
		JSONObject responseJson = null;

		@Override
		protected Boolean doInBackground(String... arrParams) {
			String response = "";
			try {
				response = ClsCommon.CallWebservice(arrParams);
				Log.d("RESPONSE", "RESPONSE " + response);

				// A reply containing this error marker is reported as no connection, not as a
				// wrong password.
				if (response.contains("[{'Error':'Error'}]")) {
					noInternet = true;
					return false;
				}
				noInternet = false;

				JSONObject values = new JSONObject(response);

				responseJson = values.getJSONObject("LoginResult")
						.getJSONObject("CustomerUserDetails");
				// An ID above zero marks a successful login; any other value takes the ErrorText
				// branch.
				if (ClsCommon.getIntFromJSON(responseJson, "ID") > 0) {
					// The saved passengers feed the name suggestions, as after SignInActivity.
					ClsCommon.customerPassengers = values.getJSONObject("LoginResult").optJSONArray("CustomerPassengerDetails");
					return true;
				} else {
					JSONObject responseJSON;
					try {
						// ErrorText is read from the top level of the reply, not from inside
						// LoginResult.
						responseJSON = new JSONObject(response);
						error_msg = ClsCommon.getStringFromJSON(responseJSON,
								"ErrorText");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.d("RESULT", "RESULT FALSE");
					return false;
				}
			} catch (Exception e) {
				// Any call or parse failure is also reported as no connection.
				e.printStackTrace();
				noInternet = true;
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first, so a later click always starts a fresh task.
			mAuthTask = null;
			if (success) {
				ClsCommon.isLoggedin = true;
				ClsCommon.userJSON = responseJson;
				progress_container.setVisibility(View.GONE);

				// Booking information serializer code
				bookingSerializer.email = txt_email_address.getText().toString();
				bookingSerializer.Serialize();

				Intent i = new Intent(getApplicationContext(),
						PassengerDetailsActivity.class);
				startActivityForResult(i, 0);
			} else if (noInternet) {
				progress_container.setVisibility(View.GONE);
				ClsCommon.Alert(
						"Internet connection not available. Please try again later.",
						EMailActivity.this);
			} else {
				// A rejected login shows the server's message on the password field and keeps the
				// user on this screen.
				ClsCommon.isLoggedin = false;
				txt_password.setError(error_msg);
				txt_password.requestFocus();
				progress_container.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onCancelled() {
			// Cancelling clears the task reference and hides the progress view, without an alert.
			mAuthTask = null;
			progress_container.setVisibility(View.GONE);
		}
	}
}
