/*
 * STAND-IN, not the real service: app.example, the web service of the program's maker, which this
 * machine can't reach. It answers what ObdeRex asks of it:
 *   GET  /tip/<locale>/<date>  the tip of the day for that locale, taken from a data file of lines
 *                              "<locale> TAB <tip in HTML>" (one of the locale's lines, picked by the
 *                              date); 404 for a locale the file doesn't have.
 *   POST /crashreport          appends the report (its form fields, decoded) to a file.
 * The host name app.example points here through the hosts file beside this one
 * (-Djdk.net.hosts.file=stubs/example/app/hosts, set in app/pom.xml and ./start).
 * Run: java -cp app/target/classes example.app.AppServer PORT TIPS_FILE REPORTS_FILE
 */
package example.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("app.example stand-in on port " + args[0]);
    }

    /** Serves on the loopback address until stop is called on the server returned. */
    public static HttpServer start(int port, final File tips, final File reports) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        server.createContext("/tip/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // "", "tip", locale, date
                String[] path = exchange.getRequestURI().getPath().split("/");
                List<String> found = new ArrayList<String>();
                for (String line : Files.readAllLines(tips.toPath(), StandardCharsets.UTF_8)) {
                    String[] fields = line.split("\t", 2);
                    if (path.length == 4 && fields.length == 2 && fields[0].equals(path[2])) {
                        found.add(fields[1]);
                    }
                }
                if (found.isEmpty()) {
                    reply(exchange, 404, "No tip for this locale");
                } else {
                    reply(exchange, 200, found.get((path[3].hashCode() & 0x7fffffff) % found.size()));
                }
            }
        });

        server.createContext("/crashreport", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StringBuilder report = new StringBuilder("--- crash report received " + new Date() + "\n");
                for (String field : read(exchange.getRequestBody()).split("&")) {
                    String[] pair = field.split("=", 2);
                    report.append(URLDecoder.decode(pair[0], "UTF-8")).append(": ")
                            .append(pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "").append('\n');
                }
                synchronized (AppServer.class) {
                    Files.write(reports.toPath(), report.toString().getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                reply(exchange, 200, "OK");
            }
        });

        server.start();
        return server;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
