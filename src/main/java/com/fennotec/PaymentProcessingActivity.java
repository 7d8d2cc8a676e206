/*
 * Shows the payment gateway page in a WebView and waits for the gateway to send the user to its
 * response page. onCreate builds a form-encoded POST body from the intent extras and posts it to
 * the "url" extra. The WebViewClient passes every page start to finishPaymentProcess, which copies
 * the booking and price extras into a PostPaymentActivity intent once the response page appears.
 * progress_container is shared by these callbacks: page starts and the initial post show it, and
 * finished pages hide it. A load error or a back press ends the flow.
 */
package com.fennotec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;

/**
 * This activity contains webview of payment gateway
 * Here  user can payment for creation of booking by fillup payment details
 * *************************************************************************************************************
 */
public class PaymentProcessingActivity extends Activity {

    /**
     * Singleton booking state from BookingSerializer.getInstance; it is only handed to
     * AbortBooking when the user presses back.
     */
    private BookingSerializer bookingSerializer;
    /**
     * Loading overlay that the post and every page start make visible, and that each
     * onPageFinished hides again.
     */
    RelativeLayout progress_container;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Title features must be requested before content is set, so this runs before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_payment_processing);

        bookingSerializer=BookingSerializer.getInstance(PaymentProcessingActivity.this);
        Log.i("PNR","PSNGER:"+ bookingSerializer.departurePassengers);
        // The custom font is read from the app assets on every create and applied only to the
        // title label.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/KABELM.TTF");
        TextView lbl_title= (TextView) findViewById(R.id.lbl_title);
        lbl_title.setTypeface(tf);


        // getInt returns 0 when "width" is absent, so a missing extra falls through to full width.
        // For example, a width of 600 gives a 600 px wide window, and its height wraps the content
        // in both branches.
        if (getIntent().getExtras().getInt("width") > 0) {
            getWindow().setLayout(getIntent().getExtras().getInt("width"), LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        WebView web_view= (WebView) findViewById(R.id.web_view);
        progress_container= (RelativeLayout) findViewById(R.id.progress_container);

        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.getSettings().setBuiltInZoomControls(true);
        web_view.getSettings().setSupportZoom(true);
        // With wide viewport off, the gateway page is laid out at the WebView's own width, and
        // zoom controls let the user scale it.
        web_view.getSettings().setUseWideViewPort(false);
        web_view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("account_id", ClsCommon.EBS_ACCOUNT_ID));
        nameValuePairs.add(new BasicNameValuePair("channel", "0"));
        nameValuePairs.add(new BasicNameValuePair("reference_no", getIntent().getStringExtra("strRandomNo")));
        nameValuePairs.add(new BasicNameValuePair("amount", getIntent().getStringExtra("amount") + ""));
        nameValuePairs.add(new BasicNameValuePair("description", "svll_booking"));
        nameValuePairs.add(new BasicNameValuePair("name", getIntent().getStringExtra("name")));
        nameValuePairs.add(new BasicNameValuePair("address", getIntent().getStringExtra("address")));
        nameValuePairs.add(new BasicNameValuePair("city", getIntent().getStringExtra("city")));
        nameValuePairs.add(new BasicNameValuePair("state", getIntent().getStringExtra("state")));
        nameValuePairs.add(new BasicNameValuePair("postal_code", getIntent().getStringExtra("postal_code")));
        nameValuePairs.add(new BasicNameValuePair("country", "IND"));
        nameValuePairs.add(new BasicNameValuePair("email", getIntent().getStringExtra("email")));
        nameValuePairs.add(new BasicNameValuePair("phone", getIntent().getStringExtra("phone")));
        nameValuePairs.add(new BasicNameValuePair("ship_name", getIntent().getStringExtra("name")));
        nameValuePairs.add(new BasicNameValuePair("ship_address", getIntent().getStringExtra("address")));
        nameValuePairs.add(new BasicNameValuePair("ship_city", getIntent().getStringExtra("city")));
        nameValuePairs.add(new BasicNameValuePair("ship_postal_code", getIntent().getStringExtra("postal_code")));
        nameValuePairs.add(new BasicNameValuePair("ship_country", getIntent().getStringExtra("strRandomNo")));
        nameValuePairs.add(new BasicNameValuePair("ship_phone", "IND"));
        nameValuePairs.add(new BasicNameValuePair("return_url", "https://payment.booking.example/response.aspx?DR={DR}"));
        nameValuePairs.add(new BasicNameValuePair("mode", "test"));

        try {
            // The body is application/x-www-form-urlencoded, and each field value except
            // reference_no goes through URLEncoder with UTF-8, so a name "A B" is sent as "A+B".
            // URLEncoder.encode throws NullPointerException on null, so every encoded extra,
            // including "country", must be present. The empty keys such as payment_mode are sent
            // with blank values.
            String postData = "account_id=" + ClsCommon.EBS_ACCOUNT_ID + "&channel=0&reference_no=" + getIntent().getStringExtra("strRandomNo") + "&amount=" + URLEncoder.encode(getIntent().getStringExtra("amount"), "UTF-8") + "&display_currency=INR&display_currency_rates=0&description=svll_booking&payment_mode=&card_brand=&payment_option=&bank_code=&emi=&page_id=&name=" + URLEncoder.encode(getIntent().getStringExtra("name"), "UTF-8") + "&address=" + URLEncoder.encode(getIntent().getStringExtra("address"), "UTF-8") + "&city=" + URLEncoder.encode(getIntent().getStringExtra("city"), "UTF-8") + "&state=" + URLEncoder.encode(getIntent().getStringExtra("state"), "UTF-8") + "&postal_code=" + URLEncoder.encode(getIntent().getStringExtra("postal_code"), "UTF-8") + "&country=" + URLEncoder.encode(getIntent().getStringExtra("country"), "UTF-8") + "&email=" + URLEncoder.encode(getIntent().getStringExtra("email"), "UTF-8") + "&phone=" + URLEncoder.encode(getIntent().getStringExtra("phone"), "UTF-8") + "&ship_name=" + URLEncoder.encode(getIntent().getStringExtra("name"), "UTF-8") + "&ship_address=" + URLEncoder.encode(getIntent().getStringExtra("address"), "UTF-8") + "&ship_city=" + URLEncoder.encode(getIntent().getStringExtra("city"), "UTF-8") + "&ship_state=" + URLEncoder.encode(getIntent().getStringExtra("state"), "UTF-8") + "&ship_postal_code=" + URLEncoder.encode(getIntent().getStringExtra("postal_code"), "UTF-8") + "&ship_country=IND&ship_phone=" + URLEncoder.encode(getIntent().getStringExtra("phone"), "UTF-8") + "&mode=LIVE&return_url=" + URLEncoder.encode("https://payment.booking.example/response.aspx?DR={DR}", "UTF-8");
            // Only the body length is logged, so the customer details in the body never reach
            // logcat.
            Log.d("POST", "POSTDATA :" + postData.length() + " chars");
            Log.d("POST", "URL :" + getIntent().getStringExtra("url"));

            // The overlay is shown before the post starts; the first onPageFinished hides it.
            progress_container.setVisibility(View.VISIBLE);
            // postUrl loads the "url" extra as a POST request that carries the encoded body bytes,
            // so the gateway receives the form fields as if a web form had submitted them.
            web_view.postUrl(getIntent().getExtras().getString("url"), EncodingUtils.getBytes(postData, "BASE64"));

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on Java platforms, so this branch is reached only in
            // theory. The checked exception still has to be caught.
            e.printStackTrace();
        }

        web_view.setWebViewClient(new WebViewClient() {

            // Any load failure shows the WebView's error description as a short toast and closes
            // the activity, which returns the user to the previous screen.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Toast toast = Toast.makeText(getBaseContext(), description, Toast.LENGTH_SHORT);
                toast.show();
                finish();
            }


            // Every navigation start, including gateway redirects, is checked here before the
            // superclass runs. This is how the response page is detected while it starts loading,
            // before it renders.
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                Log.d("URL","URL:"+url);
                finishPaymentProcess(url);
                super.onPageStarted(webView, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Hides the overlay that the post or finishPaymentProcess showed, once any page
                // finishes.
                progress_container.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            // The superclass returns false, so the WebView loads each link and redirect itself.
            // Those loads stay inside this view and still reach onPageStarted.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

        });

    }
    /**
     * Converts a value through ClsCommon.getPixelToDp using the current display metrics.
     */
    protected int dp(int pixel) {

        return ClsCommon.getPixelToDp(
                pixel, getResources().getDisplayMetrics());
    }

    @Override
    public void onBackPressed() {

        // Back does not simply close the screen. The booking is aborted through BookingSerializer,
        // which receives this activity, the shared booking state, the overlay and a true flag.
        BookingSerializer.AbortBooking(PaymentProcessingActivity.this,bookingSerializer,progress_container,true);
    }

    // Hands the booking data over to PostPaymentActivity once the gateway reaches its response page
    public void finishPaymentProcess(String url) {

        // The overlay is shown for every page start, not only the matching one; the later
        // onPageFinished hides it again.
        progress_container.setVisibility(View.VISIBLE);

        // The match is a case-sensitive substring test on the whole URL, so
        // ".../Response2.aspx?DR=abc" matches and its query string travels on to the next screen.
        if (url.contains("Response2.aspx")) {

            // Most extras are copied unchanged from this activity's intent, so an extra that was
            // never supplied arrives in PostPaymentActivity as null.
            Intent i=new Intent(getApplicationContext(),PostPaymentActivity.class);
            i.putExtra("url",url);
            i.putExtra("strRandomNo",getIntent().getStringExtra("strRandomNo"));
            i.putExtra("strTransitNumber",getIntent().getStringExtra("strTransitNumber"));
            i.putExtra("TransitJSON",getIntent().getStringExtra("TransitJSON"));
            i.putExtra("amount",getIntent().getStringExtra("amount"));
            i.putExtra("decFBAmount",getIntent().getStringExtra("decFBAmount"));
            i.putExtra("decInsuranceAmount",getIntent().getStringExtra("decInsuranceAmount"));
            i.putExtra("decTicketAmount",getIntent().getStringExtra("decTicketAmount"));
            i.putExtra("strPromotionalCode",getIntent().getStringExtra("strPromotionalCode"));
            i.putExtra("decDicountAmount",getIntent().getStringExtra("decDicountAmount"));
            i.putExtra("decNetTicketAmount",getIntent().getStringExtra("decNetTicketAmount"));
            i.putExtra("decTotalPayableAmount",getIntent().getStringExtra("decTotalPayableAmount"));
            i.putExtra("intPaymentMode",getIntent().getStringExtra("intPaymentMode"));
            i.putExtra("intCreatedUserID",getIntent().getStringExtra("intCreatedUserID"));
            i.putExtra("intUpdatedUserID",getIntent().getStringExtra("intUpdatedUserID"));
            i.putExtra("strRandomNoRound",getIntent().getStringExtra("strRandomNoRound"));
            i.putExtra("strTransitNumberRoundTrip",getIntent().getStringExtra("strTransitNumberRoundTrip"));
            i.putExtra("decF_B_AmountRound",getIntent().getStringExtra("decF_B_AmountRound"));
            i.putExtra("decInsuranceAmountRoundTrip",getIntent().getStringExtra("decInsuranceAmountRoundTrip"));
            i.putExtra("decTicketAmountRoundTrip",getIntent().getStringExtra("decTicketAmountRoundTrip"));
            i.putExtra("decNetTicketAmountRoundTrip",getIntent().getStringExtra("decNetTicketAmountRoundTrip"));
            i.putExtra("email",getIntent().getStringExtra("email"));
            i.putExtra("promotionalCodeDiscount",getIntent().getStringExtra("promotionalCodeDiscount"));
            i.putExtra("ticketAmount",getIntent().getStringExtra("ticketAmount"));
            i.putExtra("promotionalCodeDiscountAmount",getIntent().getStringExtra("promotionalCodeDiscountAmount"));
            // The empty-string concatenation turns a missing promoId into the literal text "null"
            // rather than a null extra.
            i.putExtra("promoId",getIntent().getStringExtra("promoId")+"");
            // This activity is not finished here, so it stays on the back stack under
            // PostPaymentActivity. A repeat start of a matching URL would launch
            // PostPaymentActivity again.
            startActivity(i);
        }
    }
}
