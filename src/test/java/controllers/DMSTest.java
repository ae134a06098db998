package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.dao.bean.DMSConfigDAOFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAOFactory;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentOutput;
import com.drarotro.easycapture.core.model.output.dms.DMSConnector;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.services.dms.DMSClient;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dms.DmsStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import play.mvc.Result;
import play.test.Helpers;

public class DMSTest extends OBTestBase {

    private String url;
    private String token;
    private Buyer buyer;
    private String configID;

    @Before
    public void setUp() throws Exception {
        url = "http://127.0.0.1:" + DmsStub.start(0);
        token = login();
        buyer = instance(BuyerDAOFactory.class).create(context()).save(new Buyer("Initech"));
        configID = json(call("POST", "/ws/dms/config", token, Json.parse("{\"name\":\"dms\",\"url\":\"" + url
                + "\",\"login\":\"admin\",\"password\":\"admin\",\"inputFolders\":[{\"idDMSFolder\":\"inbox\",\"folderName\":\"Inbox\",\"buyerIDs\":[\""
                + buyer.getIdString() + "\"]}]}"))).get("id").asText();
    }

    @After
    public void stopDms() {
        DmsStub.stop();
    }

    private static JsonNode json(Result r) {
        assertEquals(Helpers.contentAsString(r), 200, r.status());
        return Json.parse(Helpers.contentAsString(r));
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
        return new DMSClient(url, "admin", "admin").send("POST", "documents", Map.of("idType", type, "parentID", folder, "filename", "in.pdf",
                "content", Base64.getEncoder().encodeToString(pdf()), "metadatas", List.of(Map.of("idMetadata", "number", "value", "F1")))).get("idDMS").asText();
    }

    /** A capture document with a stored PDF, going to the DMS (already there when idDMS is set). */
    private DocumentBean document(String idDMS) throws Exception {
        File file = File.createTempFile("doc", ".pdf");
        Files.write(file.toPath(), pdf());
        DocumentBean bean = new DocumentBean();
        bean.setFilename("doc.pdf");
        bean.setNbPage(1);
        bean.setFileId(instance(DocumentFileDaoFactory.class).create(context()).save(file, "doc.pdf", "application/pdf"));
        DocumentOutput output = new DocumentOutput(null, "dms", "DMS", configID);
        output.setIdDMS(idDMS);
        bean.getDocumentOutputs().getOutputs().add(output);
        return instance(DocumentBeanDaoFactory.class).create(context()).save(bean);
    }

    private String dmsLogin(String login) {
        Result r = Helpers.route(app, request("POST", "/ws/user/login", null).header("connectionsource", configID).header("Authorization",
                "Basic " + Base64.getEncoder().encodeToString((login + ":" + login).getBytes(StandardCharsets.ISO_8859_1))));
        return json(r).get("token").asText();
    }

    @Test
    public void configurationAndConnection() {
        assertNotEquals("admin", instance(DMSConfigDAOFactory.class).create(context()).getByID(configID).getPassword());
        assertTrue(json(call("GET", "/ws/dms/config", token, null)).get(0).get("password").isNull());
        assertTrue(json(call("GET", "/ws/dms/config", null, null)).get(0).get("login").isNull());
        assertEquals(200, call("POST", "/ws/dms/connexion", token, body("dmsConfig", Map.of("id", configID, "url", url, "login", "admin"))).status());
        assertEquals(500, call("POST", "/ws/dms/connexion", token, body("dmsConfig", Map.of("url", url, "login", "admin", "password", "bad"))).status());
        assertEquals(200, call("DELETE", "/ws/dms/config/" + configID, token, null).status());
        assertEquals(0, json(call("GET", "/ws/dms/config", token, null)).size());
    }

    @Test
    public void typesMetadataVariablesMappingAndUsers() {
        assertEquals(2, json(call("GET", "/ws/dms/types/" + configID, token, null)).size());
        JsonNode invoice = json(call("GET", "/ws/dms/metadatas/" + configID + "/invoice", token, null));
        assertEquals(4, invoice.get("metadatas").size());
        assertTrue(json(call("POST", "/ws/dms/type/variables", token, body("documentTypeID", "invoice"))).toString().contains("doc.filename"));
        JsonNode bind = json(call("POST", "/ws/dms/mapping", token, body("DMSType", invoice, "DocTypeID", "invoice", "DMSConfigID", configID)));
        assertEquals("invoice", bind.get("idDMSType").asText());
        assertEquals(4, bind.get("binds").size());
        assertEquals(400, call("POST", "/ws/dms/mapping", token, body("DMSType", invoice, "DMSConfigID", configID)).status());
        assertEquals(3, json(call("GET", "/ws/dms/users/" + configID, token, null)).size());
        dmsLogin("alice");
        assertEquals(2, json(call("GET", "/ws/dms/users/" + configID, token, null)).size());
    }

    @Test
    public void browseCreateAndRenameFolders() {
        JsonNode root = json(call("GET", "/ws/dms/items/" + configID + "?idDMSFolder=_", token, null));
        assertEquals("[\"Inbox\",\"Archive\"]", Json.toJson(root.findValuesAsText("name")).toString());
        JsonNode parent = root.get(0);
        JsonNode created = json(call("POST", "/ws/dms/folder", token, body("DMSFolder", Map.of("name", "2024"), "DMSParentFolder", parent)));
        ((ObjectNode) created).put("name", "2025");
        assertEquals("2025", json(call("POST", "/ws/dms/folder", token, body("DMSFolder", created))).get("name").asText());
        assertEquals("2025", json(call("GET", "/ws/dms/items/" + configID + "?idDMSFolder=inbox", token, null)).get(0).get("name").asText());
        assertEquals(400, call("POST", "/ws/dms/folder", token, body("DMSFolder", Map.of("name", "x"))).status());
    }

    @Test
    public void sendManuallyThenTheLocalDocumentIsRemoved() throws Exception {
        String id = document(null).getIdString();
        assertEquals(200, call("POST", "/ws/dms/send", token, body("idDMSType", "invoice", "idDocument", id, "values",
                List.of(Map.of("idMetadata", "number", "value", "F-7")))).status());
        JsonNode inRoot = new DMSClient(url, "admin", "admin").get("folders/root/items");
        assertEquals("F-7", inRoot.findValue("metadatas").get("number").asText());
        assertNull(instance(DocumentBeanDaoFactory.class).create(context()).getById(id));
        assertEquals(400, call("POST", "/ws/dms/send", token, body("idDMSType", "invoice", "idDocument", id)).status());
    }

    @Test
    public void connectorSendsWithBoundMetadataAndServesPagesFromTheDms() throws Exception {
        DocumentBean bean = document(null);
        JsonNode types = Json.toJson(List.of(json(call("GET", "/ws/dms/metadatas/" + configID + "/contract", token, null))));
        assertEquals(200, call("POST", "/ws/dms/types/import", token, body("dmsConfigID", configID, "DMSTypes", types)).status());
        assertEquals(2, instance(IDocumentTypeServiceFactory.class).create(context()).getAll().get(0).getIndexes().size());
        DMSConnector connector = (DMSConnector) instance(OutputConnectorDAOFactory.class).create(context()).getAll().first();
        connector.getDmsTypeBind().getBinds().get(0).setValue("doc.filename");
        bean.getDocumentOutputs().getOutputs().get(0).setConnectorId(connector.getIdString());
        assertTrue(instance(IDMSServiceFactory.class).create(context()).sendDocument(bean, connector, null));
        String idDMS = bean.getDocumentOutputs().getOutputs().get(0).getIdDMS();
        assertEquals("doc.pdf", new DMSClient(url, "admin", "admin").get("documents/" + idDMS).get("metadatas").get("reference").asText());
        bean.setFileId(new ObjectId().toHexString());
        instance(DocumentBeanDaoFactory.class).create(context()).save(bean);
        Result png = call("GET", "/ws/document/image/png/" + bean.getIdString() + "/0", null, null);
        assertEquals(200, png.status());
        assertEquals("image/png", png.contentType().get());
    }

    @Test
    public void absorbTheDocumentsOfTheBuyersDmsFolders() throws Exception {
        dmsDocument("inbox", "contract");
        assertEquals("1", Helpers.contentAsString(call("PUT", "/ws/dms/absorb/" + buyer.getIdString(), token, null)));
        DMSClient client = new DMSClient(url, "admin", "admin");
        for (int i = 0; i < 100 && client.get("folders/inbox/items").size() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, client.get("folders/inbox/items").size());
        DocumentBean absorbed = instance(DocumentBeanDaoFactory.class).create(context()).getAll().first();
        assertEquals("inbox", ((DMSFolderInputWay) absorbed.getInputWay()).getIdDMSFolder());
        assertEquals(buyer.getIdString(), absorbed.getBuyer().getIdString());
    }

    @Test
    public void dmsUserAddsEditsAndDeletesComments() throws Exception {
        String id = document(dmsDocument("archive", "contract")).getIdString();
        String alice = dmsLogin("alice");
        String comments = "/ws/dms/comments/" + id + "/" + configID;
        assertEquals(200, call("POST", "/ws/dms/comment", alice, body("idDocument", id, "dmsConfigID", configID, "dmsComment", Map.of("text", "hi"))).status());
        JsonNode comment = json(call("GET", comments, alice, null)).get(0);
        assertEquals("Alice Martin", comment.get("authorName").asText());
        ((ObjectNode) comment).put("text", "hello");
        assertEquals(500, call("POST", "/ws/dms/comment", dmsLogin("bob"), body("idDocument", id, "dmsConfigID", configID, "dmsComment", comment)).status());
        assertEquals(200, call("POST", "/ws/dms/comment", alice, body("idDocument", id, "dmsConfigID", configID, "dmsComment", comment)).status());
        assertEquals("hello", json(call("GET", comments, alice, null)).get(0).get("text").asText());
        assertEquals(200, call("DELETE", "/ws/dms/comment", alice, body("dmsConfigID", configID, "ids", List.of(comment.get("id").asText()))).status());
        assertEquals(0, json(call("GET", comments, alice, null)).size());
        String waiting = document(null).getIdString();
        assertEquals(200, call("POST", "/ws/dms/comment", alice, body("idDocument", waiting, "dmsConfigID", configID, "dmsComment", Map.of("text", "w"))).status());
        assertEquals("w", json(call("GET", "/ws/dms/comments/" + waiting + "/" + configID, alice, null)).get(0).get("text").asText());
        assertEquals(400, call("POST", "/ws/dms/comment", alice, body("dmsConfigID", configID, "dmsComment", Map.of("text", "x"))).status());
    }

    @Test
    public void onlyDmsUsersChangeComments() {
        assertEquals(403, call("POST", "/ws/dms/comment", token, body("idDocument", "x", "dmsConfigID", configID, "dmsComment", Map.of("text", "x"))).status());
        assertEquals(403, call("DELETE", "/ws/dms/comment", token, body("dmsConfigID", configID, "ids", List.of("1"))).status());
    }

    @Test
    public void validateAWorkflowTaskOnce() throws Exception {
        dmsDocument("archive", "invoice");
        JsonNode task = json(call("GET", "/ws/dms/workflow", token, null)).get(0).get("tasks").get(0);
        JsonNode validation = body("dmsTaskValidation", Map.of("dmsConfigID", configID, "idTask", task.get("id").asText(), "validated", true));
        assertEquals("VALIDATED", json(call("POST", "/ws/dms/task/validate", token, validation)).get("state").asText());
        assertEquals(500, call("POST", "/ws/dms/task/validate", token, validation).status());
        assertEquals(400, call("POST", "/ws/dms/task/validate", token, body("x", 1)).status());
    }

    @Test
    public void synchronizeAListWithTheBuyers() throws Exception {
        assertTrue(json(call("GET", "/ws/dms/list/" + configID, token, null)).get(0).get("values").isNull());
        assertTrue(json(call("GET", "/ws/dms/captureItems", token, null)).toString().contains("BUYERS"));
        List<Map<String, String>> mapping = List.of(Map.of("idDMSList", "suppliers", "captureItem", "BUYERS"));
        assertEquals(200, call("PUT", "/ws/dms/list/synchronize", token, body("dmsConfigID", configID, "listMappingItems", mapping)).status());
        DMSClient client = new DMSClient(url, "admin", "admin");
        assertEquals("[\"ACME\",\"Globex\",\"Initech\"]", client.get("lists").get(0).get("values").toString());
        call("PUT", "/ws/dms/list/synchronize", token, body("dmsConfigID", configID, "listMappingItems", mapping, "deleteOldValues", true));
        assertEquals("[\"Initech\"]", client.get("lists").get(0).get("values").toString());
        assertEquals(400, call("PUT", "/ws/dms/list/synchronize", token, null).status());
    }
}
