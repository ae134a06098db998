/*
 * Stands for the gateway program: the client-side agent that connects to the capture server's web socket
 * (ws/socket/<sender id>?api_key=<key>), evaluates the Javascript the server sends it (Nashorn) with the
 * parameters given, and answers each script's result, log lines or error.
 *
 * Run: java -cp <stubs classpath> gateway.GatewayStub http://localhost:9000 <api key> gateway-1
 * Arguments (or system properties): server URL (gateway.url, default http://localhost:9000),
 * API key (gateway.apiKey), sender id (gateway.sender, default "gateway-1").
 * Protocol: the server sends {"id", "name", "script", "parameters"}; the gateway answers {"id", "result", "logs", "error"}.
 */
package gateway;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

public class GatewayStub {

    private static final String RUNNER = "var __request = JSON.parse(__message);"
            + "var __logs = []; function log(m) { __logs.push(String(m)); } var console = { log: log };"
            + "(function (p) { for (var k in p) this[k] = p[k]; })(__request.parameters || {});"
            + "var __answer = { id: __request.id, logs: __logs };"
            + "try { var __value = eval(__request.script); __answer.result = __value === undefined ? null : __value; }"
            + "catch (e) { __answer.error = String(e); }"
            + "JSON.stringify(__answer);";

    private static final ScriptEngine ENGINE = new NashornScriptEngineFactory().getScriptEngine();
    private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor();

    public static void main(String[] args) throws Exception {
        String url = arg(args, 0, "gateway.url", "http://localhost:9000").replaceFirst("^http", "ws").replaceAll("/$", "");
        String apiKey = arg(args, 1, "gateway.apiKey", null);
        String sender = arg(args, 2, "gateway.sender", "gateway-1");
        if (apiKey == null) {
            System.err.println("usage: GatewayStub <server url> <api key> [sender id]");
            System.exit(2);
        }
        URI uri = URI.create(url + "/ws/socket/" + URLEncoder.encode(sender, StandardCharsets.UTF_8)
                + "?api_key=" + URLEncoder.encode(apiKey, StandardCharsets.UTF_8));
        HttpClient client = HttpClient.newHttpClient();
        while (true) {
            CompletableFuture<Void> closed = new CompletableFuture<>();
            try {
                WebSocket socket = client.newWebSocketBuilder().buildAsync(uri, new Listener(closed)).get(10, TimeUnit.SECONDS);
                System.out.println("gateway " + sender + " connected to " + url);
                var ping = WORKER.scheduleAtFixedRate(() -> socket.sendPing(ByteBuffer.allocate(0)).join(), 30, 30, TimeUnit.SECONDS);
                closed.handle((v, e) -> null).join();
                ping.cancel(false);
                System.out.println("gateway " + sender + " disconnected");
            } catch (Exception e) {
                System.out.println("gateway " + sender + " cannot connect to " + url + ": " + e.getMessage());
            }
            Thread.sleep(5000);
        }
    }

    private static String arg(String[] args, int i, String property, String defaultValue) {
        return args.length > i ? args[i] : System.getProperty(property, defaultValue);
    }

    static String evaluate(String message) {
        try {
            Bindings bindings = ENGINE.createBindings();
            bindings.put("__message", message);
            return (String) ENGINE.eval(RUNNER, bindings);
        } catch (Exception e) {
            return "{\"error\":" + quote(e.getMessage()) + "}";
        }
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static final class Listener implements WebSocket.Listener {
        private final CompletableFuture<Void> closed;
        private final StringBuilder message = new StringBuilder();

        Listener(CompletableFuture<Void> closed) {
            this.closed = closed;
        }

        @Override
        public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
            message.append(data);
            if (last) {
                String request = message.toString();
                message.setLength(0);
                WORKER.execute(() -> socket.sendText(evaluate(request), true).join());
            }
            socket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason) {
            closed.complete(null);
            return null;
        }

        @Override
        public void onError(WebSocket socket, Throwable error) {
            closed.completeExceptionally(error);
        }
    }
}
