package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.connectors.output.FolderConnector;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryService;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IAccountServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentOutputServiceFactory;
import com.drarotro.easycapture.core.services.output.IManageOutputServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import play.libs.Json;
import play.mvc.Result;
import play.test.Helpers;

public class OutputTest extends DocumentFixture {

    private File folder(OutputTrigger trigger, List<String> buyers) throws Exception {
        File dir = Files.createTempDirectory("out").toFile();
        FolderConnector connector = new FolderConnector();
        connector.setEnabled(true);
        connector.setTrigger(trigger);
        connector.setBuyers(buyers);
        connector.setFolder(dir.getPath());
        instance(OutputConnectorDAOFactory.class).create(context()).save(connector);
        return dir;
    }

    private Result valide(DocumentBean bean, boolean valid) {
        return call("PUT", "/ws/invoice/" + bean.getIdString(), token, Json.parse("{\"validDocument\":" + valid + ",\"data\":{\"idBuyer\":\"" + buyer.getIdString()
                + "\",\"lockedObjects\":[\"total\"],\"flatDocumentIndexes\":{\"indexes\":[{\"id\":\"total\",\"type\":\"AMOUNT\",\"value\":{\"text\":\"1 234,50\"}}]}}}"));
    }

    private JsonNode ids(DocumentBean... beans) {
        return Json.toJson(Map.of("idBeans", Arrays.stream(beans).map(DocumentBean::getIdString).toArray()));
    }

    @Test
    public void savedIndexesAreReadBackAndValidationIsRefusedWithoutLicence() throws Exception {
        DocumentBean bean = store(DocumentState.WORKFLOW_DONE, "one");
        assertEquals(200, valide(bean, false).status());
        JsonNode doc = json(call("GET", "/ws/invoice/" + bean.getIdString(), token, null));
        assertEquals("1234.50", doc.at("/flatDocumentIndexes/indexes/0/formattedValue").asText());
        assertEquals("total", doc.at("/lockedObjects/0").asText());
        assertTrue(dao.getById(bean.getId()).isSaved());
        Result r = valide(bean, true);
        assertEquals(403, r.status());
        assertEquals("Document limit reached", Helpers.contentAsString(r));
        assertEquals("WORKFLOW_DONE", json(call("PUT", "/ws/document/list", token, ids(bean))).at("/0/key").asText());
    }

    @Test
    public void folderExportWritesInterpretedAndValidatedDocuments() throws Exception {
        File dir = folder(OutputTrigger.MANUAL, List.of(buyer.getIdString()));
        String list = "/ws/invoice/export/list?limit=9&page=1&connectorID=" + instance(OutputConnectorDAOFactory.class).create(context()).getAll().first().getIdString();
        DocumentBean done = store(DocumentState.DOCUMENT_FINAL, "one");
        DocumentBean interpreted = store(DocumentState.WORKFLOW_DONE, "two");
        DocumentBean failed = store(DocumentState.ERROR, "three");
        assertEquals(2, json(call("GET", list, token, null)).get("total").asInt());
        assertEquals(200, call("PUT", "/ws/document/export/folder", token, ids(done, interpreted, failed)).status());
        assertEquals(4, dir.list().length);
        assertEquals(DocumentState.WORKFLOW_DONE, dao.getById(interpreted.getId()).getState());
        assertEquals(failed.getIdString(), json(call("PUT", "/ws/document/unexport/list", token, ids(done, interpreted, failed))).at("/0/id").asText());
        assertEquals(0, json(call("GET", list, token, null)).get("total").asInt());
    }

    @Test
    public void sendMovesToSuccessOrFailStateWithMatchingConnectors() throws Exception {
        File dir = folder(OutputTrigger.AFTER_VIDEOCODAGE, List.of(buyer.getIdString()));
        folder(OutputTrigger.AFTER_VIDEOCODAGE, List.of("x"));
        File later = folder(OutputTrigger.AFTER_ACCOUNTS_ENTRY, null);
        DocumentBean bean = send(OutputTrigger.AFTER_VIDEOCODAGE);
        assertEquals(DocumentState.DOCUMENT_FINAL, bean.getState());
        assertEquals(1, bean.getDocumentOutputs().getOutputs().size());
        assertEquals(2, dir.list().length);
        later.delete();
        later.createNewFile();
        bean = send(OutputTrigger.AFTER_ACCOUNTS_ENTRY);
        assertEquals(DocumentState.WORKFLOW_DONE, bean.getState());
        assertFalse(bean.getDocumentOutputs().isSentSuccess());
    }

    private DocumentBean send(OutputTrigger trigger) throws Exception {
        DocumentBean bean = store(DocumentState.WORKFLOW_DONE, "one");
        instance(IDocumentOutputServiceFactory.class).create(context()).initOutput(context(), bean, DocumentState.DOCUMENT_FINAL, DocumentState.WORKFLOW_DONE, trigger, null);
        instance(IManageOutputServiceFactory.class).create(context()).sendOutput(bean, new OBUser(), false, true);
        return dao.getById(bean.getId());
    }

    private AccountEntry entry(String documentId, double credit) {
        AccountEntry entry = Json.fromJson(Json.parse("{\"lines\":[{\"account\":\"601\",\"amount\":120.1,\"meaning\":\"DEBIT\"},{\"account\":\"401\",\"amount\":"
                + credit + ",\"meaning\":\"CREDIT\"},{\"account\":\"\",\"amount\":3,\"meaning\":\"DEBIT\"}]}"), AccountEntry.class);
        entry.setDocumentBeanId(documentId);
        return entry;
    }

    @Test
    public void accountEntriesAreCheckedForBalance() {
        AccountEntry balanced = entry("a", 120.10);
        IAccountEntryService service = instance(IAccountEntryServiceFactory.class).create(context());
        assertFalse(balanced.complete());
        assertEquals(1, service.filterValidAccountEntry(List.of(balanced, new AccountEntry()), buyer).size());
        assertTrue(balanced.complete());
        service.saveAccountsEntries(new OBUser(), balanced);
        assertFalse(balanced.hasChecksumModification());
        balanced.getLines().get(0).setAccount("602");
        assertTrue(balanced.hasChecksumModification());
        assertEquals("602", instance(IAccountServiceFactory.class).create(context()).changeTemplateAccountEntries(null, List.of(new OBPairValue<>(balanced,
                new AccountEntry(balanced))), buyer.getIdString(), null, null).getTemplateAEPartsByID(balanced.getTemplateAEPartID()).getAccount());
        AccountEntry unbalanced = entry("b", 99.99);
        unbalanced.cleanEntries();
        instance(AccountEntryDAOFactory.class).create(context()).save(unbalanced);
        assertEquals("{\"a\":true,\"b\":false,\"c\":false}", json(call("PUT", "/ws/document/accountingExport/list", token,
                Json.parse("{\"idBeans\":[\"a\",\"b\",\"c\"]}"))).toString());
    }

    @Test
    public void analyticalBreakdownIsAddedReadAndRemoved() {
        String uri = "/ws/analyticalBreakdown/" + buyer.getIdString();
        String plan = "{\"planCode\":\"P1\",\"planName\":\"Sites\",\"ventilateGrid\":{\"rates\":[{\"section\":\"S1\",\"percent\":100}]}}";
        assertEquals(200, call("POST", uri, token, Json.parse(plan)).status());
        assertEquals(200, call("POST", uri, token, Json.parse(plan.replace("Sites", "Places"))).status());
        JsonNode read = json(call("GET", uri, token, null));
        assertEquals("Places", read.at("/plans/0/planName").asText());
        assertEquals("S1", read.at("/plans/0/ventilateGrid/rates/0/section").asText());
        assertEquals(500, call("POST", "/ws/analyticalBreakdown/000000000000000000000000", token, Json.parse(plan)).status());
        assertEquals("1", Helpers.contentAsString(call("DELETE", uri, token, null)));
        assertEquals("", Helpers.contentAsString(call("GET", uri, token, null)));
    }
}
