package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in, not the real services: one small HTTP server for the three hosts the SDK talks to, the
 * crash collector, the distribution service and the app store. The SDK reaches it as an HTTP proxy
 * (http.proxyHost/http.proxyPort), so it routes each request by the host and path of its URI.
 * Releases come from a JSON list: {"appdist": {package: answer + "api_token"}, "store": {package: answer}}.
 * Run: StubServer PORT RELEASES_FILE
 */
public final class StubServer {

    /** The reports the collector took, by path, in arrival order. */
    public final Map<String, List<JSONObject>> reports = new ConcurrentHashMap<>();

    private final JSONObject releases;

    private final HttpServer server;

    public StubServer(int port, JSONObject releases) throws IOException {
        this.releases = releases;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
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

    public static void main(String[] args) throws IOException, JSONException {
        String releases = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        StubServer stub = new StubServer(Integer.parseInt(args[0]), new JSONObject(releases));
        System.out.println("stub server on 127.0.0.1:" + stub.port());
    }
}
