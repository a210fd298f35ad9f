/*
 * Stand-in for the forum that the app talks to, which can't be had here: a small working forum
 * server on the JDK alone. It reads its settings, members, threads and posts from a data file
 * (see forum.txt), checks members' passwords, keeps who is signed in, counts its statistics from
 * its data and serves the members' avatars from the data file's folder. Each request is a form
 * POST; each answer is properties, with a message when the forum refuses it.
 *
 * Run: java stubs/server/forum/ForumServer.java stubs/server/forum/forum.txt 8080
 */
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class ForumServer {
    private final Path folder;
    private final Properties settings = new Properties();
    // name -> id, password, avatar file
    private final Map<String, String[]> members = new HashMap<>();
    private final Set<String> threads = new HashSet<>();
    private final List<String> postAuthors = new ArrayList<>();
    private final Set<String> signedIn = new HashSet<>();

    private ForumServer(Path data) throws IOException {
        folder = data.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(data)) {
            String[] f = line.trim().split("\\s+");
            switch (f[0]) {
                case "setting": settings.setProperty(f[1], f[2]); break;
                case "member": members.put(f[2], new String[] {f[1], f[3], f.length > 4 ? f[4] : null}); break;
                case "thread": threads.add(f[1]); break;
                case "post": postAuthors.add(f[2]); break;
                default: break;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Forum stand-in at http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the forum on the port of this machine's loopback; port 0 takes a free one. */
    public static HttpServer start(Path data, int port) throws IOException {
        ForumServer forum = new ForumServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", forum::answer);
        server.start();
        return server;
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int is = pair.indexOf('=');
            if (is > 0) {
                form.put(pair.substring(0, is), URLDecoder.decode(pair.substring(is + 1), StandardCharsets.UTF_8));
            }
        }
        String name = form.get("name");
        String[] member = members.get(name);
        boolean known = member != null && member[1].equals(form.get("password"));
        Properties reply = new Properties();
        int status = 200;
        if (path.equals("/config")) {
            reply.putAll(settings);
        } else if (path.equals("/signin") && known) {
            signedIn.add(name);
            reply.setProperty("userName", name);
            reply.setProperty("userId", member[0]);
            if (member[2] != null) {
                reply.setProperty("avatarUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/avatars/" + member[2]);
            }
        } else if (path.equals("/signout") && known) {
            signedIn.remove(name);
        } else if (path.equals("/signin") || path.equals("/signout")) {
            status = 403;
            reply.setProperty("message", "Wrong name or password");
        } else if (path.equals("/statistics")) {
            Set<String> posters = new HashSet<>(postAuthors);
            posters.retainAll(members.keySet());
            reply.setProperty("totalThreads", String.valueOf(threads.size()));
            reply.setProperty("totalPosts", String.valueOf(postAuthors.size()));
            reply.setProperty("totalMembers", String.valueOf(members.size()));
            reply.setProperty("activeMembers", String.valueOf(posters.size()));
            // Guests are not counted: the forum can't tell one guest from another.
            reply.setProperty("totalOnline", String.valueOf(signedIn.size()));
        } else if (path.startsWith("/avatars/") && Files.isRegularFile(folder.resolve(path.substring(9)))) {
            send(exchange, 200, Files.readAllBytes(folder.resolve(path.substring(9))));
            return;
        } else {
            status = 404;
            reply.setProperty("message", "The forum has no " + path);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        reply.store(body, null);
        send(exchange, status, body.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
