// Stands in for the app's dispatch back end (the API PlexussService calls at CompanyConfig.BASE_URL_COMPANY),
// which is not part of the project, and for Stripe's token endpoint (POST /v1/tokens).
// A small HTTP server on 127.0.0.1 that does the back end's work on what the app sends: users, phone codes, trips,
// dispatch of the nearest free driver, customers and charges are kept in memory; the fleet and fares come from
// fleet.json on the class path. The SMS carrier and the drivers' app are other machines: each code sent is logged
// and kept (lastCode), and drive(...) or POST driver/control moves a trip as a driver would.
package lct.vdispatch.replacement;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class DispatchServer {
	private static final long SOON_MS = 15 * 60 * 1000L; // a departure closer than this is "now"
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private final JsonObject fleet;
	private final JsonObject settings = new JsonObject();
	private final Map<Long, JsonObject> users = new HashMap<>();
	private final Map<Long, String[]> pending = new HashMap<>(); // user id -> code, region, dial, national, e164
	private final Map<String, String> sentCodes = new HashMap<>(); // e164 -> last code sent
	private final Map<String, JsonObject> trips = new HashMap<>(), tokens = new HashMap<>(), customers = new HashMap<>(),
			charges = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>(); // uploaded avatars, served under /files/
	private final JsonArray feedback = new JsonArray();
	private final java.util.Set<String> expiredPushTokens = new java.util.HashSet<>();
	private long seq, lastTime;
	private HttpServer http;
	private String base;

	public DispatchServer() {
		InputStream in = DispatchServer.class.getResourceAsStream("/fleet.json");
		fleet = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** Starts on a free port of 127.0.0.1; returns the base URL without a trailing slash. */
	public synchronized String start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "dispatch-server"); t.setDaemon(true); return t; }));
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException { serve(ex); }
		});
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		for (Map.Entry<String, JsonElement> e : fleet.getAsJsonObject("settings").entrySet()) settings.add(e.getKey(), e.getValue());
		JsonArray types = new JsonArray();
		for (JsonElement e : fleet.getAsJsonArray("vehicle_types")) {
			JsonObject t = pick(e.getAsJsonObject(), "id", "name", "thumbnail");
			t.addProperty("disabled", false);
			if (t.has("thumbnail")) files.put(t.get("thumbnail").getAsString(), read(DispatchServer.class.getResourceAsStream("/vehicles/" + t.get("thumbnail").getAsString())).toByteArray());
			types.add(t);
		}
		settings.add("vehicle_types", types);
		settings.addProperty("psg_avatar_base_url", base + "/files/");
		settings.addProperty("drv_avatar_base_url", base + "/files/");
		settings.addProperty("vehicle_thumbnail_base_url", base + "/files/");
		settings.addProperty("is_all", true);
		return base;
	}

	private static ByteArrayOutputStream read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
		return buf;
	}

	public synchronized void stop() {
		if (http != null) http.stop(0);
		http = null;
	}

	/** The last verification code "sent by SMS" to a phone in E.164 form (e.g. "+16035550123"), or null. */
	public synchronized String lastCode(String e164) {
		return sentCodes.get(e164);
	}

	/** The push token the server holds for a user, or null. */
	public synchronized String pushToken(long userId) {
		JsonObject u = users.get(userId);
		return u == null || !u.has("push_token") ? null : u.get("push_token").getAsString();
	}

	/** The push provider's side: it reports the token unregistered; app start/update then name it as expired. */
	public synchronized void expirePushToken(String token) {
		expiredPushTokens.add(token);
	}

	/** A trip as the server holds it (a copy), or null. */
	public synchronized JsonObject trip(String tripId) {
		JsonObject t = trips.get(tripId);
		return t == null ? null : gson.fromJson(t, JsonObject.class);
	}

	/** The feedback received so far (a copy), each as sent plus the sender's user_id. */
	public synchronized JsonArray feedback() {
		return gson.fromJson(feedback, JsonArray.class);
	}

	/**
	 * The drivers' side: action "assign" (nearest free driver of the trip's type), "arrive", "pickup" or
	 * "finish" (price null: the fare of the fleet). Returns the new status; throws IllegalStateException when
	 * the trip is unknown or the step does not fit its status.
	 */
	public synchronized int drive(String tripId, String action, Double price) {
		JsonObject t = trips.get(tripId);
		int s = t == null ? -1 : t.get("status").getAsInt();
		if ("assign".equals(action) && (s == 1 || s == 2 || s == 3 || s == 13) && assign(t)) return 4;
		if ("arrive".equals(action) && s == 4) {
			JsonObject d = driver(t.get("driver_id").getAsString());
			d.add("lat", t.get("from_lat"));
			d.add("lon", t.get("from_lon"));
			return setStatus(t, 5);
		}
		if ("pickup".equals(action) && (s == 4 || s == 5)) return setStatus(t, 7);
		if ("finish".equals(action) && s == 7) {
			JsonObject d = driver(t.get("driver_id").getAsString());
			boolean hasTo = t.has("to_lat");
			if (hasTo) {
				d.add("lat", t.get("to_lat"));
				d.add("lon", t.get("to_lon"));
			}
			t.addProperty("price", price != null ? price : fare(type(t.get("vehicle_type_id").getAsInt()),
					hasTo ? miles(t, "from", t, "to") : 0));
			return setStatus(t, 8);
		}
		throw new IllegalStateException("trip " + tripId + " (status " + s + ") can not " + action);
	}

	private int setStatus(JsonObject t, int s) {
		t.addProperty("status", s);
		return s;
	}

	// ---------------------------------------------------------------- HTTP

	private void serve(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json";
		byte[] out;
		try {
			ByteArrayOutputStream buf = read(ex.getRequestBody());
			String path = ex.getRequestURI().getPath().substring(1);
			synchronized (this) {
				if (path.startsWith("files/") && files.containsKey(path.substring(6))) {
					out = files.get(path.substring(6));
					type = path.endsWith(".png") ? "image/png" : path.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
				} else if (path.equals("v1/tokens") && "POST".equals(ex.getRequestMethod())) {
					JsonObject r = stripeToken(ex.getRequestHeaders(), new String(buf.toByteArray(), StandardCharsets.UTF_8));
					status = r.has("error") ? r.remove("status").getAsInt() : 200;
					out = gson.toJson(r).getBytes(StandardCharsets.UTF_8);
				} else {
					JsonObject r = "POST".equals(ex.getRequestMethod()) ? api(path, ex.getRequestHeaders(), buf.toByteArray()) : null;
					if (r == null) {
						status = 404;
						r = code(404);
					}
					lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
					r.addProperty("server_time", ISO.format(java.time.Instant.ofEpochMilli(lastTime)));
					out = gson.toJson(r).getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private JsonObject api(String path, Headers h, byte[] body) {
		JsonObject req = path.equals("profile/avatar") ? null : new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		String uid = h.getFirst("user_id"), token = h.getFirst("access_token");
		JsonObject user = null;
		try {
			user = users.get(Long.parseLong(uid));
			if (user != null && !user.get("access_token").getAsString().equals(token)) user = null;
		} catch (NumberFormatException e) {
			// no or bad user id: signed out
		}
		if (user != null && req != null && req.has("device_push_token")) user.add("push_token", req.get("device_push_token"));
		switch (path) {
			case "app/start": {
				JsonObject r = code(uid == null && token == null ? 1 : user == null ? 1000 : 1);
				r.add("settings", settings(req));
				if (user != null) r.add("user", userJson(user, null));
				return r;
			}
			case "profile/login":
				return login(req);
			case "trip/estimate":
				return estimate(req);
			case "driver/control":
				try {
					drive(str(req, "id"), str(req, "action"), req.has("price") ? req.get("price").getAsDouble() : null);
					return ok("trip", tripJson(trips.get(str(req, "id"))));
				} catch (IllegalStateException e) {
					return code(3000);
				}
		}
		if (user == null) {
			JsonObject r = code(1000);
			if (path.equals("app/update")) r.add("settings", settings(req));
			return r;
		}
		long userId = user.get("id").getAsLong();
		JsonObject t = trips.get(str(req, path.startsWith("trip/") ? "id" : "trip_id"));
		if (t != null && t.get("user_id").getAsLong() != userId) t = null;
		switch (path) {
			case "app/update": {
				JsonObject r = ok("settings", settings(req));
				r.add("drivers", nearby(req));
				return r;
			}
			case "profile/update":
				return update(user, req);
			case "profile/avatar":
				return avatar(user, h.getFirst("Content-Type"), body);
			case "trip/create":
				return create(userId, req);
			case "trip/details": {
				if (t == null) return code(3000);
				dispatch(t);
				JsonObject r = ok("trip", tripJson(t));
				int s = t.get("status").getAsInt();
				if (s >= 4 && s <= 10 && t.has("driver_id")) {
					JsonArray ds = new JsonArray();
					ds.add(driver(t.get("driver_id").getAsString()));
					r.add("drivers", ds);
				}
				return r;
			}
			case "trip/cancel": {
				int s = t == null ? 0 : t.get("status").getAsInt();
				if (s == 11 || s == 12) return ok("trip", tripJson(t));
				if (s == 0 || s > 5 && s != 13) return code(3000);
				setStatus(t, 12);
				return ok("trip", tripJson(t));
			}
			case "trip/complete": {
				int s = t == null ? 0 : t.get("status").getAsInt();
				if (s < 8 || s > 10) return code(3000);
				setStatus(t, 10);
				t.add("rate", req.get("rate"));
				t.add("comment", req.get("comment"));
				return ok("trip", tripJson(t));
			}
			case "feedback/create": {
				String text = str(req, "text");
				if (text == null || text.trim().isEmpty()) return code(3000);
				req.addProperty("user_id", userId);
				feedback.add(req);
				return code(1);
			}
			case "payment/customer/create": {
				JsonObject tok = tokens.get(str(req, "card_token"));
				if (tok == null || tok.get("used").getAsBoolean()) return code(2001);
				tok.addProperty("used", true);
				String id = "cus_" + (++seq);
				JsonObject c = new JsonObject();
				c.addProperty("user_id", userId);
				c.add("card", tok.get("card"));
				customers.put(id, c);
				JsonObject r = code(1);
				r.addProperty("customer_token", id);
				return r;
			}
			case "payment/charge/create": {
				JsonObject c = customers.get(str(req, "payment_customer_token"));
				double amount = req.has("amount") ? req.get("amount").getAsDouble() : 0;
				if (c == null || c.get("user_id").getAsLong() != userId || amount <= 0) return code(2001);
				if (t == null) return code(3000);
				String id = "ch_" + (++seq);
				JsonObject ch = pick(req, "trip_id", "amount", "fee", "payment_customer_token");
				ch.addProperty("user_id", userId);
				ch.addProperty("captured", false);
				charges.put(id, ch);
				JsonObject r = code(1);
				r.addProperty("payment_id", id);
				return r;
			}
			case "payment/charge/capture": {
				JsonObject ch = charges.get(str(req, "payment_id"));
				if (ch == null || ch.get("captured").getAsBoolean() || ch.get("user_id").getAsLong() != userId) return code(2001);
				double authorised = ch.get("amount").getAsDouble();
				double amount = req.has("amount") && req.get("amount").getAsDouble() > 0 ? req.get("amount").getAsDouble() : authorised;
				if (amount > authorised + 0.005) return code(2001);
				ch.addProperty("captured", true);
				ch.addProperty("captured_amount", amount);
				JsonObject paid = trips.get(ch.get("trip_id").getAsString());
				paid.addProperty("paid_amount", amount);
				return code(1);
			}
		}
		return null;
	}

	/** The settings; they name the device's push token in device_push_token_expired once it expired. */
	private JsonObject settings(JsonObject req) {
		String t = str(req, "device_push_token");
		if (t == null || !expiredPushTokens.contains(t)) return settings;
		JsonObject s = settings.deepCopy();
		s.addProperty("device_push_token_expired", t);
		return s;
	}

	// ---------------------------------------------------------------- users

	private JsonObject login(JsonObject req) {
		String e164 = e164(req);
		if (e164 == null) return code(2003);
		JsonObject user = null;
		for (JsonObject u : users.values()) if (e164.equals(str(u, "e164"))) user = u;
		if (user == null) {
			user = new JsonObject();
			user.addProperty("id", users.size() + 1L);
			user.addProperty("e164", e164);
			for (String f : new String[]{"phone_region_code", "phone_dial_code", "phone_national"}) user.add(f, req.get(f));
			users.put(user.get("id").getAsLong(), user);
		}
		user.addProperty("access_token", UUID.randomUUID().toString().replace("-", ""));
		if (req.has("device_push_token")) user.add("push_token", req.get("device_push_token"));
		return ok("user", userJson(user, sendCode(user, req, e164)));
	}

	private JsonObject update(JsonObject user, JsonObject req) {
		long id = user.get("id").getAsLong();
		String code = str(req, "phone_verify_code");
		String[] p = pending.get(id);
		if (code != null && (p == null || !p[0].equals(code))) return code(2002);
		if (req.has("name")) user.add("name", req.get("name"));
		if (req.has("email")) user.add("email", req.get("email"));
		if (code != null) {
			pending.remove(id);
			user.addProperty("phone_region_code", p[1]);
			user.addProperty("phone_dial_code", p[2]);
			user.addProperty("phone_national", p[3]);
			user.addProperty("e164", p[4]);
			return ok("user", userJson(user, null));
		}
		if (!req.has("phone_national")) return ok("user", userJson(user, null));
		String e164 = e164(req);
		if (e164 == null) return code(2003);
		for (JsonObject u : users.values()) if (u != user && e164.equals(str(u, "e164"))) return code(2001);
		return ok("user", userJson(user, e164.equals(str(user, "e164")) ? null : sendCode(user, req, e164)));
	}

	private JsonObject avatar(JsonObject user, String contentType, byte[] body) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		String s = new String(body, StandardCharsets.ISO_8859_1);
		for (int i = s.indexOf(boundary), next; i >= 0 && (next = s.indexOf(boundary, i + boundary.length())) > 0; i = next) {
			String part = s.substring(i + boundary.length(), next);
			int h = part.indexOf("\r\n\r\n");
			String head = part.substring(0, h);
			if (!head.contains("name=\"avatar\"")) continue;
			int fi = head.indexOf("filename=\"");
			String fileName = fi < 0 ? "" : head.substring(fi + 10, head.indexOf('"', fi + 10));
			String name = "avatar_" + user.get("id").getAsString() + "_" + (++seq)
					+ (fileName.lastIndexOf('.') < 0 ? "" : fileName.substring(fileName.lastIndexOf('.')).toLowerCase());
			files.put(name, part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			user.addProperty("avatar", name);
			return ok("user", userJson(user, null));
		}
		return code(3000);
	}

	/** Makes, logs ("sends") and keeps a six-digit code for the phone; returns the pending verification. */
	private String[] sendCode(JsonObject user, JsonObject req, String e164) {
		String code = String.format("%06d", random.nextInt(1000000));
		String[] p = {code, str(req, "phone_region_code"), str(req, "phone_dial_code"), str(req, "phone_national"), e164};
		pending.put(user.get("id").getAsLong(), p);
		sentCodes.put(e164, code);
		System.out.println("[dispatch-server] SMS from " + settings.get("sms_origin").getAsString() + " to " + e164 + ": Your verification code is " + code);
		return p;
	}

	/** The user as the app reads it; with a pending verification, its phone and the code's hash. */
	private JsonObject userJson(JsonObject user, String[] p) {
		JsonObject u = pick(user, "id", "access_token", "name", "email", "avatar", "phone_national", "phone_dial_code", "phone_region_code");
		u.addProperty("phone_verify_required", p != null);
		if (p != null) {
			u.addProperty("phone_verify_hashcode", sha256(p[0]));
			u.addProperty("phone_region_code", p[1]);
			u.addProperty("phone_dial_code", p[2]);
			u.addProperty("phone_national", p[3]);
		}
		return u;
	}

	private static String e164(JsonObject req) {
		try {
			PhoneNumberUtil util = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber n = util.parse(str(req, "phone_national"), str(req, "phone_region_code"));
			if (!util.isValidNumber(n) || !("+" + n.getCountryCode()).equals(str(req, "phone_dial_code"))) return null;
			return util.format(n, PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- trips and fleet

	private JsonObject estimate(JsonObject req) {
		JsonArray results = new JsonArray();
		double miles = req.has("to_lat") && req.has("from_lat") ? miles(req, "from", req, "to") : 0;
		for (JsonElement id : req.has("vehicle_type_ids") ? req.getAsJsonArray("vehicle_type_ids") : new JsonArray()) {
			JsonObject type = type(id.getAsInt());
			if (type == null) continue;
			JsonObject r = new JsonObject();
			r.addProperty("vehicle_type_id", id.getAsInt());
			r.addProperty("price", fare(type, miles));
			results.add(r);
		}
		return ok("results", results);
	}

	private JsonObject create(long userId, JsonObject req) {
		JsonObject from = req.has("from") ? req.getAsJsonObject("from") : null, to = req.has("to") ? req.getAsJsonObject("to") : null;
		JsonObject type = req.has("vehicle_type_id") ? type(req.get("vehicle_type_id").getAsInt()) : null;
		if (from == null || !from.has("lat") || type == null) return code(3000);
		JsonObject t = new JsonObject();
		long n = ++seq;
		t.addProperty("id", "T" + (100000 + n));
		t.addProperty("call_no", 1000 + trips.size() + 1);
		t.addProperty("user_id", userId);
		t.add("vehicle_type_id", type.get("id"));
		for (String f : new String[]{"location", "lat", "lon"}) {
			t.add("from_" + f, from.get(f));
			if (to != null) t.add("to_" + f, to.get(f));
		}
		for (String f : new String[]{"notes", "payment_method"}) if (req.has(f)) t.add(f, req.get(f));
		if (to != null && to.has("lat")) t.addProperty("estimate_price", fare(type, miles(t, "from", t, "to")));
		JsonElement dep = req.get("departure_at");
		if (dep != null && !dep.isJsonNull())
			t.addProperty("departure_at", dep.getAsJsonPrimitive().isNumber() ? dep.getAsLong() : OffsetDateTime.parse(dep.getAsString()).toInstant().toEpochMilli());
		t.addProperty("status", 1);
		trips.put(t.get("id").getAsString(), t);
		dispatch(t);
		return ok("trip", tripJson(t));
	}

	/** A scheduled or waiting trip that is due gets the nearest free driver, else waits in Dispatching. */
	private void dispatch(JsonObject t) {
		int s = t.get("status").getAsInt();
		boolean due = !t.has("departure_at") || t.get("departure_at").getAsLong() <= System.currentTimeMillis() + SOON_MS;
		if ((s == 1 || s == 2) && due && !assign(t)) setStatus(t, 2);
	}

	private boolean assign(JsonObject t) {
		JsonObject best = null;
		double bestMiles = Double.MAX_VALUE;
		for (JsonElement e : fleet.getAsJsonArray("drivers")) {
			JsonObject d = e.getAsJsonObject();
			if (d.get("vehicle_type_id").getAsInt() != t.get("vehicle_type_id").getAsInt() || busy(d.get("id").getAsString())) continue;
			double m = miles(d, "", t, "from_");
			if (m < bestMiles) {
				bestMiles = m;
				best = d;
			}
		}
		if (best == null) return false;
		t.add("driver_id", best.get("id"));
		setStatus(t, 4);
		return true;
	}

	private boolean busy(String driverId) {
		for (JsonObject t : trips.values()) {
			int s = t.get("status").getAsInt();
			if ((s == 4 || s == 5 || s == 7) && driverId.equals(str(t, "driver_id"))) return true;
		}
		return false;
	}

	private JsonArray nearby(JsonObject req) {
		JsonArray out = new JsonArray();
		if (!req.has("device_lat") || !req.has("device_lon")) return out;
		JsonObject at = new JsonObject();
		at.add("lat", req.get("device_lat"));
		at.add("lon", req.get("device_lon"));
		for (JsonElement e : fleet.getAsJsonArray("drivers")) {
			JsonObject d = e.getAsJsonObject();
			boolean ofType = !req.has("vehicle_type_id") || req.get("vehicle_type_id").getAsInt() == d.get("vehicle_type_id").getAsInt();
			if (ofType && !busy(d.get("id").getAsString()) && miles(d, "", at, "") <= fleet.get("nearby_miles").getAsDouble()) out.add(d);
		}
		return out;
	}

	private JsonObject type(int id) {
		for (JsonElement e : fleet.getAsJsonArray("vehicle_types"))
			if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
		return null;
	}

	private JsonObject driver(String id) {
		for (JsonElement e : fleet.getAsJsonArray("drivers"))
			if (id.equals(str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
		return null;
	}

	private static double fare(JsonObject type, double miles) {
		double f = Math.max(type.get("minimum_fare").getAsDouble(), type.get("base_fare").getAsDouble() + type.get("per_mile").getAsDouble() * miles);
		return Math.round(f * 100) / 100.0;
	}

	/** Great-circle miles between a's (prefix)lat/(prefix)lon and b's; "from"/"to" prefixes get a "_". */
	private static double miles(JsonObject a, String pa, JsonObject b, String pb) {
		pa = pa.isEmpty() || pa.endsWith("_") ? pa : pa + "_";
		pb = pb.isEmpty() || pb.endsWith("_") ? pb : pb + "_";
		double lat1 = Math.toRadians(a.get(pa + "lat").getAsDouble()), lat2 = Math.toRadians(b.get(pb + "lat").getAsDouble());
		double dLon = Math.toRadians(b.get(pb + "lon").getAsDouble() - a.get(pa + "lon").getAsDouble());
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private static JsonObject tripJson(JsonObject t) {
		return pick(t, "id", "call_no", "status", "estimate_price", "price", "paid_amount", "rate", "comment");
	}

	// ---------------------------------------------------------------- Stripe's token endpoint

	private JsonObject stripeToken(Headers h, String form) throws IOException {
		Map<String, String> p = new HashMap<>();
		for (String kv : form.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		// Only an Authorization header exactly equal to "Bearer " plus the configured publishable
		// key passes here. Stripe also accepts the key as the user name of HTTP Basic auth, which
		// this stub answers with 401.
		if (!("Bearer " + settings.get("stripe_publishable_key").getAsString()).equals(h.getFirst("Authorization")))
			return stripeError(401, "invalid_request_error", null, "Invalid API Key provided.");
		String number = p.containsKey("card[number]") ? p.get("card[number]").replaceAll("[ -]", "") : "";
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
		}
		// Any 12 to 19 digit number that passes the Luhn check gets a token here, while Stripe in
		// test mode declines card numbers that are not among its test cards.
		if (!number.matches("\\d{12,19}") || sum % 10 != 0) return stripeError(402, "card_error", "incorrect_number", "Your card number is incorrect.");
		int month = p.containsKey("card[exp_month]") && p.get("card[exp_month]").matches("\\d+") ? Integer.parseInt(p.get("card[exp_month]")) : 0;
		int year = p.containsKey("card[exp_year]") && p.get("card[exp_year]").matches("\\d+") ? Integer.parseInt(p.get("card[exp_year]")) : 0;
		year = year < 100 ? year + 2000 : year;
		OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
		if (month < 1 || month > 12) return stripeError(402, "card_error", "invalid_expiry_month", "Your card's expiration month is invalid.");
		if (year * 12 + month < now.getYear() * 12 + now.getMonthValue()) return stripeError(402, "card_error", "invalid_expiry_year", "Your card's expiration year is invalid.");
		String cvc = p.get("card[cvc]");
		if (cvc != null && !cvc.matches("(\\d{3,4})?")) return stripeError(402, "card_error", "invalid_cvc", "Your card's security code is invalid.");
		JsonObject card = new JsonObject();
		card.addProperty("id", "card_" + (++seq));
		card.addProperty("object", "card");
		card.addProperty("brand", number.matches("3[47].*") ? "American Express" : number.matches("(6011|65|64[4-9]|622).*") ? "Discover"
				: number.matches("35.*") ? "JCB" : number.matches("3[068].*") ? "Diners Club" : number.startsWith("4") ? "Visa"
				: number.matches("(5[1-5]|2[2-7]).*") ? "MasterCard" : "Unknown");
		card.addProperty("last4", number.substring(number.length() - 4));
		card.addProperty("exp_month", month);
		card.addProperty("exp_year", year);
		// Funding and country are fixed at credit and US for every card, whereas Stripe reports
		// the funding type and issuing country that belong to the number.
		card.addProperty("funding", "credit");
		card.addProperty("country", "US");
		card.addProperty("fingerprint", sha256(number).substring(0, 16));
		card.addProperty("cvc_check", cvc == null ? null : "pass");
		card.add("name", p.containsKey("card[name]") ? gson.toJsonTree(p.get("card[name]")) : null);
		JsonObject tok = new JsonObject();
		tok.addProperty("id", "tok_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24));
		tok.addProperty("object", "token");
		tok.addProperty("type", "card");
		tok.addProperty("created", System.currentTimeMillis() / 1000);
		tok.addProperty("livemode", false);
		tok.addProperty("used", false);
		tok.addProperty("client_ip", "127.0.0.1");
		tok.add("card", card);
		tokens.put(tok.get("id").getAsString(), tok);
		return tok;
	}

	private static JsonObject stripeError(int status, String type, String code, String message) {
		JsonObject e = new JsonObject(), r = new JsonObject();
		e.addProperty("type", type);
		e.addProperty("code", code);
		e.addProperty("message", message);
		r.add("error", e);
		r.addProperty("status", status);
		return r;
	}

	// ---------------------------------------------------------------- JSON helpers

	private static JsonObject code(int code) {
		JsonObject r = new JsonObject();
		r.addProperty("code", code);
		return r;
	}

	private static JsonObject ok(String name, JsonElement value) {
		JsonObject r = code(1);
		r.add(name, value);
		return r;
	}

	private static JsonObject pick(JsonObject src, String... names) {
		JsonObject r = new JsonObject();
		for (String n : names) if (src.has(n)) r.add(n, src.get(n));
		return r;
	}

	private static String str(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static String sha256(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
