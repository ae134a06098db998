package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.scripts.OBScriptedObj;
import com.drarotro.easycapture.core.services.scripting.OBJSEngine;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import play.libs.Json;
import play.test.Helpers;
import play.test.TestServer;

public class GatewayScriptTest extends OBTestBase {

    private TestServer server;

    @Override
    @Before
    public void startPlay() {
        app = provideApplication();
        server = Helpers.testServer(0, app);
        server.start();
    }

    @Override
    @After
    public void stopPlay() {
        server.stop();
        super.stopPlay();
    }

    /** Connects as gateway gw1; it answers each script with "ran <script> for <user>". */
    private WebSocket connect(String query) throws Exception {
        URI uri = URI.create("ws://localhost:" + server.getRunningHttpPort().getAsInt() + "/ws/socket/gw1" + query);
        return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                JsonNode request = Json.parse(data.toString());
                socket.sendText(Json.newObject().put("id", request.get("id").asText())
                        .put("result", "ran " + request.get("script").asText() + " for " + request.get("parameters").get("user").asText()).toString(), true);
                socket.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
    }

    private JsonNode debug(String token, String script, String engine) {
        ObjectNode body = Json.newObject().put("type", "ScriptIndex").put("script", script).put("jsEngine", engine);
        body.putArray("idGateway").add("gw1");
        var result = call("POST", "/ws/script/debug", token, body);
        assertEquals(contentAsString(result), 200, result.status());
        return Json.parse(contentAsString(result));
    }

    private JsonNode gateways(String token) {
        return Json.parse(contentAsString(call("GET", "/ws/gateway/list", token, null)));
    }

    @Test
    public void gatewaySocketListAndScript() throws Exception {
        String token = login();
        for (String query : new String[] {"", "?api_key=wrong"}) {
            try {
                connect(query);
                throw new AssertionError("socket opened with " + query);
            } catch (ExecutionException e) {
                assertEquals(403, ((WebSocketHandshakeException) e.getCause()).getResponse().statusCode());
            }
        }
        assertEquals("No connected gateway among [gw1]", debug(token, "1", "GATEWAY").get("error").asText());

        String key = Json.parse(contentAsString(call("POST", "/ws/apikey?name=robot", token, null))).get("key").asText();
        WebSocket socket = connect("?api_key=" + key);
        JsonNode gateways = gateways(token);
        assertEquals(1, gateways.size());
        assertEquals("gw1", gateways.get(0).get("id").asText());
        assertEquals("robot", gateways.get(0).get("owner").asText());

        assertEquals("ran 6 * 7 for admin", debug(token, "6 * 7", "GATEWAY").get("result").asText());

        socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(10, TimeUnit.SECONDS);
        for (int i = 0; i < 50 && gateways(token).size() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, gateways(token).size());
    }

    @Test
    public void serverEngineResultLogsAndErrors() {
        String token = login();
        JsonNode result = debug(token, "log('start'); var o = {v: 6 * 7, who: user}; o", "SERVER");
        assertEquals("{\"v\":42,\"who\":\"admin\"}", result.get("result").toString());
        assertEquals("[\"start\"]", result.get("logs").toString());

        result = debug(token, "console.log('before'); missing()", "SERVER");
        assertTrue(result.get("error").asText(), result.get("error").asText().startsWith("ReferenceError"));
        assertEquals("[\"before\"]", result.get("logs").toString());
        assertTrue(debug(token, "java.lang.System.getProperty('user.dir')", "SERVER").get("error").asText().contains("ReferenceError"));

        ObjectNode noGateway = Json.newObject().put("type", "ScriptIndex").put("script", "1");
        assertEquals(400, call("POST", "/ws/script/debug", token, noGateway).status());
        assertEquals(400, call("POST", "/ws/script/debug", token, noGateway.put("jsEngine", "SERVER").put("type", "Other")).status());
    }

    @Test
    public void scriptIndexOfTemplateOnDocument() {
        String token = login();
        DocIndexExtractorImpl total = new DocIndexExtractorImpl();
        total.setId("total");
        total.setScript(new OBScriptedObj("total", "indexes[0].formattedValue + ' ' + document.filename + ' ' + idUnit", List.of(), OBJSEngine.SERVER));
        Template template = new Template("invoices", null, false, false, List.of(total));
        template.setParentID("T1");
        TemplateLoader.templates(context()).save(template);
        DocumentBean document = new DocumentBean();
        document.setFilename("scan.pdf");
        String documentID = instance(DocumentBeanDaoFactory.class).create(context()).save(document).getIdString();

        ObjectNode body = Json.newObject().put("idUnit", 3).put("parentTemplateID", "T1").put("indexID", "total").put("documentBeanID", documentID);
        body.putArray("indexes").addObject().put("id", "amount").put("formattedValue", "12.50");
        JsonNode result = Json.parse(contentAsString(call("POST", "/ws/script/index", token, body)));
        assertEquals("12.50 scan.pdf 3", result.get("result").asText());

        result = Json.parse(contentAsString(call("POST", "/ws/script/index", token, body.put("indexID", "other"))));
        assertEquals("No script for index other in template T1", result.get("error").asText());
    }
}
