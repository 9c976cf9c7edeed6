// Stand-in for the servers that the app talks to and that can't be reached here: AWS Cognito
// Identity and SNS in eu-west-1 (as the AWS SDK calls them) and the menu host. One HTTPS server on
// 127.0.0.1:443 with the certificate in stubs/standin-key.p12; stubs/hosts and stubs/truststore.p12
// point the app at it. It runs as its own process (main) and prints one line for each endpoint,
// subscription and menu request; start() launches it from a test or the start and reads them back.
package stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private static final char[] PASSWORD = "standin".toCharArray();
    private static final String MENU_PATH = "/templates/v1/tiles/m/apps/pl-menu.json";
    private static final String SNS_XMLNS = "http://sns.amazonaws.com/doc/2010-03-31/";

    public static void main(String[] args) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin-key.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("ready");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        if ("GET".equals(exchange.getRequestMethod()) && MENU_PATH.equals(exchange.getRequestURI().getPath())) {
            record("menu user-agent " + exchange.getRequestHeaders().getFirst("User-Agent"));
            answer(exchange, 200, "application/json; charset=UTF-8", new String(Files.readAllBytes(Paths.get("stubs/menu.json")), UTF_8));
        } else if (target != null) {
            answer(exchange, 200, "application/x-amz-json-1.1", cognito(target.substring(target.indexOf('.') + 1), body));
        } else if (body.contains("Action=")) {
            answer(exchange, 200, "text/xml", sns(form(body)));
        } else {
            answer(exchange, 404, "text/plain", "not found");
        }
    }

    /**
     * In this stub, any operation other than GetId is answered as GetCredentialsForIdentity,
     * whereas Cognito rejects an operation it does not know. The keys handed back are random
     * strings that no AWS service would accept.
     */
    private static String cognito(String operation, String body) {
        if (operation.equals("GetId")) {
            String pool = jsonString(body, "IdentityPoolId");
            return "{\"IdentityId\":\"" + pool.substring(0, pool.indexOf(':') + 1) + UUID.randomUUID() + "\"}";
        }
        // GetCredentialsForIdentity: temporary credentials for the identity, for an hour.
        return "{\"IdentityId\":\"" + jsonString(body, "IdentityId") + "\",\"Credentials\":{"
                + "\"AccessKeyId\":\"ASIA" + random(16) + "\",\"SecretKey\":\"" + random(40)
                + "\",\"SessionToken\":\"" + random(64) + "\",\"Expiration\":"
                + (System.currentTimeMillis() / 1000 + 3600) + "}}";
    }

    private static String sns(Map<String, String> request) {
        String action = request.get("Action");
        String result;
        if (action.equals("CreatePlatformEndpoint")) {
            String token = request.get("Token");
            String arn = request.get("PlatformApplicationArn").replace(":app/", ":endpoint/") + "/"
                    + UUID.nameUUIDFromBytes(token.getBytes(UTF_8));
            record("endpoint " + arn + " token " + token);
            result = "<EndpointArn>" + arn + "</EndpointArn>";
        } else {
            // In this stub, every Action other than CreatePlatformEndpoint is answered as a
            // Subscribe, whereas SNS carries out or rejects each action by its name.
            String topic = request.get("TopicArn");
            String endpoint = request.get("Endpoint");
            String arn = topic + ":" + UUID.nameUUIDFromBytes((topic + endpoint).getBytes(UTF_8));
            record("subscription " + arn + " topic " + topic + " protocol " + request.get("Protocol") + " endpoint " + endpoint);
            result = "<SubscriptionArn>" + arn + "</SubscriptionArn>";
        }
        return "<" + action + "Response xmlns=\"" + SNS_XMLNS + "\"><" + action + "Result>" + result
                + "</" + action + "Result><ResponseMetadata><RequestId>" + UUID.randomUUID()
                + "</RequestId></ResponseMetadata></" + action + "Response>";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            fields.put(URLDecoder.decode(pair.substring(0, equals), UTF_8), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
        }
        return fields;
    }

    private static String jsonString(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String random(int length) {
        StringBuilder builder = new StringBuilder();
        while (builder.length() < length) {
            builder.append(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        }
        return builder.substring(0, length);
    }

    private static synchronized void record(String line) {
        System.out.println(line);
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private final Process process;
    private final List<String> records = Collections.synchronizedList(new ArrayList<String>());

    private StandInServer(Process process) {
        this.process = process;
    }

    /** Launches the stand-in as its own process from the project's root and waits until it serves. */
    public static StandInServer start() throws Exception {
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/test-classes", StandInServer.class.getName()).redirectErrorStream(true).start();
        StandInServer standIn = new StandInServer(process);
        CountDownLatch ready = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    if (line.equals("ready")) {
                        ready.countDown();
                    } else {
                        standIn.records.add(line);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        if (!ready.await(20, TimeUnit.SECONDS)) {
            process.destroy();
            throw new IllegalStateException("stand-in server did not start: " + standIn.records);
        }
        return standIn;
    }

    /** What the stand-in has recorded so far, one line each. */
    public List<String> records() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
