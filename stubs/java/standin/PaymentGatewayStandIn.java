// Stand-in for the payment gateway, a billing service outside the app that is not rebuilt here.
// Written from the app's callers (PaymentProcessingActivity posts the reference number and amount;
// PostPaymentActivity reads the return page's Data parameter as JSON: ResponseCode "0" = paid, with
// PaymentID; anything else = declined, with ResponseMessage). It only makes the gateway's return
// address; loading it is the host's part (a test hands the address to the activity's
// WebViewClient.onPageStarted).
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentGatewayStandIn {
	public static final String RETURN_PAGE = "https://payment.booking.example/Response2.aspx";

	private static boolean payNext;
	private static final Set<String> toPay = new HashSet<>();
	private static final List<String> given = new ArrayList<>();
	private static int transactions;

	private PaymentGatewayStandIn() {
	}

	/**
	 * The return address the gateway sends the browser to after the payment form for this
	 * reference: {@code https://payment.booking.example/Response2.aspx?Data=<URL-encoded JSON>}.
	 * Declined (ResponseCode "1") unless a test asked for a paid answer with {@link #payNext()} or
	 * {@link #pay(String)}. The JSON holds no '%' or '+' (escaped as \\u0025 / \\u002b), so it reads
	 * the same whether the page decodes Data once or, as PostPaymentActivity does, twice.
	 */
	public static synchronized String returnAddress(String referenceNo, String amount) {
		// The reference and amount never decide the answer here; only the test flags do, whereas
		// the gateway itself answers from the payment made on its form.
		boolean paid = toPay.remove(referenceNo) || payNext;
		payNext = false;
		transactions++;
		JSONObject o = new JSONObject();
		try {
			o.put("ResponseCode", paid ? "0" : "1");
			o.put("ResponseMessage", paid ? "Transaction Successful" : "Transaction declined by the issuing bank");
			o.put("MerchantRefNo", referenceNo == null ? "" : referenceNo);
			o.put("Amount", amount == null ? "" : amount);
			o.put("TransactionID", String.valueOf(700000 + transactions));
			if (paid)
				o.put("PaymentID", String.valueOf(5000000 + transactions));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		String json = o.toString().replace("%", "\\u0025").replace("+", "\\u002b");
		String address = RETURN_PAGE + "?Data=" + URLEncoder.encode(json, StandardCharsets.UTF_8).replace("+", "%20");
		given.add(address);
		return address;
	}

	/** For tests only: the next answer, whatever its reference, is paid. */
	public static synchronized void payNext() {
		payNext = true;
	}

	/** For tests only: the next answer for this reference is paid. */
	public static synchronized void pay(String referenceNo) {
		toPay.add(referenceNo);
	}

	/** The return addresses given so far, oldest first. */
	public static synchronized List<String> answers() {
		return new ArrayList<>(given);
	}

	public static synchronized void reset() {
		payNext = false;
		toPay.clear();
		given.clear();
	}
}
