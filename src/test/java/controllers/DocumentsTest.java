package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import akka.stream.javadsl.Source;
import akka.util.ByteString;

import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory;
import com.drarotro.easycapture.core.input.GatewayInputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.USER_DISPLAY;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Test;

import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

public class DocumentsTest extends DocumentFixture {

    private static final String UNKNOWN = new ObjectId().toHexString();

    private static byte[] pdf(int pages) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    private int upload(String way, String name, byte[] content, String... fields) {
        List<Http.MultipartFormData.Part<Source<ByteString, ?>>> parts = new ArrayList<>();
        parts.add(new Http.MultipartFormData.FilePart<>("file", name, "application/octet-stream", Source.single(ByteString.fromArray(content))));
        for (int i = 0; i < fields.length; i += 2) {
            parts.add(new Http.MultipartFormData.DataPart(fields[i], fields[i + 1]));
        }
        Http.RequestBuilder rb = way.equals("gateway") ? request("POST", "/ws/document/send/gateway", null).header("Authorization", "Basic YWRtaW46YWRtaW4=")
                : request("POST", "/ws/document/send/manual", token);
        return Helpers.route(app, rb.bodyMultipart(parts, play.libs.Files.singletonTemporaryFileCreator(), app.asScala().materializer())).status();
    }

    private JsonNode get(String uri) {
        return json(call("GET", uri, token, null));
    }

    @Test
    public void uploadSourceFileAndDocument() throws Exception {
        assertEquals(200, upload("manual", "a.pdf", pdf(2), "buyer", buyer.getIdString()));
        assertEquals(200, upload("manual", "b é.txt", "not a pdf".getBytes(), "buyer", buyer.getIdString()));
        DocumentBean pdf = dao.findOne(new Document("filename", "a.pdf"));
        assertEquals(2, pdf.getNbPage());
        assertEquals(List.of(buyer.getIdString()), pdf.getInputWay().getBuyerIDs());
        JsonNode doc = get("/ws/invoice/" + pdf.getIdString());
        assertEquals("ACME", doc.get("buyer").get("name").asText());
        assertEquals(612, doc.get("documentPagesRectangle").get("1").get("width").asInt());

        DocumentBean txt = dao.findOne(new Document("filename", "b é.txt"));
        assertEquals(DocumentState.ERROR, txt.getState());
        Result r = call("GET", "/ws/document/file/" + txt.getIdString(), token, null);
        assertEquals("not a pdf", Helpers.contentAsString(r));
        assertEquals("text/plain", r.contentType().get());
        assertEquals("attachment; filename=b_e.txt", r.header("Content-disposition").get());
        assertEquals(500, call("GET", "/ws/document/file/" + UNKNOWN, token, null).status());

        assertEquals(400, upload("manual", "c.pdf", pdf(1), "buyer", UNKNOWN));
        assertEquals(400, upload("gateway", "c.pdf", pdf(1), "buyer", buyer.getIdString()));
        assertEquals(200, upload("gateway", "c.pdf", pdf(1), "buyer", UNKNOWN, "buyer", buyer.getIdString(), "gatewayID", "gw1", "gatewayFolderPath", "/in"));
        GatewayInputWay way = (GatewayInputWay) dao.findOne(new Document("filename", "c.pdf")).getInputWay();
        assertEquals(List.of(buyer.getIdString()), way.getBuyerIDs());
        assertEquals("gw1", way.getGatewayID());
        assertEquals(3, dao.count(new Document()));
    }

    @Test
    public void pngOfPageRenderedAndStored() throws Exception {
        DocumentBean bean = store(DocumentState.WORKFLOW_DONE, "one", "two");
        String uri = "/ws/document/image/png/" + bean.getIdString() + "/";
        Result r = call("GET", uri + 1, token, null);
        assertEquals(1240, ImageIO.read(new ByteArrayInputStream(Helpers.contentAsBytes(r).toArray())).getWidth());
        assertNotNull(instance(DocumentImageDaoFactory.class).create(context()).getById(bean.getFileId(), 1));
        assertEquals(200, call("GET", uri + 1, token, null).status());
        assertEquals(500, call("GET", uri + 2, token, null).status());
        assertEquals(500, call("GET", "/ws/document/image/png/" + UNKNOWN + "/0", token, null).status());
    }

    @Test
    public void textOfAreaAndSearch() throws Exception {
        String id = store(DocumentState.WORKFLOW_DONE, "Cover page", "Invoice INV-1003 total").getIdString(), uri = "/ws/document/text/" + id;
        assertEquals("Invoice INV-1003 total", Helpers.contentAsString(call("GET", uri + "/1/60,120,200,30", token, null)));
        assertEquals("", Helpers.contentAsString(call("GET", uri + "/0/300,300,50,50", token, null)));
        JsonNode found = json(call("PUT", "/ws/document/search", token, Json.newObject().put("idDocument", id).put("search", "inv-1003")));
        assertEquals(1, found.size());
        assertEquals(1, found.get(0).get("page").asInt());
        assertEquals(114, found.get(0).get("x").asDouble(), 6);
        assertEquals(134, found.get(0).get("y").asDouble(), 4);
    }

    @Test
    public void listFiltersAndBuyerAccess() throws Exception {
        store(DocumentState.WORKFLOW_DONE, "a");
        String done = store(DocumentState.VIDEOCODAGE_DONE, "b").getIdString();
        store(DocumentState.DELETE_MANUAL, "c");
        JsonNode all = get("/ws/invoice/list?limit=1&page=2");
        assertEquals(2, all.get("total").asInt());
        assertEquals(1, all.get("documents").size());
        String list = "/ws/invoice/list?limit=9&page=1&";
        assertEquals(1, get(list + "state=VIDEOCODAGE_DONE").get("total").asInt());
        assertEquals(done, get(list + "source=ACCOUNTS_ENTRY").get("documents").get(0).get("id").asText());
        assertEquals(0, get(list + "text=zzz").get("total").asInt());
        assertEquals(2, get(list + "text=acm").get("total").asInt());
        assertEquals(1, get("/ws/trash/list?limit=9&page=1").get("total").asInt());
        JsonNode byIds = json(call("POST", "/ws/invoice/listIDs", token, Json.newObject().set("documentIDs", Json.toJson(List.of(done)))));
        assertEquals(done, byIds.get("documents").get(0).get("id").asText());
        OBUser other = new OBUser();
        other.setBuyers(List.of(UNKNOWN));
        assertEquals(0, instance(IDocumentServiceFactory.class).create(context())
                .getFilteredInvoiceDocs(other, 9, 1, "", "", "", USER_DISPLAY.CAPTURE, "", "", false).getTotal());
    }

    @Test
    public void onlyLockerUnlocks() throws Exception {
        String id = store(DocumentState.WORKFLOW_DONE, "a").getIdString();
        String other = login();
        JsonNode ids = Json.newObject().put("force", false).set("idBeans", Json.toJson(List.of(id)));
        assertEquals("SUCCESS", json(call("PUT", "/ws/invoice/lock/LOCK", token, ids)).get("status").asText());
        assertEquals("LOCK_FOUND", json(call("PUT", "/ws/invoice/lock/LOCK", other, ids)).get("status").asText());
        assertEquals(403, call("PUT", "/ws/invoice/lock/UNLOCK", other, ids).status());
        assertEquals(403, call("DELETE", "/ws/document/" + id, other, null).status());
        assertEquals(500, call("PUT", "/ws/invoice/lock/OPEN", token, ids).status());
        assertEquals("SUCCESS", json(call("PUT", "/ws/invoice/lock/UNLOCK", token, ids)).get("status").asText());
        assertFalse(dao.getById(id).isLocked());
    }

    @Test
    public void trashRestoreAndDelete() throws Exception {
        DocumentBean bean = store(DocumentState.VIDEOCODAGE_DONE, "a");
        DocumentBean locked = store(DocumentState.WORKFLOW_DONE, "b");
        locked.lock("another-session", null, "someone");
        dao.save(locked);
        JsonNode both = Json.newObject().set("documents", Json.toJson(List.of(bean.getIdString(), locked.getIdString())));
        assertEquals("OK", Helpers.contentAsString(call("DELETE", "/ws/document/" + bean.getIdString(), token, null)));
        assertEquals("KO", Helpers.contentAsString(call("DELETE", "/ws/document/" + UNKNOWN, token, null)));
        assertEquals(DocumentState.DELETE_MANUAL, dao.getById(bean.getId()).getState());
        call("PUT", "/ws/trash/restore", token, both);
        assertEquals(DocumentState.VIDEOCODAGE_DONE, dao.getById(bean.getId()).getState());

        assertEquals(1, json(call("DELETE", "/ws/document/list", token, both)).get("removedDocument").asInt());
        assertEquals(403, call("DELETE", "/ws/document/list", token, Json.newObject().set("documents", Json.toJson(List.of(locked.getIdString())))).status());
        assertEquals(200, call("DELETE", "/ws/trash", token, both).status());
        assertNull(dao.getById(bean.getId()));
        assertNotNull(dao.getById(locked.getId()));
        assertNull(instance(DocumentFileDaoFactory.class).create(context()).getById(bean.getFileId()));
    }

    @Test
    public void trashRetentionAndStartUpChecks() throws Exception {
        DocumentBean old = store(DocumentState.DELETE_MANUAL, "a");
        old.setLastStageDone(new Date(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
        dao.save(old);
        DocumentBean recent = store(DocumentState.DELETE_MANUAL, "b");
        assertEquals(1, instance(IDocumentBeanServiceFactory.class).create(context()).deleteWastedDocumentsInTrash());
        assertNull(dao.getById(old.getId()));
        assertNotNull(dao.getById(recent.getId()));

        DocumentBean stuck = store(DocumentState.IN_PROGRESS, "c");
        stuck.lock(DocumentBean.SYSTEM_USER, null, DocumentBean.SYSTEM_USER);
        dao.save(stuck);
        assertEquals(1, dao.unlockDocuments());
        assertEquals(1, dao.pushInvalidDocumentStateInError());
        assertEquals(DocumentState.ERROR, dao.getById(stuck.getId()).getState());
        assertNull(dao.getById(stuck.getId()).getUserEditingID());
    }
}
