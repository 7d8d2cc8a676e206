/*
 * Home menu that opens the app's other screens and keeps the login state. On create it restores a
 * saved session from the "user" preferences into ClsCommon.isLoggedin and ClsCommon.userJSON. It
 * then shows the logout image on the login button and dims the sign-up button while logged in. The
 * login button either confirms logout and clears the stored session, or starts SignInActivity for
 * a result. onActivityResult reads ClsCommon.isLoggedin again after sign-in or booking returns and
 * refreshes both buttons.
 */
package com.fennotec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	ResizableImageView btn_login, btn_new_user;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		btn_login = (ResizableImageView) findViewById(R.id.btn_login);

		SharedPreferences indexPrefs = getSharedPreferences("user",
				Activity.MODE_PRIVATE);
		// Only a stored true flag restores the session. A missing userJSON falls back to an empty
		// object, and text that is not valid JSON is logged and leaves ClsCommon.userJSON
		// unchanged.
		if (indexPrefs.getBoolean("isLoggedIn", false)) {

			ClsCommon.isLoggedin = true;

			btn_login.setImageResource(R.drawable.menu_logout);
			try {
				ClsCommon.userJSON = new JSONObject(indexPrefs.getString(
						"userJSON", "{}"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		findViewById(R.id.btn_know_connect).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// While offline, a validation message is shown instead of opening the web
						// page screen.
						if (!ClsCommon.isInternetAvailable(MainActivity.this))
							ClsCommon
									.showMessageForValiDation(
											MainActivity.this,
											ClsCommon.MSG_INTERNET_OFFLINE, "",
											false);
						else {
							Intent i = new Intent(MainActivity.this,
									KnowConnectActivity.class);
							startActivity(i);
						}
					}
				});

		findViewById(R.id.btn_book_connect).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(MainActivity.this,
								SearchFleetWithMenu.class);
						// Started for a result so that onActivityResult can refresh the login
						// buttons if the login state changed while booking.
						startActivityForResult(i, ClsCommon.BOOK_CONNECT);
					}
				});

		findViewById(R.id.btn_gallery).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(MainActivity.this,
								CabBookingWithMenuActivity.class);
						startActivity(i);
					}
				});

		findViewById(R.id.btn_your_connect).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(MainActivity.this,
								YourConnectActivity.class);
						startActivity(i);
					}
				});

		btn_new_user = (ResizableImageView) findViewById(R.id.btn_new_user);

		// The sign-up button is dimmed while logged in, and its click handler ignores taps in that
		// state. setAlpha is only available from API 11.
		if (ClsCommon.isLoggedin && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			btn_new_user.setAlpha(0.6f);

		btn_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (ClsCommon.isLoggedin) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
							MainActivity.this);
					dialogBuilder
							.setMessage(getString(R.string.logout_confirmation));
					dialogBuilder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@SuppressLint("NewApi")
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Clears both the in-memory session in ClsCommon and the
									// stored values, so the next onCreate does not restore the
									// session.
									dialog.dismiss();
									btn_login
											.setImageResource(R.drawable.menu_login);
									ClsCommon.userJSON = null;
									ClsCommon.isLoggedin = false;

									SharedPreferences indexPrefs = getSharedPreferences(
											"user", Activity.MODE_PRIVATE);
									SharedPreferences.Editor indexEditor = indexPrefs
											.edit();

									indexEditor.putString("user",
											"");
									indexEditor.putString("pass",
											"");
									indexEditor
											.putBoolean(
													"isLoggedIn",
													false);
									// Putting null for a key removes it, so on the next start
									// getString falls back to "{}".
									indexEditor.putString(
											"userJSON", null);
									indexEditor.commit();

									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
										btn_new_user.setAlpha(1f);
								}
							});

					dialogBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					dialogBuilder.show();

				} else {
					Intent i = new Intent(MainActivity.this,
							SignInActivity.class);
					startActivityForResult(i, ClsCommon.LOGIN);
				}
			}
		});

		btn_new_user.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Sign-up only opens while logged out.
				if (!ClsCommon.isLoggedin) {
					Intent i = new Intent(MainActivity.this,
							SignUpActivity.class);
					startActivity(i);
				}
			}
		});

		// Covers the case where ClsCommon.isLoggedin was already true from elsewhere even though
		// the stored flag was false.
		if (ClsCommon.isLoggedin) {
			btn_login.setImageResource(R.drawable.menu_logout);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The result code is ignored; the shared flag alone decides which images and alpha to
		// show. For booking, the btn_new_user check guards the alpha calls.
		if (requestCode == ClsCommon.LOGIN
				|| (requestCode == ClsCommon.BOOK_CONNECT && btn_new_user != null)) {

			if (ClsCommon.isLoggedin) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					btn_new_user.setAlpha(0.6f);

				btn_login.setImageResource(R.drawable.menu_logout);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					btn_new_user.setAlpha(1f);

				btn_login.setImageResource(R.drawable.menu_login);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
