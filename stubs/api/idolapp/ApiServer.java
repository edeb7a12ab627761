// Stand-in for the app's API server (api.idolapp.example): keeps the registered push tokens.
// Its key: -Djavax.net.ssl.keyStore=stubs/api.p12 -Djavax.net.ssl.keyStorePassword=changeit
package idolapp;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLContext;

public class ApiServer {
    // token -> device_id
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);

    public ApiServer() throws Exception {
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/app/idol/tokens", exchange -> {
            String method = exchange.getRequestMethod();
            if (method.equals("POST")) {
                Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes()));
                tokens.put(form.get("token"), form.get("device_id"));
                System.out.println("registered " + form);
            } else if (method.equals("DELETE")) {
                String token = parse(exchange.getRequestURI().getRawQuery()).get("token");
                tokens.remove(token);
                System.out.println("unregistered " + token);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    public static void main(String[] args) throws Exception {
        new ApiServer();
    }
}
