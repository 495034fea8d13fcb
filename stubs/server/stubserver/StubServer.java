// Stand-in for the app's backend server, written from the app's own requests and parsers.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routes (base URL + path, as HttpClient joins them): POST /register/user, POST /register (no token);
 * GET /hello, /device_info, /wood_types, /wood_qualities, POST /logins, POST /basic_measurements,
 * PATCH /basic_measurements/{id} (header "Authentication: Token <token>", else 401).
 */
public class StubServer {

    public static class Company {
        public final String name, passphrase;
        public String adminEmail = "", adminPassword, contactPerson, phone, promotionCode;
        /** null: a company account (the app sets is_personal=false); a number: a personal account's credits. */
        public Integer remainingMeasurements;
        Company(String name, String passphrase) { this.name = name; this.passphrase = passphrase; }
    }

    public static class Device {
        public final String deviceId, name, email, token;
        public final Company company;
        public final List<String> nonces = new ArrayList<>();
        Device(String deviceId, String name, String email, String token, Company company) {
            this.deviceId = deviceId; this.name = name; this.email = email; this.token = token; this.company = company;
        }
    }

    public static class Measurement {
        public final int id;
        public final Company company;
        public final Device device;
        /** Multipart form fields as sent, e.g. "measurement[log_length]", "measurement[log_diameters][][x]". */
        public final Map<String, List<String>> fields = new LinkedHashMap<>();
        public byte[] photo;
        public String photoFileName, photoContentType;
        public int patchCount;
        Measurement(int id, Company company, Device device) { this.id = id; this.company = company; this.device = device; }
        /** First value of key, or of "measurement[key]". */
        public String get(String key) {
            List<String> v = fields.containsKey(key) ? fields.get(key) : fields.get("measurement[" + key + "]");
            return v == null || v.isEmpty() ? null : v.get(0);
        }
        public List<String> getAll(String key) {
            return fields.getOrDefault(key, fields.getOrDefault("measurement[" + key + "]", List.of()));
        }
        /** measurement[log_diameters][] as {x, y, r} rows. */
        public List<double[]> logDiameters() {
            String p = "measurement[log_diameters][][";
            List<String> x = getAll(p + "x]"), y = getAll(p + "y]"), r = getAll(p + "r]");
            List<double[]> out = new ArrayList<>();
            for (int i = 0; i < x.size(); i++)
                out.add(new double[] {Double.parseDouble(x.get(i)), Double.parseDouble(y.get(i)), Double.parseDouble(r.get(i))});
            return out;
        }
        public int photoSize() { return photo == null ? 0 : photo.length; }
    }

    public static class Request {
        public final String method, path, body;
        public final Map<String, List<String>> headers;
        Request(String method, String path, Map<String, List<String>> headers, String body) {
            this.method = method; this.path = path; this.headers = headers; this.body = body;
        }
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            return null;
        }
    }

    private final Map<String, Company> companies = new LinkedHashMap<>();
    private final Map<String, Device> devicesById = new LinkedHashMap<>();
    private final Map<String, Device> devicesByToken = new HashMap<>();
    private final Map<Integer, Measurement> measurements = new LinkedHashMap<>();
    private final Map<Integer, String> woodTypes = new LinkedHashMap<>(), woodQualities = new LinkedHashMap<>();
    private final List<String> features = new ArrayList<>();
    private final List<String> prices = new ArrayList<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private Integer liveBuildId;
    private int nextMeasurementId = 1;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    // ---- lifecycle

    public void start() throws IOException { start(0); }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer();
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            if (kv.length == 2) s.addCompany(kv[0], kv[1]);
        }
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer at " + s.getBaseUrl() + " (args: [port] [company=passphrase ...])");
    }

    // ---- test API

    public synchronized Company addCompany(String name, String passphrase) {
        Company c = new Company(name, passphrase);
        companies.put(name, c);
        return c;
    }

    /** Registers a device directly (as POST /register would) and returns its token. */
    public synchronized String addDevice(String companyName, String deviceId, String name, String email) {
        return register(companies.get(companyName), deviceId, name, email).token;
    }

    public synchronized Company getCompany(String name) { return companies.get(name); }

    public synchronized Company getCompanyByPassphrase(String passphrase) {
        for (Company c : companies.values()) if (c.passphrase.equals(passphrase)) return c;
        return null;
    }

    public synchronized List<Company> getCompanies() { return new ArrayList<>(companies.values()); }

    public synchronized Device getDeviceByToken(String token) { return devicesByToken.get(token); }

    public synchronized List<Device> getDevices(String companyName) {
        List<Device> out = new ArrayList<>();
        for (Device d : devicesById.values()) if (d.company.name.equals(companyName)) out.add(d);
        return out;
    }

    /** The only way the reported credits change; null makes it a company account. Accepts a company name or a token. */
    public synchronized void setRemainingMeasurements(String companyOrToken, Integer n) {
        Company c = companies.containsKey(companyOrToken) ? companies.get(companyOrToken)
                : devicesByToken.containsKey(companyOrToken) ? devicesByToken.get(companyOrToken).company : null;
        if (c == null) throw new IllegalArgumentException("no company or token " + companyOrToken);
        c.remainingMeasurements = n;
    }

    public synchronized Integer getRemainingMeasurements(String companyName) { return companies.get(companyName).remainingMeasurements; }

    public synchronized List<Measurement> getMeasurements(String companyName) {
        List<Measurement> out = new ArrayList<>();
        for (Measurement m : measurements.values()) if (m.company.name.equals(companyName)) out.add(m);
        return out;
    }

    public synchronized Measurement getMeasurement(int id) { return measurements.get(id); }

    public synchronized void setWoodTypes(Map<Integer, String> types) { woodTypes.clear(); woodTypes.putAll(types); }

    public synchronized void setWoodQualities(Map<Integer, String> qualities) { woodQualities.clear(); woodQualities.putAll(qualities); }

    public synchronized void setFeatures(List<String> list) { features.clear(); features.addAll(list); }

    /** /hello sends "prices" only when packages were added (the app stores exactly four). */
    public synchronized void addPricePackage(String headline, int measurements, String price, String pricePerPicture) {
        prices.add("{\"headline\":" + q(headline) + ",\"measurements\":" + measurements + ",\"price\":" + q(price)
                + ",\"price_per_picture\":" + q(pricePerPicture) + "}");
    }

    public synchronized void clearPrices() { prices.clear(); }

    public synchronized void setLiveBuildId(Integer id) { liveBuildId = id; }

    /** Answers every request to path (or path/...) with status until set back with status 0. */
    public synchronized void failPath(String path, int status) {
        if (status == 0) failures.remove(path); else failures.put(path, status);
    }

    public synchronized List<Request> getRequests() { return new ArrayList<>(requests); }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String[] answer;
            synchronized (this) { answer = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestHeaders(), body); }
            byte[] out = answer[1].getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(Integer.parseInt(answer[0]), out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] out = err(e.toString())[1].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } finally {
            ex.close();
        }
    }

    private String[] route(String method, String path, Headers headers, byte[] body) {
        String ct = headers.getFirst("Content-Type");
        boolean multipart = ct != null && ct.startsWith("multipart/");
        requests.add(new Request(method, path, new LinkedHashMap<>(headers),
                multipart ? "<multipart " + body.length + " bytes>" : new String(body, StandardCharsets.UTF_8)));
        for (Map.Entry<String, Integer> f : failures.entrySet())
            if (path.equals(f.getKey()) || path.startsWith(f.getKey() + "/")) return new String[] {"" + f.getValue(), err("forced " + f.getValue())[1]};

        if (path.equals("/register/user")) return method.equals("POST") ? registerUser(json(body)) : err(405, "method");
        if (path.equals("/register")) return method.equals("POST") ? registerDevice(json(body)) : err(405, "method");

        String auth = headers.getFirst("Authentication");
        Device d = auth != null && auth.startsWith("Token ") ? devicesByToken.get(auth.substring(6).trim()) : null;
        boolean known = Set.of("/hello", "/device_info", "/wood_types", "/wood_qualities", "/logins", "/basic_measurements").contains(path)
                || path.startsWith("/basic_measurements/");
        if (!known) return err(404, "no route " + path);
        if (d == null) return err(401, "Unauthorized");
        Company c = d.company;

        switch (method + " " + path) {
            case "GET /hello": {
                StringBuilder sb = new StringBuilder("{\"remaining_measurements\":").append(c.remainingMeasurements)
                        .append(",\"features\":[");
                for (int i = 0; i < features.size(); i++) sb.append(i > 0 ? "," : "").append(q(features.get(i)));
                sb.append("]");
                if (liveBuildId != null) sb.append(",\"live_build_id\":").append(liveBuildId);
                if (!prices.isEmpty()) sb.append(",\"prices\":[").append(String.join(",", prices)).append("]");
                return ok(200, sb.append("}").toString());
            }
            case "GET /device_info":
                return ok(200, "{\"name\":" + q(c.name) + ",\"email\":" + q(d.email.isEmpty() ? c.adminEmail : d.email) + "}");
            case "GET /wood_types": return ok(200, idNames(woodTypes));
            case "GET /wood_qualities": return ok(200, idNames(woodQualities));
            case "POST /logins": {
                String nonce = randomString(24);
                d.nonces.add(nonce);
                return ok(200, "{\"nonce\":" + q(nonce) + "}");
            }
            case "POST /basic_measurements": {
                if (!multipart) return err(415, "multipart/form-data expected");
                if (c.remainingMeasurements != null && c.remainingMeasurements <= 0) return err(402, "No measurements remaining");
                Measurement m = new Measurement(nextMeasurementId++, c, d);
                readMultipart(ct, body, m);
                measurements.put(m.id, m);
                return ok(201, "{\"id\":" + m.id + "}");
            }
        }
        if (method.equals("PATCH") && path.startsWith("/basic_measurements/")) {
            Measurement m;
            try { m = measurements.get(Integer.parseInt(path.substring("/basic_measurements/".length()))); } catch (NumberFormatException e) { m = null; }
            if (m == null || m.company != c) return err(404, "Measurement not found");
            if (!multipart) return err(415, "multipart/form-data expected");
            readMultipart(ct, body, m);
            m.patchCount++;
            return ok(200, "{\"id\":" + m.id + "}");
        }
        return err(405, method + " not allowed on " + path);
    }

    private String[] registerUser(JSONObject body) {
        JSONObject r = body == null ? null : body.optJSONObject("registration");
        if (r == null) return err(422, "Registration is missing");
        String name = r.optString("name").trim(), email = r.optString("admin_email").trim(), password = r.optString("admin_password");
        if (name.isEmpty()) return err(422, "Name can't be blank");
        if (email.isEmpty()) return err(422, "Admin email can't be blank");
        if (password.isEmpty()) return err(422, "Admin password can't be blank");
        if (companies.containsKey(name)) return err(422, "Name has already been taken");
        for (Company o : companies.values()) if (o.adminEmail.equalsIgnoreCase(email)) return err(422, "Admin email has already been taken");
        Company c = addCompany(name, randomString(10));
        c.adminEmail = email;
        c.adminPassword = password;
        c.contactPerson = r.optString("contact_person", null);
        c.phone = r.optString("phone", null);
        c.promotionCode = r.optString("promotion_code", null);
        c.remainingMeasurements = 0;
        return ok(200, "{\"key\":" + q(c.passphrase) + "}");
    }

    private String[] registerDevice(JSONObject body) {
        if (body == null) return err(422, "Body is not JSON");
        String key = body.optString("signup_key"), deviceId = body.optString("device_id");
        Company c = getCompanyByPassphrase(key);
        if (c == null) return err(404, "Unknown passphrase");
        if (deviceId.isEmpty()) return err(422, "Device id can't be blank");
        Device d = register(c, deviceId, body.optString("device_name"), body.optString("user_email"));
        return ok(200, "{\"device\":{\"device_id\":" + q(d.deviceId) + ",\"token\":" + q(d.token) + ",\"name\":" + q(d.name)
                + ",\"user_email\":" + q(d.email) + "},\"organization_name\":" + q(c.name) + "}");
    }

    private Device register(Company c, String deviceId, String name, String email) {
        if (c == null) throw new IllegalArgumentException("no company");
        Device old = devicesById.remove(deviceId);
        if (old != null) devicesByToken.remove(old.token);
        Device d = new Device(deviceId, name == null ? "" : name, email == null ? "" : email, randomString(32), c);
        devicesById.put(deviceId, d);
        devicesByToken.put(d.token, d);
        return d;
    }

    /** Parses multipart/form-data into m: text parts replace the fields they name, a file part becomes the photo. */
    private static void readMultipart(String contentType, byte[] body, Measurement m) {
        String boundary = null;
        for (String p : contentType.split(";"))
            if (p.trim().startsWith("boundary=")) boundary = p.trim().substring(9).replace("\"", "");
        if (boundary == null) throw new IllegalArgumentException("no boundary");
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r'; data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        Map<String, List<String>> sent = new LinkedHashMap<>();
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(data, delim, headerEnd + 4);
            if (headerEnd < 0 || next < 0) break;
            String head = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headerEnd + 4, next);
            String name = param(head, "name"), filename = param(head, "filename"), type = null;
            for (String line : head.split("\r\n"))
                if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) type = line.substring(13).trim();
            if (filename != null) {
                m.photo = content; m.photoFileName = filename; m.photoContentType = type;
            } else if (name != null) {
                sent.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        m.fields.putAll(sent);
    }

    private static String param(String head, String key) {
        int i = head.indexOf("; " + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 4, e = head.indexOf('"', s);
        return head.substring(s, e).replace("%22", "\"").replace("%0A", "\n").replace("%0D", "\r");
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- helpers

    private static JSONObject json(byte[] body) {
        try { return new JSONObject(new String(body, StandardCharsets.UTF_8)); } catch (Exception e) { return null; }
    }

    private static String idNames(Map<Integer, String> map) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (Map.Entry<Integer, String> e : map.entrySet()) j.add("{\"id\":" + e.getKey() + ",\"name\":" + q(e.getValue()) + "}");
        return j.toString();
    }

    private String randomString(int n) {
        String abc = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(abc.charAt(random.nextInt(abc.length())));
        return sb.toString();
    }

    private static String[] ok(int status, String body) { return new String[] {"" + status, body}; }

    private static String[] err(String msg) { return err(500, msg); }

    private static String[] err(int status, String msg) { return ok(status, "{\"error\":[" + q(msg) + "]}"); }

    static String q(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
