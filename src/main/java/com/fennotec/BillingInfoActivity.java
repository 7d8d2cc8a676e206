/*
 * Collects the traveler's billing details for the booking held in the shared BookingSerializer,
 * shows the fare breakdown and hands the booking to PaymentProcessingActivity. onCreate wires the
 * views, pre-fills fields from ClsCommon.userJSON and computes the total from outward fare, return
 * fare and food charges. PromoCodeTask lists the available codes and GetDiscountByPromoCodeTask
 * checks one; an accepted check overwrites the displayed total and the promo fields. On submit, a
 * booking that already has a reference number goes straight to payment. Otherwise, if a code was
 * accepted, SavePromotionalCodeTransaction runs first, then callSaveCustomerDetailsTask saves the
 * booking and the reference numbers it returns feed the payment intent. The hint of txt_total_fare
 * carries the plain payable amount between these steps.
 */
package com.fennotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingInfoActivity extends Activity {

    /**
     * Billing inputs; their text is read at submit time, so whatever the user last typed is what
     * gets validated, saved and sent to payment.
     */
    EditText txt_name, txt_address, txt_city, txt_state, txt_telephone, txt_zip, txt_email, txt_promotional_code;
    /**
     * Fare display views; txt_total_fare's text and hint are both overwritten when a promo code
     * check returns.
     */
    TextView txt_fare, lbl_discount, txt_discount, txt_food_charges, txt_total_fare, lbl_total_fare;
    /**
     * progress_container is shown while a network call runs and hidden again in the task
     * callbacks; rl_promotional holds the promo-code entry row toggled by the checkbox.
     */
    RelativeLayout progress_container, rl_promotional;
    CheckBox chk_promotional_code;
    /**
     * Shared booking state (fares, transits, passengers, reference numbers) read by every step
     * here and updated after the customer details are saved.
     */
    BookingSerializer bookingSerializer;
    String randomNo = "";
    Button btn_checkDeal;
    /**
     * Promo discount as a percentage, set only when a code check is accepted; the net ticket
     * amount is derived from it as fare - fare * discount / 100.
     */
    float discount = 0;

    /**
     * Promo values passed on to the save and payment calls. PromotionalCodeDiscount stays "0"
     * until a code is accepted, and submit uses that "0" to skip recording a promo transaction.
     * promoId is filled from the server's InsertedId after that transaction is saved.
     */
    public String PromotionalCodeDiscount = "0", TicketAmount = "", PromotionalCodeDiscountAmount = "0", promoId = "";
    String selectedDepartureSeats = "", selectedReturnSeats = "";
    String fromStation, toStation;
    String strFromStationId, strToStationId;
    /**
     * fnbCharges is assigned in onCreate after the click listeners are registered but before any
     * click can run, so the apply handler always sees the loaded value.
     */
    Float returnFare = 0.0f, fnbCharges = 0f;


    /**
     * Builds the screen, fills it from the booking and profile, and registers the handlers for
     * back, home, promo listing, promo check and submit.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the window would
        // already be decorated.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_billing_info);

        // All view fields are looked up here, so this has to run before any handler or setText
        // below touches them.
        SetControlReference();

        bookingSerializer = BookingSerializer.getInstance(this);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Home abandons the booking through BookingSerializer.AbortBooking, which gets the
                // progress view to show while it works.
                BookingSerializer.AbortBooking(BillingInfoActivity.this, bookingSerializer, progress_container, true);
            }
        });

        // Fetches and shows the list of currently available promo codes in a dialog; it does not
        // apply any code.
        btn_checkDeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new PromoCodeTask()).execute();
            }
        });

        // Base fare is outward plus return fare with two decimals, e.g. 450 + 450 shows "₹
        // 900.00"; food charges are shown separately.
        txt_fare.setText("\u20b9 " + String.format("%.2f", (bookingSerializer.fare + bookingSerializer.returnFare)));
        txt_email.setText(bookingSerializer.email);
        txt_telephone.setText(bookingSerializer.mobile);

        // Each profile field is copied only when its value is not the text "null", so a missing
        // value is not shown as that word.
        if (!ClsCommon.getStringFromJSON(ClsCommon.userJSON, "FirstName").equals("null"))
            txt_name.setText(ClsCommon.getStringFromJSON(ClsCommon.userJSON, "FirstName"));
        if (!ClsCommon.getStringFromJSON(ClsCommon.userJSON, "Address").equals("null"))
            txt_address.setText(ClsCommon.getStringFromJSON(ClsCommon.userJSON, "Address"));
        if (!ClsCommon.getStringFromJSON(ClsCommon.userJSON, "CityName").equals("null"))
            txt_city.setText(ClsCommon.getStringFromJSON(ClsCommon.userJSON, "CityName"));
        if (!ClsCommon.getStringFromJSON(ClsCommon.userJSON, "StateName").equals("null"))
            txt_state.setText(ClsCommon.getStringFromJSON(ClsCommon.userJSON, "StateName"));
        if (!ClsCommon.getStringFromJSON(ClsCommon.userJSON, "PostalCode").equals("null"))
            txt_zip.setText(ClsCommon.getStringFromJSON(ClsCommon.userJSON, "PostalCode"));

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Checking the box swaps the check icon and reveals the promo entry row; unchecking hides
        // it again but keeps any discount already applied.
        chk_promotional_code.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton chk, boolean isChecked) {
                if (isChecked) {
                    chk.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.yes_checked), null, null, null);
                    rl_promotional.setVisibility(View.VISIBLE);
                } else {
                    chk.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.yes), null, null, null);
                    rl_promotional.setVisibility(View.GONE);
                }
            }
        });

        // Apply sends the entered code to the server for checking against the current booking; the
        // result is handled in GetDiscountByPromoCodeTask.
        findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClsCommon.isInternetAvailable(BillingInfoActivity.this)) {
                    ClsCommon.showMessageForValiDation(BillingInfoActivity.this, ClsCommon.MSG_INTERNET_OFFLINE, "", false);
                } else {

                    // Shown here and hidden in GetDiscountByPromoCodeTask.onPostExecute, which
                    // runs even when the check fails.
                    progress_container.setVisibility(View.VISIBLE);

                    String roundtransitnumber = "";
                    String isroundtrip = "false";

                    // For a round trip the return transit number is added and isroundtrip becomes
                    // "true"; a one-way search sends an empty number and "false".
                    if (bookingSerializer.isReturnSearch) {
                        JSONObject returnTransit = bookingSerializer.returnTransitJSON;
                        roundtransitnumber = ClsCommon.getStringFromJSON(returnTransit, "strTransitNumber");
                        isroundtrip = "true";
                    }

                    // The amount checked includes food charges, e.g. 900 fare + 120 food sends
                    // ticketamount "1020.0".
                    float totalfare = (bookingSerializer.fare + bookingSerializer.returnFare) + fnbCharges;
                    GetDiscountByPromoCodeTask task = new GetDiscountByPromoCodeTask(BillingInfoActivity.this);
                    // The first element names the service method; the rest are alternating
                    // parameter names and values. The booking date is today in dd/MM/yyyy.
                    task.execute(new String[]{ClsCommon.METHOD.CheckPromoCodeAvability, "userid", "0", "emailid", txt_email.getText().toString(),
                            "ticketamount", String.valueOf(totalfare), "promotionalcode", txt_promotional_code.getText().toString(), "bookingdate", DateFormat.format("dd/MM/yyyy", Calendar.getInstance()).toString(),
                            "tickets", "" + bookingSerializer.travelers, "fromstationid", bookingSerializer.fromStationId, "tostationid", bookingSerializer.toStationId,
                            "isroundtrip", isroundtrip, "singletransitnumber", ClsCommon.getStringFromJSON(bookingSerializer.transitJSON, "strTransitNumber"),
                            "roundtransitnumber", roundtransitnumber, "strsourceid", ClsCommon.sourceID});
                }
            }
        });

        // Food-and-beverage total for the booking; it is added to the payable total and sent to
        // payment as decFBAmount.
        fnbCharges = bookingSerializer.GetFnbCharges();

        // The food charges text is set only for a positive amount; otherwise the label keeps its
        // layout text.
        if (fnbCharges > 0) {
            txt_food_charges.setText(getResources().getString(R.string.Rs) + String.format("%.2f", fnbCharges));
        }

        // Payable total before any promo, e.g. 450 + 450 + 120 = 1020.0.
        Float total_fare = bookingSerializer.fare + bookingSerializer.returnFare + fnbCharges;

        txt_total_fare.setText("\u20b9" + String.format("%.2f", total_fare));

        // The hint keeps the plain amount used for payment
        txt_total_fare.setHint("" + total_fare);

        // Submit validates the form, then either opens payment at once or saves the booking first,
        // depending on whether a reference number already exists.
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validation runs only when a connection is available, so offline users see the
                // offline message and no field errors.
                if (!ClsCommon.isInternetAvailable(BillingInfoActivity.this)) {
                    ClsCommon.showMessageForValiDation(BillingInfoActivity.this, ClsCommon.MSG_INTERNET_OFFLINE, "", false);
                } else if (ValidateControls()) {

                    // Pattern of the transit's dtDepartureDate text; a value that doesn't match
                    // throws ParseException, which ends the handler with only a stack trace.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy hh.mm.ss a", Locale.US);

                    Calendar dt_departure = Calendar.getInstance();
                    Calendar dt_return = Calendar.getInstance();
                    Calendar dt_currentDate = Calendar.getInstance();

                    JSONObject transitJSON = null;
                    JSONObject returnTransitJSON = null;
                    try {
                        transitJSON = bookingSerializer.transitJSON;
                        dt_departure.setTime(formatter.parse(ClsCommon.getStringFromJSON(transitJSON, "dtDepartureDate")));

                        if (bookingSerializer.isReturnSearch) {
                            returnTransitJSON = bookingSerializer.returnTransitJSON;
                            dt_return.setTime(formatter.parse(ClsCommon.getStringFromJSON(returnTransitJSON, "dtDepartureDate")));
                        }

                        // Round-trip values default to empty strings and "false"; only a return
                        // search fills them from the return transit.
                        String roundLeavingFromStationId = "";
                        String roundGoingToStationId = "";
                        String roundpassengerArray = "";
                        String returnDate = "";
                        String roundseatcount = "";
                        String roundtransitnumber = "";
                        String isroundtrip = "false";
                        String roundpickuppoint = "";
                        String rounddroppoint = "";

                        if (bookingSerializer.isReturnSearch) {
                            roundLeavingFromStationId = bookingSerializer.toStationId;
                            roundGoingToStationId = bookingSerializer.fromStationId;
                            roundpassengerArray = bookingSerializer.returnPassengers;
                            returnDate = DateFormat.format("dd MMM yyyy", dt_return).toString();
                            roundseatcount = "" + bookingSerializer.travelers;
                            roundtransitnumber = ClsCommon.getStringFromJSON(returnTransitJSON, "strTransitNumber");
                            isroundtrip = "true";
                            // pickupPointReturn and dropPointReturn are indexes into the return
                            // transit's point lists; an index outside a list throws JSONException,
                            // caught below.
                            roundpickuppoint = ClsCommon.getStringFromJSON(returnTransitJSON.getJSONArray("listpickuppointid").getJSONObject(bookingSerializer.pickupPointReturn), "strPickUpPointId");
                            rounddroppoint = ClsCommon.getStringFromJSON(returnTransitJSON.getJSONArray("listdroppointid").getJSONObject(bookingSerializer.dropPointReturn), "strPickUpPointId");
                        }

                        String userID = "0";

                        // Guests are sent as user "0"; the ID is read only when logged in and a
                        // profile exists.
                        if (ClsCommon.isLoggedin && ClsCommon.userJSON != null)
                            userID = ClsCommon.getStringFromJSON(ClsCommon.userJSON, "ID");

                        // A non-empty randomNo means the booking was already saved in this
                        // session, for example when returning from the payment screen, so payment
                        // opens directly without saving it again.
                        if (bookingSerializer.randomNo.length() > 0) {

                            Intent i = new Intent(getApplicationContext(), PaymentProcessingActivity.class);

                            i.putExtra("url", "https://payment.ticketing.example/ebs_mpay.aspx");
                            i.putExtra("account_id", ClsCommon.EBS_ACCOUNT_ID);
                            i.putExtra("TransitJSON", bookingSerializer.transitJSON.toString());
                            i.putExtra("reference_no", bookingSerializer.randomNo);
                            // The amount comes from the hint, which holds the unformatted total
                            // without the currency sign.
                            i.putExtra("amount", txt_total_fare.getHint());
                            i.putExtra("description", "svll booking");
                            i.putExtra("name", txt_name.getText().toString());
                            i.putExtra("address", txt_address.getText().toString());
                            i.putExtra("city", txt_city.getText().toString());
                            i.putExtra("state", txt_state.getText().toString());
                            i.putExtra("postal_code", txt_zip.getText().toString());
                            i.putExtra("country", "IND");
                            i.putExtra("email", txt_email.getText().toString());
                            i.putExtra("phone", txt_telephone.getText().toString());

                            i.putExtra("strRandomNo", bookingSerializer.randomNo);
                            i.putExtra("strTransitNumber", ClsCommon.getStringFromJSON(transitJSON, "strTransitNumber"));
                            i.putExtra("decFBAmount", "" + fnbCharges);
                            i.putExtra("decInsuranceAmount", "0");
                            i.putExtra("decTicketAmount", "" + bookingSerializer.fare);
                            i.putExtra("strPromotionalCode", txt_promotional_code.getText().toString());
                            i.putExtra("decDicountAmount", PromotionalCodeDiscountAmount);
                            // Net ticket amount removes the promo percentage from the outward fare
                            // only, e.g. fare 500 with discount 10 gives "450.0".
                            i.putExtra("decNetTicketAmount", "" + (bookingSerializer.fare - (bookingSerializer.fare * discount / 100)));
                            // Strip the leading currency symbol from the displayed total
                            i.putExtra("decTotalPayableAmount", "" + txt_total_fare.getText().toString().substring(1));
                            i.putExtra("intPaymentMode", "3");
                            i.putExtra("intCreatedUserID", userID);
                            i.putExtra("intUpdatedUserID", "0");


                            // Return-leg reference number and fares from the earlier save; for a
                            // one-way search these keep whatever the booking holds.
                            i.putExtra("strRandomNoRound", bookingSerializer.randomNoReturn);
                            i.putExtra("strTransitNumberRoundTrip", roundtransitnumber);
                            i.putExtra("decF_B_AmountRound", "0");
                            i.putExtra("decInsuranceAmountRoundTrip", "0");
                            i.putExtra("decTicketAmountRoundTrip", "" + bookingSerializer.returnFare);
                            i.putExtra("decNetTicketAmountRoundTrip", "" + bookingSerializer.returnFare);

                            i.putExtra("promotionalCodeDiscount", PromotionalCodeDiscount);
                            i.putExtra("ticketAmount", TicketAmount);
                            i.putExtra("promotionalCodeDiscountAmount", PromotionalCodeDiscountAmount);
                            i.putExtra("promoId", "" + promoId);


                            startActivity(i);
                        } else {

                            // "0" means no accepted code, so the booking is saved directly;
                            // otherwise the promo transaction is recorded first, and its success
                            // callback starts the same save.
                            if (PromotionalCodeDiscount.equalsIgnoreCase("0")) {
                                callSaveCustomerDetailsTask();
                            } else {
                                SavePromotionalCodeTransaction task = new SavePromotionalCodeTransaction(BillingInfoActivity.this);
                                // Records the code with the ticket amount and discount from the
                                // last accepted check; PnrNumbers is empty because no booking
                                // reference exists yet.
                                task.execute(new String[]{ClsCommon.METHOD.SavePromotionalCodeTransaction, "PromotionalCode",
                                        txt_promotional_code.getText().toString(), "PromotionalCodeDiscount", PromotionalCodeDiscount, "TicketAmount", TicketAmount,
                                        "PromotionalCodeDiscountAmount", PromotionalCodeDiscountAmount, "EmailId", txt_email.getText().toString(), "UserId", "0", "PnrNumbers", "", "Id", "0",
                                        "IsActive", "true", "IsPayment", "false"});
                            }
                        }

                    } catch (ParseException e) {
                        // Parse and JSON failures only print a stack trace; no progress is shown
                        // yet, so the screen stays as it was.
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Checks every field rather than stopping at the first failure, so each invalid field
            // shows its own error at once; returns false if any check failed.
            private boolean ValidateControls() {

                boolean returnValue = true;
                View focusView = null;

                if (TextUtils.isEmpty(txt_name.getText().toString())) {
                    txt_name.setError(getString(R.string.error_please_enter_name));
                    focusView = txt_name;
                    returnValue = false;
                }

                if (TextUtils.isEmpty(txt_address.getText().toString())) {
                    txt_address.setError(getString(R.string.error_please_enter_address));
                    focusView = txt_address;
                    returnValue = false;
                }

                if (TextUtils.isEmpty(txt_city.getText().toString())) {
                    txt_city.setError(getString(R.string.error_please_enter_city));
                    focusView = txt_city;
                    returnValue = false;
                }

                if (TextUtils.isEmpty(txt_state.getText().toString())) {
                    txt_state.setError(getString(R.string.error_please_enter_state));
                    focusView = txt_state;
                    returnValue = false;
                }

                // Telephone must be exactly 10 or 11 characters, e.g. "9876543210" passes and a
                // 9-digit entry fails.
                if (TextUtils.isEmpty(txt_telephone.getText().toString())) {
                    txt_telephone.setError(getString(R.string.error_please_enter_telephone));
                    focusView = txt_telephone;
                    returnValue = false;
                } else if ((txt_telephone.getText().toString().length() != 10) && (txt_telephone.getText().toString().length() != 11)) {
                    focusView = txt_telephone;
                    txt_telephone.setError(getString(R.string.error_invalid_telephone_no));
                    returnValue = false;
                }

                // Zip must be exactly 6 characters; its key listener limits what can be typed into
                // it.
                if (TextUtils.isEmpty(txt_zip.getText().toString())) {
                    txt_zip.setError(getString(R.string.error_please_enter_zip_code));
                    focusView = txt_zip;
                    returnValue = false;
                } else if (!(txt_zip.getText().toString().length() == 6)) {
                    focusView = txt_zip;
                    txt_zip.setError(getString(R.string.error_invalid_zip_code));
                    returnValue = false;
                }

                if (TextUtils.isEmpty(txt_email.getText().toString())) {
                    txt_email.setError(getString(R.string.error_email_required));
                    focusView = txt_email;
                    returnValue = false;
                } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(txt_email.getText().toString()).matches()) {
                    txt_email.setError(getString(R.string.error_invalid_email));
                    focusView = (focusView != null) ? focusView : txt_email;
                    returnValue = false;
                }
                return returnValue;
            }
        });

    }


    /**
     * Looks up every view this screen uses and applies the font loaded once from assets to all of
     * them. Name, city and state get ClsCommon.charInputFilter; zip and telephone get
     * CustomDigitsKeyListener.
     */
    private void SetControlReference() {

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");

        txt_name = ((EditText) findViewById(R.id.txt_name));
        txt_name.setTypeface(tf);
        txt_name.setFilters(ClsCommon.charInputFilter);
        txt_address = ((EditText) findViewById(R.id.txt_address));
        txt_address.setTypeface(tf);
        txt_city = ((EditText) findViewById(R.id.txt_city));
        txt_city.setTypeface(tf);
        txt_city.setFilters(ClsCommon.charInputFilter);
        txt_state = ((EditText) findViewById(R.id.txt_state));
        txt_state.setTypeface(tf);
        txt_state.setFilters(ClsCommon.charInputFilter);
        txt_zip = ((EditText) findViewById(R.id.txt_zip));
        txt_zip.setTypeface(tf);
        txt_zip.setKeyListener(new CustomDigitsKeyListener());
        txt_email = ((EditText) findViewById(R.id.txt_email));
        txt_email.setTypeface(tf);
        txt_telephone = ((EditText) findViewById(R.id.txt_telephone));
        txt_telephone.setTypeface(tf);
        txt_telephone.setKeyListener(new CustomDigitsKeyListener());
        txt_fare = ((TextView) findViewById(R.id.txt_fare));
        txt_fare.setTypeface(tf);
        lbl_discount = ((TextView) findViewById(R.id.lbl_discount));
        lbl_discount.setTypeface(tf);
        txt_discount = ((TextView) findViewById(R.id.txt_discount));
        txt_discount.setTypeface(tf);
        txt_food_charges = ((TextView) findViewById(R.id.txt_food_charges));
        txt_food_charges.setTypeface(tf);

        btn_checkDeal = (Button) findViewById(R.id.btn_checkDeal);

        ((TextView) findViewById(R.id.lbl_food_charges)).setTypeface(tf);
        ((TextView) findViewById(R.id.lbl_total_fare)).setTypeface(tf);
        ((TextView) findViewById(R.id.lbl_fare)).setTypeface(tf);
        txt_total_fare = ((TextView) findViewById(R.id.txt_total_fare));
        txt_total_fare.setTypeface(tf);
        lbl_total_fare = ((TextView) findViewById(R.id.lbl_total_fare));
        lbl_total_fare.setTypeface(tf);
        chk_promotional_code = (CheckBox) findViewById(R.id.chk_promotional_code);
        chk_promotional_code.setTypeface(tf);
        rl_promotional = (RelativeLayout) findViewById(R.id.rl_promotional);

        txt_promotional_code = ((EditText) findViewById(R.id.txt_promotional_code));
        txt_promotional_code.setTypeface(tf);

        progress_container = (RelativeLayout) findViewById(R.id.progress_container);
    }


    /**
     * Shows msg in a dialog whose OK button also releases the blocked booking through
     * BookingSerializer.DeleteBlocked; used when the save reports an error containing "=".
     */
    public  void Alert( String msg ,Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("SVLL Connect");
        builder.setMessage( msg);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        BookingSerializer.DeleteBlocked(bookingSerializer, progress_container, true);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Checks one promo code with the server. doInBackground keeps the first result object, and
     * onPostExecute applies it to the total and the promo fields on the UI thread.
     */
    class GetDiscountByPromoCodeTask extends AsyncTask<String, Void, String> {


        JSONObject jDiscount;
        boolean result;
        String response = "";
        Context mcontext;

        public GetDiscountByPromoCodeTask(Context context) {
            mcontext = context;
        }

        @Override
        protected String doInBackground(String... method) {
            try {
                // method holds the name of the service method followed by name/value pairs,
                // exactly as built in the apply handler.
                String webResponse = ClsCommon.CallWebservice(method);
                Log.d("STR", "RESPONSE: " + webResponse);

                JSONObject jsonResponse = new JSONObject(webResponse);


                // An empty result array leaves jDiscount null, so onPostExecute only hides the
                // progress view and changes nothing else.
                if (jsonResponse.getJSONArray("CheckPromoCodeAvabilityResult").length() > 0) {
                    jDiscount = jsonResponse.getJSONArray("CheckPromoCodeAvabilityResult").getJSONObject(0);
                }

            } catch (Exception e) {
                e.printStackTrace();
                ClsCommon.showMessageForValiDation(BillingInfoActivity.this, ClsCommon.MSG_INTERNET_OFFLINE, "", true);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {

            try {

                progress_container.setVisibility(View.INVISIBLE);

                // jDiscount is null after an empty result or a failed call, and then the totals
                // keep their previous values.
                if (jDiscount != null) {
                    // Reset first so that a rejected code leaves no percentage for the net amount
                    // computed at submit.
                    discount = 0.0f;

                    String msg = ClsCommon.getStringFromJSON(jDiscount, "PromoMessage");

                    // A non-empty PromoMessage is shown to the user and treated as a rejection;
                    // the promo fields keep their previous values.
                    if (msg.length() != 0) {
                        ClsCommon.showMessageForValiDation(BillingInfoActivity.this, msg, "", false);
                    }
                    // PromoTicketAmount becomes the new payable total whether or not the code was
                    // accepted; a value that isn't a number throws and is handled by the catch
                    // below.
                    float total_fare = Float.parseFloat(ClsCommon.getStringFromJSON(jDiscount, "PromoTicketAmount"));
                    if (msg.length() == 0) {
                        PromotionalCodeDiscount = ClsCommon.getStringFromJSON(jDiscount, "PromoCodePercentage");
                        PromotionalCodeDiscountAmount = ClsCommon.getStringFromJSON(jDiscount, "PromoAvailDiscount");
                        discount = Float.parseFloat(PromotionalCodeDiscount);
                    }
                    // Total as a float string, e.g. 918.0 gives "918.0"; it is sent later as
                    // ticketAmount.
                    TicketAmount = "" + total_fare;

                    // The text shows the rounded amount, e.g. "₹918.00", and the hint keeps
                    // "918.0" as the amount used for payment.
                    txt_total_fare.setHint("" + total_fare);
                    txt_total_fare.setText("\u20b9" + String.format("%.2f", total_fare));
                    txt_total_fare.setHint("" + total_fare);

                    txt_total_fare.setVisibility(View.VISIBLE);
                    lbl_total_fare.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ClsCommon.showMessageForValiDation(BillingInfoActivity.this, ClsCommon.MSG_INTERNET_OFFLINE, "", true);
            }

        }
    }

    /**
     * Loads the promo codes available for this source and shows them in a paged dialog, or an
     * alert when there are none.
     */
    private class PromoCodeTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress_container.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {

            String response = null;
            try {
                // Called with the method name and one name/value pair; any exception leaves
                // response null.
                response = ClsCommon.CallWebservice("GetPromotionalCode", "strsourceid", ClsCommon.sourceID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null or malformed result ends in the catch of onPostExecute, which shows the
            // offline message.
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progress_container.setVisibility(View.GONE);
            try {
                JSONObject jsonResponse = new JSONObject(result);
                // Any status other than success only hides the progress view; no message is shown.
                if (ClsCommon.getStringFromJSON(jsonResponse, ClsCommon.STATUS).equalsIgnoreCase(ClsCommon.SUCCESS)) {

                    JSONArray promoArray = jsonResponse.getJSONArray("PromotionalCodeDetailsResult");
                    ArrayList<ModelPromocode> arrModel = new ArrayList<>();
                    // Each entry becomes a ModelPromocode; getString throws when a key is missing,
                    // so one incomplete entry drops the whole list into the catch.
                    for (int i = 0; i < promoArray.length(); i++) {
                        JSONObject object = promoArray.getJSONObject(i);
                        ModelPromocode model = new ModelPromocode();
                        model.WebsitePromoTitle = object.getString("WebsitePromoTitle");
                        model.ValidFrom = object.getString("ValidFrom");
                        model.ValidTill = object.getString("ValidTill");
                        model.PromoCode = object.getString("PromoCode");
                        model.CampaignName = object.getString("CampaignName");
                        model.ExpiredInDays = object.getString("ExpiredInDays");
                        arrModel.add(model);
                    }
                    if (arrModel.size() > 0) {
                        showDialogPromocode(arrModel);
                    } else {
                        ClsCommon.Alert(getString(R.string.promo_noRecord), BillingInfoActivity.this);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ClsCommon.showMessageForValiDation(BillingInfoActivity.this, ClsCommon.MSG_INTERNET_OFFLINE, "", false);
            }
        }
    }

    /**
     * Records use of the accepted promo code. On success the new record's ID is stored in promoId
     * and the booking save starts; any failure ends the chain with only a stack trace.
     */
    class SavePromotionalCodeTransaction extends AsyncTask<String, Void, String> {
        boolean result;
        String response = "";
        Context mcontext;

        public SavePromotionalCodeTransaction(Context context) {
            mcontext = context;
        }

        @Override
        protected String doInBackground(String... method) {
            try {
                response = ClsCommon.CallWebservice(method);
                Log.d("STR", "RESPONSE: " + response);
                // result only says the call returned without an exception; onPostExecute still
                // checks the status in the body.
                result = true;
            } catch (Exception e) {
                response = e.getMessage();
                result = false;
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                if (result) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // Without a success status neither promoId is set nor the booking saved,
                        // so submit has to be pressed again.
                        if (ClsCommon.getStringFromJSON(jsonResponse, ClsCommon.STATUS).equalsIgnoreCase(ClsCommon.SUCCESS)) {
                            String jsonResult = ClsCommon.getStringFromJSON(jsonResponse, "SavePromotionalCodeTransactionResult");
                            // The result field holds a JSON array encoded as a string, so it is
                            // parsed a second time; its first object carries InsertedId.
                            JSONArray jsnAry = new JSONArray(jsonResult);
                            promoId = ClsCommon.getStringFromJSON(jsnAry.getJSONObject(0), "InsertedId");
                            callSaveCustomerDetailsTask();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Builds a full-width dialog with a ViewPager of promo codes and a row of page dots, and
     * closes it from the close image.
     */
    protected void showDialogPromocode(ArrayList<ModelPromocode> arrModel) {

        final Dialog promoDialog = new Dialog(BillingInfoActivity.this);
        Window window = promoDialog.getWindow();
        // The title feature has to be removed before setContentView on the dialog, as for the
        // activity window.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        promoDialog.setContentView(R.layout.dialog_promocode);
        final ViewPager viewpager = (ViewPager) promoDialog.findViewById(R.id.promocode_viewpager);
        ImageView imgClose = (ImageView) promoDialog.findViewById(R.id.promocode_imgClose);

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promoDialog.dismiss();
            }
        });

        viewpager.setAdapter(new AdapterPromocode(BillingInfoActivity.this, arrModel));

        final LinearLayout dots = (LinearLayout) promoDialog.findViewById(R.id.promocode_dots);
        // Draws the dots for the first page before any scrolling happens.
        updateIndicator(viewpager.getCurrentItem(), dots, arrModel.size());

        // The dots are redrawn whenever the scroll state changes, using the pager's current item,
        // so they follow swipes as they settle.
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                updateIndicator(viewpager.getCurrentItem(), dots, arrModel.size());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
        promoDialog.show();
    }


    /**
     * Clears the dot row and lets PageIndicater.createDotScrollBar draw totalPage dots with
     * currentPage marked.
     */
    public void updateIndicator(int currentPage, LinearLayout dots, int totalPage) {
        dots.removeAllViews();
        PageIndicater.createDotScrollBar(BillingInfoActivity.this, dots, currentPage, totalPage);
    }

    /**
     * Builds the SaveCustomerDetails request from the booking and form values and starts
     * SaveCustomerDetailsTask, whose success path opens the payment screen.
     */
    public void callSaveCustomerDetailsTask() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy hh.mm.ss a", Locale.US);
        Calendar dt_departure = Calendar.getInstance();
        Calendar dt_return = Calendar.getInstance();
        Calendar dt_currentDate = Calendar.getInstance();

        JSONObject transitJSON = null, returnTransitJSON = null;
        try {
            transitJSON = bookingSerializer.transitJSON;
            // dtDepartureDate is parsed with the same pattern as in submit; a mismatch throws
            // ParseException and no request is sent.
            dt_departure.setTime(formatter.parse(ClsCommon.getStringFromJSON(transitJSON, "dtDepartureDate")));

            if (bookingSerializer.isReturnSearch) {
                returnTransitJSON = bookingSerializer.returnTransitJSON;
                dt_return.setTime(formatter.parse(ClsCommon.getStringFromJSON(returnTransitJSON, "dtDepartureDate")));
            }

            String roundLeavingFromStationId = "";
            String roundGoingToStationId = "";
            String roundpassengerArray = "";
            String returnDate = "";
            String roundseatcount = "";
            String roundtransitnumber = "";
            String isroundtrip = "false";
            String roundpickuppoint = "";
            String rounddroppoint = "";

            // Return-leg stations are the outward ones swapped; the return pickup and drop indexes
            // select entries in the return transit's point lists.
            if (bookingSerializer.isReturnSearch) {
                roundLeavingFromStationId = bookingSerializer.toStationId;
                roundGoingToStationId = bookingSerializer.fromStationId;
                roundpassengerArray = bookingSerializer.returnPassengers;
                returnDate = DateFormat.format("dd MMM yyyy", dt_return).toString();
                roundseatcount = "" + bookingSerializer.travelers;
                roundtransitnumber = ClsCommon.getStringFromJSON(returnTransitJSON, "strTransitNumber");
                isroundtrip = "true";
                roundpickuppoint = ClsCommon.getStringFromJSON(returnTransitJSON.getJSONArray("listpickuppointid").getJSONObject(bookingSerializer.pickupPointReturn), "strPickUpPointId");
                rounddroppoint = ClsCommon.getStringFromJSON(returnTransitJSON.getJSONArray("listdroppointid").getJSONObject(bookingSerializer.dropPointReturn), "strPickUpPointId");
            }

            // Name/value pairs after the method name. Pickup and drop IDs come from the transit
            // lists at the booking's chosen indexes, and the outward departure date is reformatted
            // as "dd MMM yyyy hh.mm.ss a". Food seat arrays are wrapped as {"SeatArrayResult":
            // ...} only when non-empty, else sent as "".
            new SaveCustomerDetailsTask(BillingInfoActivity.this).execute(new String[]{ClsCommon.METHOD.SaveCustomerDetails, "leavingFromStationId", bookingSerializer.fromStationId, "goingToStationId", bookingSerializer.toStationId,
                    "depatureDate", DateFormat.format("dd MMM yyyy hh.mm.ss a", dt_departure).toString(),
                    "pickUpPoint", ClsCommon.getStringFromJSON(transitJSON.getJSONArray("listpickuppointid").getJSONObject(bookingSerializer.pickupPoint), "strPickUpPointId"),
                    "dropPoint", ClsCommon.getStringFromJSON(transitJSON.getJSONArray("listdroppointid").getJSONObject(bookingSerializer.dropPoint), "strPickUpPointId"),
                    "seatCount", "" + bookingSerializer.travelers, "transitNumber", ClsCommon.getStringFromJSON(transitJSON, "strTransitNumber"),
                    "mobile", txt_telephone.getText().toString(), "emailID", txt_email.getText().toString(), "isInsurance", "false", "bookedDate",
                    DateFormat.format("dd MMM yyyy", dt_currentDate).toString(), "companyName", "SVLL", "userType", "3", "adultCount", "" + bookingSerializer.travelers, "infantCount",
                    "" + bookingSerializer.infants, "customerName", txt_name.getText().toString(), "passengerArray", bookingSerializer.departurePassengers,
                    "seatarray", bookingSerializer.fnbArray.length() > 0 ? (new JSONObject("{\"SeatArrayResult\":" + bookingSerializer.fnbArray + "}")).toString() : "",
                    "roundLeavingFromStationId", roundLeavingFromStationId, "roundGoingToStationId", roundGoingToStationId, "roundpassengerArray", roundpassengerArray,
                    "returnDate", returnDate, "roundseatcount", roundseatcount, "roundpickuppoint", roundpickuppoint, "rounddroppoint", rounddroppoint,
                    "roundtransitnumber", roundtransitnumber, "isroundtrip", isroundtrip, "roundseatarray", bookingSerializer.fnbArrayReturn.length() > 0 ? (new JSONObject("{\"SeatArrayResult\":" + bookingSerializer.fnbArrayReturn + "}")).toString() : ""});

        } catch (ParseException e) {
            // Failures here send nothing and show nothing to the user; only a stack trace is
            // printed.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the customer and booking on the server. On success it stores the returned reference
     * numbers in the booking, persists it and opens the payment screen; on failure it shows the
     * error.
     */
    class SaveCustomerDetailsTask extends AsyncTask<String, Void, String> {


        boolean result;
        /**
         * error keeps its default text when the response is empty, and is replaced by the server's
         * ErrorText or the exception message.
         */
        String response = "", error = "Error occured";
        Context mcontext;

        public SaveCustomerDetailsTask(Context context) {
            mcontext = context;
        }

        @Override
        protected void onPreExecute() {
            progress_container.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... method) {
            try {
                String webResponse = ClsCommon.CallWebservice(method);
                Log.d("STR", "RESPONSE: " + webResponse);

                JSONObject jsonResponse = null;
                // An empty response counts as a failure and reports the default error text.
                if (webResponse.length() > 0) {

                    jsonResponse = new JSONObject(webResponse);

                    // A non-empty ErrorText marks failure even when the rest of the response is
                    // present.
                    if (ClsCommon.getStringFromJSON(jsonResponse, "ErrorText").length() > 0) {
                        error = ClsCommon.getStringFromJSON(jsonResponse, "ErrorText");
                        result = false;
                    } else {
                        response = ClsCommon.getStringFromJSON(jsonResponse, "savecustomerdetailsResult");
                        result = true;
                    }

                } else {
                    result = false;
                }
            } catch (Exception e) {
                // An exception's message may be null, which onPostExecute checks before using it.
                error = e.getMessage();
                e.printStackTrace();
                result = false;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {

            try {

                progress_container.setVisibility(View.GONE);

                if (!result) {

                    // Text after the first "=" is shown, e.g. "Code=Seat not available" gives
                    // "Seat not available", through Alert, which also releases the blocked
                    // booking; other errors use ClsCommon.Alert.
                    if (null!=error && error.contains("=")) {
                        error = error.split("\\=")[1];
                        Alert(error, BillingInfoActivity.this);
                    } else {
                        ClsCommon.Alert(error, BillingInfoActivity.this);
                    }

                } else {

                    String userID = "0";

                    if (ClsCommon.isLoggedin && ClsCommon.userJSON != null)
                        userID = ClsCommon.getStringFromJSON(ClsCommon.userJSON, "ID");
                    JSONObject transitJSON = bookingSerializer.transitJSON;

                    progress_container.setVisibility(View.GONE);

                    // Response holds "randomNo|randomNoReturn"
                    bookingSerializer.randomNo = response.split("\\|")[0];

                    String transitNumberReturn = "";

                    if (bookingSerializer.isReturnSearch) {
                        // The return reference number is the second "|" part, e.g. "R1|R2" gives
                        // R2; a response without it throws and ends in the catch below.
                        bookingSerializer.randomNoReturn = response.split("\\|")[1];
                        transitNumberReturn = ClsCommon.getStringFromJSON(bookingSerializer.returnTransitJSON, "strTransitNumber");
                    }

                    // discount and the entered code are stored before Serialize persists the
                    // booking, so the saved state matches what goes to payment.
                    bookingSerializer.discount = discount;
                    bookingSerializer.promoCode = txt_promotional_code.getText().toString();

                    // Persisting here makes a later submit see a non-empty randomNo and open
                    // payment without saving the booking again.
                    bookingSerializer.Serialize();

                    Intent i = new Intent(getApplicationContext(), PaymentProcessingActivity.class);

                    i.putExtra("url", "https://payment.ticketing.example/ebs_mpay.aspx");
                    i.putExtra("account_id", ClsCommon.EBS_ACCOUNT_ID);
                    i.putExtra("TransitJSON", bookingSerializer.transitJSON.toString());
                    i.putExtra("reference_no", bookingSerializer.randomNo);
                    // Both amount and decTotalPayableAmount come from the hint, which holds the
                    // total with any accepted promo applied.
                    i.putExtra("amount", txt_total_fare.getHint());
                    i.putExtra("description", "svll booking");
                    i.putExtra("name", txt_name.getText().toString());
                    i.putExtra("address", txt_address.getText().toString());
                    i.putExtra("city", txt_city.getText().toString());
                    i.putExtra("state", txt_state.getText().toString());
                    i.putExtra("postal_code", txt_zip.getText().toString());
                    i.putExtra("country", "IND");
                    i.putExtra("email", txt_email.getText().toString());
                    i.putExtra("phone", txt_telephone.getText().toString());

                    i.putExtra("strRandomNo", response.split("\\|")[0]);
                    i.putExtra("strTransitNumber", ClsCommon.getStringFromJSON(transitJSON, "strTransitNumber"));
                    i.putExtra("decFBAmount", "" + fnbCharges);
                    i.putExtra("decInsuranceAmount", "0");
                    i.putExtra("decTicketAmount", "" + bookingSerializer.fare);
                    i.putExtra("strPromotionalCode", txt_promotional_code.getText().toString());
                    i.putExtra("decDicountAmount", PromotionalCodeDiscountAmount);

                    // Net ticket amount removes the promo percentage from the outward fare only;
                    // the return-leg amounts are sent undiscounted.
                    i.putExtra("decNetTicketAmount", "" + (bookingSerializer.fare - (bookingSerializer.fare * discount / 100)));
                    i.putExtra("decTotalPayableAmount", txt_total_fare.getHint());
                    i.putExtra("intPaymentMode", "3");
                    i.putExtra("intCreatedUserID", userID);
                    i.putExtra("intUpdatedUserID", "0");

                    i.putExtra("strRandomNoRound", bookingSerializer.randomNoReturn);
                    i.putExtra("strTransitNumberRoundTrip", transitNumberReturn);
                    i.putExtra("decF_B_AmountRound", "0");
                    i.putExtra("decInsuranceAmountRoundTrip", "0");
                    i.putExtra("decTicketAmountRoundTrip", "" + bookingSerializer.returnFare);
                    i.putExtra("decNetTicketAmountRoundTrip", "" + bookingSerializer.returnFare);

                    i.putExtra("promotionalCodeDiscount", PromotionalCodeDiscount);
                    i.putExtra("ticketAmount", TicketAmount);
                    i.putExtra("promotionalCodeDiscountAmount", PromotionalCodeDiscountAmount);
                    i.putExtra("promoId", "" + promoId);

                    startActivity(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
