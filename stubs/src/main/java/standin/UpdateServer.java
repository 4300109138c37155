// Stand-in for the plug-in's update service (Modrinth-style), on 127.0.0.1:
// GET <base>/project/<id>/version answers the version list it was given, newest first.
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;

public final class UpdateServer {
    private final HttpServer http;
    private volatile List<String> versions = List.of();

    public UpdateServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = "{\"error\":\"not_found\"}";
            int code = 404;
            if (ex.getRequestMethod().equals("GET") && path.matches("/v2/project/[^/]+/version/?")) {
                code = 200;
                StringBuilder sb = new StringBuilder("[");
                String date = Instant.now().toString();
                for (String v : versions) {
                    String type = v.contains("alpha") ? "alpha" : v.contains("beta") ? "beta" : "release";
                    if (sb.length() > 1) sb.append(',');
                    sb.append("{\"id\":\"").append(v).append("\",\"name\":\"").append(v).append("\",\"version_number\":\"").append(v)
                            .append("\",\"version_type\":\"").append(type).append("\",\"date_published\":\"").append(date)
                            .append("\",\"files\":[{\"url\":\"").append(baseUrl()).append("/download/").append(v)
                            .append(".jar\",\"filename\":\"JobSystem-").append(v).append(".jar\",\"primary\":true}]}");
                }
                body = sb.append(']').toString();
            }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(b); }
        });
        http.start();
    }

    /** The address to configure as the update checker's API URL. */
    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/v2"; }
    public int port() { return http.getAddress().getPort(); }
    public void setVersions(List<String> newestFirst) { versions = List.copyOf(newestFirst); }
    public void stop() { http.stop(0); }
}
