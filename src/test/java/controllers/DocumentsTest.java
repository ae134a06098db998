package controllers;

import akka.stream.javadsl.Source;
import akka.util.ByteString;

import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAOFactory;
import com.drarotro.easycapture.core.input.GatewayInputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.USER_DISPLAY;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentServiceFactory;
import com.drarotro.module.pdf.PDFTools;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Before;
import org.junit.Test;

import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DocumentsTest extends OBTestBase {

    private Buyer buyer;
    private String token;
    private DocumentBeanDao dao;

    @Before
    public void setUp() {
        buyer = instance(BuyerDAOFactory.class).create(context()).save(new Buyer("ACME"));
        token = login();
        dao = instance(DocumentBeanDaoFactory.class).create(context());
    }

    /** One A4 page per text, the text at 72 points from the left and 100 from the top. */
    private static byte[] pdf(String... pages) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String text : pages) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    cs.newLineAtOffset(72, PDRectangle.A4.getHeight() - 100);
                    cs.showText(text);
                    cs.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    private DocumentBean store(DocumentState state, String... pages) throws Exception {
        File file = File.createTempFile("doc", ".pdf");
        Files.write(file.toPath(), pdf(pages));
        DocumentBean bean = new DocumentBean();
        bean.setBuyer(buyer);
        bean.setFilename("invoice é 1.pdf");
        bean.setFileId(instance(DocumentFileDaoFactory.class).create(context()).save(file, "invoice é 1.pdf", "application/pdf"));
        bean.setRdocument(PDFTools.layout(file));
        bean.setNbPage(pages.length);
        bean.setCreation(new Date());
        bean.changeState(state);
        return dao.save(bean);
    }

    private Http.MultipartFormData.FilePart<Source<ByteString, ?>> part(String name, byte[] content) {
        return new Http.MultipartFormData.FilePart<>("file", name, "application/octet-stream", Source.single(ByteString.fromArray(content)));
    }

    private Result upload(String uri, List<Http.MultipartFormData.Part<Source<ByteString, ?>>> parts, String... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            parts.add(new Http.MultipartFormData.DataPart(fields[i], fields[i + 1]));
        }
        Http.RequestBuilder rb = uri.endsWith("gateway") ? request("POST", uri, null).header("Authorization", "Basic YWRtaW46YWRtaW4=")
                : request("POST", uri, token);
        return Helpers.route(app, rb.bodyMultipart(parts, play.libs.Files.singletonTemporaryFileCreator(), app.asScala().materializer()));
    }

    private JsonNode json(Result r) {
        return Json.parse(Helpers.contentAsString(r));
    }

    @Test
    public void uploadStoresDocumentsAndUnreadableFileIsInError() throws Exception {
        List<Http.MultipartFormData.Part<Source<ByteString, ?>>> parts = new ArrayList<>();
        parts.add(part("a.pdf", pdf("one", "two")));
        parts.add(part("b.txt", "not a pdf".getBytes()));
        assertEquals(200, upload("/ws/document/send/manual", parts, "buyer", buyer.getIdString()).status());
        List<DocumentBean> beans = dao.getAll().into(new ArrayList<>());
        assertEquals(2, beans.size());
        DocumentBean pdf = beans.stream().filter(b -> b.getFilename().equals("a.pdf")).findFirst().get();
        DocumentBean txt = beans.stream().filter(b -> b.getFilename().equals("b.txt")).findFirst().get();
        assertEquals(2, pdf.getNbPage());
        assertEquals(buyer.getIdString(), pdf.getBuyer().getIdString());
        assertEquals(buyer.getIdString(), pdf.getInputWay().getBuyerIDs().get(0));
        assertEquals(DocumentState.ERROR, txt.getState());
        assertNotNull(txt.getErrorReason());
        assertEquals("not a pdf", Helpers.contentAsString(call("GET", "/ws/document/file/" + txt.getIdString(), token, null)));

        String unknown = new org.bson.types.ObjectId().toHexString();
        assertEquals(400, upload("/ws/document/send/manual", new ArrayList<>(List.of(part("c.pdf", pdf("x")))), "buyer", unknown).status());
        assertEquals(400, upload("/ws/document/send/gateway", new ArrayList<>(List.of(part("c.pdf", pdf("x")))), "buyer", buyer.getIdString()).status());
        assertEquals(200, upload("/ws/document/send/gateway", new ArrayList<>(List.of(part("c.pdf", pdf("x")))), "buyer", unknown, "buyer",
                buyer.getIdString(), "gatewayID", "gw1", "gatewayFolderPath", "/in").status());
        GatewayInputWay way = (GatewayInputWay) dao.findOne(new org.bson.Document("filename", "c.pdf")).getInputWay();
        assertEquals(List.of(buyer.getIdString()), way.getBuyerIDs());
        assertEquals("gw1", way.getGatewayID());
        assertEquals(3, dao.count(new org.bson.Document()));
    }

    @Test
    public void sourceFileHasNormalisedNameAndUnknownIdAnswers500() throws Exception {
        DocumentBean bean = store(DocumentState.WORKFLOW_DONE, "one");
        Result r = call("GET", "/ws/document/file/" + bean.getIdString(), token, null);
        assertEquals(200, r.status());
        assertEquals("application/pdf", r.contentType().get());
        assertEquals("attachment; filename=invoice_e_1.pdf", r.header("Content-disposition").get());
        assertEquals(500, call("GET", "/ws/document/file/" + new org.bson.types.ObjectId(), token, null).status());
        JsonNode doc = json(call("GET", "/ws/invoice/" + bean.getIdString(), token, null));
        assertEquals(1, doc.get("nbPage").asInt());
        assertEquals("ACME", doc.get("buyer").get("name").asText());
        assertEquals(595, doc.get("documentPagesRectangle").get("0").get("width").asInt());
    }

    @Test
    public void pngOfPageIsRenderedStoredAndBoundsChecked() throws Exception {
        DocumentBean bean = store(DocumentState.WORKFLOW_DONE, "one", "two");
        Result r = call("GET", "/ws/document/image/png/" + bean.getIdString() + "/1", token, null);
        assertEquals(200, r.status());
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(Helpers.contentAsBytes(r).toArray()));
        assertEquals(1240, img.getWidth());
        assertNotNull(instance(DocumentImageDaoFactory.class).create(context()).getById(bean.getFileId(), 1));
        assertNull(instance(DocumentImageDaoFactory.class).create(context()).getById(bean.getFileId(), 0));
        assertEquals(200, call("GET", "/ws/document/image/png/" + bean.getIdString() + "/1", token, null).status());
        assertEquals(500, call("GET", "/ws/document/image/png/" + bean.getIdString() + "/2", token, null).status());
        assertEquals(500, call("GET", "/ws/document/image/png/" + new org.bson.types.ObjectId() + "/0", token, null).status());
    }

    @Test
    public void textOfAreaAndSearch() throws Exception {
        DocumentBean bean = store(DocumentState.WORKFLOW_DONE, "Cover page", "Invoice INV-1003 total");
        Result r = call("GET", "/ws/document/text/" + bean.getIdString() + "/1/60,80,200,30", token, null);
        assertEquals("Invoice INV-1003 total", Helpers.contentAsString(r));
        assertEquals("", Helpers.contentAsString(call("GET", "/ws/document/text/" + bean.getIdString() + "/0/300,300,50,50", token, null)));
        JsonNode found = json(call("PUT", "/ws/document/search", token, Json.newObject().put("idDocument", bean.getIdString()).put("search", "inv-1003")));
        assertEquals(1, found.size());
        assertEquals(1, found.get(0).get("page").asInt());
        assertTrue(Math.abs(found.get(0).get("x").asDouble() - 114) < 6);
        assertTrue(Math.abs(found.get(0).get("y").asDouble() - 92) < 4);
    }

    @Test
    public void listFiltersAndBuyerAccess() throws Exception {
        store(DocumentState.WORKFLOW_DONE, "a");
        DocumentBean done = store(DocumentState.VIDEOCODAGE_DONE, "b");
        store(DocumentState.DELETE_MANUAL, "c");
        JsonNode all = json(call("GET", "/ws/invoice/list?limit=1&page=2", token, null));
        assertEquals(2, all.get("total").asInt());
        assertEquals(1, all.get("documents").size());
        assertEquals(1, json(call("GET", "/ws/invoice/list?limit=10&page=1&state=VIDEOCODAGE_DONE", token, null)).get("total").asInt());
        assertEquals(done.getIdString(), json(call("GET", "/ws/invoice/list?limit=10&page=1&source=ACCOUNTS_ENTRY", token, null)).get("documents").get(0).get("id").asText());
        assertEquals(0, json(call("GET", "/ws/invoice/list?limit=10&page=1&text=zzz", token, null)).get("total").asInt());
        JsonNode byIds = json(call("POST", "/ws/invoice/listIDs", token, Json.newObject().set("documentIDs", Json.toJson(List.of(done.getIdString())))));
        assertEquals(done.getIdString(), byIds.get("documents").get(0).get("id").asText());
        assertEquals(2, json(call("GET", "/ws/invoice/list?limit=10&page=1&text=acm", token, null)).get("total").asInt());
        assertEquals(1, json(call("GET", "/ws/trash/list?limit=10&page=1", token, null)).get("total").asInt());
        OBUser other = new OBUser();
        other.setBuyers(List.of(new org.bson.types.ObjectId().toHexString()));
        assertEquals(0, instance(IDocumentServiceFactory.class).create(context())
                .getFilteredInvoiceDocs(other, 10, 1, "", "", "", USER_DISPLAY.CAPTURE, "", "", false).getTotal());
    }

    @Test
    public void lockIsHeldBySessionAndOnlyLockerUnlocks() throws Exception {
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
    public void trashRestoreAndDeleteForGood() throws Exception {
        DocumentBean bean = store(DocumentState.VIDEOCODAGE_DONE, "a");
        DocumentBean locked = store(DocumentState.WORKFLOW_DONE, "b");
        locked.lock("another-session", null, "someone");
        dao.save(locked);
        assertEquals("OK", Helpers.contentAsString(call("DELETE", "/ws/document/" + bean.getIdString(), token, null)));
        assertEquals("KO", Helpers.contentAsString(call("DELETE", "/ws/document/" + new org.bson.types.ObjectId(), token, null)));
        assertEquals(DocumentState.DELETE_MANUAL, dao.getById(bean.getId()).getState());
        call("PUT", "/ws/trash/restore", token, Json.newObject().set("documents", Json.toJson(List.of(bean.getIdString()))));
        assertEquals(DocumentState.VIDEOCODAGE_DONE, dao.getById(bean.getId()).getState());

        JsonNode both = Json.newObject().set("documents", Json.toJson(List.of(bean.getIdString(), locked.getIdString())));
        assertEquals(1, json(call("DELETE", "/ws/document/list", token, both)).get("removedDocument").asInt());
        assertEquals(403, call("DELETE", "/ws/document/list", token, Json.newObject().set("documents", Json.toJson(List.of(locked.getIdString())))).status());
        assertEquals(200, call("DELETE", "/ws/trash", token, Json.newObject().set("documents", Json.toJson(List.of(bean.getIdString(), locked.getIdString())))).status());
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
