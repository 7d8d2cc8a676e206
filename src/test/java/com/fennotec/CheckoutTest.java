/*
 * Walks the bus checkout from ReviewTripActivity through email, passengers, billing, payment and
 * receipt, against BookingServiceStandIn and PaymentGatewayStandIn. setUp resets both and clears
 * the saved booking and the saved passengers. Each test then builds its starting point with the
 * reach helpers, which write a BookingSerializer and call the service directly, as the earlier
 * screens do. Screens hand off through started intents: awaitStart idles until the app has started
 * the expected screen and open builds it, while passenger rows return through receiveResult. State
 * is shared through static ClsCommon fields and the serialized booking, so the helpers build on
 * one another in order: reachReview, reachPassengers, reachBilling, reachPayment.
 */
package com.fennotec;

import static com.fennotec.BusFlow.day;
import static com.fennotec.TestSupport.idleUntil;
import static com.fennotec.TestSupport.latestAlert;
import static com.fennotec.TestSupport.latestDialogMessage;
import static com.fennotec.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.BookingServiceStandIn;
import standin.BookingServiceStandIn.Booking;
import standin.BookingServiceStandIn.Hold;
import standin.PaymentGatewayStandIn;

/**
 * Review, email, passengers, billing, payment, receipt and abort, on a booking
 * Bangalore to Chennai (bus 121, 08:00-14:00, 650 a seat, meals) and back (131, 09:00-15:00).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
	/**
	 * The account that the service's Login accepts with the password "secret123", as used in
	 * reachPassengers.
	 */
	private static final String DEMO = "demo@example.com";
	/**
	 * Passenger names in row order. reachBilling indexes this array by traveller, so at most two
	 * travellers can be used.
	 */
	private static final String[] NAMES = { "Asha Rao", "Vikram Rao" };
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.startService();
		BookingServiceStandIn.reset();
		PaymentGatewayStandIn.reset();
		// Clearing the passengers and the serialized booking keeps anything from an earlier test
		// away from the next review screen.
		ClsCommon.customerPassengers = null;
		BookingSerializer.Clear(app);
	}

	// ------------------------------------------------------------------ one test a job

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void reviewShowsBothLegsFoldsAndGoesOnToEmailOrPassengers() throws Exception {
		// A round trip with 2 travellers. The wait below only passes once both seat maps show all
		// 40 seats.
		reachReview(true, 2);
		Activity review = open(new Intent(app, ReviewTripActivity.class));
		idleUntil(() -> seats(review, R.id.ll_departure_seats).size() == 40 && seats(review, R.id.ll_return_seats).size() == 40);

		assertEquals("Bangalore to Chennai", text(review, R.id.txt_departure));
		assertEquals("Majestic Bus Stand - 08:00 AM", text(review, R.id.txt_departure_fromstation));
		assertEquals("Koyambedu - 02:00 PM", text(review, R.id.txt_departure_tostation));
		assertEquals(DateFormat.format("EEE dd MMM, yyyy", day(3)) + "\n(08:00)", text(review, R.id.txt_departure_fromdate));
		assertTrue(text(review, R.id.txt_departure_todate).endsWith("(14:00)"));
		assertEquals("Approx 6 hours ", text(review, R.id.departure_duration));
		// The first two seats the service lists, 1 and 5, are the ones reachReview chose. At 650
		// each they make the 1300.00 total.
		assertEquals("1,5", text(review, R.id.txt_dseat_no));
		assertEquals("2", text(review, R.id.txt_d_travellers));
		assertEquals("\u20B91300.00", text(review, R.id.txt_d_total));
		assertEquals("Chennai to Bangalore", text(review, R.id.txt_return));
		assertEquals("Koyambedu - 09:00 AM", text(review, R.id.txt_return_fromstation));
		assertEquals("Silk Board - 02:20 PM", text(review, R.id.txt_return_tostation));
		assertTrue(text(review, R.id.txt_return_todate).endsWith("(15:00)"));
		assertEquals("6 hours ", text(review, R.id.return_duration));
		assertEquals("\u20B91300.00", text(review, R.id.txt_r_total));
		// Chosen seats are the labels drawn in white text. Any other color means the seat was not
		// chosen.
		List<String> chosen = new ArrayList<>();
		for (TextView seat : seats(review, R.id.ll_departure_seats))
			if (seat.getCurrentTextColor() == Color.WHITE)
				chosen.add(seat.getText().toString());
		assertEquals(Arrays.asList("1", "5"), chosen);

		// the sections fold: a round trip opens on the return leg
		assertEquals(View.GONE, review.findViewById(R.id.rl_d_contents).getVisibility());
		review.findViewById(R.id.txt_departure).performClick();
		assertEquals(View.VISIBLE, review.findViewById(R.id.rl_d_contents).getVisibility());
		review.findViewById(R.id.txt_return).performClick();
		assertEquals(View.GONE, review.findViewById(R.id.rl_return_container).getVisibility());
		// The map is drawn only after layout has given it a width, because a bitmap cannot be
		// created with zero size.
		idleUntil(() -> review.findViewById(R.id.ll_departure_seats).getWidth() > 0);
		View map = review.findViewById(R.id.ll_departure_seats);
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));

		// Without a login, Continue goes to the email step. Once logged in, it goes straight to
		// the passengers and copies the user's Email into the booking.
		review.findViewById(R.id.btn_continue).performClick();
		awaitStart(EMailActivity.class);
		ClsCommon.isLoggedin = true;
		ClsCommon.userJSON = new JSONObject().put("Email", DEMO);
		review.findViewById(R.id.btn_continue).performClick();
		awaitStart(PassengerDetailsActivity.class);
		assertEquals(DEMO, BookingSerializer.getInstance(app).email);
	}

	/** A bus whose seats don't fill the four columns evenly still shows every seat. */
	@Test
	public void reviewShowsEverySeatOfAnUnevenBus() throws Exception {
		reachReview(false, 1);
		BookingSerializer booking = BookingSerializer.getInstance(app);
		// Removing the last of 40 seats leaves 39, which is not a multiple of the four columns.
		// The last row is therefore short.
		booking.availableSeats.remove(39);
		booking.Serialize();
		Activity review = open(new Intent(app, ReviewTripActivity.class));
		idleUntil(() -> review.findViewById(R.id.progress_container).getVisibility() == View.GONE);
		assertEquals(39, seats(review, R.id.ll_departure_seats).size());
	}

	@Test
	public void emailStepTakesAGuestEmailOrLogsIn() throws Exception {
		reachReview(false, 1);
		EMailActivity email = open(new Intent(app, EMailActivity.class));
		((TextView) email.findViewById(R.id.txt_email_address)).setText("guest@example.com");
		// A guest email is stored in the booking before the passenger screen starts.
		email.findViewById(R.id.btn_continue).performClick();
		awaitStart(PassengerDetailsActivity.class);
		assertEquals("guest@example.com", BookingSerializer.getInstance(app).email);

		((TextView) email.findViewById(R.id.txt_email_address)).setText(DEMO);
		// The checkbox switches the step to sign-in. A correct password logs in through the
		// service and loads the user's 2 saved passengers.
		email.findViewById(R.id.chk_already_have_account).performClick();
		((TextView) email.findViewById(R.id.txt_password)).setText("secret123");
		email.findViewById(R.id.btn_continue).performClick();
		awaitStart(PassengerDetailsActivity.class);
		assertTrue(ClsCommon.isLoggedin);
		assertEquals("Demo User", ClsCommon.userJSON.getString("FirstName"));
		assertEquals(2, ClsCommon.customerPassengers.length());
		assertEquals(DEMO, BookingSerializer.getInstance(app).email);
	}

	@Test
	public void passengersGetARowASeatSuggestedNamesAndOneFoodOptionWithPrices() throws Exception {
		PassengerDetailsActivity pd = reachPassengers(true, 2);
		// Each leg gets one row per traveller, so a round trip with 2 travellers has 2 rows on
		// each side.
		assertEquals(2, ((ViewGroup) pd.findViewById(R.id.rl_passenger_details)).getChildCount());
		assertEquals(2, ((ViewGroup) pd.findViewById(R.id.rl_return_passenger_details)).getChildCount());
		assertEquals(DEMO, text(pd, R.id.txt_email_address));
		assertEquals("9876543210", text(pd, R.id.txt_mobile));

		pd.findViewById(row(0)).performClick();
		Intent request = shadowOf(pd).getNextStartedActivityForResult().intent;
		PassengerInfoActivity info = open(request);
		assertEquals("Passenger 1 - Seat# 1", text(info, R.id.lbl_title));
		InstantAutoComplete name = (InstantAutoComplete) info.findViewById(R.id.txt_name);
		// The name field suggests the logged-in user's saved passengers.
		assertEquals(2, name.getAdapter().getCount());
		assertEquals("Asha Rao", name.getAdapter().getItem(0));
		// The option label adds up its items: Veg Thali 90 and Water Bottle 20 are shown as 110.0.
		assertEquals("Veg Meal ( \u20B9 110.0 )", ((TextView) ((ViewGroup) info.findViewById(R.id.rl_fnb)).getChildAt(1)).getText().toString());
		// Food options get view ids counting up from ClsCommon.SEED, one per option.
		CheckBox veg = (CheckBox) info.findViewById(ClsCommon.SEED), nonVeg = (CheckBox) info.findViewById(ClsCommon.SEED + 1);
		// Only one option can be ticked at a time. Ticking Non-Veg clears Veg, and ticking Veg
		// again clears Non-Veg.
		veg.performClick();
		nonVeg.performClick();
		assertFalse(veg.isChecked());
		veg.performClick();
		assertFalse(nonVeg.isChecked());
		name.setText("Asha Rao");
		((TextView) info.findViewById(R.id.txt_age)).setText("31");
		info.findViewById(R.id.radio_female).performClick();
		info.findViewById(R.id.btn_update_details).performClick();
		shadowOf(pd).receiveResult(request, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		// The row label is at SEED and its food summary at SEED+100. The return leg's row at
		// SEED+500 takes the same passenger.
		assertEquals("Asha Rao - Seat# 1", text(pd, ClsCommon.SEED));
		assertEquals("Veg Thali : ( \u20B9 90), Water Bottle : ( \u20B9 20)", text(pd, ClsCommon.SEED + 100));
		assertEquals("Asha Rao - Seat# 1", text(pd, ClsCommon.SEED + 500));

		enterPassenger(pd, row(1), NAMES[1], -1);
		pd.findViewById(R.id.btn_continue).performClick();
		awaitStart(BillingInfoActivity.class);
		BookingSerializer booking = BookingSerializer.getInstance(app);
		// Each passenger is written as fields joined by "~", and passengers are joined by "|". The
		// second field is 1 for the female radio and 2 for the male one, the fourth joins transit
		// number and seat, and the return string repeats this with transit 131.
		assertEquals("Asha Rao~1~31~121-1~1~Window~650~0~650|Vikram Rao~2~30~121-5~5~Window~650~0~650", booking.departurePassengers);
		assertEquals("Asha Rao~1~31~131-1~1~Window~650~0~650|Vikram Rao~2~30~131-5~5~Window~650~0~650", booking.returnPassengers);
	}

	@Test
	public void billingPrefillsAppliesAPromoAndSavesTheCustomerBeforePayment() throws Exception {
		BillingInfoActivity billing = reachBilling(false, 2);
		// Billing is filled in from the logged-in user's details.
		String[] prefill = { "Demo User", "12 MG Road", "Bangalore", "Karnataka", "560001", DEMO, "9876543210" };
		int[] fields = { R.id.txt_name, R.id.txt_address, R.id.txt_city, R.id.txt_state, R.id.txt_zip, R.id.txt_email, R.id.txt_telephone };
		for (int i = 0; i < fields.length; i++)
			assertEquals(prefill[i], text(billing, fields[i]));
		assertEquals("\u20B9 1300.00", text(billing, R.id.txt_fare));
		assertEquals("\u20B91300.00", text(billing, R.id.txt_total_fare));
		applyPromo(billing, "SAVE10");
		// SAVE10 takes 10% off: 1300 less 130 is 1170.00.
		assertEquals("\u20B91170.00", text(billing, R.id.txt_total_fare));

		billing.findViewById(R.id.btn_submit).performClick();
		Intent payment = awaitStart(PaymentProcessingActivity.class);
		Map<String, String> promo = BookingServiceStandIn.promoTransactions().get(0);
		assertEquals("SAVE10", promo.get("PromotionalCode"));
		// The promo is recorded when billing is submitted, not yet as paid. It becomes paid only
		// after the gateway confirms.
		assertEquals("false", promo.get("IsPayment"));
		Hold hold = BookingServiceStandIn.holds().get(0);
		assertEquals(DEMO, hold.email);
		// The hold carries both chosen seats and the ids of the pickup and drop points reachReview
		// picked by index.
		assertEquals(Arrays.asList("1", "5"), hold.seats);
		assertEquals("11", hold.pickupId);
		assertEquals("31", hold.dropId);
		// The hold's random number is passed to the payment screen, which uses it to match the
		// payment to the hold.
		assertEquals(hold.random, payment.getStringExtra("strRandomNo"));
		assertEquals("1170.0", payment.getStringExtra("amount"));
		assertEquals("1170.0", payment.getStringExtra("decNetTicketAmount"));
		assertTrue(payment.getStringExtra("url").startsWith("https://"));
	}

	@Test
	public void paidPaymentBooksBothLegsShowsTwoPnrsAndContinuesHome() throws Exception {
		BillingInfoActivity billing = reachBilling(true, 1);
		applyPromo(billing, "SAVE10");
		billing.findViewById(R.id.btn_submit).performClick();
		PaymentProcessingActivity payment = open(awaitStart(PaymentProcessingActivity.class));
		// The gateway is told that this random number is paid before it answers the payment
		// screen.
		PaymentGatewayStandIn.pay(payment.getIntent().getStringExtra("strRandomNo"));
		PostPaymentActivity receipt = gatewayAnswers(payment);
		idleUntil(() -> text(receipt, R.id.txt_Return_PNR).length() > 0);

		// One booking per leg, each with its own PNR, and the receipt shows both.
		List<Booking> booked = BookingServiceStandIn.bookings();
		assertEquals(2, booked.size());
		assertEquals("Booking completed successfully.", latestDialogMessage());
		assertEquals("PNR: " + booked.get(0).pnr, text(receipt, R.id.txt_PNR));
		assertEquals("PNR: " + booked.get(1).pnr, text(receipt, R.id.txt_Return_PNR));
		assertEquals(View.VISIBLE, receipt.findViewById(R.id.rl_round).getVisibility());
		// One traveller on two legs costs 2 × 650 = 1300, and SAVE10 brings that to 1170.0.
		assertEquals("1170.0", text(receipt, R.id.txt_payment_amount));
		assertEquals("Asha Rao - Seat # 1", ((TextView) ((ViewGroup) receipt.findViewById(R.id.rl_traveller_names)).getChildAt(0)).getText().toString());
		// Once booked, the promo transaction is marked paid and lists both PNRs joined by "|".
		idleUntil(() -> "true".equals(BookingServiceStandIn.promoTransactions().get(0).get("IsPayment")));
		assertEquals(booked.get(0).pnr + "|" + booked.get(1).pnr, BookingServiceStandIn.promoTransactions().get(0).get("PnrNumbers"));

		JSONArray trips = new JSONObject(ClsCommon.CallWebservice("GetMyTripDetails", "EmailID", DEMO)).getJSONArray("PassengerArryResult");
		assertEquals(2, trips.length());
		assertEquals(booked.get(0).pnr, trips.getJSONObject(0).getString("PnrNumber"));
		// The trips stored at the service split the 1170 between the two legs.
		assertEquals(1170, trips.getJSONObject(0).getInt("Amount") + trips.getJSONObject(1).getInt("Amount"));

		receipt.findViewById(R.id.btn_continue).performClick();
		awaitStart(MainActivity.class);
		assertTrue(receipt.isFinishing());
	}

	@Test
	public void homeOnReviewAbortsTheBookingAndReleasesBothLegs() throws Exception {
		reachReview(true, 2);
		// Two seats on each of two legs give 4 blocked seats.
		assertEquals(4, BookingServiceStandIn.blocks().size());
		Activity review = open(new Intent(app, ReviewTripActivity.class));
		// Opening the email step and finishing it returns to review, so the next step does not
		// cancel the booking.
		open(new Intent(app, EMailActivity.class)).finish(); // on to the email step and back
		review.findViewById(R.id.btn_home).performClick();
		assertEquals("Are you sure you want to cancel this booking?", latestDialogMessage());
		// Declining the prompt keeps all 4 blocks.
		latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> latestDialogMessage() == null);
		assertEquals(4, BookingServiceStandIn.blocks().size());

		review.findViewById(R.id.btn_home).performClick();
		// Confirming releases every block, finishes review, starts the search form and then home,
		// and clears the departure transit from the booking.
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> BookingServiceStandIn.blocks().isEmpty() && review.isFinishing());
		awaitStart(SearchFleetWithMenu.class);
		awaitStart(MainActivity.class);
		assertNull(BookingSerializer.getInstance(app).transitJSON);
	}

	@Test
	public void paymentDetailsSummarisesTheBookingAndCreditCardOpensBilling() throws Exception {
		PassengerDetailsActivity pd = reachPassengers(true, 2);
		// Only the first passenger takes food, option 0 at 110.
		enterPassenger(pd, row(0), NAMES[0], 0);
		enterPassenger(pd, row(1), NAMES[1], -1);
		pd.findViewById(R.id.btn_continue).performClick();
		awaitStart(BillingInfoActivity.class);

		Activity details = open(new Intent(app, PaymentDetailsActivity.class));
		// The summary shows each leg with its date and its times from the transits reachReview
		// chose.
		assertEquals("Bangalore to Chennai," + DateFormat.format("EEE dd MMM, yyyy", day(3)), text(details, R.id.lbl_departure));
		assertEquals("08:00 - 14:00", text(details, R.id.lbl_departure_time));
		assertEquals("Chennai to Bangalore," + DateFormat.format("EEE dd MMM, yyyy", day(5)), text(details, R.id.lbl_return));
		assertEquals("09:00 - 15:00", text(details, R.id.lbl_return_time));
		assertEquals("2 people travelling", text(details, R.id.lbl_people_travelling));
		assertEquals("Vikram Rao, 30 year old", text(details, ClsCommon.SEED + 1));
		// The fare counts 4 seats at 650, which is 2600, plus the 110 meal, giving 2710.0.
		assertEquals("\u0930 2710.0", text(details, R.id.lbl_fare));
		// Credit card records the payment method in the booking before it opens billing.
		details.findViewById(R.id.rl_credit_card).performClick();
		awaitStart(BillingInfoActivity.class);
		assertEquals("Credit Card", BookingSerializer.getInstance(app).paymentMethod);
	}

	// ------------------------------------------------------------------ the rules the jobs rest on

	@Test
	public void emailStepChecksItsFieldsAndShowsAWrongPasswordOnTheField() throws Exception {
		reachReview(false, 1);
		EMailActivity email = open(new Intent(app, EMailActivity.class));
		EditText address = (EditText) email.findViewById(R.id.txt_email_address), password = (EditText) email.findViewById(R.id.txt_password);
		// The address checks run first, required then format, and each shows its message on the
		// field.
		email.findViewById(R.id.btn_continue).performClick();
		assertEquals("Email is required", address.getError().toString());
		address.setText("guest@example");
		email.findViewById(R.id.btn_continue).performClick();
		assertEquals("Please enter a valid email address", address.getError().toString());

		// The checkbox shows the password field, which then becomes required.
		email.findViewById(R.id.chk_already_have_account).performClick();
		assertEquals(View.VISIBLE, password.getVisibility());
		address.setText(DEMO);
		email.findViewById(R.id.btn_continue).performClick();
		assertEquals("Password is required", password.getError().toString());
		password.setText("wrong");
		email.findViewById(R.id.btn_continue).performClick();
		idleUntil(() -> email.findViewById(R.id.progress_container).getVisibility() == View.GONE);
		// A rejected login shows its message on the password field and starts no screen.
		assertEquals("Invalid email or password.", password.getError().toString());
		assertFalse(ClsCommon.isLoggedin);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void passengerScreensCheckEveryPassengerTheMobileAndTheEmail() throws Exception {
		PassengerDetailsActivity pd = reachPassengers(false, 2);
		pd.findViewById(row(0)).performClick();
		PassengerInfoActivity info = open(shadowOf(pd).getNextStartedActivityForResult().intent);
		// The info screen checks the name before the age. It stays open while either check fails.
		info.findViewById(R.id.btn_update_details).performClick();
		assertEquals("Please enter your name", latestDialogMessage());
		((TextView) info.findViewById(R.id.txt_name)).setText("Asha Rao");
		info.findViewById(R.id.btn_update_details).performClick();
		assertEquals("Please enter the age", latestDialogMessage());
		assertFalse(info.isFinishing());

		enterPassenger(pd, row(0), NAMES[0], -1);
		EditText mobile = (EditText) pd.findViewById(R.id.txt_mobile), mail = (EditText) pd.findViewById(R.id.txt_email_address);
		// A 9-digit mobile number and an email without a dot after the @ are both refused. The
		// missing second passenger is reported in a dialog at the same time.
		mobile.setText("987654321");
		mail.setText("asha@example");
		pd.findViewById(R.id.btn_continue).performClick();
		assertEquals("Please enter the details of all passengers", latestDialogMessage());
		assertEquals("Please enter a valid mobile number", mobile.getError().toString());
		assertEquals("Please enter a valid email address", mail.getError().toString());

		enterPassenger(pd, row(1), NAMES[1], -1);
		mobile.setText("");
		mail.setText("");
		pd.findViewById(R.id.btn_continue).performClick();
		assertEquals("Mobile number is required", mobile.getError().toString());
		assertEquals("Email is required", mail.getError().toString());
		// An 11-digit number with a leading 0 is accepted.
		mobile.setText("09876543210");
		mail.setText("asha@example.com");
		pd.findViewById(R.id.btn_continue).performClick();
		awaitStart(BillingInfoActivity.class);
	}

	@Test
	public void everyPassengersFoodOnEitherLegCountsInTheTotalAndEveryPayment() throws Exception {
		PassengerDetailsActivity pd = reachPassengers(true, 2);
		// Going by these notes, the food comes to 110 + 160 + 60 = 330.
		enterPassenger(pd, row(0), NAMES[0], 0); // Veg Meal 90 + 20
		enterPassenger(pd, row(1), NAMES[1], 1); // Non-Veg Meal 140 + 20
		// Row 500 is the return leg's first row. A null name keeps the passenger details already
		// given, and only the food is picked.
		enterPassenger(pd, row(500), null, 2); // Snack Box 60
		assertEquals("Sandwich : ( \u20B9 60)", text(pd, ClsCommon.SEED + 200));
		pd.findViewById(R.id.btn_continue).performClick();
		BillingInfoActivity billing = open(awaitStart(BillingInfoActivity.class));
		assertEquals(app.getString(R.string.Rs) + "330.00", text(billing, R.id.txt_food_charges));
		// 4 seats at 650 make 2600, and the 330 of food brings the total to 2930.00.
		assertEquals("\u20B92930.00", text(billing, R.id.txt_total_fare));
		// submitted again after coming back from the payment screen: the food is paid for again
		for (int i = 0; i < 2; i++) {
			billing.findViewById(R.id.btn_submit).performClick();
			// decFBAmount stays 330.0 on every submit; it does not add up across submits.
			assertEquals("330.0", awaitStart(PaymentProcessingActivity.class).getStringExtra("decFBAmount"));
		}
	}

	/** A row opened while the food menus failed to load shows none; an option with no items hides no other. */
	@Test
	public void passengerFoodCopesWithAFailedMenuAndAnOptionWithNoItems() throws Exception {
		// With the menu load failing, the passenger screen shows an error dialog, and the wait
		// below is for that dialog.
		BookingServiceStandIn.unavailable("GetTransitFnbbyTransitno");
		reachReview(true, 1);
		ClsCommon.isLoggedin = true;
		ClsCommon.userJSON = new JSONObject().put("Email", DEMO);
		open(new Intent(app, ReviewTripActivity.class)).findViewById(R.id.btn_continue).performClick();
		PassengerDetailsActivity pd = open(awaitStart(PassengerDetailsActivity.class));
		idleUntil(() -> latestDialogMessage() != null);
		for (int leg : new int[] { row(0), row(500) }) {
			pd.findViewById(leg).performClick();
			// On either leg, no food checkbox is created when no menu was loaded.
			assertNull(open(shadowOf(pd).getNextStartedActivityForResult().intent).findViewById(ClsCommon.SEED));
		}

		// A menu with an empty Tea option before a Veg Meal option containing item 7.
		JSONArray menu = new JSONArray().put(new JSONObject().put("FoodTypeName", "Tea").put("FnbArray", new JSONArray()))
				.put(new JSONObject().put("FoodTypeName", "Veg Meal").put("FnbArray", new JSONArray().put(new JSONObject()
						.put("CategoryId", "1").put("ItemId", "7").put("Rate", "90").put("ItemName", "Veg Thali"))));
		// The fnbarray extra marks item 7 as already chosen.
		PassengerInfoActivity info = open(new Intent(app, PassengerInfoActivity.class).putExtra("title", "Passenger 1 - Seat# 1")
				.putExtra("name", NAMES[0]).putExtra("age", "31").putExtra("fnb", menu.toString()).putExtra("fnbarray", "[{\"fnbitemid\":\"7\"}]"));
		// Veg Meal is the second option, at SEED+1. It is ticked even though Tea, before it, has
		// no items.
		assertTrue(((CheckBox) info.findViewById(ClsCommon.SEED + 1)).isChecked());
		info.findViewById(R.id.btn_update_details).performClick();
		// Updating without changes returns the chosen item 7 unchanged.
		assertEquals("7", new JSONArray(shadowOf(info).getResultIntent().getStringExtra("fnbarray")).getJSONObject(0).getString("fnbitemid"));
	}

	@Test
	public void billingChecksEveryField() throws Exception {
		BillingInfoActivity billing = reachBilling(false, 1);
		int[] fields = { R.id.txt_name, R.id.txt_address, R.id.txt_city, R.id.txt_state, R.id.txt_telephone, R.id.txt_zip, R.id.txt_email };
		String[] empty = { "Please enter the name", "Please enter the address", "Please enter the city", "Please enter the state",
				"Please enter the telephone number", "Please enter the zip code", "Email is required" };
		// Every field is emptied first, so each one shows its own required message rather than
		// stopping at the first.
		for (int field : fields)
			((TextView) billing.findViewById(field)).setText("");
		billing.findViewById(R.id.btn_submit).performClick();
		for (int i = 0; i < fields.length; i++)
			assertEquals(empty[i], ((TextView) billing.findViewById(fields[i])).getError().toString());

		// Only the telephone (9 digits), the zip (5 digits) and the email (no dot after the @) are
		// malformed here, and only those three get errors.
		String[] wrong = { "Asha Rao", "1 Main Road", "Bangalore", "Karnataka", "987654321", "56001", "asha@example" };
		for (int i = 0; i < fields.length; i++)
			((TextView) billing.findViewById(fields[i])).setText(wrong[i]);
		billing.findViewById(R.id.btn_submit).performClick();
		assertEquals("Please enter a valid telephone number", ((TextView) billing.findViewById(R.id.txt_telephone)).getError().toString());
		assertEquals("Please enter a valid zip code", ((TextView) billing.findViewById(R.id.txt_zip)).getError().toString());
		assertEquals("Please enter a valid email address", ((TextView) billing.findViewById(R.id.txt_email)).getError().toString());
		// Pending work is run before checking, so a hold started by the failed submit would show
		// up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(BookingServiceStandIn.holds().isEmpty());
	}

	@Test
	public void promoCodesLowerTheTotalOnlyWhenValidAndDealsListTheValidOnes() throws Exception {
		BillingInfoActivity billing = reachBilling(false, 1);
		applyPromo(billing, "WEEKEND15");
		// WEEKEND15 takes 15% off 650, which is 97.50, leaving 552.50.
		assertEquals("\u20B9552.50", text(billing, R.id.txt_total_fare));
		String[][] refused = { { "OLD20", "This promotional code has expired." }, { "SOON25", "This promotional code is not valid yet." },
				{ "NOSUCH", "Invalid promotional code." } };
		for (String[] code : refused) {
			applyPromo(billing, code[0]);
			assertEquals(code[1], latestDialogMessage());
			// A refused code puts the total back to the full 650.00, even after WEEKEND15 was
			// accepted.
			assertEquals("\u20B9650.00", text(billing, R.id.txt_total_fare));
		}

		billing.findViewById(R.id.btn_checkDeal).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.promocode_viewpager) != null);
		Dialog deals = ShadowDialog.getLatestDialog();
		AdapterPromocode pages = (AdapterPromocode) ((ViewPager) deals.findViewById(R.id.promocode_viewpager)).getAdapter();
		// Only the two currently valid codes are listed, without the expired or not-yet-valid
		// ones.
		assertEquals(2, pages.getCount());
		assertEquals("SAVE10", pages.arrModel.get(0).PromoCode);
		assertEquals("WEEKEND15", pages.arrModel.get(1).PromoCode);
		assertEquals(2, ((ViewGroup) deals.findViewById(R.id.promocode_dots)).getChildCount());
	}

	@Test
	public void unpaidPaymentReleasesTheSeatsWhetherDeclinedOrLeftByBack() throws Exception {
		// Without a call to pay, the gateway answers with a decline. The receipt hides its top
		// section, and all blocks and holds are released with nothing booked.
		PostPaymentActivity receipt = gatewayAnswers(reachPayment(true));
		assertEquals("Transaction declined by the issuing bank", latestDialogMessage());
		assertEquals(View.INVISIBLE, receipt.findViewById(R.id.rl_top).getVisibility());
		idleUntil(() -> BookingServiceStandIn.blocks().isEmpty() && BookingServiceStandIn.holds().isEmpty());
		assertTrue(BookingServiceStandIn.bookings().isEmpty());

		PaymentProcessingActivity payment = reachPayment(false);
		// Only this payment's hold is left, because the first payment's hold was released above.
		assertEquals(1, BookingServiceStandIn.holds().size());
		// Back on the payment screen asks the same cancel question as the Home button on review.
		payment.onBackPressed();
		assertEquals("Are you sure you want to cancel this booking?", latestDialogMessage());
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> BookingServiceStandIn.blocks().isEmpty() && payment.isFinishing());
		assertTrue(BookingServiceStandIn.holds().isEmpty());
		awaitStart(SearchFleetWithMenu.class);
		awaitStart(MainActivity.class);
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * The booking as the screens before review leave it (SearchFleetWithMenu, SearchResultActivity,
	 * SeatSelectionActivity, PickupPointsActivity, DropPointsActivity): Bangalore to Chennai in three
	 * days on the first bus, on a round trip back in five; the first seats of each leg blocked at
	 * the service as the seat screen blocks them; the first pickup and second drop point chosen.
	 */
	private void reachReview(boolean roundTrip, int travellers) throws Exception {
		// A fresh BookingSerializer replaces any stored one. Serialize at the end saves it for the
		// screens to load.
		BookingSerializer booking = new BookingSerializer(app);
		booking.fromStationId = "1";
		booking.toStationId = "3";
		booking.fromStationName = "Bangalore";
		booking.toStationName = "Chennai";
		booking.travelers = travellers;
		booking.dtDepartureDate = day(3);
		booking.dtReturnDate = day(5);
		booking.isReturnSearch = roundTrip;
		leg(booking, false);
		if (roundTrip) {
			// isReturning is set before the return leg is built, as the seat screen leaves it when
			// it moves on to the return.
			booking.isReturning = true;
			leg(booking, true);
		}
		booking.Serialize();
	}

	private void leg(BookingSerializer b, boolean back) throws Exception {
		// The return leg swaps the two stations. The date goes to the service as dd-MM-yyyy in a
		// US locale.
		String from = back ? b.toStationId : b.fromStationId, to = back ? b.fromStationId : b.toStationId;
		String date = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format((back ? b.dtReturnDate : b.dtDepartureDate).getTime());
		JSONObject transit = new JSONObject(ClsCommon.CallWebservice("GetAvailableTransit", "strFromStationId", from, "strGoingTo", to, "departureDate", date))
				.getJSONArray("GetavilabelTransitResult").getJSONObject(0);
		String no = transit.getString("strTransitNumber");
		JSONArray seats = new JSONObject(ClsCommon.CallWebservice("GetAvailableSeats", "strTransitNo", no, "fromId", from, "toId", to, "strIsRoundTrip",
				back ? "1" : "0")).getJSONArray("GetAvailableSeatsResult");
		String nos = "", ids = "", block = "", release = "";
		float fare = 0;
		// Takes the first seats the service lists, one per traveller. The block string holds
		// counter id and seat number per seat, the release string adds transit, from and to, and
		// the fare adds up the seat rates, so two 650 seats give 1300.
		for (int i = 0; i < b.travelers; i++) {
			JSONObject seat = seats.getJSONObject(i);
			nos += (i == 0 ? "" : ",") + seat.getString("StrSeatNo");
			ids += (i == 0 ? "" : ",") + seat.getString("StrID");
			block += seat.getString("StrCtrId") + "~" + seat.getString("StrSeatNo") + "|";
			release += seat.getString("StrCtrId") + "~" + seat.getString("StrSeatNo") + "~" + no + "~" + from + "~" + to + "|";
			fare += Float.parseFloat(seat.getString("StrSeatRate"));
		}
		// An empty ErrorText means the service accepted the block. The seats stay blocked until
		// released, which the abort tests check.
		assertEquals("", new JSONObject(ClsCommon.CallWebservice("SaveBlockTicket", "strTransitNo", no, "fromId", from, "toId", to, "SeatArray", block))
				.getString("ErrorText"));
		if (back) {
			b.returnTransitJSON = transit;
			b.availableSeatsReturn = seats;
			b.selectedReturnSeats = nos;
			b.selectedReturnSeatsIds = ids;
			b.deleteBlockSeatsReturn = release;
			b.returnFare = fare;
			// The pickup and drop points are indexes into the transit's lists: the first pickup
			// and the second drop.
			b.pickupPointReturn = 0;
			b.dropPointReturn = 1;
		} else {
			b.transitJSON = transit;
			b.availableSeats = seats;
			b.selectedDepartureSeats = nos;
			b.selectedDepartureSeatsIds = ids;
			b.deleteBlockSeats = release;
			b.fare = fare;
			b.pickupPoint = 0;
			b.dropPoint = 1;
		}
	}

	/** Logged in as the demo user (as sign-in leaves it), review's Continue opens the passengers, their menus loaded. */
	private PassengerDetailsActivity reachPassengers(boolean roundTrip, int travellers) throws Exception {
		reachReview(roundTrip, travellers);
		// Logs in at the service directly and copies the results into ClsCommon, as the sign-in
		// screen does.
		JSONObject login = new JSONObject(ClsCommon.CallWebservice("Login", "email", DEMO, "password", "secret123")).getJSONObject("LoginResult");
		ClsCommon.isLoggedin = true;
		ClsCommon.userJSON = login.getJSONObject("CustomerUserDetails");
		ClsCommon.customerPassengers = login.getJSONArray("CustomerPassengerDetails");
		open(new Intent(app, ReviewTripActivity.class)).findViewById(R.id.btn_continue).performClick();
		PassengerDetailsActivity pd = open(awaitStart(PassengerDetailsActivity.class));
		// The passenger screen is ready only once the food menu for each leg it has has arrived.
		idleUntil(() -> pd.jFnbArray != null && (!roundTrip || pd.jFnbReturnArray != null));
		return pd;
	}

	/** Fills a passenger row through PassengerInfoActivity: a name (null keeps the one given), age 30, male, a food option (-1: none). */
	private void enterPassenger(PassengerDetailsActivity pd, int row, String name, int food) {
		pd.findViewById(row).performClick();
		Intent request = shadowOf(pd).getNextStartedActivityForResult().intent;
		PassengerInfoActivity info = open(request);
		// A null name skips name, age and gender, so only the food changes.
		if (name != null) {
			((TextView) info.findViewById(R.id.txt_name)).setText(name);
			((TextView) info.findViewById(R.id.txt_age)).setText("30");
			info.findViewById(R.id.radio_male).performClick();
		}
		// The food index is an offset from ClsCommon.SEED. A negative index leaves the food
		// untouched.
		if (food >= 0)
			info.findViewById(ClsCommon.SEED + food).performClick();
		info.findViewById(R.id.btn_update_details).performClick();
		shadowOf(pd).receiveResult(request, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
	}

	/** Every passenger entered (no food), Continue opens billing. */
	private BillingInfoActivity reachBilling(boolean roundTrip, int travellers) throws Exception {
		PassengerDetailsActivity pd = reachPassengers(roundTrip, travellers);
		for (int i = 0; i < travellers; i++)
			enterPassenger(pd, row(i), NAMES[i], -1);
		pd.findViewById(R.id.btn_continue).performClick();
		return open(awaitStart(BillingInfoActivity.class));
	}

	/** One traveller, billing submitted without a promo code: the payment screen. */
	private PaymentProcessingActivity reachPayment(boolean roundTrip) throws Exception {
		reachBilling(roundTrip, 1).findViewById(R.id.btn_submit).performClick();
		return open(awaitStart(PaymentProcessingActivity.class));
	}

	private void applyPromo(BillingInfoActivity billing, String code) {
		CheckBox box = (CheckBox) billing.findViewById(R.id.chk_promotional_code);
		// performClick toggles the box, so it is clicked only when unticked, keeping the promo
		// field shown on repeated calls.
		if (!box.isChecked())
			box.performClick();
		((TextView) billing.findViewById(R.id.txt_promotional_code)).setText(code);
		billing.findViewById(R.id.btn_apply).performClick();
		// Waits for the promo check to finish before the caller reads the total or the dialog.
		idleUntil(() -> billing.findViewById(R.id.progress_container).getVisibility() != View.VISIBLE);
	}

	/** The gateway's return address for what the payment screen posted, handed to its WebViewClient as the host would. */
	private PostPaymentActivity gatewayAnswers(PaymentProcessingActivity payment) {
		WebView web = (WebView) payment.findViewById(R.id.web_view);
		// The gateway builds its return address from the hold's random number and the amount, so
		// the receipt screen can read both back.
		String address = PaymentGatewayStandIn.returnAddress(payment.getIntent().getStringExtra("strRandomNo"), payment.getIntent().getStringExtra("amount"));
		// Calling onPageStarted with that address is what makes the payment screen start
		// PostPaymentActivity.
		shadowOf(web).getWebViewClient().onPageStarted(web, address, null);
		return open(awaitStart(PostPaymentActivity.class));
	}

	/** Idles until the newest screen the app started is the given one, and takes it. */
	private Intent awaitStart(Class<? extends Activity> screen) {
		idleUntil(() -> {
			// Peeks without taking, so a different screen started in the meantime stays queued
			// until the wait ends.
			Intent newest = shadowOf(app).peekNextStartedActivity();
			return newest != null && screen.getName().equals(newest.getComponent().getClassName());
		});
		return shadowOf(app).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Intent intent) {
		try {
			// The class comes from the intent's component, so the intent must name an activity.
			// setup takes the activity through create, start and resume.
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		} catch (ClassNotFoundException e) {
			// A missing class fails the test rather than being handled.
			throw new AssertionError(e);
		}
	}

	/** A passenger row of the list (the return leg's from 500 on); not a constant, as ClsCommon must wait for the service. */
	private static int row(int i) {
		// For example, row(0) is SEED+1000 and row(500), the return leg's first row, is SEED+1500.
		return ClsCommon.SEED + 1000 + i;
	}

	/** The seat labels drawn in a review seat map. */
	private static List<VerticalTextView> seats(Activity review, int map) {
		List<VerticalTextView> found = new ArrayList<>();
		collect(review.findViewById(map), found);
		return found;
	}

	private static void collect(View v, List<VerticalTextView> found) {
		// Searches depth first, so the labels come back in view-tree order.
		if (v instanceof VerticalTextView)
			found.add((VerticalTextView) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), found);
	}
}
