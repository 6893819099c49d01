/*
 * Stand-in for the weather web service the app calls (it cannot be had here). It runs on the
 * JDK's built-in HTTP server on 127.0.0.1, at the port that the app's URL resources
 * (src/main/res/values/urls.xml) name, so that file is the one place the port is written.
 * Each area of the service registers its paths in its own class; every answer is computed
 * from the request. Start it with: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=wxstub.WxService
 */
package wxstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class WxService {
    private static HttpServer server;

    /** The port that the app's URL resources name. */
    public static int port() {
        try {
            String urls = new String(Files.readAllBytes(Paths.get("src/main/res/values/urls.xml")), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(urls);
            m.find();
            return Integer.parseInt(m.group(1));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The address of the service, for pages and images it links to itself. */
    public static String base() {
        return "http://127.0.0.1:" + port();
    }

    /** Starts the service once per process; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        Accounts.register();
        Conditions.register();
        Pages.register();
        Layers.register();
        server.start();
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("weather stand-in service on " + base());
    }

    /** A handler that answers a request from its parameters. */
    public interface Answer {
        Reply answer(Map<String, String> params, HttpExchange exchange) throws IOException;
    }

    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply text(String type, String body) {
            return new Reply(200, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(String body) {
            return text("application/json", body);
        }

        static Reply xml(String body) {
            return text("text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body);
        }

        static Reply png(BufferedImage image) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return new Reply(200, "image/png", out.toByteArray());
        }
    }

    /** Text made safe for HTML and XML, in content and attributes. */
    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Text made safe for a JSON string. */
    static String jsonEsc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** The service's JSON answer with a status code and its description. */
    static Reply status(String code, String description) {
        return Reply.json("{\"root\":[{\"statusCode\":\"" + code + "\",\"description\":\"" + jsonEsc(description) + "\"}]}");
    }

    /** A number parameter; a missing one is a bad request. */
    static double num(Map<String, String> p, String name) {
        return Double.parseDouble(p.get(name).trim());
    }

    /** Serves path (the part after the port in the URL resources) with the given answer. */
    static void serve(String path, Answer answer) {
        server.createContext(path, exchange -> {
            Reply r;
            try {
                r = answer.answer(params(exchange), exchange);
            } catch (RuntimeException e) {
                r = new Reply(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", r.type);
            exchange.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(r.body);
            }
        });
    }

    /** The query's parameters, and a POST form's, by name. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), map);
        if ("POST".equals(exchange.getRequestMethod())) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(buf);
            }
            parse(buf.toString(StandardCharsets.UTF_8), map);
        }
        return map;
    }

    private static void parse(String query, Map<String, String> map) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
