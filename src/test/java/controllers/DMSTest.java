package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.dao.bean.DMSConfigDAOFactory;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;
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

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bson.types.ObjectId;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import play.libs.Json;
import play.test.Helpers;

/** The buyer ACME takes the documents of the DMS folder inbox. */
public class DMSTest extends DocumentFixture {

    private String url;
    private String configID;
    private DMSClient dms;

    @Before
    public void startDms() throws Exception {
        url = "http://127.0.0.1:" + DmsStub.start(0);
        dms = new DMSClient(url, "admin", "admin");
        configID = json(call("POST", "/ws/dms/config", token, body("name", "dms", "url", url, "login", "admin", "password", "admin", "inputFolders",
                List.of(Map.of("idDMSFolder", "inbox", "folderName", "Inbox", "buyerIDs", List.of(buyer.getIdString())))))).get("id").asText();
    }

    @After
    public void stopDms() {
        DmsStub.stop();
    }

    private JsonNode get(String uri) {
        return json(call("GET", uri, token, null));
    }

    private int status(String method, String uri, Object... body) {
        return call(method, uri, token, body.length == 0 ? null : body(body)).status();
    }

    private static JsonNode body(Object... pairs) {
        ObjectNode n = Json.newObject();
        for (int i = 0; i < pairs.length; i += 2) {
            n.set((String) pairs[i], Json.toJson(pairs[i + 1]));
        }
        return n;
    }

    private static byte[] pdf() throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.addPage(new PDPage());
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** A document of the DMS, in the folder, of the type (invoice documents get an approval task). */
    private String dmsDocument(String folder, String type) throws Exception {
        return dms.send("POST", "documents", Map.of("idType", type, "parentID", folder, "filename", "in.pdf", "content", Base64.getEncoder().encodeToString(pdf()),
                "metadatas", List.of(Map.of("idMetadata", "number", "value", "F1")))).get("idDMS").asText();
    }

    /** A capture document with a stored PDF, going to the DMS (already there when idDMS is set). */
    private DocumentBean document(String idDMS) throws Exception {
        DocumentBean bean = store(DocumentState.VIDEOCODAGE_DONE, "page");
        DocumentOutput output = new DocumentOutput(null, "dms", "DMS", configID);
        output.setIdDMS(idDMS);
        bean.getDocumentOutputs().getOutputs().add(output);
        return dao.save(bean);
    }

    private String dmsLogin(String login) {
        return json(Helpers.route(app, request("POST", "/ws/user/login", null).header("connectionsource", configID).header("Authorization",
                "Basic " + Base64.getEncoder().encodeToString((login + ":" + login).getBytes(StandardCharsets.ISO_8859_1))))).get("token").asText();
    }

    @Test
    public void configurationAndConnection() {
        assertNotEquals("admin", instance(DMSConfigDAOFactory.class).create(context()).getByID(configID).getPassword());
        assertTrue(get("/ws/dms/config").get(0).get("password").isNull());
        assertTrue(json(call("GET", "/ws/dms/config", null, null)).get(0).get("login").isNull());
        assertEquals(200, status("POST", "/ws/dms/connexion", "dmsConfig", Map.of("id", configID, "url", url, "login", "admin")));
        assertEquals(500, status("POST", "/ws/dms/connexion", "dmsConfig", Map.of("url", url, "login", "admin", "password", "bad")));
        assertEquals(200, status("DELETE", "/ws/dms/config/" + configID));
        assertEquals(0, get("/ws/dms/config").size());
    }

    @Test
    public void typesMetadataVariablesMappingAndUsers() {
        assertEquals(2, get("/ws/dms/types/" + configID).size());
        JsonNode invoice = get("/ws/dms/metadatas/" + configID + "/invoice");
        assertTrue(json(call("POST", "/ws/dms/type/variables", token, body("documentTypeID", "invoice"))).toString().contains("doc.filename"));
        JsonNode bind = json(call("POST", "/ws/dms/mapping", token, body("DMSType", invoice, "DocTypeID", "invoice", "DMSConfigID", configID)));
        assertEquals(4, bind.get("binds").size());
        assertEquals(400, status("POST", "/ws/dms/mapping", "DMSType", invoice, "DMSConfigID", configID));
        assertEquals(3, get("/ws/dms/users/" + configID).size());
        dmsLogin("alice");
        assertEquals(2, get("/ws/dms/users/" + configID).size());
    }

    @Test
    public void browseCreateAndRenameFolders() {
        JsonNode root = get("/ws/dms/items/" + configID + "?idDMSFolder=_");
        assertEquals("[\"Inbox\",\"Archive\"]", Json.toJson(root.findValuesAsText("name")).toString());
        ObjectNode created = (ObjectNode) json(call("POST", "/ws/dms/folder", token, body("DMSFolder", Map.of("name", "2024"), "DMSParentFolder", root.get(0))));
        assertEquals("2025", json(call("POST", "/ws/dms/folder", token, body("DMSFolder", created.put("name", "2025")))).get("name").asText());
        assertEquals("2025", get("/ws/dms/items/" + configID + "?idDMSFolder=inbox").get(0).get("name").asText());
        assertEquals(400, status("POST", "/ws/dms/folder", "DMSFolder", Map.of("name", "x")));
    }

    @Test
    public void sendManuallyThenTheLocalDocumentIsRemoved() throws Exception {
        String id = document(null).getIdString();
        assertEquals(200, status("POST", "/ws/dms/send", "idDMSType", "invoice", "idDocument", id, "values", List.of(Map.of("idMetadata", "number", "value", "F-7"))));
        assertEquals("F-7", dms.get("folders/root/items").findValue("metadatas").get("number").asText());
        assertNull(dao.getById(id));
        assertEquals(400, status("POST", "/ws/dms/send", "idDMSType", "invoice", "idDocument", id));
    }

    @Test
    public void connectorSendsWithBoundMetadataAndServesPagesFromTheDms() throws Exception {
        DocumentBean bean = document(null);
        JsonNode types = Json.toJson(List.of(get("/ws/dms/metadatas/" + configID + "/contract")));
        assertEquals(200, status("POST", "/ws/dms/types/import", "dmsConfigID", configID, "DMSTypes", types));
        assertEquals(2, instance(IDocumentTypeServiceFactory.class).create(context()).getAll().get(0).getIndexes().size());
        DMSConnector connector = (DMSConnector) instance(OutputConnectorDAOFactory.class).create(context()).getAll().first();
        connector.getDmsTypeBind().getBinds().get(0).setValue("doc.filename");
        bean.getDocumentOutputs().getOutputs().get(0).setConnectorId(connector.getIdString());
        assertTrue(instance(IDMSServiceFactory.class).create(context()).sendDocument(bean, connector, null));
        assertEquals("doc.pdf", dms.get("folders/root/items").findValue("metadatas").get("reference").asText());
        bean.setFileId(new ObjectId().toHexString());
        dao.save(bean);
        assertEquals("image/png", call("GET", "/ws/document/image/png/" + bean.getIdString() + "/0", null, null).contentType().get());
    }

    @Test
    public void absorbTheDocumentsOfTheBuyersDmsFolders() throws Exception {
        dmsDocument("inbox", "contract");
        assertEquals("1", Helpers.contentAsString(call("PUT", "/ws/dms/absorb/" + buyer.getIdString(), token, null)));
        for (int i = 0; i < 100 && dms.get("folders/inbox/items").size() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, dms.get("folders/inbox/items").size());
        DocumentBean absorbed = dao.getAll().first();
        assertEquals("inbox", ((DMSFolderInputWay) absorbed.getInputWay()).getIdDMSFolder());
        assertEquals(buyer.getIdString(), absorbed.getBuyer().getIdString());
    }

    private int comment(String idDocument, Object comment) {
        return status("POST", "/ws/dms/comment", "idDocument", idDocument, "dmsConfigID", configID, "dmsComment", comment);
    }

    @Test
    public void dmsUserAddsEditsAndDeletesComments() throws Exception {
        assertEquals(403, comment("x", Map.of("text", "x")));
        assertEquals(403, status("DELETE", "/ws/dms/comment", "dmsConfigID", configID, "ids", List.of("1")));
        String id = document(dmsDocument("archive", "contract")).getIdString();
        String comments = "/ws/dms/comments/" + id + "/" + configID;
        String bob = dmsLogin("bob");
        String alice = token = dmsLogin("alice");
        assertEquals(200, comment(id, Map.of("text", "hi")));
        ObjectNode comment = (ObjectNode) get(comments).get(0);
        assertEquals("Alice Martin", comment.get("authorName").asText());
        token = bob;
        assertEquals(500, comment(id, comment.put("text", "hello")));
        token = alice;
        assertEquals(200, comment(id, comment));
        assertEquals("hello", get(comments).get(0).get("text").asText());
        assertEquals(200, status("DELETE", "/ws/dms/comment", "dmsConfigID", configID, "ids", List.of(comment.get("id").asText())));
        assertEquals(0, get(comments).size());
        String waiting = document(null).getIdString();
        assertEquals(200, comment(waiting, Map.of("text", "w")));
        assertEquals("w", get("/ws/dms/comments/" + waiting + "/" + configID).get(0).get("text").asText());
        assertEquals(400, status("POST", "/ws/dms/comment", "dmsConfigID", configID, "dmsComment", Map.of("text", "x")));
    }

    @Test
    public void validateAWorkflowTaskOnce() throws Exception {
        dmsDocument("archive", "invoice");
        String task = get("/ws/dms/workflow").get(0).get("tasks").get(0).get("id").asText();
        Object[] validation = {"dmsTaskValidation", Map.of("dmsConfigID", configID, "idTask", task, "validated", true)};
        assertEquals("VALIDATED", json(call("POST", "/ws/dms/task/validate", token, body(validation))).get("state").asText());
        assertEquals(500, status("POST", "/ws/dms/task/validate", validation));
        assertEquals(400, status("POST", "/ws/dms/task/validate", "x", 1));
    }

    @Test
    public void synchronizeAListWithTheBuyers() throws Exception {
        assertTrue(get("/ws/dms/list/" + configID).get(0).get("values").isNull());
        assertTrue(get("/ws/dms/captureItems").toString().contains("BUYERS"));
        List<Map<String, String>> mapping = List.of(Map.of("idDMSList", "suppliers", "captureItem", "BUYERS"));
        assertEquals(200, status("PUT", "/ws/dms/list/synchronize", "dmsConfigID", configID, "listMappingItems", mapping));
        assertEquals("[\"Globex\",\"Umbrella\",\"ACME\"]", dms.get("lists").get(0).get("values").toString());
        status("PUT", "/ws/dms/list/synchronize", "dmsConfigID", configID, "listMappingItems", mapping, "deleteOldValues", true);
        assertEquals("[\"ACME\"]", dms.get("lists").get(0).get("values").toString());
        assertEquals(400, status("PUT", "/ws/dms/list/synchronize", "x", 1));
    }
}
