/*
 * Integration tests of the administration web services. A licence server is started once for the
 * class, and configure points the application's licence.server.url at the port it returned. One
 * test covers licences, application information, cached host configuration and server information.
 * The other covers log listing, filtering, integrity, purge and a database export with archiving,
 * including its refusal of a concurrent run. Each test logs in first and stores the token in a
 * field, which the get and json helpers then send with every call.
 */
package controllers;

import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Updates.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.services.db.DbExportResult;
import com.drarotro.easycapture.core.services.db.IDBServiceFactory;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;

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
import play.test.Helpers;

public class AdministrationTest extends OBTestBase {

    private static int licencePort;
    /**
     * Set by login() at the start of each test, so get and json work only after that.
     */
    private String token;

    @BeforeClass
    public static void startLicenceServer() throws Exception {
        // Port 0 is passed and the port actually used is returned; the static field lets configure
        // read it later.
        licencePort = LicenceServer.start(0);
    }

    @Override
    protected GuiceApplicationBuilder configure(GuiceApplicationBuilder builder) {
        return builder.configure("licence.server.url", "http://127.0.0.1:" + licencePort);
    }

    private String get(String uri) {
        return contentAsString(call("GET", uri, token, null));
    }

    private JsonNode json(String uri) {
        return Json.parse(get(uri));
    }

    // as admin:admin, for the actions refusing a session token
    private int basicAuth(String method, String uri, JsonNode body) {
        return Helpers.route(app, request(method, uri, null).bodyJson(body).header("Authorization", "Basic YWRtaW46YWRtaW4=")).status();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, about ten seconds in all. It then asserts once more,
        // so a condition that is still false fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void licencesConfigurationAndServer() {
        token = login();
        // The key ABCD is expected to be refused with 406; basic credentials are used for this
        // call.
        assertEquals(406, basicAuth("POST", "/ws/licence", Json.newObject().put("activationKey", "ABCD")));
        // With nothing stored yet, the licence endpoint is expected to answer an empty body.
        assertEquals("", get("/ws/licence"));
        // The machine id must be the same on every call.
        assertEquals(get("/ws/licence/machineID"), get("/ws/licence/machineID"));
        // a licence refused on its check counts nothing; its counter restarts on its anniversary
        var licences = context().getDatabase().getCollection("licences");
        // The licence never expires, has used 7 of its 10 documents, and was born exactly one year
        // ago, so its anniversary falls today.
        licences.insertOne(new Document("maxDocuments", 10L).append("countDocuments", 7L).append("expirationDate", new Date(Long.MAX_VALUE))
                .append("valid", true).append("birthDate", Date.from(ZonedDateTime.now().minusYears(1).toInstant())));
        var service = instance(ILicenceServiceFactory.class).create(context());
        service.checkLicences();
        // Counting is refused even though 7 is below 10, which follows from the check just run.
        assertFalse(service.countBeanInLicence(new DocumentBean()));
        service.resetLicenceOnBirthDate();
        // Because today is the anniversary, the reset takes the counter from 7 to 0.
        assertEquals(0L, licences.find().first().get("countDocuments"));
        assertFalse(json("/ws/licence").at("/licences/0/valid").asBoolean());

        call("PUT", "/ws/general/appInformation", token, Json.parse("{\"appInformation\":{\"reinterpretationParts\":[\"ACCOUNTING\"]}}"));
        // The stored reinterpretation parts come back as the same JSON array.
        assertEquals("[\"ACCOUNTING\"]", json("/ws/general/appInformation").get("reinterpretationParts").toString());
        call("PUT", "/ws/configuration", token, Json.parse("{\"configuration\":{\"logRetentionInDays\":10,\"applicationMode\":\"ACCOUNTING\"}}"));
        assertEquals("\"ACCOUNTING\"", get("/ws/general/applicationMode"));
        // The value is changed in the database behind the service, and the next read still gives
        // 10, so configuration reads are cached.
        context().getDatabase().getCollection("hostConfiguration").updateOne(new Document(), set("logRetentionInDays", 20));
        assertEquals(10, json("/ws/configuration").get("logRetentionInDays").asInt());
        // This endpoint refuses session tokens. After the host context is reset, the value written
        // directly to the database, 20, is read.
        basicAuth("PUT", "/ws/capture/hostContext/reset", Json.newObject());
        assertEquals(20, json("/ws/configuration").get("logRetentionInDays").asInt());

        // Maintenance log lines are expected to hold the context name followed by a space.
        assertTrue(get("/ws/capture/maintenanceLogs").contains(context().getName() + " "));
        var info = json("/ws/capture/serverInformation");
        assertTrue(info.has("uptime"));
        assertEquals(context().getName(), info.at("/contexts/0").asText());
        assertTrue(ObjectId.isValid(get("/ws/capture/objectID")));
    }

    @Test
    public void logsChainedFilteredPurgedAndExported() throws Exception {
        token = login();
        var logs = instance(ILogServiceFactory.class).create(context());
        Log old = new Log("old", Log.ACTION.UPDATE, Log.TOPIC.DOCUMENTS, "old", "admin");
        // 400 days times 86,400,000 ms per day dates this log more than a year back, old enough
        // for the purge below to remove it.
        old.setDate(new Date(System.currentTimeMillis() - 400 * 86_400_000L));
        logs.sendAddLog(old);
        logs.sendAddLog(new Log("saved", Log.ACTION.UPDATE, Log.TOPIC.DOCUMENTS, "saved", "admin"));
        // Logs are added asynchronously, so the test waits until both are stored; each empty
        // string leaves one filter unset.
        waitFor(() -> logs.getNbLogs("", "", "", "", "", "") == 2);
        var today = LocalDate.now();
        assertEquals("old", json("/ws/logs/list///////1/1").at("/items/0/message").asText());
        // Filtering by topic, action, user and a date range of today alone matches only the log
        // dated today, so the count is 1.
        assertEquals(1, json("/ws/logs/list//documents/update/admin/" + today + "/" + today + "/10/0").get("count").asInt());
        // A date segment that does not parse is answered with 400.
        assertEquals(400, call("GET", "/ws/logs/list/////not-a-date//10/0", token, null).status());

        assertTrue(json("/ws/logs/list/integrity").asBoolean());
        context().getDatabase().getCollection("logs").updateOne(eq("message", "old"), set("message", "changed"));
        // Altering one stored message directly breaks the integrity check of the whole list.
        assertFalse(json("/ws/logs/list/integrity").asBoolean());
        // Finds the id of the entry through the filter value old, then checks that entry on its
        // own.
        assertFalse(json("/ws/logs/integrity/" + json("/ws/logs/list/old//////1/0").at("/items/0/id").asText()).asBoolean());
        logs.sendPurgeLogService();
        // The purge removes the 400-day-old entry and keeps the one dated today.
        assertEquals(1, logs.getNbLogs("", "", "", "", "", ""));

        // export archiving the logs, the buyer's documents created up to 2000 and its bundles
        var buyer = new ObjectId();
        var documents = context().getDatabase().getCollection("documents");
        var source = context().getBucket("sources").uploadFromStream("a.pdf", new ByteArrayInputStream(new byte[] { 1 }));
        documents.insertMany(List.of(new Document("creation", new Date(0)).append("buyer", new Document("_id", buyer)),
                new Document("creation", new Date(0)).append("buyer", new Document("_id", new ObjectId())),
                new Document("creation", new Date()).append("buyer", new Document("_id", buyer)).append("fileId", source.toHexString())));
        var folder = Files.createTempDirectory("export").toString();
        // With docsDateTo set to 2000-01-01, only the epoch documents of this buyer are archived.
        // bundlesDateTo is tomorrow, so it covers everything created today.
        call("POST", "/ws/capture/exportDB", token, Json.newObject().put("exportFolder", folder).put("archiveLogs", true).put("archiveDocs", true)
                .put("archiveBundles", true).put("buyer", buyer.toHexString()).put("docsDateTo", "2000-01-01")
                .put("bundlesDateTo", today.plusDays(1).toString()));
        // The export runs in the background, so its status is polled until its state is DONE.
        waitFor(() -> "DONE".equals(json("/ws/capture/exportDB/status").path("state").asText()));
        // The export writes all three documents, one per line.
        assertEquals(3, Files.readAllLines(Path.of(json("/ws/capture/exportDB/status").get("exportPath").asText(), "documents.json")).size());
        // Only this buyer's epoch document was archived away: one of its two documents remains,
        // and the total falls from 3 to 2.
        assertEquals(1, documents.countDocuments(eq("buyer._id", buyer)));
        assertEquals(2, documents.countDocuments());
        // Archiving the logs also removed the log kept by the purge.
        assertEquals(0, logs.getNbLogs("saved", "", "", "", "", ""));
        // Archiving bundles up to tomorrow removed the uploaded source file.
        assertFalse(context().getBucket("sources").find().iterator().hasNext());

        var db = instance(IDBServiceFactory.class).create(context());
        // An export with every archive flag off, used only to test concurrent runs.
        var export = new DbExportResult(folder, false, false, false, null, null, "");
        db.sendExportDB(export, null);
        // Starting the same export again while the first is still running is refused.
        assertThrows(OBAlreadyProcessingException.class, () -> db.sendExportDB(export, null));
        // Waits for the first export to finish so it does not outlive the test.
        waitFor(() -> !export.isRunning());
    }
}
