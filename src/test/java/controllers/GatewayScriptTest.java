/*
 * Serves the application on a real HTTP port so that a JDK WebSocket client can act as gateway
 * gw1. The tests check socket authentication, the gateway list and script runs. A GATEWAY-engine
 * script is sent over the socket and answered by the listener built in connect. A SERVER-engine
 * script runs inside the application, which returns its log lines, and the java name is not
 * defined there. The second test inserts a template and a document straight into MongoDB so that
 * /ws/script/index can run a template index script.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.Test;

import play.libs.Json;
import play.test.Helpers;
import play.test.TestServer;

public class GatewayScriptTest extends OBTestBase {

    /**
     * Started in startPlay, and stopped before the base class shuts down the application and the
     * MongoDB server.
     */
    private TestServer server;

    /**
     * Replaces the base start so that the same application also listens on a port; passing 0 picks
     * a free one.
     */
    @Override
    public void startPlay() {
        app = provideApplication();
        server = Helpers.testServer(0, app);
        server.start();
    }

    @Override
    public void stopPlay() {
        server.stop();
        super.stopPlay();
    }

    /** Connects as gateway gw1; it answers each script with "ran <script> for <user>". */
    private WebSocket connect(String query) throws Exception {
        // The gateway id is a path segment. query carries the api_key or token credential, or
        // nothing at all.
        URI uri = URI.create("ws://localhost:" + server.getRunningHttpPort().getAsInt() + "/ws/socket/gw1" + query);
        return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                JsonNode request = Json.parse(data.toString());
                // The reply sends back the request's id, so the server can match the answer to its
                // request.
                socket.sendText(Json.newObject().put("id", request.get("id").asText())
                        .put("result", "ran " + request.get("script").asText() + " for " + request.get("parameters").get("user").asText()).toString(), true);
                // The listener is given one message at a time, so it must ask for the next one or
                // it would receive no further scripts.
                socket.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
    }

    /**
     * idGateway is a list; the error text in the first test shows that the server looks for a
     * connected gateway among its entries.
     */
    private JsonNode debug(String script, String engine) {
        var body = Json.newObject().put("type", "ScriptIndex").put("script", script).put("jsEngine", engine);
        return Json.parse(contentAsString(call("POST", "/ws/script/debug", login(), body.set("idGateway", Json.newArray().add("gw1")))));
    }

    private String gateways() {
        // The since field holds a time, so it is stripped to compare the list as fixed text.
        return contentAsString(call("GET", "/ws/gateway/list", login(), null)).replaceAll(",\"since\":\\d+", "");
    }

    @Test
    public void gatewaySocketListAndScript() throws Exception {
        // A missing api key and a wrong one both end the handshake with 403, which surfaces as the
        // cause of the ExecutionException from get.
        for (String query : new String[] { "", "?api_key=wrong" }) {
            try {
                connect(query);
                throw new AssertionError("socket opened with " + query);
            } catch (ExecutionException e) {
                assertEquals(403, ((WebSocketHandshakeException) e.getCause()).getResponse().statusCode());
            }
        }
        assertEquals("No connected gateway among [gw1]", debug("1", "GATEWAY").get("error").asText());
        // A new api key named robot opens the socket, and the list then shows robot as the owner.
        WebSocket socket = connect("?api_key=" + Json.parse(contentAsString(call("POST", "/ws/apikey?name=robot", login(), null))).get("key").asText());
        assertEquals("[{\"id\":\"gw1\",\"owner\":\"robot\"}]", gateways());
        // The reply shows the script and the admin user, both taken from the request the server
        // sent.
        assertEquals("ran 6 * 7 for admin", debug("6 * 7", "GATEWAY").get("result").asText());
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(10, TimeUnit.SECONDS);
        // The server drops the gateway some time after the close, so the list is polled for up to
        // 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && !gateways().equals("[]"); i++) {
            Thread.sleep(100);
        }
        assertEquals("[]", gateways());
        String token = login();
        connect("?token=" + token);
        assertEquals("[{\"id\":\"gw1\",\"owner\":\"session\"}]", gateways());
        assertEquals(403, call("GET", "/ws/gateway/list", token, null).status()); // the socket used the session up
    }

    @Test
    public void serverEngineAndScriptIndex() {
        // The last expression's value is the result, sent back as JSON. user holds the logged-in
        // name, and log lines are returned in logs.
        JsonNode result = debug("log('start'); var o = {v: 6 * 7, who: user}; o", "SERVER");
        assertEquals("{\"v\":42,\"who\":\"admin\"} [\"start\"]", result.get("result") + " " + result.get("logs"));
        result = debug("console.log('before'); java.lang.System.getProperty('user.dir')", "SERVER");
        // Log lines written before the error are still returned.
        assertTrue(result.get("error").asText(), result.get("error").asText().startsWith("ReferenceError") && result.get("logs").toString().equals("[\"before\"]"));
        // Without idGateway and jsEngine, the request is refused with 400.
        assertEquals(400, call("POST", "/ws/script/debug", login(), Json.newObject().put("type", "ScriptIndex").put("script", "1")).status());

        // The script reads the request's indexes, the document loaded through documentBeanID, and
        // idUnit, so "12.50", "scan.pdf" and 3 are joined into the expected text.
        context().getDatabase().getCollection("templates").insertOne(Document.parse("{parentID: 'T1', indexes: [{_id: 'total', script: {engine: 'SERVER', "
                + "script: \"indexes[0].formattedValue + ' ' + document.filename + ' ' + idUnit\"}}]}"));
        Document document = new Document("filename", "scan.pdf");
        context().getDatabase().getCollection("documents").insertOne(document);
        var body = Json.newObject().put("idUnit", 3).put("parentTemplateID", "T1").put("indexID", "total").put("documentBeanID", document.get("_id").toString());
        body.putArray("indexes").addObject().put("id", "amount").put("formattedValue", "12.50");
        assertEquals("12.50 scan.pdf 3", Json.parse(contentAsString(call("POST", "/ws/script/index", login(), body))).get("result").asText());
        assertEquals("No script for index other in template T1",
                Json.parse(contentAsString(call("POST", "/ws/script/index", login(), body.put("indexID", "other")))).get("error").asText());
    }
}
