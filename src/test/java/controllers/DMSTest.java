/*
 * Integration tests of the DMS web services against a DMS stub started before each test and
 * stopped after it. Setup registers a DMS configuration whose inbox folder feeds the fixture's
 * buyer, and keeps its id, which the ws helper puts in every request body. The tests cover
 * configuration, types and folders; sending documents and absorbing DMS documents; and comments,
 * workflow tasks and list synchronisation. A DMSClient talks to the stub directly, both to seed
 * DMS documents and to check what the application sent.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.output.dms.DMSConnector;
import com.drarotro.easycapture.core.services.dms.DMSClient;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dms.DmsStub;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import play.libs.Json;
import play.mvc.Result;
import play.test.Helpers;

public class DMSTest extends DocumentFixture {

    private String configID;
    private DMSClient dms;

    @Before
    public void startDms() throws Exception {
        // Port 0 is passed, and the returned port builds the one URL shared by the client and the
        // stored configuration.
        String url = "http://127.0.0.1:" + DmsStub.start(0);
        dms = new DMSClient(url, "admin", "admin");
        configID = json(ws("POST", "config", "url", url, "login", "admin", "password", "admin", "inputFolders",
                List.of(Map.of("idDMSFolder", "inbox", "buyerIDs", List.of(buyer.getIdString()))))).get("id").asText();
    }

    @After
    public void stopDms() {
        DmsStub.stop();
    }

    /** A WSDMS call with the token and a body of the configuration's id and (name, value) pairs. */
    private Result ws(String method, String path, Object... pairs) {
        ObjectNode body = Json.newObject().put("dmsConfigID", configID);
        // pairs must alternate names and values; each value goes through Json.toJson, so maps and
        // lists become nested JSON.
        for (int i = 0; i < pairs.length; i += 2) {
            body.set((String) pairs[i], Json.toJson(pairs[i + 1]));
        }
        // With no pairs, the call has no body at all, not even the configuration id; for example,
        // ws("GET", "types/x") sends none.
        return call(method, "/ws/dms/" + path, token, pairs.length == 0 ? null : body);
    }

    private JsonNode get(String path) {
        return json(ws("GET", path));
    }

    /** A capture document going to the DMS, and with a folder a DMS document there (an invoice gets a task). */
    private DocumentBean document(String folder, String type) throws Exception {
        // With no folder, no DMS document is created and the output's idDMS stays null.
        String idDMS = folder == null ? null
                : dms.send("POST", "documents", Map.of("idType", type, "parentID", folder, "filename", "in.pdf", "content", "cGRm")).get("idDMS").asText();
        DocumentBean bean = store(DocumentState.VIDEOCODAGE_DONE, "page");
        // Ties the capture document's output to this configuration and, when present, to the DMS
        // document.
        bean.getDocumentOutputs().getOutputs().add(Json.fromJson(Json.newObject().put("idDMSConfig", configID).put("idDMS", idDMS), DocumentOutput.class));
        return dao.save(bean);
    }

    private String dmsLogin(String login) {
        return json(Helpers.route(app, request("POST", "/ws/user/login", null).header("connectionsource", configID)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":" + login).getBytes())))).get("token").asText();
    }

    @Test
    public void configurationAndFolders() {
        // The stored password differs from the plain value that was sent.
        assertNotEquals("admin", instance(IDMSServiceFactory.class).create(context()).getDmsConfig(configID).getPassword());
        JsonNode anonymous = json(call("GET", "/ws/dms/config", null, null)).get(0);
        // Without a token, configurations come back with login and password set to null.
        assertTrue(anonymous.get("login").isNull() && anonymous.get("password").isNull());
        ObjectNode config = (ObjectNode) get("config").get(0);
        assertEquals(200, ws("POST", "connexion", "dmsConfig", config).status());
        // A wrong password makes the connection test fail with 500.
        assertEquals(500, ws("POST", "connexion", "dmsConfig", config.put("password", "bad")).status());
        // The stub is expected to offer two document types.
        assertEquals(2, get("types/" + configID).size());
        JsonNode invoice = get("metadatas/" + configID + "/invoice");
        assertTrue(json(ws("POST", "type/variables", "documentTypeID", "invoice")).toString().contains("doc.filename"));
        // The invoice type's metadata yields three bindings in the mapping.
        assertEquals(3, json(ws("POST", "mapping", "DMSType", invoice, "DocTypeID", "invoice", "DMSConfigID", configID)).get("binds").size());
        dmsLogin("alice");
        assertEquals(2, get("users/" + configID).size());
        assertEquals(1, get("list/" + configID).size());
        assertTrue(get("captureItems").toString().contains("BUYERS"));
        // The folder id _ lists the root items.
        JsonNode root = get("items/" + configID + "?idDMSFolder=_");
        ObjectNode created = (ObjectNode) json(ws("POST", "folder", "DMSFolder", Map.of("name", "2024"), "DMSParentFolder", root.get(0)));
        // Sends the created folder back with a new name.
        json(ws("POST", "folder", "DMSFolder", created.put("name", "2025")));
        assertEquals("2025", get("items/" + configID + "?idDMSFolder=inbox").get(0).get("name").asText());
        json(ws("DELETE", "config/" + configID));
    }

    @Test
    public void sendPagesAndAbsorb() throws Exception {
        String id = document(null, null).getIdString();
        // Sending a page document with one metadata value removes it from capture.
        assertEquals(200, ws("POST", "send", "idDMSType", "invoice", "idDocument", id, "values", List.of(Map.of("idMetadata", "number", "value", "F-7"))).status());
        assertNull(dao.getById(id));
        DocumentBean bean = document(null, null);
        json(ws("POST", "types/import", "DMSTypes", List.of(get("metadatas/" + configID + "/contract"))));
        // Importing the contract type gives a document type with two indexes.
        assertEquals(2, instance(IDocumentTypeServiceFactory.class).create(context()).getAll().get(0).getIndexes().size());
        DMSConnector connector = (DMSConnector) instance(OutputConnectorDAOFactory.class).create(context()).getAll().first();
        connector.getDmsTypeBind().getBinds().get(0).setValue("doc.filename");
        bean.getDocumentOutputs().getOutputs().get(0).setConnectorId(connector.getIdString());
        // With its first bind filled from doc.filename, a direct send through the connector
        // returns true.
        assertTrue(instance(IDMSServiceFactory.class).create(context()).sendDocument(bean, connector, null));
        JsonNode sent = dms.get("folders/root/items");
        // The DMS now holds the number F-7 from the earlier send and a reference filled from the
        // filename.
        assertEquals("F-7 doc.pdf", sent.findValue("number").asText() + " " + sent.findValue("reference").asText());
        bean.setFileId("0".repeat(24));
        dao.save(bean);
        assertEquals("image/png", call("GET", "/ws/document/image/png/" + bean.getIdString() + "/0", null, null).contentType().get());
        document("inbox", "contract");
        // Absorption for the buyer answers 1, the single document placed in the inbox.
        assertEquals("1", Helpers.contentAsString(ws("PUT", "absorb/" + buyer.getIdString())));
        // Absorption goes on in the background, so the test waits up to ten seconds, 100 times 100
        // ms, for the inbox to empty.
        for (int i = 0; i < 100 && dms.get("folders/inbox/items").size() > 0; i++) {
            Thread.sleep(100);
        }
        // The absorbed file is stored as a capture document of the configured buyer.
        assertEquals(buyer.getIdString(), dao.findOne(new Document("filename", "in.pdf")).getBuyer().getIdString());
    }

    private int comment(String idDocument, Object comment) {
        return ws("POST", "comment", "idDocument", idDocument, "dmsComment", comment).status();
    }

    @Test
    public void commentsTasksAndLists() throws Exception {
        // Before any DMS login, the token is refused for comments with 403.
        assertEquals(403, comment("x", Map.of("text", "x")));
        String id = document("archive", "contract").getIdString();
        // Replacing the fixture's token makes every later ws call act as alice.
        token = dmsLogin("alice");
        assertEquals(200, comment(id, Map.of("text", "hi")));
        ObjectNode comment = (ObjectNode) get("comments/" + id + "/" + configID).get(0);
        // Posting back a comment that carries its id edits it.
        assertEquals(200, comment(id, comment.put("text", "hello")));
        json(ws("DELETE", "comment", "ids", List.of(comment.get("id").asText())));
        id = document(null, null).getIdString();
        // A document with no DMS document still takes a comment.
        assertEquals(200, comment(id, Map.of("text", "w")));
        assertEquals("w", get("comments/" + id + "/" + configID).get(0).get("text").asText());
        // Without idDocument the request is answered with 400.
        assertEquals(400, ws("POST", "comment", "dmsComment", Map.of("text", "x")).status());
        document("archive", "invoice");
        // The invoice placed in the DMS brings a task, read as the first in the workflow.
        String task = get("workflow").get(0).get("tasks").get(0).get("id").asText();
        assertEquals("VALIDATED", json(ws("POST", "task/validate", "dmsTaskValidation", Map.of("dmsConfigID", configID, "idTask", task, "validated", true)))
                .get("state").asText());
        List<?> mapping = List.of(Map.of("idDMSList", "suppliers", "captureItem", "BUYERS"));
        json(ws("PUT", "list/synchronize", "listMappingItems", mapping));
        // Without deleteOldValues, the two existing values stay and the buyer's name is appended.
        assertEquals("[\"Globex\",\"Umbrella\",\"ACME\"]", dms.get("lists").get(0).get("values").toString());
        json(ws("PUT", "list/synchronize", "listMappingItems", mapping, "deleteOldValues", true));
        // With deleteOldValues, only the buyer's name is left.
        assertEquals("[\"ACME\"]", dms.get("lists").get(0).get("values").toString());
    }
}
