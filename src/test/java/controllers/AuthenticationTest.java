/*
 * Integration tests of authentication: sessions, API keys, basic login, the rights of a limited
 * user, the public key and the JVM check. The session listing is reached through an API key, so
 * keys are first created with a session token and then sent in the apikey header or query. Expiry
 * and timeout cases are reached by editing the database or the host configuration directly.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;
import com.drarotro.easycapture.core.services.user.IUserServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.client.model.Updates;

import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.junit.Test;
import org.mindrot.jbcrypt.BCrypt;

import play.libs.Json;
import play.mvc.Result;
import play.test.Helpers;

public class AuthenticationTest extends OBTestBase {

    private static final String SESSIONS = "/ws/capture/session/list";

    // getSessions and removeSession (ANY_WITHOUT_SESSION) take basic auth or an API key, never a session token
    private Result sessions(String key) {
        return Helpers.route(app, request("GET", SESSIONS, null).header("apikey", key));
    }

    private String createKey(String token, String query) {
        // The answer's key field is the secret later sent as apikey; the key's id is read from the
        // list instead.
        return Json.parse(contentAsString(call("POST", "/ws/apikey?" + query, token, null))).get("key").asText();
    }

    @Test
    public void sessionsApiKeysAndUnregister() {
        String token = login();
        // Opens a second session for the same user, whose answer carries both its sessionID and
        // its token.
        JsonNode other = Json.parse(contentAsString(basicLogin("admin", "admin")));
        assertEquals(401, call("GET", SESSIONS, token, null).status());
        String key = createKey(token, "name=robot");
        // Two sessions are listed: the one from login() and the one from the basic login.
        assertEquals(2, Json.parse(contentAsString(sessions(key))).size());
        // The key is also accepted as a query parameter.
        assertEquals(200, Helpers.route(app, request("GET", SESSIONS + "?apikey=" + key, null)).status());

        JsonNode session = Json.newObject().set("session", Json.newObject().put("sessionID", other.get("sessionID").asText()).put("login", "admin"));
        // Ends the second session by its id, authenticated through the API key.
        assertEquals("session terminate", contentAsString(Helpers.route(app, request("DELETE", "/ws/capture/session", null).header("apikey", key).bodyJson(session))));
        // The ended session's token is now refused with 403.
        assertEquals(403, call("GET", "/ws/apikey/list", other.get("token").asText(), null).status());
        JsonNode keys = Json.parse(contentAsString(call("GET", "/ws/apikey/list", token, null)));
        assertEquals("robot", keys.get(0).get("name").asText());

        // Unregistering ends the first session too. Its token then gets 403 INVALID_SESSION, and
        // the listing finds no session left.
        assertEquals("OK", contentAsString(call("DELETE", "/ws/general/unRegisterClient", token, null)));
        Result refused = call("GET", "/ws/apikey/list", token, null);
        assertEquals(403, refused.status());
        assertEquals("INVALID_SESSION", contentAsString(refused));
        assertEquals("No sessions", contentAsString(sessions(key)));

        String keyUri = "/ws/apikey/" + keys.get(0).get("id").asText();
        // Deleting the key with a fresh session succeeds, after which the key no longer
        // authenticates. A second delete answers 500.
        assertEquals(200, call("DELETE", keyUri, login(), null).status());
        assertEquals(401, sessions(key).status());
        assertEquals(500, call("DELETE", keyUri, login(), null).status());
    }

    @Test
    public void refusals() throws InterruptedException {
        assertEquals(401, basicLogin("admin", "wrong").status());
        assertEquals(401, basicLogin("nobody", "admin").status());
        assertEquals(401, call("GET", SESSIONS, null, null).status());
        // The API key list refuses basic credentials with 401.
        assertEquals(401, Helpers.route(app, request("GET", "/ws/apikey/list", null).header("Authorization", "Basic YWRtaW46YWRtaW4=")).status());

        String token = login();
        // An empty name and an expiry one second in the past are both refused with 400.
        assertEquals(400, call("POST", "/ws/apikey?name=", token, null).status());
        assertEquals(400, call("POST", "/ws/apikey?name=old&expirationDate=" + (System.currentTimeMillis() - 1000), token, null).status());
        // An expiry one hour ahead is accepted, and the key works until its stored date is set to
        // the epoch.
        String key = createKey(token, "name=soon&expirationDate=" + (System.currentTimeMillis() + 3_600_000));
        assertEquals(200, sessions(key).status());
        context().getDatabase().getCollection("apiKeys").updateMany(new Document(), Updates.set("expirationDate", new Date(0)));
        assertEquals(401, sessions(key).status());
        assertEquals(401, sessions("unknown").status());

        // With a registration timeout of zero minutes, the 20 ms pause is enough for the session
        // to count as expired, which gives 403.
        context().getHostConfiguration().setClientRegisteredTimeoutInMinutes(0);
        Thread.sleep(20);
        assertEquals(403, call("GET", "/ws/apikey/list", token, null).status());
    }

    @Test
    public void limitedUserAndAdministrator() {
        OBUser clerk = new OBUser();
        clerk.setLogin("clerk");
        // Cost 4 keeps hashing fast in the test.
        clerk.setPasswordHash(BCrypt.hashpw("p:w", BCrypt.gensalt(4)));
        clerk.setRights(List.of(PAGE_RIGHT.CAPTURE));
        clerk.setBuyers(List.of("b1"));
        var dao = instance(UserDAOFactory.class).create(context());
        dao.save(clerk);
        DMSUser dmsClerk = new DMSUser();
        dmsClerk.setLogin("clerk");
        dao.save(dmsClerk);
        // A DMS user with the same login is stored as well, and the clerk's basic credentials are
        // refused on the session listing.
        assertEquals(401, Helpers.route(app, request("GET", SESSIONS, null).header("Authorization", "Basic Y2xlcms6cDp3")).status());
        var users = instance(IUserServiceFactory.class).create(context());
        var stored = users.checkUserAuthentication("clerk", "p:w", null);
        // Checked directly, the stored clerk reaches buyer b1 only and has no session-management
        // right.
        assertTrue(stored.canAccessBuyer("b1") && !stored.canAccessBuyer("b2") && !stored.canAccessPage(PAGE_RIGHT.MANAGE_SESSION));

        // a password may hold a colon; only its owner deletes an API key
        String clerkToken = Json.parse(contentAsString(basicLogin("clerk", "p:w"))).get("token").asText();
        String keyUri = "/ws/apikey/" + Json.parse(contentAsString(call("POST", "/ws/apikey?name=robot", login(), null))).get("id").asText();
        // The clerk's attempt to delete the administrator's key answers 500, while the owner's
        // session deletes it.
        assertEquals(500, call("DELETE", keyUri, clerkToken, null).status());
        assertEquals(200, call("DELETE", keyUri, login(), null).status());

        users.createAdministratorIfNoUser();
        // After the call, the DAO counts three stored users.
        assertEquals(3, dao.count(new Document()));
        var admin = users.checkUserAuthentication("admin", "admin", null);
        assertTrue(admin.canAccessBuyer("any") && admin.canAccessPage(PAGE_RIGHT.MANAGE_SESSION));
    }

    @Test
    public void publicKeyAnyModeAndJvmCheck() throws Exception {
        String publicKey = contentAsString(call("GET", "/ws/capture/publicKey", null, null));
        assertTrue(publicKey.startsWith("-----BEGIN PUBLIC KEY-----"));
        assertEquals(publicKey, contentAsString(call("GET", "/ws/capture/publicKey", null, null)));
        var crypt = context().getAuthenticationContext().getContextCrypt();
        // The context's cipher returns the original text after an encrypt and decrypt round trip.
        assertEquals("secret", crypt.decrypt(crypt.encrypt("secret")));

        assertEquals(401, call("GET", "/ws/capture/maintenanceLogs", null, null).status());
        // Maintenance logs need a session.
        assertEquals(200, call("GET", "/ws/capture/maintenanceLogs", login(), null).status());
        // With the flag off, even the unauthenticated public key request answers 500 with the
        // JVM_NOT_64 error.
        instance(OBContextManager.class).setJvm64(false);
        Result refused = call("GET", "/ws/capture/publicKey", null, null);
        assertEquals(500, refused.status());
        assertTrue(contentAsString(refused).contains("JVM_NOT_64"));
    }
}
