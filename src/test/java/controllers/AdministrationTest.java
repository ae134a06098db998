package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.services.db.DbExportResult;
import com.drarotro.easycapture.core.services.db.IDBServiceFactory;
import com.drarotro.easycapture.core.services.db.IDbService;
import com.drarotro.easycapture.core.services.license.ILicenceService;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogService;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import play.inject.guice.GuiceApplicationBuilder;
import play.libs.Json;
import play.mvc.Result;
import play.test.Helpers;

public class AdministrationTest extends OBTestBase {

    private static Process licenceServer;
    private static String licenceUrl;

    @BeforeClass
    public static void startLicenceServer() throws Exception {
        licenceServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/licence/LicenceServer.java", "0").start();
        String first = new BufferedReader(new InputStreamReader(licenceServer.getInputStream())).readLine();
        licenceUrl = first.substring(first.indexOf("http://"));
    }

    @AfterClass
    public static void stopLicenceServer() {
        licenceServer.destroy();
    }

    @Override
    protected GuiceApplicationBuilder configure(GuiceApplicationBuilder builder) {
        return builder.configure("licence.server.url", licenceUrl);
    }

    private JsonNode json(Result result) {
        assertEquals(contentAsString(result), 200, result.status());
        return Json.parse(contentAsString(result));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private ILogService logs() {
        return instance(ILogServiceFactory.class).create(context());
    }

    private void addLogs(Log... logs) throws InterruptedException {
        long before = logs().getNbLogs("", "", "", "", "", "");
        for (Log log : logs) {
            logs().sendAddLog(log);
        }
        waitFor(() -> logs().getNbLogs("", "", "", "", "", "") == before + logs.length);
    }

    private Result basicAuth(String method, String uri, JsonNode body) {
        return Helpers.route(app, request(method, uri, null).bodyJson(body)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void licencesAreRefusedByTheServer() throws Exception {
        String token = login();
        assertEquals("", contentAsString(call("GET", "/ws/licence", token, null)));
        assertEquals(401, call("POST", "/ws/licence", token, Json.newObject().put("activationKey", "ABCD-1234")).status());
        assertEquals(406, basicAuth("POST", "/ws/licence", Json.newObject().put("activationKey", "ABCD-1234")).status());
        assertEquals("", contentAsString(call("GET", "/ws/licence", token, null)));
        assertEquals(400, basicAuth("POST", "/ws/licence", Json.newObject()).status());
        assertEquals(contentAsString(call("GET", "/ws/licence/machineID", token, null)), contentAsString(call("GET", "/ws/licence/machineID", token, null)));

        // a stored licence that is not valid counts nothing, and its counter restarts on its anniversary
        LicenceInfo licence = new LicenceInfo();
        licence.setMaxDocuments(10);
        licence.setCountDocuments(7);
        licence.setExpirationDate(new Date(System.currentTimeMillis() + 86_400_000L));
        licence.setBirthDate(Date.from(LocalDate.now().minusYears(1).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        MongoCollection<LicenceInfo> licences = context().getDatabase().getCollection("licences", LicenceInfo.class);
        licences.insertOne(licence);
        ILicenceService service = instance(ILicenceServiceFactory.class).create(context());
        assertFalse(service.countBeanInLicence(new DocumentBean()));
        service.resetLicenceOnBirthDate();
        assertEquals(0, licences.find().first().getCountDocuments());
        assertEquals(1, json(call("GET", "/ws/licence", token, null)).get("licences").size());
    }

    @Test
    public void applicationInformationConfigurationAndServer() {
        String token = login();
        assertEquals(3, json(call("GET", "/ws/general/appInformation", token, null)).get("reinterpretationParts").size());
        assertEquals(400, call("PUT", "/ws/general/appInformation", token, Json.newObject()).status());
        assertEquals(200, call("PUT", "/ws/general/appInformation", token,
                Json.parse("{\"appInformation\":{\"reinterpretationParts\":[\"ACCOUNTING\"]}}")).status());
        assertEquals("[\"ACCOUNTING\"]", json(call("GET", "/ws/general/appInformation", token, null)).get("reinterpretationParts").toString());

        assertEquals(365, json(call("GET", "/ws/configuration", token, null)).get("logRetentionInDays").asInt());
        assertEquals(400, call("PUT", "/ws/configuration", token, Json.newObject()).status());
        assertEquals(200, call("PUT", "/ws/configuration", token,
                Json.parse("{\"configuration\":{\"logRetentionInDays\":10,\"applicationMode\":\"ACCOUNTING\"}}")).status());
        assertEquals("ACCOUNTING", json(call("GET", "/ws/general/applicationMode", token, null)).asText());
        context().getDatabase().getCollection("hostConfiguration").updateOne(new Document(), Updates.set("logRetentionInDays", 20));
        assertEquals(10, json(call("GET", "/ws/configuration", token, null)).get("logRetentionInDays").asInt());
        assertEquals(200, basicAuth("PUT", "/ws/capture/hostContext/reset", Json.newObject()).status());
        assertEquals(20, json(call("GET", "/ws/configuration", token, null)).get("logRetentionInDays").asInt());
        assertTrue(contentAsString(call("GET", "/ws/capture/maintenanceLogs", token, null)).contains(context().getName() + " "));

        JsonNode info = json(call("GET", "/ws/capture/serverInformation", token, null));
        assertTrue(info.get("memory").get("max").asLong() > 0 && info.get("uptime").asLong() > 0 && info.has("version"));
        assertEquals(context().getName(), info.get("contexts").get(0).asText());
        assertTrue(ObjectId.isValid(contentAsString(call("GET", "/ws/capture/objectID", token, null))));
    }

    @Test
    public void logsFilteredPagedAndChained() throws Exception {
        String token = login();
        addLogs(new Log("validated", Log.ACTION.VALIDATE, Log.TOPIC.DOCUMENTS, "doc1", "admin"),
                new Log("saved", Log.ACTION.UPDATE, Log.TOPIC.DOCUMENTS, "doc2", "admin"),
                new Log("input", Log.ACTION.UPDATE, Log.TOPIC.APPLICATION, "", "bob"));
        String today = LocalDate.now().toString();
        JsonNode all = json(call("GET", "/ws/logs/list///////10/0", token, null));
        assertEquals(3, all.get("count").asInt());
        assertEquals("input", all.get("items").get(0).get("message").asText());
        assertEquals("saved", json(call("GET", "/ws/logs/list///////1/1", token, null)).get("items").get(0).get("message").asText());
        assertEquals(2, json(call("GET", "/ws/logs/list//documents/////10/0", token, null)).get("count").asInt());
        assertEquals(1, json(call("GET", "/ws/logs/list//DOCUMENTS/UPDATE/admin///10/0", token, null)).get("count").asInt());
        assertEquals(3, json(call("GET", "/ws/logs/list/////" + today + "/" + today + "/10/0", token, null)).get("count").asInt());
        assertEquals(0, json(call("GET", "/ws/logs/list/////" + LocalDate.now().plusDays(1) + "//10/0", token, null)).get("count").asInt());
        assertEquals(0, json(call("GET", "/ws/logs/list//////" + LocalDate.now().minusDays(1) + "/10/0", token, null)).get("count").asInt());
        assertEquals(400, call("GET", "/ws/logs/list/////not-a-date//10/0", token, null).status());
        assertEquals(400, call("GET", "/ws/logs/list//NOPE/////10/0", token, null).status());

        String first = all.get("items").get(2).get("id").asText();
        String second = all.get("items").get(1).get("id").asText();
        assertTrue(json(call("GET", "/ws/logs/list/integrity", token, null)).asBoolean());
        assertTrue(json(call("GET", "/ws/logs/integrity/" + first, token, null)).asBoolean());
        MongoCollection<Document> stored = context().getDatabase().getCollection("logs");
        stored.updateOne(Filters.eq("_id", new ObjectId(first)), Updates.set("message", "changed"));
        assertFalse(json(call("GET", "/ws/logs/list/integrity", token, null)).asBoolean());
        assertFalse(json(call("GET", "/ws/logs/integrity/" + first, token, null)).asBoolean());
        assertTrue(json(call("GET", "/ws/logs/integrity/" + second, token, null)).asBoolean());
        stored.updateOne(Filters.eq("_id", new ObjectId(first)), Updates.set("message", "validated"));
        assertTrue(logs().checkTreeLogIntegrity());
        stored.deleteOne(Filters.eq("_id", new ObjectId(second)));
        assertFalse(logs().checkTreeLogIntegrity());
        assertEquals(400, call("GET", "/ws/logs/integrity/" + new ObjectId(), token, null).status());

        Log old = new Log("old", Log.ACTION.DELETE, Log.TOPIC.DOCUMENTS, "doc3", "admin");
        old.setDate(new Date(System.currentTimeMillis() - 400L * 86_400_000L));
        addLogs(old);
        logs().sendPurgeLogService();
        assertEquals(0, logs().getNbLogs("doc3", "", "", "", "", ""));
        assertEquals(2, logs().getNbLogs("", "", "", "", "", ""));
    }

    @Test
    public void exportWritesAndArchives() throws Exception {
        String token = login();
        addLogs(new Log("validated", Log.ACTION.VALIDATE, Log.TOPIC.DOCUMENTS, "doc1", "admin"));
        ObjectId buyer = new ObjectId();
        MongoCollection<Document> documents = context().getDatabase().getCollection("documents");
        ObjectId source = context().getBucket("sources").uploadFromStream("a.pdf", new ByteArrayInputStream(new byte[] { 1, 2 }));
        documents.insertOne(new Document("creation", new Date(0)).append("buyer", new Document("_id", buyer)));
        documents.insertOne(new Document("creation", new Date(0)).append("buyer", new Document("_id", new ObjectId())));
        documents.insertOne(new Document("creation", new Date()).append("buyer", new Document("_id", buyer)).append("fileId", source.toHexString()));
        Path folder = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "export");

        assertEquals(200, call("POST", "/ws/capture/exportDB", token, Json.newObject().put("exportFolder", folder.toString())
                .put("archiveLogs", true).put("archiveDocs", true).put("archiveBundles", true).put("buyer", buyer.toHexString())
                .put("docsDateTo", "2000-01-01").put("bundlesDateTo", LocalDate.now().plusDays(1).toString())).status());
        waitFor(() -> "DONE".equals(json(call("GET", "/ws/capture/exportDB/status", token, null)).path("state").asText()));
        JsonNode status = json(call("GET", "/ws/capture/exportDB/status", token, null));
        Path written = Path.of(status.get("exportPath").asText());
        assertTrue(Files.readString(written.resolve("logs.json")).contains("validated"));
        assertEquals(3, Files.readAllLines(written.resolve("documents.json")).size());
        assertEquals(2, documents.countDocuments());
        assertEquals(0, documents.countDocuments(Filters.and(Filters.eq("creation", new Date(0)), Filters.eq("buyer._id", buyer))));
        assertEquals(0, logs().getNbLogs("doc1", "", "", "", "", ""));
        assertNull(context().getBucket("sources").find().first());

        IDbService db = instance(IDBServiceFactory.class).create(context());
        db.sendExportDB(new DbExportResult(folder.toString(), false, false, false, null, null, ""), null);
        try {
            db.sendExportDB(new DbExportResult(folder.toString(), false, false, false, null, null, ""), null);
            throw new AssertionError("a second export must be refused while one runs");
        } catch (OBAlreadyProcessingException expected) {
            waitFor(() -> !db.getDbExportResult().isRunning());
        }
    }
}
