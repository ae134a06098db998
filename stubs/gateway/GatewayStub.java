/*
 * Stands for the gateway program: the agent that connects to the capture server's web socket (ws/socket/<sender id>?api_key=<key>),
 * evaluates the Javascript the server sends it (Nashorn) with the parameters given, and answers each script's result, logs or error.
 * Run: java -cp <stubs classpath> gateway.GatewayStub http://localhost:9000 <api key> [sender id, default gateway-1]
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
        if (args.length < 2) {
            System.err.println("usage: GatewayStub <server url> <api key> [sender id]");
            System.exit(2);
        }
        String sender = args.length > 2 ? args[2] : "gateway-1";
        URI uri = URI.create(args[0].replaceFirst("^http", "ws").replaceAll("/$", "") + "/ws/socket/" + URLEncoder.encode(sender, StandardCharsets.UTF_8)
                + "?api_key=" + URLEncoder.encode(args[1], StandardCharsets.UTF_8));
        while (true) {
            CompletableFuture<Void> closed = new CompletableFuture<>();
            StringBuilder message = new StringBuilder();
            try {
                WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                        message.append(data);
                        if (last) {
                            String request = message.toString();
                            message.setLength(0);
                            WORKER.execute(() -> answer(socket, request));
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
                        closed.complete(null);
                    }
                }).get(10, TimeUnit.SECONDS);
                System.out.println("gateway " + sender + " connected to " + args[0]);
                var ping = WORKER.scheduleAtFixedRate(() -> socket.sendPing(ByteBuffer.allocate(0)).join(), 30, 30, TimeUnit.SECONDS);
                closed.join();
                ping.cancel(false);
                System.out.println("gateway " + sender + " disconnected");
            } catch (Exception e) {
                System.out.println("gateway " + sender + " cannot connect to " + args[0] + ": " + e.getMessage());
            }
            Thread.sleep(5000);
        }
    }

    private static void answer(WebSocket socket, String request) {
        try {
            Bindings bindings = ENGINE.createBindings();
            bindings.put("__message", request);
            socket.sendText((String) ENGINE.eval(RUNNER, bindings), true).join();
        } catch (Exception e) {
            System.out.println("cannot answer " + request + ": " + e.getMessage());
        }
    }
}
