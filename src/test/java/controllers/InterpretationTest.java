/*
 * Checks invoice interpretation. The regex extraction rules and the value formatting are called
 * directly. Documents stored by the fixture are then sent over HTTP through reinterpretation,
 * duplicate detection, customized zones, error handling, smart split and transcoding lookups. Some
 * requests finish their work later, so the tests read the Interpretation progression counter
 * through done and poll with await until it reaches the expected count. Third parties, templates
 * and transcoding values are inserted straight into MongoDB collections, where the services find
 * them.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.PageText;
import com.drarotro.easycapture.core.business.document.builder.extractor.obregex.AOBRegex;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.input.DirectUploadInputWay;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.docData.Value;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.services.input.manual.IDirectUploadAbsorptionServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.bson.Document;
import org.junit.Test;

import play.libs.Json;
import play.mvc.Result;

public class InterpretationTest extends DocumentFixture {

    private JsonNode json(String method, String uri, JsonNode body) {
        return json(call(method, uri, token, body));
    }

    private String interpret(String id) {
        // Reinterprets one document with both path flags false, and gives the DocumentState of the
        // first entry in the reply.
        return json("PUT", "/ws/document/reinterpret/" + id + "/false/false", null).get(0).get("DocumentState").asText();
    }

    private List<String> values(String uri, String field) {
        return json("GET", uri, null).findValuesAsText(field);
    }

    private int done() {
        return json("GET", "/ws/capture/progression/Interpretation", null).get("done").asInt();
    }

    /**
     * Polls every 100 ms and fails after 100 tries, about 10 seconds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 100);
            Thread.sleep(100);
        }
    }

    /**
     * Page 0 holds the totals 10,00 and 20,00, and page 1 holds 30,00. Each position name builds
     * its own extractor, and the texts found are joined with spaces, with null where nothing was
     * found.
     */
    private static String extract(String regex, String... positions) {
        List<PageText> pages = List.of(new PageText(0), new PageText(1));
        pages.get(0).append("Total: 10,00\nTotal: 20,00", null);
        pages.get(1).append("Total: 30,00", null);
        return String.join(" ", Stream.of(positions).map(p -> new DocIndexExtractorImpl("t", "t", null, DocIndexExtractorImpl.LIMIT_POSITION.valueOf(p),
                List.of(new AOBRegex(regex))).extract(pages, null).getValue()).map(v -> v == null ? null : v.getText()).toList());
    }

    private static FlatDocumentIndexes indexes(String... typesAndTexts) {
        FlatDocumentIndexes f = new FlatDocumentIndexes();
        for (int i = 0; i < typesAndTexts.length; i += 2) {
            f.getIndexes().add(new AIndexInfo("i" + i, null, DocIndexType.valueOf(typesAndTexts[i]), new Value(typesAndTexts[i + 1], null)));
        }
        f.formatIndexes();
        return f;
    }

    @Test
    public void extractionRules() {
        // The lower-case regex matches "Total", so matching ignores case. FIRST_MATCH gives 10,00
        // and LAST_MATCH gives 30,00, while FIRST_PAGE and LAST_PAGE give 10,00 and 30,00. The
        // named group value is taken over group 1, giving 20, and the last call yields null.
        assertEquals("10,00 30,00 10,00 30,00 20 null", extract("total: ([\\d,]+)", "FIRST_MATCH", "LAST_MATCH", "FIRST_PAGE", "LAST_PAGE") + " "
                + extract("(total): (?<value>20)", "FIRST_MATCH") + " " + extract("30,00", "FIRST_PAGE"));
        var vat = ThirdPart.identifierRegex("FR 12 345 678 901");
        // Spaces, dashes and dots around the digits still match, but FR123456789012 has one digit
        // more than the identifier and is not found.
        assertEquals("1 0", vat.find("TVA: FR12-345.678901 ").size() + " " + vat.find("FR123456789012").size());
        // Dates come out as ISO, and 31/02/2024 is not a real day, so it gives null. Both decimal
        // styles parse: "1,234" reads as 1234.00, "12,5" as 12.50, and the € sign is dropped. The
        // € symbol formats to EUR.
        assertEquals("[2024-03-15, 2024-03-15, 2024-03-15, null] [1234.56, 1234.56, 1234.00, 12.50, -12.00, null] EUR",
                Stream.of("15/03/2024", "15 mars 2024", "March 15, 2024", "31/02/2024").map(AIndexInfo::formatDate).toList() + " "
                + Stream.of("1.234,56", "1,234.56", "1,234", "12,5", "-12,00 €", "n/a").map(AIndexInfo::formatAmount).toList() + " "
                + indexes("CURRENCY", "€").getIndexes().get(0).getFormattedValue());
        // Indexes are compared on formatted values, so "1 200,00" equals 1200.00. Two empty sets
        // are not counted as the same.
        assertEquals("true false false", indexes("TEXT", "INV-1", "AMOUNT", "1 200,00").sameIndexes(indexes("TEXT", "INV-1", "AMOUNT", "1200.00")) + " "
                + indexes("TEXT", "INV-1").sameIndexes(indexes("TEXT", "INV-2")) + " " + indexes().sameIndexes(indexes()));
    }

    @Test
    public void interpretsFindsDuplicateAndReinterpretsWithZone() throws Exception {
        // The stored identifier has no spaces, while the invoice prints it spaced, yet
        // interpretation still links the document to this third party.
        var thirdPart = new Document("buyerID", buyer.getIdString()).append("name", "ACME").append("identifiers", List.of("FR12345678901"));
        context().getDatabase().getCollection("thirdParts").insertOne(thirdPart);
        String acme = thirdPart.get("_id").toString();
        String[] invoice = { "VAT FR 12 345678901", "Invoice: INV-1003", "Date: 15/03/2024", "Total HT: 1 000,00 EUR", "TVA 20%: 200,00 EUR",
            "Total TTC: 1 200,00 EUR" };
        // The two documents have identical content, so the second one is flagged as a duplicate of
        // the first.
        String id = store(DocumentState.WORKFLOW_DONE, invoice).getIdString(), copy = store(DocumentState.WORKFLOW_DONE, invoice).getIdString();
        assertEquals("WORKFLOW_DONE WORKFLOW_DONE", interpret(id) + " " + interpret(copy));
        JsonNode doc = json("GET", "/ws/invoice/" + id, null);
        // The formatted values come in this order: identifier, number, date, amount before tax,
        // VAT, total and currency. The copy's duplicatedId points at the first document.
        assertEquals("ACME [FR 12 345678901, INV-1003, 2024-03-15, 1000.00, 200.00, 1200.00, EUR] " + id, doc.get("thirdPart").get("name").asText() + " "
                + doc.get("flatDocumentIndexes").findValuesAsText("formattedValue") + " " + dao.getById(copy).getDuplicatedId());
        var body = Json.newObject().put("buyer", buyer.getIdString()).put("thirdPart", acme).put("documentBeanID", copy);
        // Asking for duplicates of the copy, with the copy's indexes, returns the first document.
        assertEquals(id, json("PUT", "/ws/document/duplicated/list", body.set("flatDocumentIndexes", doc.get("flatDocumentIndexes"))).get(0).get("id").asText());

        var zone = Json.newObject().put("buyerID", buyer.getIdString()).put("templateID", doc.get("templateID").asText()).put("thirdPartID", acme);
        // The number index gets a customized zone that reuses the first rectangle found in the
        // interpreted document.
        zone.putArray("customizedZones").addObject().put("indexID", "number").set("rectangle", doc.findPath("rectangle"));
        assertEquals(200, call("POST", "/ws/invoice/zone", token, zone).status());
        // An empty templateID is refused with 400.
        assertEquals(400, call("POST", "/ws/invoice/zone", token, zone.put("templateID", "")).status());
        // After the zone is saved, the second formatted value holds the identifier text instead of
        // the invoice number, so the zone now drives extraction.
        assertEquals("WORKFLOW_DONE FR 12 345678901", interpret(id) + " " + values("/ws/invoice/" + id, "formattedValue").get(1));

        Result unknown = call("PUT", "/ws/document/reinterpret/list", token, body.put("context", "FOO"));
        assertEquals("403 Can't reinterpret document : context is null", unknown.status() + " " + contentAsString(unknown));
        call("PUT", "/ws/document/reinterpret/list", token, body.put("typeID", "invoice").put("context", "TEMPLATE"));
        // The wait ends only once the progression counter reads 5.
        await(() -> done() == 5);
    }

    @Test
    public void errorDocumentsSplitTranscodAndTypes() throws Exception {
        // A file that starts like a PDF but is damaged goes through direct upload and lands in the
        // error list.
        String id = instance(IDirectUploadAbsorptionServiceFactory.class).create(context()).processFile(Files.writeString(Files.createTempFile("d", ".pdf"),
                "%PDF-1.4 damaged").toFile(), new DirectUploadInputWay(buyer.getIdString(), buyer.getName()), "d.pdf", true).getIdString();
        assertEquals(List.of(id), values("/ws/document/error", "id"));
        var docs = Json.newArray().add(Json.newObject().put("id", id));
        // POST returns the raw content of the given error document.
        assertEquals("%PDF-1.4 damaged", contentAsString(call("POST", "/ws/document/error", token, Json.newObject().set("document", docs.get(0)))));
        call("PUT", "/ws/document/error", token, Json.newObject().set("documents", docs));
        // Resubmitting finishes later, and the counter reaching 1 marks it done.
        await(() -> done() == 1);
        // The first DELETE answers true; repeating it answers false, and the error list is then
        // empty.
        assertEquals("true", contentAsString(call("DELETE", "/ws/document/error", token, Json.newObject().set("docs", docs))));
        assertEquals("false []", contentAsString(call("DELETE", "/ws/document/error", token, Json.newObject().set("docs", docs))) + " "
                + values("/ws/document/error", "id"));

        // Four pages: a separator, "page 1", "Invoice B", and a separator again.
        var body = Json.newObject().put("idBean", store(DocumentState.WORKFLOW_DONE, "SEPARATOR", "page 1", "Invoice B", "separator").getIdString());
        JsonNode split = json("PUT", "/ws/document/smartSplit/test", body.set("detectorManager",
                Json.toJson(Document.parse("{detectors: [{splitRules: [{regex: '^invoice'}], deleteRules: [{regex: 'separator'}]}]}"))));
        // Pages matching "separator" are dropped, with the upper-case one matching too, and a page
        // starting with "invoice" opens a new document. That leaves page indexes [1] and [2] out
        // of 4.
        assertEquals("4 [[1],[2]]", split.get("totalPage") + " " + split.get("documentsPage"));

        // Three currency transcoding rows for template T1: two at template level and one at buyer
        // level.
        for (String[] v : new String[][] { { "TEMPLATE", "T1", "€", "EUR" }, { "TEMPLATE", "T1", "$", "USD" }, { "BUYER", buyer.getIdString(), "$", "CAD" } }) {
            context().getDatabase().getCollection("transcodValues").insertOne(new Document("contextSource", v[0]).append("idSource", v[1])
                    .append("parentIDTemplate", "T1").append("idExtractor", "currency").append("source", v[2]).append("target", v[3]));
        }
        String uri = "/ws/template/transcod/%sBUYER/" + buyer.getIdString() + "/T1/currency/%d/%d";
        // The plain route lists CAD and EUR, so the buyer's $ row takes the place of the
        // template's $ row. The override route lists only the buyer row, and 1/1 gives the second
        // entry, EUR, alone.
        assertEquals("[CAD, EUR] [CAD] [EUR]", values(String.format(uri, "", 0, 9), "target") + " " + values(String.format(uri, "override/", 0, 9), "target")
                + " " + values(String.format(uri, "", 1, 1), "target"));
        // The four limit positions are the four names used in extract.
        assertEquals("5 4", json("GET", "/ws/template/index/type/list", null).size() + " "
                + json("GET", "/ws/template/index/limitPosition/list", null).size());
    }
}
