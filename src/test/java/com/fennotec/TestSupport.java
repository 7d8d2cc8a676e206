/*
 * Helpers around ClsCommon's static login state and the app's background work. startService comes
 * first in each setUp, with logIn after it when a test needs a user. idleUntil sits between a UI
 * action and the assertions on what the background work produced, and the dialog helpers read
 * Robolectric's record of the newest alert.
 */
package com.fennotec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Shared by the tests: the booking-service stand-in started once a JVM before ClsCommon is
 * touched, a clean login state, and waiting on the main looper while the app's AsyncTasks run.
 */
final class TestSupport {

	static void startService() {
		standin.BookingServiceStandIn.start();
		// These statics outlive test instances, so clearing them keeps a previous test's login
		// from leaking into the next.
		ClsCommon.isLoggedin = false;
		ClsCommon.userJSON = null;
	}

	/** Logs the seeded user in as SignInActivity leaves it: the login statics hold its details. */
	static void logIn() {
		try {
			ClsCommon.userJSON = new org.json.JSONObject(ClsCommon.CallWebservice("Login", "email", "demo@example.com", "password", "secret123"))
					.getJSONObject("LoginResult").getJSONObject("CustomerUserDetails");
		} catch (Exception e) {
			// Any service or JSON failure becomes an AssertionError, so setUp fails the test
			// instead of going on logged out.
			throw new AssertionError(e);
		}
		ClsCommon.isLoggedin = true;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	static void idleUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			// fail() throws an AssertionError, which is an Error rather than an Exception, so a
			// timeout passes the catch below unwrapped. Other failures from the condition or from
			// sleep are wrapped.
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					fail("timed out waiting");
				shadowOf(Looper.getMainLooper()).idle();
				// The sleep gives background threads time to finish between idles of the main
				// looper.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// One last idle runs anything posted in the same pass that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the newest dialog shown, or null while none is showing. */
	static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing())
			return null;
		CharSequence message = shadowOf(dialog).getMessage();
		// An alert with only a title gives "", which keeps "showing" distinct from null, meaning
		// no dialog is showing.
		return message == null ? "" : message.toString();
	}

	static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
