/*
 * Stand-in for the family server, which cannot be had here: a small working replacement that
 * keeps posts and calls in memory. It serves what the app calls (GET /api/wait, GET
 * /api/calls/{id}, POST /api/calls/{id}/decline) and what the other family members' apps would
 * call to drive it (POST /api/posts, POST /api/calls, POST /api/calls/{id}/status), with their
 * values as query parameters. A request without a login cookie gets 401.
 * Run: java stubs/FamilyServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class FamilyServer {
    /** How long a wait request is held when nothing happens; under the app's 35 s timeout. */
    static final long WAIT_MS = 25_000;
    /** A call left ringing this long becomes missed. */
    static final long RING_MS = 60_000;

    record Post(long seq, String id, String name, String media, String text) {}

    static final class Call {
        final String id, name;
        final boolean meeting;
        final long placed = System.currentTimeMillis();
        String status = "ring";
        Call(String id, String name, boolean meeting) { this.id = id; this.name = name; this.meeting = meeting; }
    }

    private final List<Post> posts = new ArrayList<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private long seq = 0;
    private final HttpServer http;

    public FamilyServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/api/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public synchronized String addPost(String name, String media, String text) {
        Post p = new Post(++seq, "p" + seq, name, media, text);
        posts.add(p);
        notifyAll();
        return p.id();
    }

    public synchronized String placeCall(String name, boolean meeting) {
        Call c = new Call("c" + (calls.size() + 1), name, meeting);
        calls.put(c.id, c);
        notifyAll();
        return c.id;
    }

    /** The call's status, or null for an unknown call. */
    public synchronized String status(String id) {
        Call c = calls.get(id);
        if (c == null) return null;
        if (c.status.equals("ring") && System.currentTimeMillis() - c.placed > RING_MS) c.status = "missed";
        return c.status;
    }

    public synchronized boolean setStatus(String id, String status) {
        Call c = calls.get(id);
        if (c == null) return false;
        c.status = status;
        notifyAll();
        return true;
    }

    /** Holds the request until a post after since or a ringing call other than skip, or WAIT_MS. */
    synchronized String await(String skip, long since) throws InterruptedException {
        long end = System.nanoTime() / 1_000_000 + WAIT_MS;
        while (true) {
            StringBuilder out = new StringBuilder("{\"latest\":" + seq);
            if (!posts.isEmpty() && posts.get(posts.size() - 1).seq() > since) {
                Post p = posts.get(posts.size() - 1);
                out.append(",\"post\":{\"id\":").append(quote(p.id())).append(",\"name\":").append(quote(p.name()))
                   .append(",\"media\":").append(quote(p.media())).append(",\"text\":").append(quote(p.text())).append('}');
            }
            for (Call c : calls.values()) {
                if (!c.id.equals(skip) && "ring".equals(status(c.id))) {
                    out.append(",\"ring\":{\"id\":").append(quote(c.id)).append(",\"name\":").append(quote(c.name))
                       .append(",\"meeting\":").append(c.meeting).append('}');
                    break;
                }
            }
            long left = end - System.nanoTime() / 1_000_000;
            if (out.indexOf(",") > 0 || left <= 0) return out.append('}').toString();
            wait(left);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie == null || cookie.isBlank()) { reply(ex, 401, "{\"error\":\"login\"}"); return; }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String[] path = ex.getRequestURI().getPath().substring("/api/".length()).split("/");
            boolean post = ex.getRequestMethod().equals("POST");
            if (!post && path.length == 1 && path[0].equals("wait")) {
                long since = q.getOrDefault("since", "").isEmpty() ? 0 : Long.parseLong(q.get("since"));
                reply(ex, 200, await(q.getOrDefault("skip", ""), since));
            } else if (post && path.length == 1 && path[0].equals("posts")) {
                String id = addPost(q.getOrDefault("name", "Quelqu'un"), q.getOrDefault("media", ""), q.getOrDefault("text", ""));
                reply(ex, 200, "{\"id\":" + quote(id) + "}");
            } else if (post && path.length == 1 && path[0].equals("calls")) {
                String id = placeCall(q.getOrDefault("name", "Quelqu'un"), Boolean.parseBoolean(q.get("meeting")));
                reply(ex, 200, "{\"id\":" + quote(id) + "}");
            } else if (path.length >= 2 && path[0].equals("calls")) {
                String id = path[1];
                if (post && path.length == 3 && path[2].equals("decline")) setStatus(id, "declined");
                else if (post && path.length == 3 && path[2].equals("status") && q.containsKey("status")) setStatus(id, q.get("status"));
                else if (post || path.length != 2) { reply(ex, 404, "{}"); return; }
                String status = status(id);
                if (status == null) reply(ex, 404, "{\"error\":\"appel inconnu\"}");
                else reply(ex, 200, "{\"status\":" + quote(status) + "}");
            } else {
                reply(ex, 404, "{}");
            }
        } catch (InterruptedException | RuntimeException e) {
            reply(ex, 400, "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws IOException {
        FamilyServer s = new FamilyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Serveur familial de remplacement sur http://127.0.0.1:" + s.port());
    }
}
