/*
 * Drives the feedback form end to end under Robolectric. Each test opens the form through the
 * slide menu's feedback item, waits for the feedback types to load, fills the four text fields and
 * taps submit. A rejected entry is checked through the latest dialog message after each tap. A
 * successful send is checked through the inquiry recorded by BookingServiceStandIn, which setUp
 * clears before every test so that submit can wait for exactly one entry.
 */
package com.fennotec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BookingServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Before
	public void setUp() {
		// The service is started before the recorded inquiries are cleared, so every test begins
		// with an empty list; submit relies on this because it waits for a size of exactly one.
		TestSupport.startService();
		BookingServiceStandIn.reset();
	}

	/** The types load after the placeholder; the feedback is saved with the picked type. */
	@Test
	public void feedbackIsSavedWithThePickedType() {
		Activity feedback = openFeedback();
		Spinner types = feedback.findViewById(R.id.spinner_feedback_type);
		// Five entries: the placeholder shown first plus the loaded types.
		assertEquals(5, types.getCount());
		assertEquals("Feedback type", types.getSelectedItem());
		fill(feedback, "Ravi Kumar", "ravi@example.com", "9123456780", "Clean bus, on time.");
		pick(types, "Complaint");
		assertEquals("Complaint", types.getSelectedItem());

		Map<String, String> inquiry = submit(feedback);
		// The picked name is not what is sent; "Complaint" reaches the service as the type id 2.
		assertEquals("2", inquiry.get("inquirytypeid"));
		assertEquals("Ravi Kumar", inquiry.get("fullName"));
		assertEquals("ravi@example.com", inquiry.get("emailId"));
		assertEquals("9123456780", inquiry.get("contactNo"));
		assertEquals("Clean bus, on time.", inquiry.get("inquiryRemarks"));
		// The travel date sent is the current date in the dd-MM-yyyy form.
		assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), inquiry.get("travellDate"));
		assertEquals("Feedback submited successfully!", shadowOf(TestSupport.latestAlert()).getTitle().toString());
		// Confirming the success alert finishes the form, so the test waits for isFinishing to
		// turn true instead of asserting it at once.
		TestSupport.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(feedback::isFinishing);
	}

	/** The checks in their order; the last type picked is the one sent. */
	@Test
	public void feedbackChecksAndTheLastType() {
		Activity feedback = openFeedback();
		Spinner types = feedback.findViewById(R.id.spinner_feedback_type);
		// Each empty or invalid field stops the send with its own message, in this order: name,
		// email, email form, contact, contact length, type, feedback text; an email with nothing
		// after the at sign is rejected, and a nine-digit number fails where ten digits pass.
		assertCheck(feedback, "Please enter the name");
		fill(feedback, "Ravi", "", "", "");
		assertCheck(feedback, "Please enter your email");
		fill(feedback, "Ravi", "ravi@", "", "");
		assertCheck(feedback, "Please enter a valid email address");
		fill(feedback, "Ravi", "ravi@example.com", "", "");
		assertCheck(feedback, "Please enter a contact number");
		fill(feedback, "Ravi", "ravi@example.com", "912345678", "");
		assertCheck(feedback, "Please enter a valid contact number");
		fill(feedback, "Ravi", "ravi@example.com", "9123456780", "");
		// All text fields are valid here, so only the placeholder selection is left to reject.
		assertCheck(feedback, "Please select a feedback type");
		pick(types, "Other");
		assertCheck(feedback, "Please enter your feedback");
		// fill does not touch the spinner, so Other stays selected and is sent as type 4.
		fill(feedback, "Ravi", "ravi@example.com", "9123456780", "More buses at night.");
		assertEquals("4", submit(feedback).get("inquirytypeid"));
	}

	/** The feedback form as the slide menu opens it, once its types have loaded. */
	private static Activity openFeedback() {
		Activity menuScreen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
		menuScreen.findViewById(R.id.btn_feedback).performClick();
		// The form is built from the intent the menu tap started, so it receives whatever extras
		// the menu adds.
		Activity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(menuScreen).getNextStartedActivity()).setup().get();
		// The types arrive asynchronously, so the form counts as ready only once the spinner has
		// entries and the loading overlay is gone.
		TestSupport.idleUntil(() -> ((Spinner) feedback.findViewById(R.id.spinner_feedback_type)).getCount() > 0
				&& feedback.findViewById(R.id.progress_container).getVisibility() == View.GONE);
		return feedback;
	}

	/** Picks a type as the spinner's list does: by its position in the list shown. */
	private static void pick(Spinner types, String name) {
		// Matches by the shown text, so a name that is not in the list selects nothing, and a name
		// listed twice ends on its last position.
		for (int i = 0; i < types.getCount(); i++)
			if (name.equals(types.getItemAtPosition(i)))
				types.setSelection(i);
		// One idle pass lets queued work run, such as the spinner's posted selection callback,
		// before the caller reads the state.
		TestSupport.idleUntil(() -> true);
	}

	private static void fill(Activity a, String name, String email, String contact, String text) {
		((EditText) a.findViewById(R.id.txt_fullname)).setText(name);
		((EditText) a.findViewById(R.id.txt_email)).setText(email);
		((EditText) a.findViewById(R.id.txt_contact_number)).setText(contact);
		((EditText) a.findViewById(R.id.txt_feedback)).setText(text);
	}

	private static void assertCheck(Activity a, String message) {
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals(message, TestSupport.latestDialogMessage());
		// A rejected submit must leave the overlay hidden, which shows that no request was
		// started.
		assertEquals(View.GONE, a.findViewById(R.id.progress_container).getVisibility());
	}

	private static Map<String, String> submit(Activity a) {
		a.findViewById(R.id.btn_submit).performClick();
		// Waits for the recorded inquiry and for the overlay to clear, so the reply has been
		// handled before the caller checks the alert.
		TestSupport.idleUntil(() -> BookingServiceStandIn.inquiries().size() == 1
				&& a.findViewById(R.id.progress_container).getVisibility() == View.GONE);
		return BookingServiceStandIn.inquiries().get(0);
	}
}
