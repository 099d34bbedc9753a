package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in, not the real services: one small HTTPS server for the three hosts the SDK talks to, the
 * crash collector, the distribution service and the app store. The SDK reaches it as an HTTPS proxy
 * (https.proxyHost/https.proxyPort): each CONNECT tunnel ends in TLS with the certificate in
 * target/stub.p12 (made by the build, password "changeit"), and each request is routed by its Host and path.
 * Releases come from a JSON list: {"appdist": {package: answer + "api_token"}, "store": {package: answer}}.
 * Run: StubServer PORT RELEASES_FILE
 */
public final class StubServer {

    /** The reports the collector took, by path, in arrival order. */
    public final Map<String, List<JSONObject>> reports = new ConcurrentHashMap<>();

    private final JSONObject releases;

    private final HttpsServer server;

    private final ServerSocket proxy;

    public StubServer(int port, JSONObject releases) throws Exception {
        this.releases = releases;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(port, 0, server.getAddress().getAddress());
        new Thread(this::acceptTunnels).start();
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        close(proxy);
    }

    /** Answers each CONNECT with a tunnel to the HTTPS server; a plain HTTP request is refused. */
    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                StringBuilder head = new StringBuilder();
                InputStream in = client.getInputStream();
                for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1; ) {
                    head.append((char) b);
                }
                if (!head.toString().startsWith("CONNECT ")) {
                    client.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes());
                    close(client);
                    continue;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                Socket tls = new Socket(server.getAddress().getAddress(), server.getAddress().getPort());
                pipe(client, tls);
                pipe(tls, client);
            } catch (IOException e) {
                // the proxy socket was closed by stop(), or one client went away
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // either side closed
            }
            close(from);
            close(to);
        }).start();
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = uri.getPath();
        String query = uri.getQuery() == null ? "" : "&" + uri.getQuery() + "&";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] answer;
        if ("collector.crashkit.example".equals(host)
                && path.matches("/(crashes|android_actived|android_opening)")
                && "POST".equals(exchange.getRequestMethod())) {
            answer = collect(path, body);
        } else if ("api.appdist.example".equals(host) && path.startsWith("/apps/latest/")) {
            answer = release("appdist", path.substring("/apps/latest/".length()), query);
        } else if ("apps.wandoujia.com".equals(host) && path.startsWith("/api/v1/apps/")) {
            answer = release("store", path.substring("/api/v1/apps/".length()), null);
        } else {
            answer = new String[] {"404", "{\"errors\":\"not found\"}"};
        }
        byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String[] collect(String path, String body) {
        JSONObject report;
        try {
            report = new JSONObject(body);
        } catch (JSONException e) {
            return new String[] {"400", "{\"errors\":\"not json\"}"};
        }
        List<JSONObject> kept = reports.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>());
        String requestId = report.optString("request_id");
        for (JSONObject earlier : kept) {
            if (requestId.equals(earlier.optString("request_id"))) {
                return new String[] {"200", "{\"errors\":\"request_id repeated\"}"};
            }
        }
        kept.add(report);
        JSONObject crash = report.optJSONObject("crash");
        System.out.println("collector " + path + " request_id=" + requestId
                + (crash == null ? "" : " title=" + crash.optString("title")));
        return new String[] {"200", "{\"status\":\"ok\"}"};
    }

    private String[] release(String service, String packageName, String query) {
        JSONObject apps = releases.optJSONObject(service);
        JSONObject app = apps == null ? null : apps.optJSONObject(packageName);
        if (app == null) {
            return new String[] {"404", "{\"errors\":\"app not found\"}"};
        }
        String token = app.optString("api_token", null);
        if (query != null && token != null && !query.contains("&api_token=" + token + "&")) {
            return new String[] {"401", "{\"errors\":\"api_token invalid\"}"};
        }
        try {
            JSONObject answer = new JSONObject(app.toString());
            answer.remove("api_token");
            return new String[] {"200", answer.toString()};
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        String releases = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        StubServer stub = new StubServer(Integer.parseInt(args[0]), new JSONObject(releases));
        System.out.println("stub server on 127.0.0.1:" + stub.port());
    }
}
