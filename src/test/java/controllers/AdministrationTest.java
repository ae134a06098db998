package controllers;

import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Updates.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.services.db.DbExportResult;
import com.drarotro.easycapture.core.services.db.IDBServiceFactory;
import com.drarotro.easycapture.core.services.db.IDbService;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogService;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.client.MongoCollection;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import licence.LicenceServer;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

import play.inject.guice.GuiceApplicationBuilder;
import play.libs.Json;
import play.mvc.Result;
import play.test.Helpers;

public class AdministrationTest extends OBTestBase {

    private static int licencePort;
    private String token;

    @BeforeClass
    public static void startLicenceServer() throws Exception {
        licencePort = LicenceServer.start(0);
    }

    @Override
    protected GuiceApplicationBuilder configure(GuiceApplicationBuilder builder) {
        return builder.configure("licence.server.url", "http://127.0.0.1:" + licencePort);
    }

    private Result get(String uri) {
        return call("GET", uri, token, null);
    }

    private JsonNode json(String uri) {
        Result result = get(uri);
        assertEquals(contentAsString(result), 200, result.status());
        return Json.parse(contentAsString(result));
    }

    /** As admin:admin. */
    private int basicAuth(String method, String uri, JsonNode body) {
        return Helpers.route(app, request(method, uri, null).bodyJson(body).header("Authorization", "Basic YWRtaW46YWRtaW4=")).status();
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

    private long count(String targetID) {
        return logs().getNbLogs(targetID, "", "", "", "", "");
    }

    private void addLog(String message, Log.TOPIC topic, long daysAgo) throws InterruptedException {
        long before = count("");
        Log log = new Log(message, Log.ACTION.UPDATE, topic, message, "admin");
        log.setDate(new Date(System.currentTimeMillis() - daysAgo * 86_400_000L));
        logs().sendAddLog(log);
        waitFor(() -> count("") == before + 1);
    }

    @Test
    public void licencesAreRefusedByTheServer() throws Exception {
        token = login();
        assertEquals(406, basicAuth("POST", "/ws/licence", Json.newObject().put("activationKey", "ABCD")));
        assertEquals("", contentAsString(get("/ws/licence")));
        assertEquals(contentAsString(get("/ws/licence/machineID")), contentAsString(get("/ws/licence/machineID")));

        // an invalid licence counts nothing; its counter restarts on its anniversary
        MongoCollection<Document> licences = context().getDatabase().getCollection("licences");
        licences.insertOne(new Document("maxDocuments", 10L).append("countDocuments", 7L).append("expirationDate", new Date(Long.MAX_VALUE))
                .append("birthDate", Date.from(ZonedDateTime.now().minusYears(1).toInstant())));
        assertFalse(instance(ILicenceServiceFactory.class).create(context()).countBeanInLicence(new DocumentBean()));
        instance(ILicenceServiceFactory.class).create(context()).resetLicenceOnBirthDate();
        assertEquals(0L, licences.find().first().get("countDocuments"));
        assertEquals(1, json("/ws/licence").get("licences").size());
    }

    @Test
    public void applicationInformationConfigurationAndServer() {
        token = login();
        assertEquals(3, json("/ws/general/appInformation").get("reinterpretationParts").size());
        call("PUT", "/ws/general/appInformation", token, Json.parse("{\"appInformation\":{\"reinterpretationParts\":[\"ACCOUNTING\"]}}"));
        assertEquals("[\"ACCOUNTING\"]", json("/ws/general/appInformation").get("reinterpretationParts").toString());

        assertEquals(400, call("PUT", "/ws/configuration", token, Json.newObject()).status());
        call("PUT", "/ws/configuration", token, Json.parse("{\"configuration\":{\"logRetentionInDays\":10,\"applicationMode\":\"ACCOUNTING\"}}"));
        assertEquals("ACCOUNTING", json("/ws/general/applicationMode").asText());
        context().getDatabase().getCollection("hostConfiguration").updateOne(new Document(), set("logRetentionInDays", 20));
        assertEquals(10, json("/ws/configuration").get("logRetentionInDays").asInt());
        assertEquals(200, basicAuth("PUT", "/ws/capture/hostContext/reset", Json.newObject()));
        assertEquals(20, json("/ws/configuration").get("logRetentionInDays").asInt());
        assertTrue(contentAsString(get("/ws/capture/maintenanceLogs")).contains(context().getName() + " "));

        JsonNode info = json("/ws/capture/serverInformation");
        assertTrue(info.at("/memory/max").asLong() > 0 && info.has("uptime") && info.has("version"));
        assertEquals(context().getName(), info.at("/contexts/0").asText());
        assertTrue(ObjectId.isValid(contentAsString(get("/ws/capture/objectID"))));
    }

    @Test
    public void logsFilteredPagedAndChained() throws Exception {
        token = login();
        addLog("old", Log.TOPIC.DOCUMENTS, 400);
        addLog("saved", Log.TOPIC.DOCUMENTS, 0);
        addLog("input", Log.TOPIC.APPLICATION, 0);
        LocalDate today = LocalDate.now();
        JsonNode all = json("/ws/logs/list///////10/0");
        assertEquals(3, all.get("count").asInt());
        assertEquals("saved", json("/ws/logs/list///////1/1").at("/items/0/message").asText());
        assertEquals(2, json("/ws/logs/list//documents/update/admin///10/0").get("count").asInt());
        assertEquals(2, json("/ws/logs/list/////" + today + "/" + today + "/10/0").get("count").asInt());
        assertEquals(0, json("/ws/logs/list/////" + today.plusDays(1) + "//10/0").get("count").asInt());
        assertEquals(400, get("/ws/logs/list/////not-a-date//10/0").status());

        String input = all.at("/items/0/id").asText();
        ObjectId saved = new ObjectId(all.at("/items/1/id").asText());
        assertTrue(json("/ws/logs/list/integrity").asBoolean());
        MongoCollection<Document> stored = context().getDatabase().getCollection("logs");
        stored.updateOne(eq("_id", saved), set("message", "changed"));
        assertFalse(json("/ws/logs/list/integrity").asBoolean());
        assertFalse(json("/ws/logs/integrity/" + saved).asBoolean());
        assertTrue(json("/ws/logs/integrity/" + input).asBoolean());
        stored.deleteOne(eq("_id", saved));
        assertFalse(logs().checkTreeLogIntegrity());
        assertEquals(400, get("/ws/logs/integrity/" + new ObjectId()).status());

        logs().sendPurgeLogService();
        assertEquals(1, count(""));
    }

    @Test
    public void exportWritesAndArchives() throws Exception {
        token = login();
        addLog("validated", Log.TOPIC.DOCUMENTS, 0);
        ObjectId buyer = new ObjectId();
        MongoCollection<Document> documents = context().getDatabase().getCollection("documents");
        ObjectId source = context().getBucket("sources").uploadFromStream("a.pdf", new ByteArrayInputStream(new byte[] { 1, 2 }));
        documents.insertMany(List.of(new Document("creation", new Date(0)).append("buyer", new Document("_id", buyer)),
                new Document("creation", new Date(0)).append("buyer", new Document("_id", new ObjectId())),
                new Document("creation", new Date()).append("buyer", new Document("_id", buyer)).append("fileId", source.toHexString())));
        String folder = Files.createTempDirectory("export").toString();

        assertEquals(200, call("POST", "/ws/capture/exportDB", token, Json.newObject().put("exportFolder", folder)
                .put("archiveLogs", true).put("archiveDocs", true).put("archiveBundles", true).put("buyer", buyer.toHexString())
                .put("docsDateTo", "2000-01-01").put("bundlesDateTo", LocalDate.now().plusDays(1).toString())).status());
        waitFor(() -> "DONE".equals(json("/ws/capture/exportDB/status").path("state").asText()));
        assertEquals(3, Files.readAllLines(Path.of(json("/ws/capture/exportDB/status").get("exportPath").asText(), "documents.json")).size());
        assertEquals(1, documents.countDocuments(eq("buyer._id", buyer)));
        assertEquals(2, documents.countDocuments());
        assertEquals(0, count("validated"));
        assertNull(context().getBucket("sources").find().first());

        IDbService db = instance(IDBServiceFactory.class).create(context());
        DbExportResult export = new DbExportResult(folder, false, false, false, null, null, "");
        db.sendExportDB(export, null);
        assertThrows(OBAlreadyProcessingException.class, () -> db.sendExportDB(export, null));
        waitFor(() -> !export.isRunning());
    }
}
