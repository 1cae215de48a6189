// A stand-in for the operator's web servers (config, tunnel lookup, OTP switch, promo sign-in, admin PIN server, billing, minutes, images), for tests and local runs; no real SMS or billing.
package org.norrira.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WebStandIn {
    private static final String[] HOSTS = {"config-server.example", "tunnel-lookup.example", "switch-api.example",
            "api.dialer.example", "admin-server.example", "api.billing.example", "api.minutes.example",
            "images.example", "ams.provider.example"};
    private static final String JSON = "application/json";
    private static final String KEY_PASSWORD = "changeit";
    private static WebStandIn instance;

    private final Properties settings = new Properties();
    private final Map<String, String> overrides = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, Integer> vouchers = new HashMap<>();
    private final Map<String, Number> minutes = new HashMap<>();
    private final List<String> plainRequests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] png;

    private static final class Account {
        final String subscriberId, password, groupId, promoCode;
        String pin;
        final Set<String> devices = new HashSet<>();

        Account(String subscriberId, String password, String groupId, String promoCode, String pin) {
            this.subscriberId = subscriberId;
            this.password = password;
            this.groupId = groupId;
            this.promoCode = promoCode;
            this.pin = pin;
        }
    }

    private record Reply(int code, String type, byte[] body) {
        static Reply json(int code, String text) {
            return new Reply(code, JSON, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private WebStandIn() throws IOException {
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("webstandin.settings", "stubs/web/settings.properties")))) {
            settings.load(in);
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2E7D32));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        png = out.toByteArray();
    }

    /** Starts the stand-in once per JVM (HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443) and returns it. */
    public static synchronized WebStandIn start() {
        if (instance != null) return instance;
        try {
            WebStandIn web = new WebStandIn();
            SSLContext tls = tlsContext();
            ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "web-stand-in");
                t.setDaemon(true);
                return t;
            });
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            for (HttpServer server : List.of(http, https)) {
                server.createContext("/", web::handle);
                server.setExecutor(pool);
                server.start();
            }
            return instance = web;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException("web stand-in could not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("web stand-in ready");
        Thread.currentThread().join();
    }

    /** Makes (or reuses) the self-signed key store and the trust store holding its certificate. */
    private static SSLContext tlsContext() throws IOException, GeneralSecurityException, InterruptedException {
        Path keyStore = Path.of(System.getProperty("webstandin.keystore", "target/webstandin-key.p12"));
        Path trustStore = Path.of(System.getProperty("javax.net.ssl.trustStore", "target/webstandin-trust.p12"));
        char[] trustPassword = System.getProperty("javax.net.ssl.trustStorePassword", KEY_PASSWORD).toCharArray();
        if (!Files.exists(keyStore) || !Files.exists(trustStore)) {
            for (Path p : List.of(keyStore, trustStore)) {
                Files.deleteIfExists(p);
                if (p.toAbsolutePath().getParent() != null) Files.createDirectories(p.toAbsolutePath().getParent());
            }
            List<String> san = new ArrayList<>();
            for (String host : HOSTS) san.add("dns:" + host);
            keytool("-genkeypair", "-alias", "webstandin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOSTS[0], "-ext", "san=" + String.join(",", san),
                    "-keystore", keyStore.toString(), "-storetype", "PKCS12",
                    "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD);
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("webstandin", load(keyStore, KEY_PASSWORD.toCharArray()).getCertificate("webstandin"));
            try (OutputStream out = Files.newOutputStream(trustStore)) {
                trust.store(out, trustPassword);
            }
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(keyStore, KEY_PASSWORD.toCharArray()), KEY_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    private static KeyStore load(Path file, char[] password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, password);
        }
        return store;
    }

    // ---- API for tests ----

    public synchronized void reset() {
        accounts.clear();
        otps.clear();
        vouchers.clear();
        minutes.clear();
        overrides.clear();
        plainRequests.clear();
    }

    /**
     * Overrides one setting in memory until reset(); a null value drops the override. The setting
     * "down" names a path that then answers 503, as a failing server does.
     */
    public synchronized void set(String key, String value) {
        if (value == null) overrides.remove(key);
        else overrides.put(key, value);
    }

    public synchronized String lastOtp(String number) {
        return otps.get(digits(number));
    }

    public synchronized String addAccount(String countryCode, String mobile, String pin, String groupId, String promoCode) {
        return createAccount(digits(countryCode + mobile), groupId, promoCode, pin).subscriberId;
    }

    public synchronized void addDevice(String countryCode, String mobile, String uniqueId) {
        Account account = accounts.get(digits(countryCode + mobile));
        if (account == null) throw new IllegalStateException("no account for " + countryCode + mobile);
        account.devices.add(uniqueId);
    }

    public synchronized String pin(String countryCode, String mobile) {
        Account account = accounts.get(digits(countryCode + mobile));
        return account == null ? null : account.pin;
    }

    public synchronized void setVoucher(String code, int status) {
        vouchers.put(code, status);
    }

    /** The paths asked for over plain HTTP since reset(). */
    public synchronized List<String> plainRequests() {
        return new ArrayList<>(plainRequests);
    }

    public synchronized void setMinutes(String username, String destination, Number count) {
        minutes.put(username + "\n" + destination, count);
    }

    // ---- store ----

    private String setting(String key) {
        return overrides.getOrDefault(key, settings.getProperty(key, ""));
    }

    private Account createAccount(String number, String groupId, String promoCode, String pin) {
        String alphabet = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) password.append(alphabet.charAt(random.nextInt(alphabet.length())));
        Account account = new Account("sub" + number, password.toString(), groupId, promoCode, pin);
        accounts.put(number, account);
        return account;
    }

    private String sendOtp(String number) {
        String otp = String.format("%06d", random.nextInt(1_000_000));
        otps.put(number, otp);
        // The code only goes to standard output and to the otps map that lastOtp reads, so a test
        // gets it from lastOtp instead of a text message.
        System.out.println("[web] SMS to " + number + ": your code is " + otp);
        return otp;
    }

    private boolean otpMatches(String number, String otp) {
        return otp != null && otp.equals(otps.get(number));
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("\\D", "");
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("[web] " + exchange.getRequestMethod() + " " + path);
        if (!(exchange instanceof HttpsExchange)) {
            synchronized (this) {
                plainRequests.add(path);
            }
        }
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Every GET ending in .png, .jpg, .jpeg or .gif gets the same generated 64x64
            // one-colour PNG, labelled image/png even for a .jpg or .gif name, rather than an
            // image chosen by the path.
            if ("GET".equals(exchange.getRequestMethod()) && path.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|gif)")) {
                reply = new Reply(200, "image/png", png);
            } else {
                synchronized (this) {
                    reply = path.equals(setting("down")) ? Reply.json(503, "{\"error\":\"unavailable\"}")
                            : route(path, form(exchange.getRequestURI().getRawQuery()), body);
                }
            }
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            reply = Reply.json(500, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
        if (reply == null) reply = Reply.json(404, "{\"error\":\"not found\"}");
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.code(), reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    /** The answer for a path, or null when the path (or switch method) is unknown. */
    private Reply route(String path, JSONObject query, String body) throws JSONException {
        JSONObject answer;
        switch (path) {
            case "/api/voipm" -> answer = config();
            case "/getip.php" -> {
                if (!setting("tunnel_raw").isEmpty()) return Reply.json(200, setting("tunnel_raw"));
                answer = tunnel();
            }
            case "/ott/ott.jsp" -> answer = ott(query);
            case "/api/v1/otp/promo/request" -> answer = promoRequest(json(body));
            case "/api/v1/otp/promo/verify" -> answer = promoVerify(json(body));
            case "/api/v1/otp/promo/codeverify" -> answer = promoCodeVerify(json(body));
            case "/api/check-user" -> answer = checkUser(json(body));
            case "/api/login" -> answer = login(json(body));
            case "/api/register" -> answer = register(json(body));
            case "/api/reset-pin" -> answer = resetPin(json(body));
            case "/api/change-pin" -> answer = changePin(form(body));
            case "/api/v1/voucher/recharge" -> answer = voucher(json(body));
            case "/api/v1/getminutes" -> answer = minutes(json(body));
            default -> answer = null;
        }
        return answer == null ? null : Reply.json(200, answer.toString());
    }

    /** The body as JSON; an empty or malformed body reads as an empty object. */
    private static JSONObject json(String body) throws JSONException {
        if (body.isBlank()) return new JSONObject();
        try {
            return new JSONObject(body.trim());
        } catch (JSONException e) {
            System.out.println("[web] body is not JSON, read as {}: " + body);
            return new JSONObject();
        }
    }

    private static JSONObject form(String encoded) throws JSONException {
        JSONObject result = new JSONObject();
        if (encoded == null || encoded.isBlank()) return result;
        for (String pair : encoded.trim().split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) result.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return result;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** A string value, or null when missing or JSON null. */
    private static String str(JSONObject o, String key) throws JSONException {
        Object value = o.opt(key);
        return value == null || JSONObject.NULL.equals(value) ? null : value.toString();
    }

    private static JSONObject status(Object status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    // ---- routes ----

    private JSONObject config() throws JSONException {
        if ("false".equals(setting("config_result"))) return new JSONObject().put("result", false);
        JSONObject data = new JSONObject()
                .put("is_newserver", Integer.parseInt(setting("is_newserver")))
                .put("domain", setting("domain"))
                .put("baseurl", setting("baseurl"))
                .put("ip", setting("ip"))
                .put("port", Integer.parseInt(setting("port")))
                .put("android_current_version", setting("android_current_version"))
                .put("android_minimum_version", setting("android_minimum_version"));
        return new JSONObject().put("result", true).put("data", data);
    }

    private JSONObject tunnel() throws JSONException {
        JSONObject details = new JSONObject();
        for (String key : List.of("tunnelip1", "tunnelip2", "tunnelport1", "tunnelport2", "tunnelid", "tunnelversionid")) {
            details.put(key, setting(key));
        }
        return new JSONObject().put("details", details);
    }

    private JSONObject ott(JSONObject query) throws JSONException {
        String number = digits(str(query, "number"));
        String method = String.valueOf(str(query, "method"));
        if (method.equals("sendOTP")) {
            sendOtp(number);
            return new JSONObject().put("statusCode", 1000).put("message", "OTP sent");
        }
        if (!method.equals("getCredentials")) return null;
        String otp = str(query, "otp");
        if (otp != null && !otpMatches(number, otp)) {
            return new JSONObject().put("statusCode", -3901607).put("message", "Invalid OTP");
        }
        Account account = accounts.get(number);
        if (account == null && otp != null) account = createAccount(number, setting("default_group"), null, null);
        if (account == null) return new JSONObject().put("statusCode", -3901608).put("message", "Unknown subscriber");
        return new JSONObject().put("statusCode", 1000).put("message", "OK").put("subscriberId", account.subscriberId)
                .put("password", account.password).put("groupId", account.groupId);
    }

    private JSONObject promoRequest(JSONObject in) throws JSONException {
        String number = digits(str(in, "mobileno"));
        String device = str(in, "uniqueid");
        Account account = accounts.get(number);
        if (account != null && device != null && account.devices.contains(device)) {
            return status(201, "Welcome back").put("username", account.subscriberId)
                    .put("password", account.password).put("userexist", Objects.toString(account.promoCode, ""));
        }
        sendOtp(number);
        return status(200, "OTP sent").put("userexist", account == null ? "no" : Objects.toString(account.promoCode, ""));
    }

    private JSONObject promoVerify(JSONObject in) throws JSONException {
        String number = digits(str(in, "mobileno"));
        if (!otpMatches(number, str(in, "otpvalue"))) return status(401, "Invalid OTP");
        Account account = accounts.get(number);
        // A new number proved by its OTP (the PIN sign-up) gets an account, as getCredentials gives one.
        if (account == null) account = createAccount(number, setting("default_group"), null, null);
        return verified(account, str(in, "uniqueid"));
    }

    private JSONObject promoCodeVerify(JSONObject in) throws JSONException {
        String number = digits(str(in, "mobileno"));
        if (!otpMatches(number, str(in, "otpvalue"))) return status(401, "Invalid OTP");
        String code = Objects.toString(str(in, "promocode"), "").trim().toUpperCase(Locale.ROOT);
        boolean known = Arrays.stream(setting("promo_codes").split(","))
                .anyMatch(c -> !code.isEmpty() && c.trim().equalsIgnoreCase(code));
        if (!known) return status(400, "Invalid Promocode");
        Account account = accounts.get(number);
        if (account == null) account = createAccount(number, setting("default_group"), code, null);
        return verified(account, str(in, "uniqueid"));
    }

    private static JSONObject verified(Account account, String device) throws JSONException {
        if (device != null) account.devices.add(device);
        return status(200, "Verified").put("username", account.subscriberId).put("password", account.password);
    }

    private Account adminAccount(JSONObject in) throws JSONException {
        return accounts.get(digits(str(in, "country_code") + str(in, "mobile_number")));
    }

    private JSONObject checkUser(JSONObject in) throws JSONException {
        Account account = adminAccount(in);
        boolean exists = account != null && account.pin != null;
        return new JSONObject().put("customer_exists", String.valueOf(exists))
                .put("message", exists ? "Customer exists" : "Customer not found");
    }

    private JSONObject login(JSONObject in) throws JSONException {
        Account account = adminAccount(in);
        boolean ok = account != null && account.pin != null && account.pin.equals(str(in, "pin_number"));
        return ok ? status("true", "Login successful") : status("false", "Invalid PIN");
    }

    private JSONObject register(JSONObject in) throws JSONException {
        String number = digits(str(in, "country_code") + str(in, "mobile_number"));
        Account account = accounts.get(number);
        if (account != null && account.pin != null) return status("false", "Customer already registered");
        if (account == null) account = createAccount(number, setting("default_group"), null, null);
        account.pin = str(in, "pin_number");
        return status("true", "Registered");
    }

    private JSONObject resetPin(JSONObject in) throws JSONException {
        Account account = adminAccount(in);
        if (account == null) return status("false", "Customer not found");
        account.pin = str(in, "new_pin_number");
        return status("true", "PIN reset");
    }

    private JSONObject changePin(JSONObject in) throws JSONException {
        Account account = adminAccount(in);
        if (account == null || account.pin == null || !account.pin.equals(str(in, "pin_number"))) {
            return status("false", "Old PIN is incorrect");
        }
        account.pin = str(in, "new_pin_number");
        return status("true", "PIN changed");
    }

    private JSONObject voucher(JSONObject in) throws JSONException {
        Integer state = vouchers.get(Objects.toString(str(in, "voucher"), ""));
        if (state == null || (state != 200 && state != 405)) return status(404, "Invalid Voucher");
        return status(state, state == 200 ? "Voucher recharged" : "Voucher inactive");
    }

    private JSONObject minutes(JSONObject in) throws JSONException {
        Number count = minutes.getOrDefault(str(in, "username") + "\n" + str(in, "destination"), 0);
        return new JSONObject().put("status", 200).put("minutes", String.valueOf(count)).put("reason", "ok");
    }
}
