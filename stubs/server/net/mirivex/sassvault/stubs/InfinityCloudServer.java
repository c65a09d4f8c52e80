/*
 * Runs an in-memory HTTP service on a loopback port. start parses the seed JSON into users,
 * printers, devices with their printer mappings, and print jobs, then hands every path to handle.
 * handle reads the request body first and only then routes under the object's lock, so the daemon
 * worker threads never touch the maps, the session list or the device counter at the same time;
 * the public query methods take the same lock. route splits the path into segments and matches
 * them against fixed patterns whose literals ignore case; every branch except the login and
 * refresh calls first resolves the bearer token to a session's user, and device changes also
 * require the administrator role. An HttpError becomes its status with a Message body, and any
 * other runtime exception becomes a 500; sessions are never removed, and a refresh replaces a
 * session's access and refresh tokens but keeps its Rts.
 */
package net.mirivex.sassvault.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * Stand-in for the InfinityCloud REST server (outside code that can't be had here): a small, real,
 * in-memory HTTP server on 127.0.0.1 answering the /api/... calls the app's *Request classes make
 * (password and identity-token sign-in, access/refresh tokens, proximity devices and their printer
 * mappings, printers, print jobs with SecurePrint PINs). It is seeded from the classpath resource
 * /infinitycloud-seed.json and computes every answer from its state. Errors are an HTTP status
 * with a short {"Message": ...} body.
 */
public final class InfinityCloudServer {
    private static final String AZURE_AD_ISSUER = "https://login.microsoftonline.com/common/v2.0";
    private static final String GOOGLE_ISSUER = "https://accounts.google.com";
    private static final int CLOUD_AZURE_AD = 1, CLOUD_GOOGLE = 2;
    private static final int JOB_WAITING = 0, JOB_PRINTED = 1, JOB_DELETED = 2;
    private static final int OP_DELETING = 1, OP_PRINTING = 2, OP_ERROR = 3;
    /** Print job keys (those PrintJob reads), in the order they are written. */
    private static final List<String> JOB_KEYS = Arrays.asList("PrintJobId", "TenantId", "UserName",
            "DocumentName", "DataFileName", "PageCount", "StartPage", "EndPage", "Orientation", "Copies",
            "Color", "Duplex", "Collate", "Pin", "Date", "Status", "InvalidPinAttempts", "FitToPage",
            "ShrinkToFit", "ExpandToFit", "AutoCenter", "ForcePaperSize");
    private static final List<String> PRINTER_INFO_KEYS = Arrays.asList("PrinterId", "Name", "Location", "Comment");
    private static final SecureRandom RANDOM = new SecureRandom();

    private record User(String name, String password, int cloudType, String roles, boolean emailConfirmed) {
        boolean isAdministrator() {
            return roles.contains("Administrator");
        }
    }

    private static final class Session {
        User user;
        String accessToken, refreshToken, rts;
        long issuedAt;
    }

    /** An error answer: HTTP status plus the text written as {"Message": ...}. */
    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>(); // by lower-case user name
    private final List<Session> sessions = new ArrayList<>();
    private final Map<String, JSONObject> printers = new LinkedHashMap<>(); // release-printer form
    private final Map<Integer, JSONObject> devices = new LinkedHashMap<>(); // wire form
    private final Map<Integer, List<String>> mappings = new LinkedHashMap<>(); // device id -> printer ids
    private final Map<Long, JSONObject> jobs = new LinkedHashMap<>(); // wire form, Pin already hashed
    private final Map<Long, JSONObject> releases = new LinkedHashMap<>(); // release entry as the app sent it
    private volatile long accessTokenLifetimeMillis = 60L * 60L * 1000L;
    private int nextDeviceId = 1;
    private HttpServer http;
    private ExecutorService workers;

    private InfinityCloudServer() {
    }

    // ------------------------------------------------------------------ public API

    /** Seeds from /infinitycloud-seed.json and serves on 127.0.0.1 at a free port. */
    public static InfinityCloudServer start() throws IOException {
        InfinityCloudServer server = new InfinityCloudServer();
        try (InputStream in = InfinityCloudServer.class.getResourceAsStream("/infinitycloud-seed.json")) {
            if (in == null) throw new IOException("classpath resource /infinitycloud-seed.json not found");
            server.seed(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (JSONException | RuntimeException e) {
            throw new IOException("bad seed data: " + e.getMessage(), e);
        }
        server.workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "infinitycloud-stub");
            t.setDaemon(true);
            return t;
        });
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.http.createContext("/", server::handle);
        server.http.setExecutor(server.workers);
        server.http.start();
        return server;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        workers.shutdownNow();
    }

    /** Access token lifetime; expiry is checked as issuedAt + the lifetime current at check time. */
    public void setAccessTokenLifetimeMillis(long millis) {
        accessTokenLifetimeMillis = millis;
    }

    /** Unsigned JWT-shaped identity token as the Azure AD (1) or Google (2) sign-in hands it over. */
    public static String identityToken(int cloudType, String userName) {
        // Identity tokens from the real Google and Microsoft sign-in are signed JWTs. This one has
        // alg none and an empty signature part, and identityUser accepts it after checking only
        // the issuer, an optional exp and the user claim, never a signature.
        JSONObject payload = obj("iss", issuer(cloudType), userClaim(cloudType), userName,
                "iat", System.currentTimeMillis() / 1000L);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    public synchronized int printJobStatus(long printJobId) {
        JSONObject job = jobs.get(printJobId);
        return job == null ? -1 : job.optInt("Status");
    }

    public synchronized JSONObject lastRelease(long printJobId) {
        JSONObject entry = releases.get(printJobId);
        return entry == null ? null : copy(entry);
    }

    public synchronized JSONObject device(int type, String data) {
        JSONObject d = findDevice(type, data);
        return d == null ? null : copy(d);
    }

    public synchronized List<String> devicePrinterIds(int proximityDeviceId) {
        return new ArrayList<>(mappings.getOrDefault(proximityDeviceId, Collections.emptyList()));
    }

    // ------------------------------------------------------------------ seed

    private void seed(JSONObject seed) throws JSONException {
        JSONArray a = seed.getJSONArray("Users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User(o.getString("UserName"), str(o, "Password"), o.getInt("CloudType"),
                    o.getString("Roles"), o.optBoolean("EmailConfirmed", true));
            users.put(lower(u.name()), u);
        }
        a = seed.getJSONArray("Printers");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            for (String key : Arrays.asList("RenderStationId", "Name", "Location", "Comment")) o.getString(key);
            o.getJSONArray("Bins").length(); // required, as are the Profiles
            o.getJSONArray("Profiles").length();
            printers.put(o.getString("PrinterId"), o);
        }
        a = seed.getJSONArray("Devices");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            int id = o.getInt("ProximityDeviceId");
            devices.put(id, device(id, o.getInt("DeviceType"), o.getString("Data"), o.getString("Description")));
            nextDeviceId = Math.max(nextDeviceId, id + 1);
            JSONArray ids = o.getJSONArray("PrinterIds");
            for (int k = 0; k < ids.length(); k++) {
                if (!printers.containsKey(ids.getString(k))) throw new JSONException("unknown printer " + ids.get(k));
                mappings.computeIfAbsent(id, x -> new ArrayList<>()).add(ids.getString(k));
            }
        }
        JSONObject defaults = seed.getJSONObject("JobDefaults");
        a = seed.getJSONArray("PrintJobs");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            long id = o.getLong("PrintJobId");
            JSONObject job = new JSONObject();
            for (String key : JOB_KEYS) {
                Object v = o.has(key) ? o.get(key) : defaults.opt(key);
                if (key.equals("EndPage") && v == null) v = o.getInt("PageCount");
                if (key.equals("DataFileName") && v == null) v = "job-" + id + ".spl";
                if (key.equals("Pin")) v = v == null || v.toString().isEmpty() ? "" : pinHash(v.toString());
                if (v == null || v == JSONObject.NULL) throw new JSONException("print job " + id + " lacks " + key);
                job.put(key, v);
            }
            LocalDateTime.parse(job.getString("Date")); // must be yyyy-MM-dd'T'HH:mm:ss
            jobs.put(id, job);
        }
    }

    // ------------------------------------------------------------------ HTTP plumbing and routing

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                body = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), raw,
                        exchange.getRequestHeaders());
            }
        } catch (HttpError e) {
            status = e.status;
            body = obj("Message", e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = obj("Message", "Internal error: " + e);
        }
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(String method, String path, byte[] raw, Headers headers) {
        List<String> s = new ArrayList<>();
        for (String part : path.split("/")) if (!part.isEmpty()) s.add(part);
        String[] p;
        if (match(s, method, "api/account/login", "POST") != null) {
            return login(body(raw));
        } else if (match(s, method, "api/account/login/mobile", "POST") != null) {
            return loginMobile(body(raw));
        } else if (match(s, method, "api/account/refreshtoken", "POST") != null) {
            return refresh(body(raw), headers); // no valid access token needed: the app calls it when its token expired
        } else if (match(s, method, "api/proximitydevices", "POST", "PUT", "DELETE") != null) {
            admin(authorize(headers));
            JSONObject b = body(raw);
            return method.equals("POST") ? addDevice(b) : method.equals("PUT") ? updateDevice(b) : deleteDevice(b);
        } else if ((p = match(s, method, "api/proximitydevices/type/*/data/*", "GET")) != null) {
            authorize(headers);
            return getDevice(p[0], p[1]);
        } else if (match(s, method, "api/proximitydevices/printers/mappable", "GET") != null) {
            admin(authorize(headers));
            JSONArray out = new JSONArray();
            for (JSONObject printer : printers.values()) out.put(info(printer));
            return out;
        } else if ((p = match(s, method, "api/proximitydevices/printers/*", "GET")) != null) {
            authorize(headers);
            return devicePrinters(parseInt(p[0], "device id"));
        } else if (match(s, method, "api/proximitydevices/printer", "POST", "DELETE") != null) {
            admin(authorize(headers));
            return mapping(body(raw), method.equals("POST"));
        } else if ((p = match(s, method, "api/printers/info/*", "GET")) != null) {
            authorize(headers);
            return info(printer(p[0]));
        } else if ((p = match(s, method, "api/renderstations/mobile/release/printer/*", "GET")) != null) {
            authorize(headers);
            return copy(printer(p[0]));
        } else if (match(s, method, "api/printjobs/release/v2", "POST") != null) {
            return release(authorize(headers), body(raw));
        } else if (match(s, method, "api/printjobs/delete/v2", "POST") != null) {
            return delete(authorize(headers), body(raw));
        } else if ((p = match(s, method, "api/printjobs/*", "GET")) != null) {
            return listJobs(authorize(headers), parseInt(p[0], "print job status"));
        }
        throw new HttpError(404, "No such resource: " + path);
    }

    /**
     * The segments a pattern's '*'s capture (literals ignore case), or null if the path does not
     * match; a matching path with another method is a 405.
     */
    private static String[] match(List<String> segments, String method, String pattern, String... methods) {
        String[] pat = pattern.split("/");
        if (pat.length != segments.size()) return null;
        List<String> captured = new ArrayList<>();
        for (int i = 0; i < pat.length; i++) {
            if (pat[i].equals("*")) captured.add(segments.get(i));
            else if (!pat[i].equalsIgnoreCase(segments.get(i))) return null;
        }
        if (!Arrays.asList(methods).contains(method)) throw new HttpError(405, "Method " + method + " not allowed");
        return captured.toArray(new String[0]);
    }

    private static JSONObject body(byte[] raw) {
        try {
            return new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new HttpError(400, "Request body must be a JSON object");
        }
    }

    // ------------------------------------------------------------------ accounts and tokens

    private JSONObject login(JSONObject b) {
        String name = str(b, "Username"), password = str(b, "Password");
        if (name == null || password == null) throw new HttpError(400, "Username and Password are required");
        User u = users.get(lower(name));
        if (u == null || u.password() == null || !u.password().equals(password)) {
            throw new HttpError(401, "The user name or password is incorrect");
        }
        return issue(u, null);
    }

    private JSONObject loginMobile(JSONObject b) {
        String token = str(b, "IdentityToken");
        if (!(b.opt("CloudType") instanceof Number) || token == null) {
            throw new HttpError(400, "CloudType and IdentityToken are required");
        }
        int cloudType = b.optInt("CloudType");
        String name = identityUser(cloudType, token);
        User u = name == null ? null : users.get(lower(name));
        if (u == null || u.cloudType() != cloudType) throw new HttpError(401, "Identity token not accepted");
        return issue(u, null);
    }

    /** The user an identity token names, or null if it is malformed, expired or from another issuer. */
    private static String identityUser(int cloudType, String token) {
        if (cloudType != CLOUD_AZURE_AD && cloudType != CLOUD_GOOGLE) return null;
        String[] parts = token.split("\\.", -1);
        if (parts.length < 2) return null;
        try {
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            if (!issuer(cloudType).equals(str(payload, "iss"))) return null;
            if (payload.has("exp") && payload.getLong("exp") * 1000L < System.currentTimeMillis()) return null;
            return str(payload, userClaim(cloudType));
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private JSONObject refresh(JSONObject b, Headers headers) {
        String access = str(b, "AccessToken"), refresh = str(b, "RefreshToken"), rts = str(b, "Rts");
        for (Session s : sessions) {
            if (s.refreshToken.equals(refresh) && s.rts.equals(rts) && s.accessToken.equals(access)) {
                checkUserHeader(s, headers);
                return issue(s.user, s);
            }
        }
        throw new HttpError(401, "Invalid refresh token");
    }

    /** Issues new tokens for a new session, or (refresh) for an existing one, whose old tokens then stop working. */
    private JSONObject issue(User u, Session s) {
        if (s == null) {
            s = new Session();
            s.user = u;
            s.rts = token();
            sessions.add(s);
        }
        s.accessToken = token();
        s.refreshToken = token();
        s.issuedAt = System.currentTimeMillis();
        long lifetime = accessTokenLifetimeMillis;
        DateTimeFormatter fmt = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
        return obj("AccessToken", s.accessToken, "TokenType", "bearer",
                "ExpiresIn", (int) Math.min(Integer.MAX_VALUE, lifetime / 1000L), "UserName", u.name(),
                "EmailConfirmed", u.emailConfirmed(),
                "IdentityConfirmed", u.cloudType() == CLOUD_AZURE_AD || u.cloudType() == CLOUD_GOOGLE,
                "Roles", u.roles(), "Issued", fmt.format(Instant.ofEpochMilli(s.issuedAt)),
                "Expires", fmt.format(Instant.ofEpochMilli(s.issuedAt + lifetime)),
                "RefreshToken", s.refreshToken, "Rts", s.rts);
    }

    private User authorize(Headers headers) {
        String auth = headers.getFirst("Authorization");
        String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        for (Session s : sessions) {
            if (s.accessToken.equals(token)) {
                if (System.currentTimeMillis() - s.issuedAt >= accessTokenLifetimeMillis) {
                    throw new HttpError(401, "Access token expired");
                }
                checkUserHeader(s, headers);
                return s.user;
            }
        }
        throw new HttpError(401, "Authorization has been denied for this request");
    }

    private static void checkUserHeader(Session s, Headers headers) {
        String userId = headers.getFirst("UserId");
        if (userId != null && !userId.equalsIgnoreCase(s.user.name())) throw new HttpError(401, "UserId does not match the token");
    }

    private static void admin(User u) {
        if (!u.isAdministrator()) throw new HttpError(403, "Administrator role required");
    }

    // ------------------------------------------------------------------ proximity devices

    private JSONObject getDevice(String type, String base64Data) {
        String data;
        try {
            data = new String(Base64.getUrlDecoder().decode(base64Data), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "Device data is not URL-safe Base64");
        }
        JSONObject d = findDevice(parseInt(type, "device type"), data);
        if (d == null) throw new HttpError(404, "Proximity device not found");
        return copy(d);
    }

    private JSONObject addDevice(JSONObject b) {
        int type = num(b, "DeviceType");
        String data = str(b, "Data"), description = str(b, "Description");
        if (type < 0 || type > 2) throw new HttpError(400, "Unknown device type " + type);
        if (data == null || data.isEmpty()) throw new HttpError(400, "Device data is required");
        if (findDevice(type, data) != null) throw new HttpError(409, "A device of that type with that data exists");
        int id = nextDeviceId++; // the id the app sends (-1) is not used
        devices.put(id, device(id, type, data, description == null ? "" : description));
        return copy(devices.get(id));
    }

    private JSONObject updateDevice(JSONObject b) {
        JSONObject d = knownDevice(num(b, "ProximityDeviceId"));
        String data = str(b, "Data"), description = str(b, "Description");
        if (data != null && !data.isEmpty() && !data.equals(d.optString("Data"))) {
            if (findDevice(d.optInt("DeviceType"), data) != null) throw new HttpError(409, "A device of that type with that data exists");
            put(d, "Data", data);
        }
        if (description != null) put(d, "Description", description);
        return copy(d);
    }

    private JSONObject deleteDevice(JSONObject b) {
        JSONObject d = knownDevice(num(b, "ProximityDeviceId"));
        devices.remove(d.optInt("ProximityDeviceId"));
        mappings.remove(d.optInt("ProximityDeviceId"));
        return d;
    }

    private JSONArray devicePrinters(int deviceId) {
        knownDevice(deviceId);
        JSONArray out = new JSONArray();
        for (String printerId : mappings.getOrDefault(deviceId, Collections.emptyList())) out.put(info(printers.get(printerId)));
        return out;
    }

    private JSONObject mapping(JSONObject b, boolean add) {
        JSONObject m = b.optJSONObject("ProximityDevicePrinter");
        if (m == null || str(m, "PrinterId") == null) throw new HttpError(400, "ProximityDevicePrinter is required");
        int deviceId = num(m, "ProximityDeviceId");
        knownDevice(deviceId);
        String printerId = printer(str(m, "PrinterId")).optString("PrinterId");
        List<String> mapped = mappings.computeIfAbsent(deviceId, x -> new ArrayList<>());
        if (add && mapped.contains(printerId)) throw new HttpError(409, "Printer already mapped to the device");
        if (add) mapped.add(printerId);
        else if (!mapped.remove(printerId)) throw new HttpError(404, "Printer is not mapped to the device");
        if (mapped.isEmpty()) mappings.remove(deviceId);
        return new JSONObject();
    }

    private JSONObject findDevice(int type, String data) {
        for (JSONObject d : devices.values()) if (d.optInt("DeviceType") == type && d.optString("Data").equals(data)) return d;
        return null;
    }

    private JSONObject knownDevice(int id) {
        JSONObject d = devices.get(id);
        if (d == null) throw new HttpError(404, "Proximity device " + id + " not found");
        return d;
    }

    private static JSONObject device(int id, int type, String data, String description) {
        return obj("ProximityDeviceId", id, "DeviceType", type, "Data", data, "Description", description);
    }

    // ------------------------------------------------------------------ printers

    private JSONObject printer(String id) {
        JSONObject p = printers.get(id);
        if (p == null) throw new HttpError(404, "Printer " + id + " not found");
        return p;
    }

    private static JSONObject info(JSONObject printer) {
        JSONObject info = new JSONObject();
        for (String key : PRINTER_INFO_KEYS) put(info, key, printer.opt(key));
        return info;
    }

    private static boolean hasId(JSONArray items, String key, int id) {
        for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i).optInt(key) == id) return true;
        return false;
    }

    // ------------------------------------------------------------------ print jobs

    private JSONArray listJobs(User u, int status) {
        JSONArray out = new JSONArray();
        for (JSONObject job : jobs.values()) {
            if (job.optString("UserName").equalsIgnoreCase(u.name()) && job.optInt("Status") == status) out.put(copy(job));
        }
        return out;
    }

    private JSONArray release(User u, JSONObject b) {
        JSONArray queues = b.optJSONArray("ReleaseQueues");
        if (queues == null) throw new HttpError(400, "ReleaseQueues is required");
        JSONArray out = new JSONArray();
        for (int i = 0; i < queues.length(); i++) {
            JSONObject entry = queues.optJSONObject(i);
            long id = entry == null ? -1 : entry.optLong("PrintJobId", -1);
            String error = entry == null ? "Malformed release queue entry" : releaseError(u, id, entry, str(b, "Pin"));
            if (error == null) {
                put(jobs.get(id), "Status", JOB_PRINTED);
                releases.put(id, copy(entry));
            }
            out.put(jobStatus(id, error == null ? OP_PRINTING : OP_ERROR, error));
        }
        return out;
    }

    /** Why the entry cannot be released, or null if it can. */
    private String releaseError(User u, long id, JSONObject e, String pin) {
        JSONObject job = jobs.get(id);
        if (job == null || !job.optString("UserName").equalsIgnoreCase(u.name())) return "Print job not found";
        if (job.optInt("Status") != JOB_WAITING) return "Print job is not waiting to be released";
        String pinError = pinError(job, pin);
        if (pinError != null) return pinError;
        JSONObject p = printers.get(str(e, "PrinterId"));
        if (p == null) return "Unknown printer " + str(e, "PrinterId");
        int profile = e.optInt("PrintProfileId", Integer.MIN_VALUE), bin = e.optInt("BinId", Integer.MIN_VALUE);
        if (profile != -1 && !hasId(p.optJSONArray("Profiles"), "PrintProfileId", profile)) return "Unknown print profile " + profile;
        if (bin != 0 && !hasId(p.optJSONArray("Bins"), "BinId", bin)) return "Unknown bin " + bin;
        int start = e.optInt("StartPage", 0), end = e.optInt("EndPage", 0);
        if (start < 1 || start > end || end > job.optInt("PageCount")) return "Invalid page range " + start + "-" + end;
        if (e.optInt("Copies", 0) < 1) return "Copies must be at least 1";
        return null;
    }

    private JSONArray delete(User u, JSONObject b) {
        JSONArray ids = b.optJSONArray("PrintJobIds");
        if (ids == null) throw new HttpError(400, "PrintJobIds is required");
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            long id = ids.optLong(i, -1);
            JSONObject job = jobs.get(id);
            String error;
            if (job == null || !job.optString("UserName").equalsIgnoreCase(u.name())) error = "Print job not found";
            else if (job.optInt("Status") == JOB_DELETED) error = "Print job is already deleted";
            else error = pinError(job, str(b, "Pin"));
            if (error == null) put(job, "Status", JOB_DELETED);
            out.put(jobStatus(id, error == null ? OP_DELETING : OP_ERROR, error));
        }
        return out;
    }

    /** Null if the job has no PIN or the given PIN hashes to the job's; a wrong PIN counts an invalid attempt. */
    private static String pinError(JSONObject job, String pin) {
        String hash = job.optString("Pin");
        if (hash.isEmpty()) return null;
        if (pin == null || pin.isEmpty()) return "SecurePrint PIN required";
        if (pinHash(pin).equals(hash)) return null;
        put(job, "InvalidPinAttempts", job.optInt("InvalidPinAttempts") + 1);
        return "Invalid SecurePrint PIN";
    }

    private static JSONObject jobStatus(long id, int operationCode, String error) {
        return obj("PrintJobId", id, "OperationCode", operationCode, "Message", error == null ? "" : error);
    }

    /** As PinDialogFragment.getPinHash: CRC32 of the PIN's bytes with its byte order reversed, in decimal. */
    private static String pinHash(String pin) {
        CRC32 crc32 = new CRC32();
        crc32.update(pin.getBytes(StandardCharsets.UTF_8)); // Android's default charset
        long crc = crc32.getValue();
        byte b0 = (byte) (crc & 0xff);
        byte b1 = (byte) ((crc >> 8) & 0xff);
        byte b2 = (byte) ((crc >> 16) & 0xff);
        byte b3 = (byte) ((crc >> 24) & 0xff);
        long pinHash = (long) (b0 << 24) & 0xff000000L | (long) (b1 << 16) & 0xff0000 |
                (long) (b2 << 8) & 0xff00 | (long) b3 & 0xff;
        return Long.toString(pinHash);
    }

    // ------------------------------------------------------------------ small helpers

    private static String issuer(int cloudType) {
        if (cloudType == CLOUD_AZURE_AD) return AZURE_AD_ISSUER;
        if (cloudType == CLOUD_GOOGLE) return GOOGLE_ISSUER;
        throw new IllegalArgumentException("cloud type must be 1 (Azure AD) or 2 (Google): " + cloudType);
    }

    private static String userClaim(int cloudType) {
        return cloudType == CLOUD_AZURE_AD ? "preferred_username" : "email";
    }

    /** The string value of key, or null when it is absent, JSON null or not a string. */
    private static String str(JSONObject o, String key) {
        Object v = o.opt(key);
        return v instanceof String ? (String) v : null;
    }

    private static int num(JSONObject o, String key) {
        Object v = o.opt(key);
        if (!(v instanceof Number)) throw new HttpError(400, key + " must be a number");
        return ((Number) v).intValue();
    }

    private static int parseInt(String s, String what) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Bad " + what + ": " + s);
        }
    }

    /** A JSON object from alternating keys and values (org.json's checked exception turned unchecked). */
    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }
}
