// Part of the stand-in for the app's backend: the HTTP server, its entry points and the routing by host, path, m and a.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * A small working replacement of the app's HTTP backend on 127.0.0.1:80. The app's hosts map to 127.0.0.1
 * through stubs/hosts (-Djdk.net.hosts.file). State is kept in memory; uploads go to a folder under
 * the system property backend.store (default java.io.tmpdir).
 */
public final class BackendServer {
    /** A binary answer: uploaded files, pictures, the update package. */
    record Bin(String type, byte[] data) {}

    /** The base path of each API host; a handler key is the host without ".example", then m and a. */
    private static final Map<String, String> API_PATHS = Map.of("api.service.example", "/api/",
            "www.service.example", "/api/", "api.example", "/service/", "www.ridehub.example", "/bikeapi/",
            "www.cycleportal.example", "/bikeapi/");
    private static HttpServer server;
    static volatile String latestVersion = "2.15";

    private BackendServer() {}

    /** Starts the server once; if port 80 is already bound (e.g. by this class in another class loader) it counts as running. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.service.example"), 80), 50);
            s.setExecutor(Executors.newCachedThreadPool(job -> {
                Thread t = new Thread(job, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", BackendServer::handle);
            s.start();
            server = s;
        } catch (BindException e) {
            // already running in this JVM
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The version that m=bikeceo&a=get_latest_version reports; the app itself is 2.15. */
    public static void setLatestVersion(String version) {
        latestVersion = version;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend stand-in listening on port 80 of the address stubs/hosts gives its hosts");
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Object out;
            int code = 200;
            try {
                Req r = new Req(ex);
                synchronized (Store.class) {
                    out = route(r);
                }
                if (out == null) {
                    code = 404;
                    out = "Not Found";
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = 500;
                out = "Server Error";
            }
            Bin bin = out instanceof Bin b ? b : new Bin("text/html; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", bin.type());
            ex.sendResponseHeaders(code, bin.data().length == 0 ? -1 : bin.data().length);
            ex.getResponseBody().write(bin.data());
        }
    }

    private static Object route(Req r) throws IOException {
        if (r.path.matches("/(upload|avatar|static|download)/.*")) return Store.file(r.path);
        if (r.host.equals("www.media.example") && r.path.equals("/index.php")) return page("Car talk", "Cycling news and talk.");
        if (r.host.equals("www.cycling.example") && r.path.equals("/app.php"))
            return page("Ride with us", "<img src=\"" + Store.WWW + "/static/ad.png\" width=\"100%\">");
        if (!r.path.equals(API_PATHS.get(r.host)) || r.m == null || r.a == null) return null;
        String key = r.host.replace(".example", "") + "/" + r.m + "/" + r.a;
        Object out = MyUser.handle(key, r);
        if (out == null) out = ActivityLiveTeam.handle(key, r);
        return out != null ? out : ArticleTripDiary.handle(key, r);
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + body + "</p></body></html>";
    }
}
