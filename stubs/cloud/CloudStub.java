/*
 * Stand-in for the cloud answering service (https://cloud-service.example), which can't be had
 * here. It serves what the app's Cloud calls, on 127.0.0.1 only:
 *
 *   java stubs/cloud/CloudStub.java PORT KEY [calls.json]
 *
 * then start the app with -Dmirage.cloud=http://127.0.0.1:PORT. Every request needs
 * "Authorization: Bearer KEY", else 401.
 *   GET  /api/calls   {"calls":[...]}: the calls in calls.json (the calls the cloud took; this
 *                     stand-in takes no phone calls itself) and the bridged calls it recorded
 *   POST /api/bridge  {"from":...} records a bridged call, answered at once;
 *                     {"merged":true} marks the last bridged call merged
 *   GET  /api/bridge  {"answered":...} for the last bridged call
 *   POST /api/caller  {"number":...,"name":...} puts the caller's name on the message of the
 *                     bridged call from that number
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudStub {
    /** One call bridged to the cloud. */
    static final class Bridged {
        final String id, from;
        final long start = System.currentTimeMillis();
        boolean answered = true, merged;

        Bridged(String id, String from) { this.id = id; this.from = from; }

        String json() {
            String name = names.get(from);
            String msg = name == null ? "{}" : "{\"name\":" + quote(name) + "}";
            return "{\"id\":" + quote(id) + ",\"from\":" + quote(from) + ",\"start\":" + start
                + ",\"end\":null,\"kind\":\"UNKNOWN\",\"merged\":" + merged + ",\"message\":" + msg + "}";
        }
    }

    static String key;
    static String fileCalls = "";
    static final List<Bridged> bridged = new ArrayList<>();
    /** Callers' names by number: the app may report the caller before the bridge. */
    static final Map<String, String> names = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        key = args[1];
        if (args.length > 2) {
            // The file holds {"calls":[...]}: its array's items are served as they are.
            String text = Files.readString(Path.of(args[2]));
            fileCalls = text.substring(text.indexOf('[', text.indexOf("\"calls\"")) + 1, text.lastIndexOf(']')).trim();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CloudStub::handle);
        server.start();
        System.out.println("cloud stand-in on http://127.0.0.1:" + port);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Bridged last = bridged.isEmpty() ? null : bridged.get(bridged.size() - 1);
        if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) { send(ex, 401, ""); return; }
        boolean post = ex.getRequestMethod().equals("POST");
        if (path.equals("/api/calls") && !post) {
            List<String> all = new ArrayList<>();
            if (!fileCalls.isEmpty()) all.add(fileCalls);
            for (Bridged b : bridged) all.add(b.json());
            send(ex, 200, "{\"calls\":[" + String.join(",", all) + "]}");
        } else if (path.equals("/api/bridge") && !post) {
            send(ex, 200, "{\"answered\":" + (last != null && last.answered) + "}");
        } else if (path.equals("/api/bridge") && field(body, "from") != null) {
            bridged.add(new Bridged("bridge-" + (bridged.size() + 1), field(body, "from")));
            send(ex, 200, "{}");
        } else if (path.equals("/api/bridge") && "true".equals(field(body, "merged")) && last != null) {
            last.merged = true;
            send(ex, 200, "{}");
        } else if (path.equals("/api/caller") && post && field(body, "number") != null) {
            names.put(field(body, "number"), field(body, "name"));
            send(ex, 200, "{}");
        } else {
            send(ex, 404, "");
        }
    }

    /** A string or literal member of a flat JSON object, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[a-z0-9.]+)").matcher(json);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(1);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
