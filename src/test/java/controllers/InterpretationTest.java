package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue.CONTEXT_SOURCE;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAOFactory;
import com.drarotro.easycapture.core.input.DirectUploadInputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.input.manual.IDirectUploadAbsorptionServiceFactory;
import com.drarotro.easycapture.core.services.template.transcod.ITranscodValueService;
import com.drarotro.easycapture.core.services.template.transcod.ITranscodValueServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;

import play.libs.Json;
import play.mvc.Result;

public class InterpretationTest extends OBTestBase {

    private static final String INVOICE = "ACME SARL - VAT FR 12 345678901\nInvoice number: INV-1003\nDate: 15/03/2024\n"
            + "Total HT: 1 000,00 EUR\nTVA 20%: 200,00 EUR\nTotal TTC: 1 200,00 EUR";

    private static File pdf(String... pages) throws Exception {
        File file = File.createTempFile("doc", ".pdf");
        try (PDDocument document = new PDDocument()) {
            for (String text : pages) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(document, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    cs.setLeading(16);
                    cs.newLineAtOffset(60, 780);
                    for (String line : text.split("\n")) {
                        cs.showText(line);
                        cs.newLine();
                    }
                    cs.endText();
                }
            }
            document.save(file);
        }
        return file;
    }

    private Buyer buyer() {
        return instance(BuyerDAOFactory.class).create(context()).save(new Buyer("Buyer"));
    }

    private DocumentBean upload(Buyer buyer, File file) throws Exception {
        return waitFor(instance(IDirectUploadAbsorptionServiceFactory.class).create(context())
                .processFile(file, new DirectUploadInputWay(buyer.getIdString(), buyer.getName()), "invoice.pdf", true).getIdString());
    }

    private DocumentBean waitFor(String id) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            DocumentBean bean = instance(DocumentBeanDaoFactory.class).create(context()).getById(id);
            if (!bean.isLocked() && (bean.getState() == DocumentState.WORKFLOW_DONE || bean.getState() == DocumentState.ERROR)) {
                return bean;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Document " + id + " not interpreted");
    }

    private JsonNode json(String method, String uri, String token, JsonNode body) {
        Result result = call(method, uri, token, body);
        assertEquals(contentAsString(result), 200, result.status());
        return Json.parse(contentAsString(result));
    }

    private static JsonNode index(JsonNode document, String id) {
        for (JsonNode index : document.get("flatDocumentIndexes").get("indexes")) {
            if (id.equals(index.get("id").asText())) {
                return index;
            }
        }
        throw new AssertionError("No index " + id);
    }

    @Test
    public void interpretsAnInvoiceFindsItsDuplicateThenReinterpretsItWithAZone() throws Exception {
        String token = login();
        Buyer buyer = buyer();
        ThirdPart acme = instance(IThirdPartServiceFactory.class).create(context()).saveThirdPart(new ThirdPart(buyer.getIdString(), "ACME", List.of("FR12345678901")));
        DocumentBean first = upload(buyer, pdf(INVOICE));
        String id = first.getIdString();

        JsonNode doc = json("GET", "/ws/invoice/" + id, token, null);
        assertEquals("WORKFLOW_DONE", doc.get("state").asText());
        assertEquals("ACME", doc.get("thirdPart").get("name").asText());
        assertEquals("INV-1003", index(doc, "number").get("value").get("text").asText());
        assertTrue(index(doc, "number").get("value").get("rectangle").get("width").asDouble() > 0);
        assertEquals("2024-03-15", index(doc, "date").get("formattedValue").asText());
        assertEquals("1000.00", index(doc, "totalBeforeTax").get("formattedValue").asText());
        assertEquals("200.00", index(doc, "vat").get("formattedValue").asText());
        assertEquals("1200.00", index(doc, "totalWithTax").get("formattedValue").asText());
        assertEquals("EUR", index(doc, "currency").get("formattedValue").asText());

        DocumentBean second = upload(buyer, pdf(INVOICE));
        assertFalse(first.isDuplicated());
        assertEquals(id, second.getDuplicatedId());
        ObjectNode body = Json.newObject().put("buyer", buyer.getIdString()).put("thirdPart", acme.getIdString()).put("documentBeanID", second.getIdString());
        body.set("flatDocumentIndexes", doc.get("flatDocumentIndexes"));
        assertEquals(id, json("PUT", "/ws/document/duplicated/list", token, body).get(0).get("id").asText());
        ((ObjectNode) index(body, "number").get("value")).put("text", "INV-1004");
        assertEquals(0, json("PUT", "/ws/document/duplicated/list", token, body).size());

        ObjectNode zone = Json.newObject().put("buyerID", buyer.getIdString()).put("templateID", doc.get("templateID").asText()).put("thirdPartID", acme.getIdString());
        zone.putArray("customizedZones").addObject().put("indexID", "number").set("rectangle", index(doc, "totalWithTax").get("value").get("rectangle"));
        assertEquals(200, call("POST", "/ws/invoice/zone", token, zone).status());
        assertEquals(400, call("POST", "/ws/invoice/zone", token, zone.put("templateID", "")).status());
        JsonNode answer = json("PUT", "/ws/document/reinterpret/" + id + "/false/false", token, null);
        assertEquals("WORKFLOW_DONE", answer.get(0).get("DocumentState").asText());
        assertEquals("1 200,00", index(json("GET", "/ws/invoice/" + id, token, null), "number").get("value").get("text").asText());
        assertEquals(400, call("PUT", "/ws/document/reinterpret/" + id + "/false/true", token, null).status());

        ObjectNode list = Json.newObject().put("buyer", buyer.getIdString()).put("thirdPart", acme.getIdString()).put("typeID", "invoice").put("context", "TEMPLATE");
        assertEquals("Reinterpretation launched", contentAsString(call("PUT", "/ws/document/reinterpret/list", token, list)));
        for (int i = 0; i < 100 && json("GET", "/ws/capture/progression/Interpretation", token, null).get("done").asInt() < 5; i++) {
            Thread.sleep(100);
        }
        assertEquals(5, json("GET", "/ws/capture/progression/Interpretation", token, null).get("done").asInt());
        assertEquals(DocumentState.WORKFLOW_DONE, waitFor(id).getState());
        assertEquals(400, call("GET", "/ws/capture/progression/unknown", token, null).status());
    }

    @Test
    public void damagedDocumentIsListedDownloadedRetriedAndDeleted() throws Exception {
        String token = login();
        File damaged = File.createTempFile("damaged", ".pdf");
        Files.writeString(damaged.toPath(), "%PDF-1.4 damaged");
        String id = upload(buyer(), damaged).getIdString();

        assertEquals(id, json("GET", "/ws/document/error", token, null).get(0).get("id").asText());
        ObjectNode info = Json.newObject().put("id", id);
        Result file = call("POST", "/ws/document/error", token, Json.newObject().set("document", info));
        assertEquals("%PDF-1.4 damaged", contentAsString(file));
        assertEquals(200, call("PUT", "/ws/document/error", token, Json.newObject().set("documents", Json.newArray().add(info))).status());
        DocumentBean retried = waitFor(id);
        assertEquals(DocumentState.ERROR, retried.getState());
        assertNotNull(retried.getErrorReason());
        ObjectNode delete = Json.newObject().set("docs", Json.newArray().add(info));
        assertEquals("true", contentAsString(call("DELETE", "/ws/document/error", token, delete)));
        assertEquals("false", contentAsString(call("DELETE", "/ws/document/error", token, delete)));
        assertEquals(0, json("GET", "/ws/document/error", token, null).size());
    }

    @Test
    public void simulatesSmartSplitAndServesTranscodValuesAndIndexTypes() throws Exception {
        String token = login();
        Buyer buyer = buyer();
        String id = upload(buyer, pdf("Invoice A", "page 2", "SEPARATOR", "Invoice B")).getIdString();
        ObjectNode body = Json.newObject().put("idBean", id);
        ObjectNode detector = body.putObject("detectorManager").putArray("detectors").addObject();
        detector.putArray("splitRules").addObject().put("regex", "^invoice");
        detector.putArray("deleteRules").addObject().put("regex", "separator");
        JsonNode split = json("PUT", "/ws/document/smartSplit/test", token, body);
        assertEquals(4, split.get("totalPage").asInt());
        assertEquals("[[0,1],[3]]", split.get("documentsPage").toString());

        ITranscodValueService transcod = instance(ITranscodValueServiceFactory.class).create(context());
        transcod.save(new ATranscodValue(CONTEXT_SOURCE.TEMPLATE, "T1", "T1", "currency", "€", "EUR"));
        transcod.save(new ATranscodValue(CONTEXT_SOURCE.TEMPLATE, "T1", "T1", "currency", "$", "USD"));
        transcod.save(new ATranscodValue(CONTEXT_SOURCE.BUYER, buyer.getIdString(), "T1", "currency", "$", "CAD"));
        JsonNode values = json("GET", "/ws/template/transcod/BUYER/" + buyer.getIdString() + "/T1/currency/0/10", token, null);
        assertEquals(2, values.size());
        assertEquals("CAD", values.get(0).get("target").asText());
        JsonNode overrides = json("GET", "/ws/template/transcod/override/BUYER/" + buyer.getIdString() + "/T1/currency/0/10", token, null);
        assertEquals(1, overrides.size());
        assertEquals("€", json("GET", "/ws/template/transcod/TEMPLATE/T1/T1/currency/1/1", token, null).get(0).get("source").asText());

        String types = json("GET", "/ws/template/index/type/list", token, null).toString();
        assertTrue(types.contains("DATE") && !types.contains("IDENTIFIER"));
        assertEquals(4, json("GET", "/ws/template/index/limitPosition/list", token, null).size());
    }
}
