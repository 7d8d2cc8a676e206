/*
 * Drives the account screens through their views and checks the outcome in three places:
 * ClsCommon's static login fields, the "user" shared preferences and BookingServiceStandIn's user
 * records. Helpers build a screen, type into fields and confirm the newest alert. The tests wait
 * with TestSupport.idleUntil because sign in, sign up, password reset and settings answer only
 * after a request. ClsCommon's statics carry over between screens, so several tests set isLoggedin
 * and userJSON directly instead of signing in.
 */
package com.fennotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BookingServiceStandIn;

/** The home's login state, sign in, sign up, forgot password, settings and the menu's login. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The sign-in and forgot-password tests expect this pair to match an account the service
	 * knows.
	 */
	private static final String EMAIL = "demo@example.com", PASSWORD = "secret123";

	/**
	 * Each test starts the service and calls reset, since tests below add users and change a
	 * user's record.
	 */
	@Before
	public void setUp() {
		TestSupport.startService();
		BookingServiceStandIn.reset();
	}

	/**
	 * The private "user" preferences, where the screens keep the login flag and user JSON; tests
	 * seed and read them directly.
	 */
	private static SharedPreferences userPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	/**
	 * Null when the field shows no error, so a test can compare with a string or with null.
	 */
	private static String error(Activity a, int id) {
		CharSequence error = ((TextView) a.findViewById(id)).getError();
		return error == null ? null : error.toString();
	}

	private static void type(Activity a, int id, String value) {
		EditText field = (EditText) a.findViewById(id);
		// Drains the main looper before typing so work posted while the screen was set up has
		// already run.
		shadowOf(Looper.getMainLooper()).idle();
		field.setText(value);
		// The host keeps the focus: a tap on the field gives it
		shadowOf(a).setCurrentFocus(field);
	}

	private static int imageOf(Activity a, int id) {
		// The resource id the drawable was created from, which tells the login and logout icons
		// apart.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void confirm() {
		// Clicks OK on the newest alert, then drains the looper so the click's effects are in
		// place before the asserts.
		TestSupport.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Activity signIn(String email, String password) {
		Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		// Password first and email last, so the email field holds focus at the tap; the caller
		// waits for any answer.
		type(signIn, R.id.txt_password, password);
		type(signIn, R.id.txt_email, email);
		signIn.findViewById(R.id.btn_login).performClick();
		return signIn;
	}

	@Test
	public void homeRestoresASavedLoginAndLogsOutAfterConfirming() throws Exception {
		// Seeds a saved login in the preferences only; the home screen has to restore it into
		// ClsCommon when it starts.
		userPrefs().edit().putBoolean("isLoggedIn", true).putString("userJSON", "{\"ID\":1,\"Email\":\"" + EMAIL + "\"}").commit();
		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(ClsCommon.isLoggedin);
		assertEquals(1, ClsCommon.getIntFromJSON(ClsCommon.userJSON, "ID"));
		assertEquals(R.drawable.menu_logout, imageOf(home, R.id.btn_login));

		// While logged in, the same button asks to log out; after OK it clears memory and
		// preferences and turns into the login button, whose next tap opens sign in.
		home.findViewById(R.id.btn_login).performClick();
		assertEquals(home.getString(R.string.logout_confirmation), TestSupport.latestDialogMessage());
		confirm();
		assertFalse(ClsCommon.isLoggedin);
		assertFalse(userPrefs().getBoolean("isLoggedIn", true));
		assertEquals(R.drawable.menu_login, imageOf(home, R.id.btn_login));
		home.findViewById(R.id.btn_login).performClick();
		assertEquals(SignInActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signInLetsARegisteredUserInAndRemembersThem() throws Exception {
		// Remember me is checked, so the screen should save the login and refill the email the
		// next time.
		final Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((CheckBox) signIn.findViewById(R.id.chk_remember)).setChecked(true);
		type(signIn, R.id.txt_password, PASSWORD);
		type(signIn, R.id.txt_email, EMAIL);
		signIn.findViewById(R.id.btn_login).performClick();
		// Waits for the screen to close, which happens after the login request answers.
		TestSupport.idleUntil(() -> signIn.isFinishing());

		assertTrue(ClsCommon.isLoggedin);
		assertEquals(EMAIL, ClsCommon.getStringFromJSON(ClsCommon.userJSON, "Email"));
		assertEquals(2, ClsCommon.customerPassengers.length());
		assertTrue(userPrefs().getBoolean("isLoggedIn", false));
		assertEquals(EMAIL, new JSONObject(userPrefs().getString("userJSON", "")).getString("Email"));

		Activity again = Robolectric.buildActivity(SignInActivity.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.chk_remember)).isChecked());
		assertEquals(EMAIL, ((EditText) again.findViewById(R.id.txt_email)).getText().toString());
		// Remember-me keeps the email only: the password is not stored on the device
		assertFalse(userPrefs().contains("pass"));
	}

	@Test
	public void signInChecksTheFieldsAndShowsAWrongPasswordOnTheField() {
		Activity empty = signIn("", "");
		assertEquals(empty.getString(R.string.error_field_required), error(empty, R.id.txt_email));
		assertEquals(empty.getString(R.string.error_field_required), error(empty, R.id.txt_password));

		Activity invalid = signIn("not-an-email", PASSWORD);
		assertEquals(invalid.getString(R.string.error_invalid_email), error(invalid, R.id.txt_email));
		// A bad email is caught before any request, so the progress overlay stays hidden.
		assertEquals(View.GONE, invalid.findViewById(R.id.progress_container).getVisibility());

		final Activity wrong = signIn(EMAIL, "wrong-password");
		// A wrong password comes back from the service, so the test waits for its error to appear.
		TestSupport.idleUntil(() -> error(wrong, R.id.txt_password) != null);
		assertEquals(wrong.getString(R.string.error_invalid_username_password), error(wrong, R.id.txt_password));
		assertFalse(ClsCommon.isLoggedin);
		assertFalse(wrong.isFinishing());

		wrong.findViewById(R.id.btn_forgot_password).performClick();
		assertEquals(ForgotPasswordActivity.class.getName(), shadowOf(wrong).getNextStartedActivity().getComponent().getClassName());
	}

	private static Activity signUp(String email, String password, String confirm) {
		Activity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		type(signUp, R.id.txt_email, email);
		type(signUp, R.id.txt_password, password);
		type(signUp, R.id.txt_confirm_password, confirm);
		signUp.findViewById(R.id.btn_signup).performClick();
		return signUp;
	}

	@Test
	public void signUpRegistersANewEmailOnceAndChecksTheFields() {
		final Activity first = signUp("new.user@example.com", "abcdef", "abcdef");
		// Success is reported in a dialog, and its OK closes the screen.
		TestSupport.idleUntil(() -> TestSupport.latestDialogMessage() != null);
		assertTrue(TestSupport.latestDialogMessage().startsWith("Registration successful"));
		// The new user must also appear in the service's user list.
		assertTrue(BookingServiceStandIn.users().stream().anyMatch(u -> u.email.equals("new.user@example.com")));
		confirm();
		assertTrue(first.isFinishing());

		// A refused sign-up keeps the screen and its entries for a correction
		final Activity second = signUp("new.user@example.com", "abcdef", "abcdef");
		// The duplicate is reported in a toast, not a dialog.
		TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("already registered"));
		assertFalse(second.isFinishing());
		assertEquals("new.user@example.com", TestSupport.text(second, R.id.txt_email));

		// Both errors come at once: the address is invalid and a 3-letter password fails the
		// length check.
		Activity invalid = signUp("bad-email", "abc", "abc");
		assertEquals(invalid.getString(R.string.error_invalid_email), error(invalid, R.id.txt_email));
		assertEquals(invalid.getString(R.string.error_password_length), error(invalid, R.id.txt_password));
		// The passwords differ only in their last letter; the mismatch is flagged on the confirm
		// field and no request starts.
		Activity mismatch = signUp("x@example.com", "abcdef", "abcdeg");
		assertEquals(mismatch.getString(R.string.error_passwords_dont_match), error(mismatch, R.id.txt_confirm_password));
		assertEquals(View.GONE, mismatch.findViewById(R.id.progress_container).getVisibility());
	}

	/**
	 * Runs an empty, an unknown and a known email against one screen class, so both screens must
	 * pass the same three checks.
	 */
	private static void forgotPassword(Class<? extends Activity> screen) {
		Activity empty = Robolectric.buildActivity(screen).setup().get();
		empty.findViewById(R.id.lbl_submit).performClick();
		assertEquals(empty.getString(R.string.error_field_required), error(empty, R.id.txt_email));

		final Activity unknown = Robolectric.buildActivity(screen).setup().get();
		type(unknown, R.id.txt_email, "nobody@example.com");
		unknown.findViewById(R.id.lbl_submit).performClick();
		// An unknown email gets a dialog, and after OK the screen stays open for another try.
		TestSupport.idleUntil(() -> TestSupport.latestDialogMessage() != null);
		assertTrue(TestSupport.latestDialogMessage().startsWith("No account is registered"));
		confirm();
		assertFalse(unknown.isFinishing());

		final Activity known = Robolectric.buildActivity(screen).setup().get();
		type(known, R.id.txt_email, EMAIL);
		known.findViewById(R.id.lbl_submit).performClick();
		TestSupport.idleUntil(() -> TestSupport.latestDialogMessage() != null);
		// A known email's message names it, and OK closes the screen.
		assertTrue(TestSupport.latestDialogMessage().contains(EMAIL));
		confirm();
		assertTrue(known.isFinishing());
	}

	@Test
	public void forgotPasswordOnBothScreens() {
		forgotPassword(ForgotPasswordActivity.class);
		forgotPassword(ForgotPasswordWithMenuActivity.class);
	}

	@Test
	public void settingsLoadAndSaveForTheLoggedInUser() throws Exception {
		// Flags are set on the first stored user directly, so the checked boxes show the values
		// the screen loaded.
		BookingServiceStandIn.User demo = BookingServiceStandIn.users().get(0);
		demo.blockNotification = true;
		demo.sound = false;
		// Logged in in memory with just an ID, which is all the settings screen is given here.
		ClsCommon.isLoggedin = true;
		ClsCommon.userJSON = new JSONObject().put("ID", demo.id);

		final Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		final CheckBox notifications = (CheckBox) settings.findViewById(R.id.chk_notifications);
		CheckBox sound = (CheckBox) settings.findViewById(R.id.chk_audio);
		// Waits for the settings load to finish before reading the boxes.
		TestSupport.idleUntil(() -> settings.findViewById(R.id.progress_container).getVisibility() == View.GONE);
		assertTrue(notifications.isChecked());
		assertFalse(sound.isChecked());

		// Both flags are flipped, and Done must write them back to the same user record.
		notifications.setChecked(false);
		sound.setChecked(true);
		settings.findViewById(R.id.lbl_done).performClick();
		TestSupport.idleUntil(() -> settings.isFinishing());
		assertFalse(demo.blockNotification);
		assertTrue(demo.sound);
	}

	@Test
	public void menuSwitchesBetweenLoginAndLogout() throws Exception {
		// While logged out, the menu's sign-in label reads Login and opens sign in.
		Activity logIn = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
		assertEquals("Login", ((TextView) logIn.findViewById(R.id.lbl_signin)).getText().toString());
		logIn.findViewById(R.id.lbl_signin).performClick();
		assertEquals(SignInActivity.class.getName(), shadowOf(logIn).getNextStartedActivity().getComponent().getClassName());

		// Logged in both in memory and in preferences, so logout has something to clear in each.
		ClsCommon.isLoggedin = true;
		ClsCommon.userJSON = new JSONObject().put("ID", 1);
		userPrefs().edit().putBoolean("isLoggedIn", true).commit();
		Activity logOut = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
		TextView signin = (TextView) logOut.findViewById(R.id.lbl_signin);
		assertEquals("Logout", signin.getText().toString());
		signin.performClick();
		confirm();
		assertFalse(ClsCommon.isLoggedin);
		// Logout nulls userJSON, and the register label reads Register again.
		assertNull(ClsCommon.userJSON);
		assertFalse(userPrefs().getBoolean("isLoggedIn", true));
		assertEquals("Register", ((TextView) logOut.findViewById(R.id.lbl_register)).getText().toString());
	}
}
