// Stand-in for the verification service (a sign-in service, not rebuilt here): a plain HTTPS server
// on 127.0.0.1:443, its state in memory, for the endpoints that the plug-in calls. It knows the
// client keys given as its arguments and "sends" an SMS code by printing the number and the code.
// An unknown verification key gets 401 with no body.
// Start it as README.md says; the hosts file beside it points the code's host names here.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;

public class VerificationService {
    static final Set<String> clientKeys = ConcurrentHashMap.newKeySet();
    static final Set<String> verificationKeys = ConcurrentHashMap.newKeySet();
    static final Map<String, String> codes = new ConcurrentHashMap<>();
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        clientKeys.addAll(List.of(args));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/v1/sdk/", VerificationService::handle);
        server.start();
        System.out.println("Listening on https://127.0.0.1:443 for client keys " + clientKeys);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String key = exchange.getRequestHeaders().getFirst("verification-key");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean known = key != null && verificationKeys.contains(key);
        if (path.equals("/v1/sdk/initialize")) {
            if (!clientKeys.contains(String.valueOf(exchange.getRequestHeaders().getFirst("client-key")))) {
                reply(exchange, 401, "{\"message\":\"Unknown client key\"}");
                return;
            }
            String newKey = randomHex();
            verificationKeys.add(newKey);
            reply(exchange, 200, "{\"verificationKey\":\"" + newKey + "\",\"link\":\"https://api.otp-service.example/v1/sdk/verify/" + newKey + "\"}");
        } else if ((path.equals("/v1/sdk/send-otp") || path.equals("/v1/sdk/validate-otp")) && !known) {
            reply(exchange, 401, "");
        } else if (path.equals("/v1/sdk/send-otp")) {
            String phoneNumber = field(body, "phoneNumber");
            if (phoneNumber == null || phoneNumber.isEmpty()) {
                reply(exchange, 400, "{\"message\":\"Phone number is required\"}");
                return;
            }
            String code = String.format("%06d", random.nextInt(1_000_000));
            codes.put(key, code);
            System.out.println("SMS to " + phoneNumber + ": " + code);
            reply(exchange, 200, "{}");
        } else if (path.equals("/v1/sdk/validate-otp")) {
            String code = field(body, "code");
            if (code == null || !codes.remove(key, code)) {
                reply(exchange, 400, "{\"message\":\"Wrong code\"}");
                return;
            }
            reply(exchange, 200, "{\"token\":\"" + verify(key) + "\"}");
        } else if (path.equals("/v1/sdk/token") && key != null && tokens.containsKey(key)) {
            reply(exchange, 200, "{\"token\":\"" + tokens.get(key) + "\"}");
        } else if (path.startsWith("/v1/sdk/verify/") && verificationKeys.contains(path.substring(15))) {
            verify(path.substring(15));
            reply(exchange, 200, "Your number is verified. You can go back to the app.");
        } else {
            reply(exchange, 404, "{\"message\":\"Not verified or not found\"}");
        }
    }

    /** Marks the key verified under a new token. */
    static String verify(String key) {
        String token = randomHex();
        tokens.put(key, token);
        return token;
    }

    /** The string value of one field of a flat JSON object, as the plug-in sends them. */
    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    static String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length); // -1: no body
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
