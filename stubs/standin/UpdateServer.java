/*
 * Stand-in for the vendor's update server (updates.example, www.device-vendor.example), which can't be
 * reached here. It answers from a folder of files named NAME-VERSION.EXT: .../getfirmware?name=NAME and
 * .../downapp?name=NAME give the newest VERSION of NAME found there as
 * {"errorCode":0,"message":"ok","remark":"","data":[{"version","download_url","size"}]} (data is empty
 * when there is none), and .../files/FILE serves the file itself. The app's URLs stay as they are:
 * start() points the JVM's http.proxyHost / http.proxyPort at this server on 127.0.0.1, and OkHttp
 * sends it the absolute URL. Bodies go out at about 1.6 MB/s.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {
    private final File folder;
    private HttpServer server;

    public UpdateServer(File folder) {
        this.folder = folder;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String query = uri.getQuery() == null ? "" : uri.getQuery();
        String name = query.startsWith("name=") ? query.substring(5) : "";
        String lower = path.toLowerCase();
        if (lower.endsWith("/getfirmware") || lower.endsWith("/downapp")) {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + path.substring(0, path.lastIndexOf("/index.php/") + 1) + "files/";
            send(exchange, 200, newest(name, base).getBytes(StandardCharsets.UTF_8));
        } else if (path.contains("/files/")) {
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private String newest(String name, String base) {
        File best = null;
        String bestVersion = null;
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String n = f.getName();
            if (n.startsWith(name + "-") && n.lastIndexOf('.') > name.length() + 1) {
                String version = n.substring(name.length() + 1, n.lastIndexOf('.'));
                if (bestVersion == null || compare(version, bestVersion) > 0) {
                    best = f;
                    bestVersion = version;
                }
            }
        }
        String data = best == null ? "" : String.format("{\"version\":\"%s\",\"download_url\":\"%s\",\"size\":\"%d\"}",
                bestVersion, base + best.getName(), best.length());
        return "{\"errorCode\":0,\"message\":\"ok\",\"remark\":\"\",\"data\":[" + data + "]}";
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; at < body.length; at += 8192) { // about 1.6 MB/s, as over a phone's network
                out.write(body, at, Math.min(8192, body.length - at));
                out.flush();
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
