package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.connectors.output.FolderConnector;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentOutputServiceFactory;
import com.drarotro.easycapture.core.services.output.IManageOutputServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import play.libs.Json;
import play.mvc.Result;
import play.test.Helpers;

public class OutputTest extends DocumentFixture {

    private File folder(OutputTrigger trigger, String... buyers) throws Exception {
        File dir = Files.createTempDirectory("out").toFile();
        instance(OutputConnectorDAOFactory.class).create(context()).save(Json.fromJson(Json.newObject().put("enabled", true).put("trigger", trigger.name())
                .put("folder", dir.getPath()).set("buyers", Json.toJson(buyers)), FolderConnector.class));
        return dir;
    }

    private Result valide(DocumentBean bean, boolean valid) {
        return call("PUT", "/ws/invoice/" + bean.getIdString(), token, Json.parse("{\"validDocument\":" + valid + ",\"data\":{\"idBuyer\":\"" + buyer.getIdString()
                + "\",\"flatDocumentIndexes\":{\"indexes\":[{\"id\":\"total\",\"type\":\"AMOUNT\",\"value\":{\"text\":\"1 234,50\"}}]}}}"));
    }

    private Result edit(String action, String body) {
        return call("PUT", "/ws/document/" + action, token, Json.parse(body));
    }

    private JsonNode put(String action, String... ids) {
        return json(edit(action, Json.newObject().set("idBeans", Json.toJson(ids)).toString()));
    }

    @Test
    public void savedIndexesAndValidationRefusedWithoutLicence() throws Exception {
        DocumentBean bean = store(DocumentState.WORKFLOW_DONE, "one");
        valide(bean, false);
        assertEquals("1234.50", json(call("GET", "/ws/invoice/" + bean.getIdString(), token, null)).at("/flatDocumentIndexes/indexes/0/formattedValue").asText());
        Result r = valide(bean, true);
        assertEquals(403, r.status());
        assertEquals("Document limit reached", Helpers.contentAsString(r));
        assertEquals("WORKFLOW_DONE", put("list", bean.getIdString()).at("/0/key").asText());
    }

    @Test
    public void folderExportOfExportableDocuments() throws Exception {
        File dir = folder(OutputTrigger.MANUAL, buyer.getIdString());
        String list = "/ws/invoice/export/list?limit=9&page=1&connectorID=" + instance(OutputConnectorDAOFactory.class).create(context()).getAll().first().getIdString();
        String[] ids = { store(DocumentState.DOCUMENT_FINAL, "one").getIdString(), store(DocumentState.WORKFLOW_DONE, "two").getIdString(),
                store(DocumentState.ERROR, "three").getIdString() };
        assertEquals(1, json(call("GET", list, token, null)).get("total").asInt());
        put("export/folder", ids);
        assertEquals(2, dir.list().length); // the interpreted, unvalidated document is not exported
        assertEquals(DocumentState.WORKFLOW_DONE, dao.getById(ids[1]).getState());
        JsonNode notSent = put("unexport/list", ids);
        assertEquals(ids[1] + ids[2], notSent.at("/0/id").asText() + notSent.at("/1/id").asText());
        assertEquals(0, json(call("GET", list, token, null)).get("total").asInt());
    }

    private DocumentState send(OutputTrigger trigger) throws Exception {
        DocumentBean bean = store(DocumentState.WORKFLOW_DONE, "one");
        instance(IDocumentOutputServiceFactory.class).create(context()).initOutput(context(), bean, DocumentState.DOCUMENT_FINAL, DocumentState.WORKFLOW_DONE, trigger, null);
        instance(IManageOutputServiceFactory.class).create(context()).sendOutput(bean, new OBUser(), false, true);
        return dao.getById(bean.getId()).getState();
    }

    @Test
    public void sendToMatchingConnectorsThenSuccessOrFailState() throws Exception {
        File dir = folder(OutputTrigger.AFTER_VIDEOCODAGE, buyer.getIdString());
        File other = folder(OutputTrigger.AFTER_VIDEOCODAGE, "x"), later = folder(OutputTrigger.AFTER_ACCOUNTS_ENTRY);
        assertEquals(DocumentState.DOCUMENT_FINAL, send(OutputTrigger.AFTER_VIDEOCODAGE));
        assertEquals(2, dir.list().length);
        assertEquals(0, other.list().length + later.list().length);
        later.delete();
        later.createNewFile();
        assertEquals(DocumentState.WORKFLOW_DONE, send(OutputTrigger.AFTER_ACCOUNTS_ENTRY));
    }

    private static AccountEntry entry(String documentId, double credit) {
        return Json.fromJson(Json.parse("{\"documentBeanId\":\"" + documentId + "\",\"lines\":[{\"account\":\"601\",\"amount\":120.1,\"meaning\":\"DEBIT\"},"
                + "{\"account\":\"401\",\"amount\":" + credit + ",\"meaning\":\"CREDIT\"}]}"), AccountEntry.class);
    }

    @Test
    public void accountingExportChecksEntryBalance() {
        var service = instance(IAccountEntryServiceFactory.class).create(context());
        service.filterValidAccountEntry(List.of(entry("a", 120.10), entry("b", 99.99), new AccountEntry()), buyer)
                .forEach(e -> service.saveAccountsEntries(new OBUser(), e));
        assertEquals("{\"a\":true,\"b\":false,\"c\":false}", put("accountingExport/list", "a", "b", "c").toString());
    }

    @Test
    public void analyticalBreakdownAddedReadRemoved() {
        String uri = "/ws/analyticalBreakdown/" + buyer.getIdString(), plan = "{\"planCode\":\"P1\",\"planName\":\"Sites\"}";
        call("POST", uri, token, Json.parse(plan));
        call("POST", uri, token, Json.parse(plan.replace("Sites", "Places")));
        assertEquals("Places", json(call("GET", uri, token, null)).at("/plans/0/planName").asText());
        call("POST", uri, token, Json.parse(plan.replace("\"Sites\"", "null")));
        assertNull(json(call("GET", uri, token, null)).at("/plans/0/planName").textValue());
        assertEquals(500, call("POST", "/ws/analyticalBreakdown/000000000000000000000000", token, Json.parse(plan)).status());
        assertEquals("1", Helpers.contentAsString(call("DELETE", uri, token, null)));
        assertEquals("", Helpers.contentAsString(call("GET", uri, token, null)));
    }

    private String text(JsonNode id, int page) {
        return Helpers.contentAsString(call("GET", "/ws/document/text/" + id.asText() + "/" + page + "/0,0,600,900", token, null));
    }

    @Test
    public void splitAndMergePages() throws Exception {
        String split = "{\"idBean\":\"%s\",\"pageCouple\":%s,\"reinterpretMergedDocument\":false}";
        String original = store(DocumentState.WORKFLOW_DONE, "one", "two", "three").getIdString();
        JsonNode ids = json(edit("split", String.format(split, original, "[[\"1\"],[\"2\",\"3\"]]")));
        assertEquals("one", text(ids.get(0), 0));
        assertEquals("three", text(ids.get(1), 1));
        assertEquals(DocumentState.DELETE_MANUAL, dao.getById(original).getState());
        assertEquals("one", text(Json.toJson(Helpers.contentAsString(edit("merge", "{\"idBeans\":[" + ids.get(1) + "," + ids.get(0)
                + "],\"reinterpretMergedDocument\":false}"))), 2));
        String one = store(DocumentState.WORKFLOW_DONE, "one").getIdString();
        assertThrows(RuntimeException.class, () -> edit("split", String.format(split, one, "[[\"2\"]]")));
        assertEquals(DocumentState.WORKFLOW_DONE, dao.getById(one).getState());
    }

    private int heightMinusWidth(String uri) {
        var png = Helpers.contentAsBytes(call("GET", uri, token, null)).asByteBuffer();
        return png.getInt(20) - png.getInt(16); // PNG IHDR
    }

    @Test
    public void rotatedPageImageIsTurned() throws Exception {
        String id = store(DocumentState.WORKFLOW_DONE, "one").getIdString(), uri = "/ws/document/image/png/" + id + "/0";
        assertTrue(heightMinusWidth(uri) > 0);
        String rotate = "{\"idDocument\":\"%s\",\"rotations\":{\"0\":90}}";
        edit("page/rotate", String.format(rotate, id));
        assertTrue(heightMinusWidth(uri) < 0);
        assertEquals(500, edit("page/rotate", String.format(rotate, "0123456789abcdef01234567")).status());
    }
}
