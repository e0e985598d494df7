// Stand-in for the website where players register: answers the two calls WebsiteApi makes,
// from a users file with one "name password" a line, on localhost only.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class Website {

    private Website() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Website stand-in: http://localhost:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path usersFile) throws IOException {
        Map<String, String> passwords = new HashMap<>();
        for (String line : Files.readAllLines(usersFile)) {
            String[] user = line.trim().split("\\s+", 2);
            if (user.length == 2) {
                passwords.put(user[0].toLowerCase(), user[1]);
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/users/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/users/".length());
            reply(exchange, passwords.containsKey(name.toLowerCase()) ? 200 : 404);
        });
        server.createContext("/login", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                form.put(field[0], URLDecoder.decode(field.length > 1 ? field[1] : "", StandardCharsets.UTF_8));
            }
            String password = passwords.get(form.getOrDefault("username", "").toLowerCase());
            reply(exchange, password != null && password.equals(form.get("password")) ? 200 : 401);
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
