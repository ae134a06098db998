package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.Meaning;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.connectors.output.FolderConnector;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IAccountServiceFactory;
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

/** Saving and validating a document, its outputs, its account entries and the buyers' analytical breakdowns. */
public class OutputTest extends DocumentFixture {

    private static final String INDEXES = "{\"indexes\":[{\"id\":\"total\",\"name\":\"Total\",\"type\":\"AMOUNT\",\"value\":{\"text\":\"1 234,50\"}}]}";

    private Result valide(DocumentBean bean, boolean valid) {
        return call("PUT", "/ws/invoice/" + bean.getIdString(), token, Json.parse("{\"validDocument\":" + valid + ",\"data\":{\"idBuyer\":\""
                + buyer.getIdString() + "\",\"lockedObjects\":[\"total\"],\"flatDocumentIndexes\":" + INDEXES + "}}"));
    }

    private FolderConnector folder(String name, OutputTrigger trigger, String path, List<String> buyers) {
        return (FolderConnector) instance(OutputConnectorDAOFactory.class).create(context())
                .save(new FolderConnector(name, true, 0, buyers, null, trigger, null, path));
    }

    @Test
    public void savedIndexesAreReadBack() throws Exception {
        DocumentBean bean = store(DocumentState.WORKFLOW_DONE, "one");
        assertEquals(200, valide(bean, false).status());
        JsonNode doc = json(call("GET", "/ws/invoice/" + bean.getIdString(), token, null));
        assertEquals("1234.50", doc.at("/flatDocumentIndexes/indexes/0/formattedValue").asText());
        assertEquals("total", doc.at("/lockedObjects/0").asText());
        assertTrue(dao.getById(bean.getId()).isSaved());
        assertFalse(doc.get("isSendSuccess").asBoolean());
    }

    @Test
    public void validationIsRefusedWithoutLicence() throws Exception {
        File dir = Files.createTempDirectory("out").toFile();
        folder("all", OutputTrigger.AFTER_VIDEOCODAGE, dir.getPath(), null);
        DocumentBean bean = store(DocumentState.WORKFLOW_DONE, "one");
        Result r = valide(bean, true);
        assertEquals(403, r.status());
        assertEquals("Document limit reached", Helpers.contentAsString(r));
        JsonNode pairs = json(call("PUT", "/ws/document/list", token, Json.parse("{\"idBeans\":[\"" + bean.getIdString() + "\"]}")));
        assertEquals("WORKFLOW_DONE", pairs.at("/0/key").asText());
        assertEquals(DocumentState.WORKFLOW_DONE, dao.getById(bean.getId()).getState());
        assertEquals(0, dir.list().length);
    }

    @Test
    public void folderExportWritesValidatedDocumentsOnly() throws Exception {
        File dir = Files.createTempDirectory("out").toFile();
        String id = folder("export", OutputTrigger.MANUAL, dir.getPath(), List.of(buyer.getIdString())).getIdString();
        DocumentBean done = store(DocumentState.DOCUMENT_FINAL, "one");
        DocumentBean waiting = store(DocumentState.WORKFLOW_DONE, "two");
        JsonNode body = Json.parse("{\"idBeans\":[\"" + done.getIdString() + "\",\"" + waiting.getIdString() + "\"]}");
        assertEquals(1, json(call("GET", "/ws/invoice/export/list?limit=10&page=1&connectorID=" + id, token, null)).get("total").asInt());
        assertEquals(200, call("PUT", "/ws/document/export/folder", token, body).status());
        String base = "doc_" + done.getIdString();
        assertTrue(new File(dir, base + ".pdf").length() > 0);
        assertEquals(done.getIdString(), Json.parse(Files.readString(new File(dir, base + ".json").toPath())).get("id").asText());
        assertEquals(1, json(call("PUT", "/ws/document/unexport/list", token, body)).size());
        assertEquals(0, json(call("GET", "/ws/invoice/export/list?limit=10&page=1&connectorID=" + id, token, null)).get("total").asInt());
    }

    @Test
    public void sendMovesToSuccessOrFailStateWithMatchingConnectors() throws Exception {
        File dir = Files.createTempDirectory("out").toFile();
        File notADir = File.createTempFile("out", ".txt");
        folder("ok", OutputTrigger.AFTER_VIDEOCODAGE, dir.getPath(), List.of(buyer.getIdString()));
        folder("other buyer", OutputTrigger.AFTER_VIDEOCODAGE, notADir.getPath(), List.of("000000000000000000000000"));
        folder("later", OutputTrigger.AFTER_ACCOUNTS_ENTRY, notADir.getPath(), null);
        DocumentBean bean = send(OutputTrigger.AFTER_VIDEOCODAGE);
        assertEquals(1, bean.getDocumentOutputs().getOutputs().size());
        assertEquals(DocumentState.DOCUMENT_FINAL, bean.getState());
        assertTrue(bean.getDocumentOutputs().isSentSuccess());
        assertEquals(2, dir.list().length);

        bean = send(OutputTrigger.AFTER_ACCOUNTS_ENTRY);
        assertEquals("later", bean.getDocumentOutputs().getOutputs().get(0).getConnectorName());
        assertEquals(DocumentState.WORKFLOW_DONE, bean.getState());
        assertTrue(bean.getDocumentOutputs().getOutputs().get(0).getError() != null);

        bean = send(OutputTrigger.MANUAL);
        assertTrue(bean.getDocumentOutputs().getOutputs().isEmpty());
        assertEquals(DocumentState.DOCUMENT_FINAL, bean.getState());
    }

    private DocumentBean send(OutputTrigger trigger) throws Exception {
        DocumentBean bean = store(DocumentState.WORKFLOW_DONE, "one");
        instance(IDocumentOutputServiceFactory.class).create(context()).initOutput(context(), bean, DocumentState.DOCUMENT_FINAL,
                DocumentState.WORKFLOW_DONE, trigger, null);
        instance(IManageOutputServiceFactory.class).create(context()).sendOutput(bean, new OBUser(), false, true);
        return dao.getById(bean.getId());
    }

    private AccountEntry entry(String documentId, double debit, double credit) {
        AccountEntry entry = new AccountEntry();
        entry.setDocumentBeanId(documentId);
        entry.getLines().add(new AccountEntry.Line("601", "goods", debit, Meaning.DEBIT, false, null));
        entry.getLines().add(new AccountEntry.Line("401", "supplier", credit, Meaning.CREDIT, false, null));
        entry.getLines().add(new AccountEntry.Line("", "empty", 3, Meaning.DEBIT, false, null));
        return entry;
    }

    @Test
    public void accountEntriesAreCheckedForBalance() {
        AccountEntry balanced = entry("a", 120.10, 120.10);
        assertFalse(balanced.complete());
        assertEquals(1, instance(IAccountEntryServiceFactory.class).create(context()).filterValidAccountEntry(List.of(balanced, new AccountEntry()), buyer).size());
        assertTrue(balanced.complete());
        instance(IAccountEntryServiceFactory.class).create(context()).saveAccountsEntries(new OBUser(), balanced);
        assertFalse(balanced.hasChecksumModification());
        balanced.getLines().get(0).setAccount("602");
        assertTrue(balanced.hasChecksumModification());
        TemplateAccountEntry template = instance(IAccountServiceFactory.class).create(context()).changeTemplateAccountEntries(null,
                List.of(new OBPairValue<>(balanced, new AccountEntry(balanced))), buyer.getIdString(), null, null);
        assertEquals("602", template.getTemplateAEPartsByID(balanced.getTemplateAEPartID()).getAccount());
        AccountEntry unbalanced = entry("b", 100, 99.99);
        unbalanced.cleanEntries();
        instance(AccountEntryDAOFactory.class).create(context()).save(unbalanced);
        JsonNode check = json(call("PUT", "/ws/document/accountingExport/list", token, Json.parse("{\"idBeans\":[\"a\",\"b\",\"c\"]}")));
        assertEquals("{\"a\":true,\"b\":false,\"c\":false}", check.toString());
    }

    @Test
    public void analyticalBreakdownIsAddedReadAndRemoved() {
        String uri = "/ws/analyticalBreakdown/" + buyer.getIdString();
        String plan = "{\"planCode\":\"P1\",\"planName\":\"Sites\",\"mandatory\":true,\"section\":[{\"code\":\"S1\",\"label\":\"Paris\"}],"
                + "\"ventilateGrid\":{\"code\":\"G1\",\"rates\":[{\"section\":\"S1\",\"percent\":100}]}}";
        assertEquals(200, call("POST", uri, token, Json.parse(plan)).status());
        assertEquals(200, call("POST", uri, token, Json.parse(plan.replace("Sites", "Places"))).status());
        JsonNode read = json(call("GET", uri, token, null));
        assertEquals(1, read.get("plans").size());
        assertEquals("Places", read.at("/plans/0/planName").asText());
        assertEquals("S1", read.at("/plans/0/ventilateGrid/rates/0/section").asText());
        assertEquals(500, call("POST", "/ws/analyticalBreakdown/000000000000000000000000", token, Json.parse(plan)).status());
        assertEquals("1", Helpers.contentAsString(call("DELETE", uri, token, null)));
        assertEquals("", Helpers.contentAsString(call("GET", uri, token, null)));
    }
}
