/*
 * A stand-in for the shop's server, which is outside this project: it answers a product's properties
 * from catalogue.properties and keeps the carts in memory. Run alone: java stubs/shop/ShopServer.java [port]
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.regex.*;

public class ShopServer {
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public static HttpServer start(int port) throws IOException {
        Properties catalogue = new Properties();
        catalogue.load(new FileReader("stubs/shop/catalogue.properties"));
        Map<String, List<String>> carts = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // GET /properties?productID=N; an unknown product is an error.
        server.createContext("/properties", exchange -> {
            String product = catalogue.getProperty(query(exchange));
            answer(exchange, product == null ? 404 : 200, product == null ? "{}" : product);
        });
        // POST /cart saves the entry under its uguid; GET /cart?uguid=U lists them.
        server.createContext("/cart", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 200, "{\"items\":[" + String.join(",", carts.getOrDefault(query(exchange), new ArrayList<>())) + "]}");
                return;
            }
            String entry = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            String uguid = field(entry, "uguid");
            if (uguid == null || field(entry, "productID") == null) {
                answer(exchange, 400, "{}");
                return;
            }
            carts.computeIfAbsent(uguid, key -> new ArrayList<>()).add(entry);
            answer(exchange, 200, "{\"saved\":true}");
        });
        server.start();
        System.out.println("Shop server stand-in on http://localhost:" + server.getAddress().getPort());
        return server;
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        return query == null ? "" : query.substring(query.indexOf('=') + 1);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
