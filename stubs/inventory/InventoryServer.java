/*
 * Stand-in for the inventory server that the app uploads its readings to. It answers
 * POST /insertInventory on a port of this machine: without the Basic credentials it was started with,
 * 401 and a Basic challenge; with them, it records the body's "inventory" reading as a line on its
 * output and answers resultCODE 201, or another resultCODE when the reading has no barcode.
 * Run: port user password (see README).
 */
package inventory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class InventoryServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], System.out);
        System.out.println("Inventory server on localhost:" + server.getAddress().getPort());
    }

    /** Port 0 takes a free port; readings are printed on out. */
    public static HttpServer start(int port, String user, String password, PrintStream out) throws IOException {
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/insertInventory", exchange -> {
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"inventory\"");
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            JsonElement inventory = null;
            try (Reader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                JsonElement json = JsonParser.parseReader(body);
                if (json.isJsonObject())
                    inventory = json.getAsJsonObject().get("inventory");
            } catch (JsonParseException e) {
                // an unreadable body is answered like one without a barcode
            }
            String reply;
            if (inventory != null && inventory.isJsonObject()
                    && inventory.getAsJsonObject().get("barcode") != null) {
                JsonObject reading = inventory.getAsJsonObject();
                out.println("armazem=" + reading.get("armazem") + " barcode=" + reading.get("barcode")
                        + " qtd=" + reading.get("qtd") + " data=" + reading.get("data"));
                reply = "{\"resultCODE\":201,\"resultMSG\":\"Inserted\"}";
            } else {
                reply = "{\"resultCODE\":400,\"resultMSG\":\"No barcode\"}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream response = exchange.getResponseBody()) {
                response.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
