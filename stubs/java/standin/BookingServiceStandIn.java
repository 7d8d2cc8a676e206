// Stand-in for the app's booking service (MobileAppExternal.svc), written from the app's callers in
// com.fennotec (the parameters each screen sends and how it reads the answer), not from the real
// service. A small SOAP 1.1 endpoint on 127.0.0.1 (JDK HttpServer): the method is the element inside
// the Body, its parameters the child elements; the answer is
// <MethodResponse xmlns="http://tempuri.org/"><MethodResult>TEXT</MethodResult></MethodResponse>,
// TEXT mostly JSON. Answers are computed from the data file standin/booking-data.json (on the class
// path, from stubs/resources) and from what it keeps in memory: users, seat blocks, customer holds,
// bookings, inquiries and promo transactions. An unknown method is a SOAP Fault (HTTP 500).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class BookingServiceStandIn {
	public static final String URL_PROPERTY = "fennotec.service.url";
	/** Optional: a file path to read the data from instead of the class path. */
	public static final String DATA_PROPERTY = "fennotec.service.data";
	public static final String DATA_RESOURCE = "booking-data.json";

	private static final String TNS = "http://tempuri.org/";
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final DateTimeFormatter TRANSIT_TIME = DateTimeFormatter.ofPattern("dd-MMM-yyyy hh.mm.ss a", Locale.US);
	private static final DateTimeFormatter TRIP_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
	private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
	private static final DateTimeFormatter PROMO_DAY = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US);
	private static final DateTimeFormatter APP_DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy", Locale.US);
	private static final DateTimeFormatter BOOKING_DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.US);
	private static final DateTimeFormatter NICE_DAY = DateTimeFormatter.ofPattern("EEE dd MMM yyyy", Locale.US);
	private static final String[] WEEKDAYS = { "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN" };

	/** An account; Login answers its profile and saved passengers. */
	public static final class User {
		public int id;
		public String email, password, firstName, mobile, address, city, state, postalCode, token = "";
		public boolean blockNotification, sound = true;
		public final List<String> passengers = new ArrayList<>();
	}

	/** One seat of one transit (a departure on a date) held by SaveBlockTicket, until released or booked. */
	public static final class Block {
		public final String transit, seatNo, ctrId;
		public final long createdAt = System.currentTimeMillis();
		/** Set when SaveCustomerDetails takes the seat for a customer. */
		public String random = "";

		Block(String transit, String seatNo, String ctrId) {
			this.transit = transit;
			this.seatNo = seatNo;
			this.ctrId = ctrId;
		}
	}

	/** A customer's details kept by SaveCustomerDetails under a random number until payment. */
	public static final class Hold {
		public String random, transit, email, name, mobile, pickupId, dropId;
		public final List<String> seats = new ArrayList<>(), passengers = new ArrayList<>();
		public double amount;
	}

	/** A paid booking with its PNR. */
	public static final class Booking {
		public String pnr, random, transit, email, name, mobile, fromStation, toStation, pickupId, dropId, paymentId;
		public LocalDateTime departure, arrival;
		public final List<String> seats = new ArrayList<>(), passengers = new ArrayList<>();
		public int amount;
	}

	/** A refused request, answered as a SOAP Fault. */
	static final class Fault extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Fault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static HttpServer server;
	private static String address;
	private static JSONObject data;
	private static long blockTimeoutMillis;
	private static final Random RANDOM = new Random();
	private static final List<User> users = new ArrayList<>();
	private static final List<Block> blocks = new ArrayList<>();
	private static final Map<String, Hold> holds = new LinkedHashMap<>();
	private static final List<Booking> bookings = new ArrayList<>();
	private static final List<Map<String, String>> inquiries = new ArrayList<>();
	private static final List<Map<String, String>> promoTransactions = new ArrayList<>();
	private static final Set<String> unavailable = new HashSet<>();

	private BookingServiceStandIn() {
	}

	// ---------------------------------------------------------------- life cycle and accessors

	/**
	 * Starts the service once (per class loader) on a free port of 127.0.0.1, sets the system
	 * property {@value #URL_PROPERTY} to its address and returns it.
	 */
	public static synchronized String start() {
		if (server == null) {
			if (data == null)
				reset();
			try {
				HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				s.createContext("/", BookingServiceStandIn::handle);
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "booking-service-stand-in");
					t.setDaemon(true);
					return t;
				}));
				// Started from a daemon thread: the server's dispatcher thread inherits that, so it
				// never keeps the JVM alive.
				Thread starter = new Thread(s::start, "booking-service-stand-in-start");
				starter.setDaemon(true);
				starter.start();
				starter.join();
				server = s;
				address = "http://127.0.0.1:" + s.getAddress().getPort() + "/MobileAppExternal.svc";
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException("interrupted while starting", e);
			}
		}
		System.setProperty(URL_PROPERTY, address);
		return address;
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	/** Forgets everything kept in memory and reads the data file again (seeded users included). */
	public static synchronized void reset() {
		data = loadData();
		blockTimeoutMillis = data.optLong("blockTimeoutMinutes", 10) * 60_000L;
		users.clear();
		blocks.clear();
		holds.clear();
		bookings.clear();
		inquiries.clear();
		promoTransactions.clear();
		unavailable.clear();
		for (JSONObject u : list(data.optJSONArray("users"))) {
			User user = new User();
			user.id = u.optInt("ID");
			user.email = u.optString("Email");
			user.password = u.optString("password");
			user.firstName = text(u, "FirstName");
			user.mobile = text(u, "Mobile");
			user.address = text(u, "Address");
			user.city = text(u, "CityName");
			user.state = text(u, "StateName");
			user.postalCode = text(u, "PostalCode");
			user.blockNotification = u.optBoolean("BlockNotification", false);
			user.sound = u.optBoolean("Sound", true);
			JSONArray p = u.optJSONArray("passengers");
			for (int i = 0; p != null && i < p.length(); i++)
				user.passengers.add(p.optString(i));
			users.add(user);
		}
	}

	public static synchronized String url() {
		return address;
	}

	/** How old an unpaid block may get before DeleteBlockedAfterTime releases it. */
	public static synchronized void setBlockTimeoutMillis(long millis) {
		blockTimeoutMillis = millis;
	}

	/** Until the next reset, the named methods fail as a service that is down does (a SOAP Fault). */
	public static synchronized void unavailable(String... methods) {
		unavailable.addAll(Arrays.asList(methods));
	}

	public static synchronized List<User> users() {
		return new ArrayList<>(users);
	}

	public static synchronized List<Block> blocks() {
		return new ArrayList<>(blocks);
	}

	public static synchronized List<Hold> holds() {
		return new ArrayList<>(holds.values());
	}

	public static synchronized List<Booking> bookings() {
		return new ArrayList<>(bookings);
	}

	/** Each inquiry's parameters as sent, plus InquiryId. */
	public static synchronized List<Map<String, String>> inquiries() {
		return new ArrayList<>(inquiries);
	}

	/** Each promo transaction's parameters as last sent, plus InsertedId. */
	public static synchronized List<Map<String, String>> promoTransactions() {
		return new ArrayList<>(promoTransactions);
	}

	public static void main(String[] args) throws InterruptedException {
		System.out.println("Booking service stand-in at " + start());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- SOAP over HTTP

	private static void handle(HttpExchange ex) throws IOException {
		try {
			if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
				send(ex, 405, "text/plain; charset=utf-8", "POST a SOAP 1.1 envelope here.");
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> params = new LinkedHashMap<>();
			String method;
			try {
				method = readRequest(body, params);
			} catch (Exception e) {
				sendFault(ex, "soap:Client", "Unreadable SOAP request: " + e.getMessage());
				return;
			}
			String text;
			try {
				text = dispatch(method, params);
			} catch (Fault f) {
				sendFault(ex, f.code, f.getMessage());
				return;
			} catch (RuntimeException e) {
				sendFault(ex, "soap:Server", String.valueOf(e));
				return;
			}
			send(ex, 200, "text/xml; charset=utf-8", envelope("<" + method + "Response xmlns=\"" + TNS + "\"><" + method + "Result>"
					+ escape(text) + "</" + method + "Result></" + method + "Response>"));
		} finally {
			ex.close();
		}
	}

	/** Fills params from the method element's children (by local name) and returns the method name. */
	private static String readRequest(byte[] body, Map<String, String> params) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		try {
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception ignore) {
			// parses without it
		}
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		Element bodyEl = child(doc.getDocumentElement(), "Body");
		Element method = bodyEl == null ? null : child(bodyEl, null);
		if (method == null)
			throw new IOException("no method element in the Body");
		for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				params.put(local(n), n.getTextContent());
		return local(method);
	}

	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(local(n))))
				return (Element) n;
		return null;
	}

	private static String local(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	private static String envelope(String bodyContent) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP_ENV + "\"><s:Body>" + bodyContent
				+ "</s:Body></s:Envelope>";
	}

	private static void sendFault(HttpExchange ex, String code, String message) throws IOException {
		send(ex, 500, "text/xml; charset=utf-8", envelope("<s:Fault><faultcode>" + escape(code) + "</faultcode><faultstring>"
				+ escape(message) + "</faultstring></s:Fault>"));
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		// The server closes a connection whose request asked for it (the app always does): say so,
		// or the client keeps it for the next call and that call is reset.
		if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection")))
			ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			default: sb.append(c < 0x20 && c != '\t' && c != '\n' && c != '\r' ? ' ' : c);
			}
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- methods

	static synchronized String dispatch(String method, Map<String, String> p) {
		if (data == null)
			reset();
		if (unavailable.contains(method))
			throw new Fault("soap:Server", method + " is unavailable.");
		switch (method) {
		case "GetStationDetails":
			return ok("StationMasterResult", data.optJSONArray("stations"));
		case "TicketLimitMaxno":
			return ok("TicketLimitMaxnoResult", ticketLimit());
		case "GetPromotionalCode":
			return promotionalCodes();
		case "GetAvailableTransit":
			return availableTransit(p.get("strFromStationId"), p.get("strGoingTo"), p.get("departureDate"));
		case "DeleteBlockedAfterTime":
			return ok("DeleteBlockedAfterTimeResult", releaseOldBlocks());
		case "GetAvailableSeats":
			return availableSeats(p.get("strTransitNo"));
		case "SaveBlockTicket":
			return blockSeats(p.get("strTransitNo"), p.get("SeatArray"));
		case "DeleteBlockedTicketBySeatNo":
			return ok("DeleteBlockedTicketBySeatNoResult", releaseSeats(p.get("SeatArray")) + releaseSeats(p.get("RoundSeatArry")));
		case "DeleteBlockedTicketByRandNo":
			return ok("DeleteBlockedTicketByRandNoResult", releaseHold(p.get("strRandomNo")) + releaseHold(p.get("strRandomNoRoundTrip")));
		case "GetPickUpDropPointByStationId":
			return stationPoints(p.get("stationId"));
		case "GetPickupPointAvailableCount":
			return refusedSeats(p.get("transitno"), p.get("formId"), p.get("seatIds"));
		case "GetDropPointAvailableCount":
			return refusedSeats(p.get("transitno"), p.get("dropPointId"), p.get("seatIds"));
		case "GetAvailablePickUpDropPointNameList":
			return otherPoints(p.get("transitno"), p.get("dropPointId"), p.get("seatIds"));
		case "GetTransitFnbbyTransitno":
			return food(p.get("strTransitno"));
		case "CheckPromoCodeAvability":
			return checkPromo(p.get("promotionalcode"), p.get("ticketamount"), p.get("bookingdate"));
		case "SavePromotionalCodeTransaction":
			return savePromoTransaction(p);
		case "SaveCustomerDetails":
			return saveCustomer(p);
		case "SaveCustomerBookingandPaymentInformation":
			return book(p);
		case "GetMyTripDetails":
			return trips(p.get("EmailID"));
		case "Login":
			return login(p.get("email"), p.get("password"));
		case "RegisterUser":
			return register(p.get("email"), p.get("password"));
		case "ForgotPassword":
			return forgotPassword(p.get("email"));
		case "GetTokenId":
			return settings(p.get("userid"), null);
		case "SetTokenId":
			return settings(p.get("userid"), p);
		case "GetFeedbackTypeMaster":
			return ok("GetFeedBackTypeResult", data.optJSONArray("feedbackTypes"));
		case "SaveUpdateInqiry":
			return saveInquiry(p);
		case "CarModelList":
			return ok("CarModelListResult", data.optJSONArray("carModels"));
		case "CarBookingStation":
			return ok("CarBookingStationResult", data.optJSONArray("cabStations"));
		default:
			throw new Fault("soap:Client", "Unknown method " + method);
		}
	}

	private static int ticketLimit() {
		return data.optInt("ticketLimit", 6);
	}

	private static String promotionalCodes() {
		LocalDate today = LocalDate.now();
		JSONArray list = new JSONArray();
		for (JSONObject promo : list(data.optJSONArray("promoCodes"))) {
			LocalDate from = day(promo.optString("ValidFrom")), till = day(promo.optString("ValidTill"));
			if (today.isBefore(from) || today.isAfter(till))
				continue;
			list.put(obj("WebsitePromoTitle", promo.optString("WebsitePromoTitle"), "ValidFrom", from.format(PROMO_DAY), "ValidTill",
					till.format(PROMO_DAY), "PromoCode", promo.optString("PromoCode"), "CampaignName", promo.optString("CampaignName"),
					"ExpiredInDays", String.valueOf(ChronoUnit.DAYS.between(today, till))));
		}
		return ok("PromotionalCodeDetailsResult", list);
	}

	private static String availableTransit(String fromId, String toId, String dateText) {
		LocalDate date;
		try {
			date = LocalDate.parse(nz(dateText).trim(), APP_DAY);
		} catch (DateTimeParseException e) {
			return ok("ErrorText", "Please choose a valid travel date.", "GetavilabelTransitResult", new JSONArray());
		}
		List<Transit> found = new ArrayList<>();
		if (!date.isBefore(LocalDate.now()))
			for (JSONObject d : list(data.optJSONArray("departures")))
				if (d.optString("from").equals(nz(fromId).trim()) && d.optString("to").equals(nz(toId).trim()) && runsOn(d, date))
					found.add(new Transit(d, date));
		found.sort(Comparator.comparing(t -> t.departure));
		JSONArray list = new JSONArray();
		for (Transit t : found) {
			int total = seatCount(t);
			list.put(obj("strTransitNumber", t.number, "dtDepartureDate", t.departure.format(TRANSIT_TIME), "dtReturnDate",
					t.arrival.format(TRANSIT_TIME), "strBookingRate", money(t.fare()), "strBusType", t.route.optString("busType"),
					"intAvailSeats", total - takenSeats(t.number).size(), "intTotalSeats", total, "strFromStationName",
					stationName(t.from()), "strToStationName", stationName(t.to()), "listpickuppointid", transitPoints(t, true),
					"listdroppointid", transitPoints(t, false)));
		}
		String error = found.isEmpty() ? "No buses are available from " + stationName(fromId) + " to " + stationName(toId) + " on "
				+ date.format(NICE_DAY) + "." : "";
		return ok("ErrorText", error, "GetavilabelTransitResult", list);
	}

	/** The transit's pickup (or drop) points in time order, as the search result lists them. */
	private static JSONArray transitPoints(Transit t, boolean pickup) {
		List<JSONObject> points = stationPointList(pickup ? t.from() : t.to());
		points.sort(Comparator.comparing(pt -> pointTime(t, pt, pickup)));
		JSONArray list = new JSONArray();
		for (JSONObject pt : points) {
			String at = pointTime(t, pt, pickup).format(CLOCK);
			list.put(obj("strPickUpPointId", pt.optInt("ID") + "|" + at, "strPickupPointName", pt.optString("name") + " - " + at));
		}
		return list;
	}

	private static LocalDateTime pointTime(Transit t, JSONObject point, boolean pickup) {
		long m = point.optLong("minutes");
		return pickup ? t.departure.plusMinutes(m) : t.arrival.minusMinutes(m);
	}

	private static String availableSeats(String transitNo) {
		Transit t = transit(transitNo);
		if (t == null)
			return obj("Status", "Failure", "ErrorText", "No such bus: " + transitNo, "GetAvailableSeatsResult", new JSONArray()).toString();
		Set<String> taken = takenSeats(t.number);
		JSONObject plan = plan(t);
		int rows = plan.optInt("rows", 10), cols = plan.optInt("columns", 4);
		JSONArray seats = new JSONArray();
		// Column by column: the seat map fills its columns with consecutive entries.
		for (int c = 0; c < cols; c++)
			for (int r = 0; r < rows; r++) {
				if (r * cols + c + 1 > seatCount(t))
					continue;
				String no = String.valueOf(r * cols + c + 1);
				seats.put(obj("StrSeatNo", no, "StrID", t.route.optString("code") + "-" + no, "StrCtrId", "C" + no, "StrSeatRate",
						money(t.fare()), "StrSeatType", c == 0 || c == cols - 1 ? "Window" : "Aisle", "bookflg", taken.contains(no)));
			}
		return ok("GetAvailableSeatsResult", seats);
	}

	private static String blockSeats(String transitNo, String seatArray) {
		Transit t = transit(transitNo);
		if (t == null)
			return ok("ErrorText", "This bus is no longer available.");
		Map<String, String> wanted = new LinkedHashMap<>(); // seat number -> control id
		for (String entry : nz(seatArray).split("\\|")) {
			String[] f = entry.split("~");
			if (f.length >= 2 && !f[1].trim().isEmpty())
				wanted.put(f[1].trim(), f[0].trim());
		}
		if (wanted.isEmpty())
			return ok("ErrorText", "Please select your seats.");
		if (wanted.size() > ticketLimit())
			return ok("ErrorText", "At most " + ticketLimit() + " seats can be booked at a time.");
		int total = seatCount(t);
		Set<String> taken = takenSeats(t.number);
		List<String> clash = new ArrayList<>();
		for (String seat : wanted.keySet()) {
			int n = parseInt(seat, -1);
			if (n < 1 || n > total)
				return ok("ErrorText", "Seat " + seat + " does not exist on this bus.");
			if (taken.contains(seat))
				clash.add(seat);
		}
		if (!clash.isEmpty())
			return ok("ErrorText", "Seat(s) " + String.join(", ", clash) + " already booked by another traveller. Please select again.");
		for (Map.Entry<String, String> e : wanted.entrySet())
			blocks.add(new Block(t.number, e.getKey(), e.getValue()));
		return ok("SaveBlockTicketResult", "Blocked seat(s) " + String.join(",", wanted.keySet()));
	}

	/** Entries "ctr~seat~transit~from~to|..."; returns how many blocks went. */
	private static int releaseSeats(String seatArray) {
		int released = 0;
		for (String entry : nz(seatArray).split("\\|")) {
			String[] f = entry.split("~");
			if (f.length < 3)
				continue;
			String seat = f[1].trim(), transit = f[2].trim();
			for (Iterator<Block> it = blocks.iterator(); it.hasNext();) {
				Block b = it.next();
				if (b.transit.equals(transit) && b.seatNo.equals(seat)) {
					it.remove();
					released++;
				}
			}
		}
		return released;
	}

	private static int releaseHold(String random) {
		if (random == null || random.trim().isEmpty())
			return 0;
		String r = random.trim();
		holds.remove(r);
		int before = blocks.size();
		blocks.removeIf(b -> b.random.equals(r));
		return before - blocks.size();
	}

	private static int releaseOldBlocks() {
		long limit = System.currentTimeMillis() - blockTimeoutMillis;
		int before = blocks.size();
		blocks.removeIf(b -> b.createdAt < limit);
		return before - blocks.size();
	}

	private static String stationPoints(String stationId) {
		JSONArray list = new JSONArray();
		for (JSONObject pt : stationPointList(stationId))
			list.put(obj("ID", pt.optInt("ID"), "PickUpDropPoint", pt.optString("name")));
		return ok("GetPickUpPointByStationIdResult", list);
	}

	/**
	 * Plain text: "" when every given seat may use the point, else the seats (comma separated) that
	 * may not, by the point's capacity per transit and the seats already using it.
	 */
	private static String refusedSeats(String transitNo, String pointField, String seatIds) {
		Transit t = requireTransit(transitNo);
		JSONObject point = requirePoint(pointField);
		boolean pickup = isPickup(t, point);
		List<String> seats = seatList(seatIds);
		int free = Math.max(0, point.optInt("capacity") - pointUse(t.number, point.optString("ID"), pickup, seats));
		return String.join(",", seats.subList(Math.min(free, seats.size()), seats.size()));
	}

	/** The transit's other points at the same station that have room for the given seats. */
	private static String otherPoints(String transitNo, String pointField, String seatIds) {
		Transit t = requireTransit(transitNo);
		JSONObject point = requirePoint(pointField);
		boolean pickup = isPickup(t, point);
		List<String> seats = seatList(seatIds);
		JSONArray list = new JSONArray();
		for (JSONObject other : stationPointList(point.optString("station"))) {
			if (other.optString("ID").equals(point.optString("ID")))
				continue;
			int free = other.optInt("capacity") - pointUse(t.number, other.optString("ID"), pickup, seats);
			if (free >= Math.max(1, seats.size()))
				list.put(obj("Message", other.optString("name") + " - " + pointTime(t, other, pickup).format(CLOCK) + " (" + free
						+ " seat(s) free)"));
		}
		if (list.length() == 0)
			list.put(obj("Message", "No other point has room; please choose another bus."));
		return ok("GetAvailablePickUpDropPointNameListResult", list);
	}

	private static boolean isPickup(Transit t, JSONObject point) {
		return point.optString("station").equals(t.from());
	}

	/** Seats of the transit, other than those given, that use the point (booked, or held by a customer). */
	private static int pointUse(String transit, String pointId, boolean pickup, List<String> except) {
		int used = 0;
		for (Booking b : bookings)
			if (b.transit.equals(transit) && pointId.equals(pickup ? b.pickupId : b.dropId))
				for (String s : b.seats)
					if (!except.contains(s))
						used++;
		for (Block b : blocks) {
			Hold h = holds.get(b.random);
			if (h != null && b.transit.equals(transit) && h.transit.equals(transit) && pointId.equals(pickup ? h.pickupId : h.dropId)
					&& !except.contains(b.seatNo))
				used++;
		}
		return used;
	}

	private static String food(String transitNo) {
		Transit t = transit(transitNo);
		if (t == null)
			return ok("ErrorText", "No such bus: " + transitNo, "GetTransitFnbbyTransitnoResult", new JSONArray());
		JSONObject menus = data.optJSONObject("food");
		JSONArray menu = menus == null ? null : menus.optJSONArray(t.route.optString("food"));
		return ok("GetTransitFnbbyTransitnoResult", menu == null ? new JSONArray() : menu);
	}

	/** Judged on the booking date the app sends (dd/MM/yyyy). */
	private static String checkPromo(String code, String amountText, String bookingDate) {
		double amount = parseDouble(amountText, 0);
		String c = nz(code).trim();
		JSONObject promo = null;
		for (JSONObject p : list(data.optJSONArray("promoCodes")))
			if (p.optString("PromoCode").equalsIgnoreCase(c))
				promo = p;
		LocalDate bookedOn;
		try {
			bookedOn = LocalDate.parse(nz(bookingDate).trim(), BOOKING_DAY);
		} catch (DateTimeParseException e) {
			throw new Fault("soap:Client", "Unreadable booking date: " + bookingDate);
		}
		String message = "";
		if (c.isEmpty())
			message = "Please enter a promotional code.";
		else if (promo == null)
			message = "Invalid promotional code.";
		else if (bookedOn.isBefore(day(promo.optString("ValidFrom"))))
			message = "This promotional code is not valid yet.";
		else if (bookedOn.isAfter(day(promo.optString("ValidTill"))))
			message = "This promotional code has expired.";
		JSONObject result;
		if (!message.isEmpty()) {
			result = obj("PromoMessage", message, "PromoTicketAmount", money2(amount), "PromoCodePercentage", "0", "PromoAvailDiscount", "0");
		} else {
			int percent = promo.optInt("percent");
			double discount = Math.round(amount * percent) / 100.0;
			result = obj("PromoMessage", "", "PromoTicketAmount", money2(amount - discount), "PromoCodePercentage", String.valueOf(percent),
					"PromoAvailDiscount", money2(discount));
		}
		return ok("CheckPromoCodeAvabilityResult", new JSONArray().put(result));
	}

	private static String savePromoTransaction(Map<String, String> p) {
		int id = parseInt(p.get("Id"), 0);
		Map<String, String> tx = null;
		for (Map<String, String> m : promoTransactions)
			if (id > 0 && String.valueOf(id).equals(m.get("InsertedId")))
				tx = m;
		if (tx == null) {
			id = promoTransactions.size() + 1;
			tx = new LinkedHashMap<>();
			promoTransactions.add(tx);
		}
		tx.putAll(p);
		tx.put("InsertedId", String.valueOf(id));
		return ok("SavePromotionalCodeTransactionResult", new JSONArray().put(obj("InsertedId", id)));
	}

	/** Keeps the customer with the blocked seats of each leg under a new random number: "random|randomReturn". */
	private static String saveCustomer(Map<String, String> p) {
		String email = nz(p.get("emailID")).trim();
		if (email.isEmpty())
			return ok("ErrorText", "Please enter your email address.", "savecustomerdetailsResult", "");
		List<Hold> legs = new ArrayList<>();
		try {
			legs.add(hold(p.get("transitNumber"), p.get("passengerArray"), p.get("pickUpPoint"), p.get("dropPoint"), p.get("seatarray")));
			if ("true".equalsIgnoreCase(nz(p.get("isroundtrip")).trim()))
				legs.add(hold(p.get("roundtransitnumber"), p.get("roundpassengerArray"), p.get("roundpickuppoint"), p.get("rounddroppoint"),
						p.get("roundseatarray")));
		} catch (Fault f) {
			return ok("ErrorText", f.getMessage(), "savecustomerdetailsResult", "");
		}
		List<String> randoms = new ArrayList<>();
		for (Hold h : legs) {
			h.random = newNumber("", 8);
			h.email = email;
			h.name = nz(p.get("customerName"));
			h.mobile = nz(p.get("mobile"));
			for (String seat : h.seats) {
				Block b = unclaimedBlock(h.transit, seat);
				if (b == null)
					blocks.add(b = new Block(h.transit, seat, "C" + seat));
				b.random = h.random;
			}
			holds.put(h.random, h);
			randoms.add(h.random);
		}
		return ok("savecustomerdetailsResult", randoms.get(0) + "|" + (randoms.size() > 1 ? randoms.get(1) : ""));
	}

	/** Checks one leg (nothing is changed here) and returns its hold, without a random number yet. */
	private static Hold hold(String transitNo, String passengers, String pickup, String drop, String seatArray) {
		Transit t = transit(transitNo);
		if (t == null)
			throw new Fault("soap:Client", "This bus is no longer available.");
		Hold h = new Hold();
		h.transit = t.number;
		h.pickupId = nz(pickup).split("\\|")[0].trim();
		h.dropId = nz(drop).split("\\|")[0].trim();
		Set<String> booked = bookedSeats(t.number);
		for (String entry : nz(passengers).split("\\|")) {
			if (entry.trim().isEmpty())
				continue;
			String[] f = entry.split("~", -1); // name~gender~age~StrID~StrSeatNo~StrSeatType~StrSeatRate~0~StrSeatRate
			if (f.length < 7 || f[4].trim().isEmpty())
				throw new Fault("soap:Client", "Passenger details are incomplete.");
			String seat = f[4].trim();
			boolean heldByOther = blocks.stream().anyMatch(b -> b.transit.equals(t.number) && b.seatNo.equals(seat) && !b.random.isEmpty());
			if (booked.contains(seat) || heldByOther)
				throw new Fault("soap:Client", "Seat " + seat + " is no longer available. Please select your seats again.");
			h.seats.add(seat);
			h.passengers.add(f[0].trim());
			h.amount += parseDouble(f[6], t.fare());
		}
		if (h.seats.isEmpty())
			throw new Fault("soap:Client", "Please enter the passenger details.");
		h.amount += foodAmount(seatArray);
		return h;
	}

	/** {"SeatArrayResult":[{"seatno":..,"fnbarray":[{"rate":..,"qty":..}]}]} -> the sum of rate x qty. */
	private static double foodAmount(String seatArray) {
		double sum = 0;
		try {
			JSONArray seats = new JSONObject(seatArray).optJSONArray("SeatArrayResult");
			for (JSONObject seat : list(seats))
				for (JSONObject item : list(seat.optJSONArray("fnbarray")))
					sum += parseDouble(item.optString("rate"), 0) * parseDouble(item.optString("qty", "1"), 1);
		} catch (JSONException | RuntimeException e) {
			// no food
		}
		return sum;
	}

	/** Turns the held seats of each leg into a paid booking; answers "PNR" or "PNR|PNR". */
	private static String book(Map<String, String> p) {
		List<Hold> legs = new ArrayList<>();
		for (String key : new String[] { "strRandomNo", "strRandomNoRoundTrip" }) {
			String r = nz(p.get(key)).trim();
			if (r.isEmpty() || "0".equals(r))
				continue;
			Hold h = holds.get(r);
			if (h == null)
				throw new Fault("soap:Client", "No booking is waiting for payment under reference " + r + ".");
			legs.add(h);
		}
		if (legs.isEmpty())
			throw new Fault("soap:Client", "No booking reference was given.");
		for (Hold h : legs) {
			Set<String> booked = bookedSeats(h.transit);
			for (String seat : h.seats) {
				boolean otherBlock = blocks.stream().anyMatch(b -> b.transit.equals(h.transit) && b.seatNo.equals(seat) && !b.random.equals(h.random));
				if (booked.contains(seat) || otherBlock)
					throw new Fault("soap:Server", "Seat " + seat + " was taken while the payment was made; the amount will be refunded.");
			}
		}
		double held = legs.stream().mapToDouble(h -> h.amount).sum();
		double total = parseDouble(p.get("decTotalPayableAmount"), held);
		List<String> pnrs = new ArrayList<>();
		for (Hold h : legs) {
			Transit t = transit(h.transit);
			Booking b = new Booking();
			b.pnr = newNumber("FT", 8);
			b.random = h.random;
			b.transit = h.transit;
			b.email = h.email;
			b.name = h.name;
			b.mobile = h.mobile;
			b.fromStation = stationName(t.from());
			b.toStation = stationName(t.to());
			b.pickupId = h.pickupId;
			b.dropId = h.dropId;
			b.paymentId = nz(p.get("Receipt_Number"));
			b.departure = t.departure;
			b.arrival = t.arrival;
			b.seats.addAll(h.seats);
			b.passengers.addAll(h.passengers);
			b.amount = (int) Math.round(held > 0 ? total * h.amount / held : total / legs.size());
			bookings.add(b);
			blocks.removeIf(x -> x.random.equals(h.random) || (x.transit.equals(h.transit) && h.seats.contains(x.seatNo)));
			holds.remove(h.random);
			User u = user(h.email);
			if (u != null)
				for (String name : h.passengers)
					if (!name.isEmpty() && u.passengers.stream().noneMatch(name::equalsIgnoreCase))
						u.passengers.add(name);
			pnrs.add(b.pnr);
		}
		return String.join("|", pnrs);
	}

	private static String trips(String email) {
		List<Booking> mine = new ArrayList<>();
		for (Booking b : bookings)
			if (b.email.equalsIgnoreCase(nz(email).trim()))
				mine.add(b);
		mine.sort(Comparator.comparing(b -> b.departure));
		JSONArray list = new JSONArray();
		for (Booking b : mine)
			list.put(obj("PnrNumber", b.pnr, "DepartureTime", b.departure.format(TRIP_TIME), "ArrivalDate", b.arrival.format(TRIP_TIME),
					"FromStationName", b.fromStation, "ToStationName", b.toStation, "Amount", b.amount, "SeatNumbers", String.join(",", b.seats),
					"PassengerDetailsArry", new JSONArray(b.passengers)));
		return ok("ErrorText", mine.isEmpty() ? "No trips have been booked with " + nz(email) + " yet." : "", "PassengerArryResult", list);
	}

	/**
	 * The user JSON on the right password. A wrong one answers ErrorText and a CustomerUserDetails
	 * with ID 0 but no CustomerPassengerDetails: EMailActivity fails on the ID and shows ErrorText,
	 * SignInActivity fails on the missing array.
	 */
	private static String login(String email, String password) {
		User u = user(email);
		if (u == null || !u.password.equals(nz(password)))
			return obj("Status", "Failure", "ErrorText", "Invalid email or password.", "LoginResult", obj("CustomerUserDetails", obj("ID", 0)))
					.toString();
		JSONArray passengers = new JSONArray();
		for (String name : u.passengers)
			passengers.put(obj("PassengerName", name));
		JSONObject details = obj("ID", u.id, "Email", u.email, "FirstName", u.firstName, "Mobile", u.mobile, "Address", u.address,
				"CityName", u.city, "StateName", u.state, "PostalCode", u.postalCode);
		return ok("LoginResult", obj("CustomerUserDetails", details, "CustomerPassengerDetails", passengers));
	}

	private static String register(String email, String password) {
		String e = nz(email).trim();
		if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return ok("ErrorText", "Please enter a valid email address.", "RegisterUserResult", "");
		if (nz(password).length() < 6)
			return ok("ErrorText", "The password must have at least 6 characters.", "RegisterUserResult", "");
		if (user(e) != null)
			return ok("ErrorText", "The email address " + e + " is already registered.", "RegisterUserResult", "");
		User u = new User();
		u.id = users.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
		u.email = e;
		u.password = password;
		users.add(u);
		return ok("RegisterUserResult", "Registration successful. You can now sign in as " + e + ".");
	}

	private static String forgotPassword(String email) {
		User u = user(email);
		if (u == null)
			return ok("ErrorText", "No account is registered with " + nz(email).trim() + ".", "ForgotPasswordResult", "");
		return ok("ForgotPasswordResult", "Your password has been sent to " + u.email + ".");
	}

	/** GetTokenId (change null) or SetTokenId: answers the user's settings. */
	private static String settings(String userId, Map<String, String> change) {
		int id = parseInt(userId, -1);
		User u = users.stream().filter(x -> x.id == id).findFirst().orElse(null);
		if (u == null)
			return ok("ErrorText", "Unknown user " + userId + ".", "SetTokenIdResult", new JSONArray());
		if (change != null) {
			u.blockNotification = "true".equalsIgnoreCase(nz(change.get("blocknotification")).trim());
			u.sound = "true".equalsIgnoreCase(nz(change.get("sound")).trim());
			u.token = nz(change.get("tokenid"));
		}
		return ok("SetTokenIdResult", new JSONArray().put(obj("UserId", u.id, "TokenId", u.token, "BlockNotification", u.blockNotification,
				"Sound", u.sound)));
	}

	/** Cab inquiries (inquirytypeid 0) and feedback; answers a confirmation text. */
	private static String saveInquiry(Map<String, String> p) {
		if (nz(p.get("fullName")).trim().isEmpty() || nz(p.get("emailId")).trim().isEmpty())
			throw new Fault("soap:Client", "Please enter your name and email address.");
		Map<String, String> inquiry = new LinkedHashMap<>(p);
		String id = String.valueOf(1001 + inquiries.size());
		inquiry.put("InquiryId", id);
		inquiries.add(inquiry);
		return "Thank you. Your inquiry number is " + id + ".";
	}

	// ---------------------------------------------------------------- transits, seats, points

	/** One departure of the timetable on one date; its number is "code-yyyyMMdd". */
	private static final class Transit {
		final JSONObject route;
		final String number;
		final LocalDateTime departure, arrival;

		Transit(JSONObject route, LocalDate date) {
			this.route = route;
			this.number = route.optString("code") + "-" + date.format(DateTimeFormatter.BASIC_ISO_DATE);
			this.departure = date.atTime(LocalTime.parse(route.optString("time")));
			this.arrival = departure.plusMinutes(route.optLong("minutes"));
		}

		String from() {
			return route.optString("from");
		}

		String to() {
			return route.optString("to");
		}

		double fare() {
			return route.optDouble("fare");
		}
	}

	private static Transit transit(String number) {
		String n = nz(number).trim();
		int dash = n.lastIndexOf('-');
		if (dash < 0)
			return null;
		LocalDate date;
		try {
			date = LocalDate.parse(n.substring(dash + 1), DateTimeFormatter.BASIC_ISO_DATE);
		} catch (DateTimeParseException e) {
			return null;
		}
		for (JSONObject d : list(data.optJSONArray("departures")))
			if (d.optString("code").equals(n.substring(0, dash)) && runsOn(d, date))
				return new Transit(d, date);
		return null;
	}

	private static Transit requireTransit(String number) {
		Transit t = transit(number);
		if (t == null)
			throw new Fault("soap:Client", "No such bus: " + number);
		return t;
	}

	private static boolean runsOn(JSONObject departure, LocalDate date) {
		JSONArray days = departure.optJSONArray("days");
		if (days == null)
			return true;
		String day = WEEKDAYS[date.getDayOfWeek().getValue() - 1];
		for (int i = 0; i < days.length(); i++)
			if (day.equalsIgnoreCase(days.optString(i)))
				return true;
		return false;
	}

	private static JSONObject plan(Transit t) {
		JSONObject plans = data.optJSONObject("seatPlans");
		JSONObject plan = plans == null ? null : plans.optJSONObject(t.route.optString("plan"));
		return plan != null ? plan : obj("rows", 10, "columns", 4);
	}

	private static int seatCount(Transit t) {
		JSONObject plan = plan(t);
		return plan.optInt("seats", plan.optInt("rows", 10) * plan.optInt("columns", 4));
	}

	private static Set<String> bookedSeats(String transit) {
		Set<String> seats = new HashSet<>();
		for (Booking b : bookings)
			if (b.transit.equals(transit))
				seats.addAll(b.seats);
		return seats;
	}

	/** Booked or blocked seats of the transit. */
	private static Set<String> takenSeats(String transit) {
		Set<String> seats = bookedSeats(transit);
		for (Block b : blocks)
			if (b.transit.equals(transit))
				seats.add(b.seatNo);
		return seats;
	}

	private static Block unclaimedBlock(String transit, String seat) {
		for (Block b : blocks)
			if (b.transit.equals(transit) && b.seatNo.equals(seat) && b.random.isEmpty())
				return b;
		return null;
	}

	private static List<JSONObject> stationPointList(String stationId) {
		List<JSONObject> points = new ArrayList<>();
		for (JSONObject pt : list(data.optJSONArray("points")))
			if (pt.optString("station").equals(nz(stationId).trim()))
				points.add(pt);
		return points;
	}

	/** A point by its ID, or by a strPickUpPointId "ID|time". */
	private static JSONObject requirePoint(String field) {
		String id = nz(field).split("\\|")[0].trim();
		for (JSONObject pt : list(data.optJSONArray("points")))
			if (pt.optString("ID").equals(id))
				return pt;
		throw new Fault("soap:Client", "No such pickup or drop point: " + field);
	}

	private static List<String> seatList(String seatIds) {
		Set<String> seats = new LinkedHashSet<>();
		for (String s : nz(seatIds).split(","))
			if (!s.trim().isEmpty())
				seats.add(s.trim());
		return new ArrayList<>(seats);
	}

	private static String stationName(String id) {
		for (JSONObject s : list(data.optJSONArray("stations")))
			if (s.optString("ID").equals(nz(id).trim()))
				return s.optString("StationName");
		return "station " + nz(id);
	}

	private static User user(String email) {
		for (User u : users)
			if (u.email.equalsIgnoreCase(nz(email).trim()))
				return u;
		return null;
	}

	// ---------------------------------------------------------------- helpers

	/** A JSON answer with Status "Success" and ErrorText "", then the given name/value pairs (which may override them). */
	private static String ok(Object... kv) {
		Object[] all = new Object[kv.length + 4];
		all[0] = "Status";
		all[1] = "Success";
		all[2] = "ErrorText";
		all[3] = "";
		System.arraycopy(kv, 0, all, 4, kv.length);
		return obj(all).toString();
	}

	private static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2)
				o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	private static List<JSONObject> list(JSONArray a) {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			if (a.optJSONObject(i) != null)
				l.add(a.optJSONObject(i));
		return l;
	}

	/** A string field, or null when absent or JSON null (answered as JSON null). */
	private static String text(JSONObject o, String name) {
		return o.isNull(name) ? null : o.optString(name);
	}

	/** "yyyy-MM-dd", or "+N" / "-N" days from today. */
	private static LocalDate day(String s) {
		String v = nz(s).trim();
		if (v.startsWith("+") || v.startsWith("-"))
			return LocalDate.now().plusDays(Long.parseLong(v));
		return LocalDate.parse(v);
	}

	private static String newNumber(String prefix, int digits) {
		while (true) {
			StringBuilder sb = new StringBuilder(prefix).append(1 + RANDOM.nextInt(9));
			while (sb.length() < prefix.length() + digits)
				sb.append(RANDOM.nextInt(10));
			String n = sb.toString();
			if (!holds.containsKey(n) && bookings.stream().noneMatch(b -> n.equals(b.pnr) || n.equals(b.random)))
				return n;
		}
	}

	private static String money(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : money2(v);
	}

	private static String money2(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	private static int parseInt(String s, int otherwise) {
		try {
			return Integer.parseInt(nz(s).trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static double parseDouble(String s, double otherwise) {
		try {
			double d = Double.parseDouble(nz(s).trim().replace(",", ""));
			return Double.isFinite(d) ? d : otherwise;
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static JSONObject loadData() {
		try (InputStream in = openData()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException("Bad " + DATA_RESOURCE + ": " + e.getMessage(), e);
		}
	}

	/** The property's file, else standin/booking-data.json on the class path, else stubs/resources/standin/ above the working or class directory. */
	private static InputStream openData() throws IOException {
		String override = System.getProperty(DATA_PROPERTY);
		if (override != null && !override.isEmpty())
			return Files.newInputStream(Path.of(override));
		InputStream in = BookingServiceStandIn.class.getResourceAsStream(DATA_RESOURCE);
		if (in != null)
			return in;
		List<Path> roots = new ArrayList<>(Arrays.asList(Path.of("").toAbsolutePath()));
		try {
			roots.add(Path.of(BookingServiceStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		} catch (Exception | Error ignore) {
			// no code source
		}
		for (Path root : roots)
			for (Path d = root; d != null; d = d.getParent()) {
				Path candidate = d.resolve("stubs/resources/standin").resolve(DATA_RESOURCE);
				if (Files.isRegularFile(candidate))
					return Files.newInputStream(candidate);
			}
		throw new FileNotFoundException("standin/" + DATA_RESOURCE + " is neither on the class path nor under stubs/resources");
	}
}
