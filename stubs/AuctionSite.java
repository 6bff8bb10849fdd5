// Stand-in for the auction site, not the site: a small JDK-only HTTP server on 127.0.0.1 that
// answers the calls tester makes (session cookie, sale list, sale login, future lots), so that a
// load run can be tried here. Start: java stubs/AuctionSite.java PORT SALE... (each SALE as
// yard/lane, e.g. 12/A 34/B), and point the run at it with -Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=PORT; it answers by the request's path whatever the host.
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AuctionSite {
    static final String COOKIE_NAME = "auctionWebClient";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Auction site stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 picks a free one) with the given yard/lane sales. */
    public static HttpServer start(int port, String... sales) throws IOException {
        List<String> saleList = Arrays.asList(sales);
        Map<String, String> sessions = new ConcurrentHashMap<>(); // token -> user id
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String user = sessions.get(token(exchange.getRequestHeaders().getFirst("Cookie")));
            System.out.println(exchange.getRequestURI() + " session user: " + user);
            if (path.equals("/c3/adc.bd")) {
                String query = exchange.getRequestURI().getQuery();
                String token = UUID.randomUUID().toString();
                sessions.put(token, query != null && query.startsWith("b=") ? query.substring(2) : "");
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + token + "; Path=/");
                send(exchange, 200, "{}");
            } else if (path.equals("/c3/data/sales/list")) {
                StringBuilder live = new StringBuilder();
                for (String sale : saleList) {
                    String[] yardLane = sale.split("/");
                    live.append(live.length() == 0 ? "" : ",").append("{\"yard\":{\"number\":\"").append(yardLane[0])
                            .append("\"},\"lane\":\"").append(yardLane[1]).append("\"}");
                }
                send(exchange, 200, "{\"data\":{\"saleList\":{\"liveSales\":[" + live + "]}}}");
            } else if (path.startsWith("/c3/data/sale/login/COPART")) {
                String[] parts = path.substring("/c3/data/sale/login/COPART".length()).split("/");
                boolean known = parts.length == 3 && saleList.stream().anyMatch(s -> s.replace("/", "").equals(parts[0]));
                send(exchange, 200, result(known, parts.length == 3 ? parts[1] : null, user));
            } else if (path.startsWith("/c3/data/lots/futurelots/")) {
                String[] parts = path.substring("/c3/data/lots/futurelots/".length()).split("/");
                boolean known = parts.length == 3 && saleList.contains(parts[0] + "/" + parts[1]);
                send(exchange, 200, result(known, parts.length == 3 ? parts[2] : null, user));
            } else {
                send(exchange, 404, "{\"returnCodeDesc\":\"Not Found\"}");
            }
        });
        server.start();
        return server;
    }

    static String token(String cookieHeader) {
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                if (part.trim().startsWith(COOKIE_NAME + "=")) {
                    return part.trim().substring(COOKIE_NAME.length() + 1);
                }
            }
        }
        return "";
    }

    static String result(boolean knownSale, String requestedUser, String sessionUser) {
        boolean ownSession = requestedUser != null && requestedUser.equals(sessionUser);
        String desc = knownSale && ownSession ? "Success"
                : (knownSale ? "" : "Unknown sale. ") + (ownSession ? "" : "Session is not this user's.");
        return "{\"returnCodeDesc\":\"" + desc.trim() + "\"}";
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
