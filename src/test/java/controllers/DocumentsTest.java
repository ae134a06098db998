/*
 * Drives the document web services through the routed application, using the fixture's buyer and
 * stored PDFs. It covers manual and gateway uploads, file download, PNG rendering, text in an
 * area, search, listing with filters, locking between two sessions and the trash lifecycle up to
 * permanent deletion. Requests carry the fixture's administrator token, and a second login acts as
 * another user in the lock test. The last test also calls the DAO's and document service's
 * maintenance methods directly.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import akka.stream.javadsl.Source;
import akka.util.ByteString;

import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.junit.Test;

import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

public class DocumentsTest extends DocumentFixture {

    /**
     * Twenty-four hex digits give it the form of a MongoDB object id, yet no test stores a
     * document under it.
     */
    private static final String UNKNOWN = "0123456789abcdef01234567";

    /**
     * fields are name/value pairs read two at a time, so an odd count throws on the missing value.
     * gateway picks the gateway route with Basic credentials instead of the manual route with the
     * session token. Only the status code comes back.
     */
    private int upload(boolean gateway, String name, byte[] content, String... fields) {
        List<Http.MultipartFormData.Part<Source<ByteString, ?>>> parts = new ArrayList<>(
                List.of(new Http.MultipartFormData.FilePart<>("file", name, "application/pdf", Source.single(ByteString.fromArray(content)))));
        for (int i = 0; i < fields.length; i += 2) {
            parts.add(new Http.MultipartFormData.DataPart(fields[i], fields[i + 1]));
        }
        return Helpers.route(app, (gateway ? request("POST", "/ws/document/send/gateway", null).header("Authorization", "Basic YWRtaW46YWRtaW4=")
                : request("POST", "/ws/document/send/manual", token)).bodyMultipart(parts, play.libs.Files.singletonTemporaryFileCreator(),
                        app.asScala().materializer())).status();
    }

    private JsonNode get(String uri) {
        return json(call("GET", uri, token, null));
    }

    private String text(String method, String uri) {
        return Helpers.contentAsString(call(method, uri, token, null));
    }

    @Test
    public void uploadAndSourceFile() throws Exception {
        String b = buyer.getIdString();
        assertEquals(200, upload(false, "a.pdf", pdf("x", "y"), "buyer", b));
        // A file that is not a PDF is still accepted, and is kept in the ERROR state, as checked
        // below.
        assertEquals(200, upload(false, "b é.txt", "not a pdf".getBytes(), "buyer", b));
        // A well-formed but unknown buyer id is refused with 400.
        assertEquals(400, upload(false, "c.pdf", pdf("x"), "buyer", UNKNOWN));
        // The gateway route refuses the upload without the gatewayID and gatewayFolderPath fields
        // that the next call adds.
        assertEquals(400, upload(true, "c.pdf", pdf("x"), "buyer", b));
        assertEquals(200, upload(true, "c.pdf", pdf("x"), "buyer", b, "gatewayID", "gw1", "gatewayFolderPath", "/in"));
        assertEquals("ACME", get("/ws/invoice/" + dao.findOne(new Document("filename", "a.pdf")).getIdString()).at("/buyer/name").asText());

        DocumentBean txt = dao.findOne(new Document("filename", "b é.txt"));
        assertEquals(DocumentState.ERROR, txt.getState());
        Result r = call("GET", "/ws/document/file/" + txt.getIdString(), token, null);
        assertEquals("not a pdf", Helpers.contentAsString(r));
        assertEquals("text/plain", r.contentType().get());
        // The download name loses its accent and its space: "b é.txt" comes back as b_e.txt.
        assertEquals("attachment; filename=b_e.txt", r.header("Content-disposition").get());
        // An id with no document ends in a server error rather than 404.
        assertEquals(500, call("GET", "/ws/document/file/" + UNKNOWN, token, null).status());
    }

    @Test
    public void pngTextOfAreaAndSearch() throws Exception {
        // The invoice text is on the second page, which the URLs below reach as index 1, so page
        // indexes start at 0.
        DocumentBean bean = store(DocumentState.WORKFLOW_DONE, "Cover page", "Invoice INV-1003 total");
        String id = bean.getIdString(), png = "/ws/document/image/png/";
        // A4 is 595 points wide, and 595 / 72 × 150 ≈ 1240 pixels. A PNG stores the width as a
        // 4-byte integer at byte 16, inside its IHDR chunk.
        assertEquals(1240, Helpers.contentAsBytes(call("GET", png + id + "/1", token, null)).asByteBuffer().getInt(16)); // PNG width at 150 dpi
        // Rendering stores the image, so it can be read back by file id and page index.
        assertNotNull(instance(DocumentImageDaoFactory.class).create(context()).getById(bean.getFileId(), 1));
        // Index 2 is past the last page of this two-page document.
        assertEquals(500, call("GET", png + id + "/2", token, null).status());
        assertEquals(500, call("GET", png + UNKNOWN + "/0", token, null).status());
        assertEquals("Invoice INV-1003 total", text("GET", "/ws/document/text/" + id + "/1/60,120,200,30"));
        // The lower-case search still finds INV-1003, on page index 1.
        JsonNode found = json(call("PUT", "/ws/document/search", token, Json.newObject().put("idDocument", id).put("search", "inv-1003")));
        assertEquals(1, found.at("/0/page").asInt());
        // The line starts at x = 72, and "Invoice " in 12-point Helvetica is about 41.4 points
        // wide, so the match starts near 113.4. The tolerance of 6 covers the rounding.
        assertEquals(114, found.at("/0/x").asDouble(), 6);
    }

    @Test
    public void listAndFilters() throws Exception {
        store(DocumentState.WORKFLOW_DONE, "a");
        String done = store(DocumentState.VIDEOCODAGE_DONE, "b").getIdString();
        store(DocumentState.DELETE_MANUAL, "c");
        // The DELETE_MANUAL document is kept out of the invoice list, so the total is 2, and page
        // 2 with limit 1 holds just the second document.
        JsonNode all = get("/ws/invoice/list?limit=1&page=2");
        assertEquals(2, all.get("total").asInt());
        assertEquals(1, all.get("documents").size());
        String list = "/ws/invoice/list?limit=9&page=1&";
        // Source ACCOUNTS_ENTRY selects only the VIDEOCODAGE_DONE document here.
        assertEquals(done, get(list + "source=ACCOUNTS_ENTRY").at("/documents/0/id").asText());
        // The lower-case text "acm" still matches, and the state filter narrows the result to one
        // document.
        assertEquals(1, get(list + "state=VIDEOCODAGE_DONE&text=acm").get("total").asInt());
        // Only the DELETE_MANUAL document is listed in the trash.
        assertEquals(1, get("/ws/trash/list?limit=9&page=1").get("total").asInt());
        assertEquals(done, json(call("POST", "/ws/invoice/listIDs", token, Json.newObject().set("documentIDs", Json.toJson(List.of(done)))))
                .at("/documents/0/id").asText());
    }

    @Test
    public void onlyLockerUnlocks() throws Exception {
        String id = store(DocumentState.WORKFLOW_DONE, "a").getIdString();
        // A second login opens a separate session, which the server treats as a different locker.
        String other = login();
        JsonNode ids = Json.newObject().put("force", false).set("idBeans", Json.toJson(List.of(id)));
        String lock = "/ws/invoice/lock/";
        assertEquals("SUCCESS", json(call("PUT", lock + "LOCK", token, ids)).get("status").asText());
        // The second session is told of the existing lock instead of taking it.
        assertEquals("LOCK_FOUND", json(call("PUT", lock + "LOCK", other, ids)).get("status").asText());
        // A session that does not hold the lock may neither unlock nor delete the document.
        assertEquals(403, call("PUT", lock + "UNLOCK", other, ids).status());
        assertEquals(403, call("DELETE", "/ws/document/" + id, other, null).status());
        assertEquals(500, call("PUT", lock + "OPEN", token, ids).status());
        // The locker's own UNLOCK clears the lock.
        call("PUT", lock + "UNLOCK", token, ids);
        assertFalse(dao.getById(id).isLocked());
    }

    @Test
    public void trashRestoreDeleteAndStartUpChecks() throws Exception {
        DocumentBean bean = store(DocumentState.VIDEOCODAGE_DONE, "a");
        DocumentBean locked = store(DocumentState.IN_PROGRESS, "b");
        // This document is locked by the system user and left IN_PROGRESS, which is what the
        // start-up checks at the end unlock and move to ERROR.
        locked.lock(DocumentBean.SYSTEM_USER, null, DocumentBean.SYSTEM_USER);
        dao.save(locked);
        JsonNode both = Json.newObject().set("documents", Json.toJson(List.of(bean.getIdString(), locked.getIdString())));
        // Deleting through the document route only moves the bean to the trash: it stays, with
        // state DELETE_MANUAL.
        assertEquals("OK", text("DELETE", "/ws/document/" + bean.getIdString()));
        // An unknown id is answered KO in the body instead of with an error status.
        assertEquals("KO", text("DELETE", "/ws/document/" + UNKNOWN));
        assertEquals(DocumentState.DELETE_MANUAL, dao.getById(bean.getId()).getState());
        // Restoring gives back the state the document had before it was trashed.
        call("PUT", "/ws/trash/restore", token, both);
        assertEquals(DocumentState.VIDEOCODAGE_DONE, dao.getById(bean.getId()).getState());

        // Of the two ids, only the unlocked document is removed; the locked one is skipped.
        assertEquals(1, json(call("DELETE", "/ws/document/list", token, both)).get("removedDocument").asInt());
        // A list holding only the locked document is refused with 403.
        assertEquals(403, call("DELETE", "/ws/document/list", token, Json.newObject().set("documents", Json.toJson(List.of(locked.getIdString())))).status());
        // Emptying the trash deletes both the bean and its stored file for good.
        assertEquals(200, call("DELETE", "/ws/trash", token, both).status());
        assertNull(dao.getById(bean.getId()));
        assertNull(instance(DocumentFileDaoFactory.class).create(context()).getById(bean.getFileId()));

        DocumentBean old = store(DocumentState.DELETE_MANUAL, "c");
        // A trash entry whose last stage is dated at the epoch counts as old. The entry stored
        // next does not, so only one is purged.
        old.setLastStageDone(new Date(0));
        dao.save(old);
        store(DocumentState.DELETE_MANUAL, "d");
        assertEquals(1, instance(IDocumentBeanServiceFactory.class).create(context()).deleteWastedDocumentsInTrash());
        // Exactly one lock is left, the one set above. Pushing invalid states to ERROR then moves
        // the IN_PROGRESS document.
        assertEquals(1, dao.unlockDocuments());
        assertEquals(1, dao.pushInvalidDocumentStateInError());
        assertEquals(DocumentState.ERROR, dao.getById(locked.getId()).getState());
    }
}
