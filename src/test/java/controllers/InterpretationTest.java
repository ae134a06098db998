package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue.CONTEXT_SOURCE;
import com.drarotro.easycapture.core.input.DirectUploadInputWay;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.input.manual.IDirectUploadAbsorptionServiceFactory;
import com.drarotro.easycapture.core.services.template.transcod.ITranscodValueServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import play.libs.Json;

public class InterpretationTest extends DocumentFixture {

    private static final String[] INVOICE = { "ACME SARL - VAT FR 12 345678901", "Invoice number: INV-1003", "Date: 15/03/2024", "Total HT: 1 000,00 EUR",
        "TVA 20%: 200,00 EUR", "Total TTC: 1 200,00 EUR" };

    private JsonNode json(String method, String uri, JsonNode body) {
        return json(call(method, uri, token, body));
    }

    private String reinterpret(String id) {
        return json("PUT", "/ws/document/reinterpret/" + id + "/false/false", null).get(0).get("DocumentState").asText();
    }

    private String interpretInvoice() throws Exception {
        String id = store(DocumentState.WORKFLOW_DONE, INVOICE).getIdString();
        assertEquals("WORKFLOW_DONE", reinterpret(id));
        return id;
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
    public void interpretsFindsDuplicateAndReinterpretsWithZone() throws Exception {
        ThirdPart acme = instance(IThirdPartServiceFactory.class).create(context()).saveThirdPart(new ThirdPart(buyer.getIdString(), "ACME", List.of("FR12345678901")));
        String id = interpretInvoice();
        JsonNode doc = json("GET", "/ws/invoice/" + id, null);
        assertEquals("ACME", doc.get("thirdPart").get("name").asText());
        assertEquals("INV-1003 2024-03-15 1000.00 200.00 1200.00 EUR", Stream.of("number", "date", "totalBeforeTax", "vat", "totalWithTax", "currency")
                .map(i -> index(doc, i).get("formattedValue").asText()).collect(Collectors.joining(" ")));

        String second = interpretInvoice();
        assertEquals(id, dao.getById(second).getDuplicatedId());
        ObjectNode body = Json.newObject().put("buyer", buyer.getIdString()).put("thirdPart", acme.getIdString()).put("documentBeanID", second);
        body.set("flatDocumentIndexes", doc.get("flatDocumentIndexes"));
        assertEquals(id, json("PUT", "/ws/document/duplicated/list", body).get(0).get("id").asText());

        ObjectNode zone = Json.newObject().put("buyerID", buyer.getIdString()).put("templateID", doc.get("templateID").asText()).put("thirdPartID", acme.getIdString());
        zone.putArray("customizedZones").addObject().put("indexID", "number").set("rectangle", index(doc, "totalWithTax").get("value").get("rectangle"));
        assertEquals(200, call("POST", "/ws/invoice/zone", token, zone).status());
        assertEquals(400, call("POST", "/ws/invoice/zone", token, zone.put("templateID", "")).status());
        assertEquals("WORKFLOW_DONE", reinterpret(id));
        assertEquals("1 200,00", index(json("GET", "/ws/invoice/" + id, null), "number").get("value").get("text").asText());
        assertEquals(400, call("PUT", "/ws/document/reinterpret/" + id + "/false/true", token, null).status());

        ObjectNode list = Json.newObject().put("buyer", buyer.getIdString()).put("thirdPart", acme.getIdString()).put("typeID", "invoice").put("context", "TEMPLATE");
        assertEquals("Reinterpretation launched", contentAsString(call("PUT", "/ws/document/reinterpret/list", token, list)));
        for (int i = 0; i < 100 && json("GET", "/ws/capture/progression/Interpretation", null).get("done").asInt() < 5; i++) {
            Thread.sleep(100);
        }
        assertEquals(5, json("GET", "/ws/capture/progression/Interpretation", null).get("done").asInt());
        assertEquals(400, call("GET", "/ws/capture/progression/unknown", token, null).status());
    }

    @Test
    public void errorDocuments() throws Exception {
        File damaged = File.createTempFile("damaged", ".pdf");
        Files.writeString(damaged.toPath(), "%PDF-1.4 damaged");
        String id = instance(IDirectUploadAbsorptionServiceFactory.class).create(context())
                .processFile(damaged, new DirectUploadInputWay(buyer.getIdString(), buyer.getName()), "d.pdf", true).getIdString();
        assertEquals(id, json("GET", "/ws/document/error", null).get(0).get("id").asText());
        ObjectNode info = Json.newObject().put("id", id);
        assertEquals("%PDF-1.4 damaged", contentAsString(call("POST", "/ws/document/error", token, Json.newObject().set("document", info))));
        assertEquals(200, call("PUT", "/ws/document/error", token, Json.newObject().set("documents", Json.newArray().add(info))).status());
        for (int i = 0; i < 100 && dao.getById(id).isLocked(); i++) {
            Thread.sleep(100);
        }
        assertNotNull(dao.getById(id).getErrorReason());
        ObjectNode delete = Json.newObject().set("docs", Json.newArray().add(info));
        assertEquals("true", contentAsString(call("DELETE", "/ws/document/error", token, delete)));
        assertEquals("false", contentAsString(call("DELETE", "/ws/document/error", token, delete)));
        assertEquals(0, json("GET", "/ws/document/error", null).size());
    }

    @Test
    public void smartSplitTranscodAndTypes() throws Exception {
        ObjectNode body = Json.newObject().put("idBean", store(DocumentState.WORKFLOW_DONE, "SEPARATOR", "page 1", "Invoice B", "separator").getIdString());
        ObjectNode detector = body.putObject("detectorManager").putArray("detectors").addObject();
        detector.putArray("splitRules").addObject().put("regex", "^invoice");
        detector.putArray("deleteRules").addObject().put("regex", "separator");
        JsonNode split = json("PUT", "/ws/document/smartSplit/test", body);
        assertEquals("4 [[1],[2]]", split.get("totalPage") + " " + split.get("documentsPage"));

        var transcod = instance(ITranscodValueServiceFactory.class).create(context());
        transcod.save(new ATranscodValue(CONTEXT_SOURCE.TEMPLATE, "T1", "T1", "currency", "€", "EUR"));
        transcod.save(new ATranscodValue(CONTEXT_SOURCE.TEMPLATE, "T1", "T1", "currency", "$", "USD"));
        transcod.save(new ATranscodValue(CONTEXT_SOURCE.BUYER, buyer.getIdString(), "T1", "currency", "$", "CAD"));
        JsonNode values = json("GET", "/ws/template/transcod/BUYER/" + buyer.getIdString() + "/T1/currency/0/10", null);
        assertEquals("2 CAD", values.size() + " " + values.get(0).get("target").asText());
        assertEquals(1, json("GET", "/ws/template/transcod/override/BUYER/" + buyer.getIdString() + "/T1/currency/0/10", null).size());
        assertEquals("€", json("GET", "/ws/template/transcod/TEMPLATE/T1/T1/currency/1/1", null).get(0).get("source").asText());

        String types = json("GET", "/ws/template/index/type/list", null).toString();
        assertTrue(types.contains("DATE") && !types.contains("IDENTIFIER"));
        assertEquals(4, json("GET", "/ws/template/index/limitPosition/list", null).size());
    }
}
