package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import com.drarotro.easycapture.context.ContextCrypt;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.dao.user.UserDAO;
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
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

public class AuthenticationTest extends OBTestBase {

    private static final String SESSIONS = "/ws/capture/session/list";

    private static final String ADMIN_BASIC = "Basic YWRtaW46YWRtaW4=";

    /** getSessions and removeSession take basic auth or an API key, never a session token (ANY_WITHOUT_SESSION). */
    private Result basic(String method, String uri, JsonNode body) {
        Http.RequestBuilder builder = request(method, uri, null).header("Authorization", ADMIN_BASIC);
        return Helpers.route(app, body == null ? builder : builder.bodyJson(body));
    }

    private Result withApiKey(String uri, String key) {
        return Helpers.route(app, request("GET", uri, null).header("apikey", key));
    }

    private String createKey(String token, String query) {
        Result created = call("POST", "/ws/apikey?" + query, token, null);
        assertEquals(contentAsString(created), 200, created.status());
        return Json.parse(contentAsString(created)).get("key").asText();
    }

    @Test
    public void loginListSessionsApiKeysAndUnregister() {
        Result login = basicLogin("admin", "admin");
        assertEquals(200, login.status());
        JsonNode body = Json.parse(contentAsString(login));
        String token = body.get("token").asText();

        assertEquals(401, call("GET", SESSIONS, token, null).status());
        JsonNode sessions = Json.parse(contentAsString(basic("GET", SESSIONS, null)));
        assertEquals(1, sessions.size());
        assertEquals("admin", sessions.get(0).get("login").asText());
        assertEquals(body.get("sessionID").asText(), sessions.get(0).get("sessionID").asText());

        String key = createKey(token, "name=robot");
        assertEquals(200, withApiKey(SESSIONS, key).status());
        assertEquals(200, Helpers.route(app, request("GET", SESSIONS + "?apikey=" + key, null)).status());
        JsonNode keys = Json.parse(contentAsString(call("GET", "/ws/apikey/list", token, null)));
        assertEquals(1, keys.size());
        assertEquals("robot", keys.get(0).get("name").asText());

        Result unregister = call("DELETE", "/ws/general/unRegisterClient", token, null);
        assertEquals("OK", contentAsString(unregister));
        Result refused = call("GET", "/ws/apikey/list", token, null);
        assertEquals(403, refused.status());
        assertEquals("INVALID_SESSION", contentAsString(refused));
        Result none = withApiKey(SESSIONS, key);
        assertEquals(500, none.status());
        assertEquals("No sessions", contentAsString(none));

        String other = login();
        assertEquals(200, call("DELETE", "/ws/apikey/" + keys.get(0).get("id").asText(), other, null).status());
        assertEquals(401, withApiKey(SESSIONS, key).status());
        assertEquals(500, call("DELETE", "/ws/apikey/" + keys.get(0).get("id").asText(), other, null).status());
    }

    @Test
    public void basicAuthRefusals() {
        assertEquals(401, basicLogin("admin", "wrong").status());
        assertEquals(401, basicLogin("nobody", "admin").status());
        assertEquals(401, Helpers.route(app, request("POST", "/ws/user/login", null)).status());
        assertEquals(401, call("GET", SESSIONS, null, null).status());
        assertEquals("No sessions", contentAsString(basic("GET", SESSIONS, null)));
        // A bearer token is not taken from another scheme, and a route of BEARER_TOKEN only refuses basic credentials
        assertEquals(401, Helpers.route(app, request("GET", "/ws/apikey/list", null).header("Authorization", ADMIN_BASIC)).status());
    }

    @Test
    public void apiKeyRules() {
        String token = login();
        assertEquals(400, call("POST", "/ws/apikey?name=", token, null).status());
        assertEquals(400, call("POST", "/ws/apikey?name=old&expirationDate=" + (System.currentTimeMillis() - 1000), token, null).status());
        String key = createKey(token, "name=soon&expirationDate=" + (System.currentTimeMillis() + 3_600_000));
        assertEquals(200, withApiKey(SESSIONS, key).status());
        context().getDatabase().getCollection("apiKeys").updateMany(new Document(), Updates.set("expirationDate", new Date(0)));
        assertEquals(401, withApiKey(SESSIONS, key).status());
        assertEquals(401, withApiKey(SESSIONS, "unknown").status());
    }

    @Test
    public void idleSessionIsDropped() throws InterruptedException {
        String token = login();
        assertEquals(200, call("GET", "/ws/apikey/list", token, null).status());
        context().getHostConfiguration().setClientRegisteredTimeoutInMinutes(0);
        Thread.sleep(20);
        assertEquals(403, call("GET", "/ws/apikey/list", token, null).status());
    }

    @Test
    public void removeSessionEndsAnotherSession() {
        String admin = login();
        String otherToken = login();
        String otherSession = context().getAuthenticationContext().getUserAlreadyConnected(otherToken).getSessionID();
        JsonNode body = Json.newObject().set("session", Json.newObject().put("sessionID", otherSession).put("login", "admin"));
        assertEquals("session terminate", contentAsString(basic("DELETE", "/ws/capture/session", body)));
        assertEquals(403, call("GET", "/ws/apikey/list", otherToken, null).status());
        assertEquals(200, call("GET", "/ws/apikey/list", admin, null).status());
    }

    @Test
    public void limitedUserRightsAndBuyers() {
        OBUser clerk = new OBUser();
        clerk.setLogin("clerk");
        clerk.setPasswordHash(BCrypt.hashpw("pw", BCrypt.gensalt(4)));
        clerk.setRights(List.of(PAGE_RIGHT.CAPTURE));
        clerk.setBuyers(List.of("b1"));
        UserDAO dao = instance(UserDAOFactory.class).create(context());
        dao.save(clerk);
        DMSUser dmsClerk = new DMSUser();
        dmsClerk.setLogin("clerk");
        dmsClerk.setIdDMSConfig("dms1");
        dao.save(dmsClerk);
        assertTrue(dao.getById(dmsClerk.getIdString()) instanceof DMSUser);

        String token = Json.parse(contentAsString(basicLogin("clerk", "pw"))).get("token").asText();
        assertEquals(401, Helpers.route(app, request("GET", SESSIONS, null).header("Authorization", "Basic Y2xlcms6cHc=")).status());
        OBUser stored = context().getAuthenticationContext().getUserAlreadyConnected(token).getUser();
        assertTrue(stored.canAccessBuyer("b1"));
        assertFalse(stored.canAccessBuyer("b2"));
        assertFalse(stored.canAccessPage(PAGE_RIGHT.MANAGE_SESSION));

        // the administrator is created once, with every right and every buyer
        instance(IUserServiceFactory.class).create(context()).createAdministratorIfNoUser();
        assertEquals(3, dao.count(new Document()));
        OBUser admin = instance(IUserServiceFactory.class).create(context()).checkUserAuthentication("admin", "admin", null);
        assertTrue(admin.canAccessBuyer("any") && admin.canAccessPage(PAGE_RIGHT.MANAGE_SESSION));
    }

    @Test
    public void publicKeyIsKeptPerContext() throws Exception {
        Result first = call("GET", "/ws/capture/publicKey", null, null);
        assertTrue(contentAsString(first).startsWith("-----BEGIN PUBLIC KEY-----"));
        assertEquals(contentAsString(first), contentAsString(call("GET", "/ws/capture/publicKey", null, null)));
        ContextCrypt crypt = context().getAuthenticationContext().getContextCrypt();
        String encrypted = crypt.encrypt("secret");
        assertNotEquals("secret", encrypted);
        assertEquals("secret", crypt.decrypt(encrypted));
    }

    @Test
    public void anyModeAndJvmCheck() {
        assertEquals(401, call("GET", "/ws/capture/maintenanceLogs", null, null).status());
        assertEquals(200, call("GET", "/ws/capture/maintenanceLogs", login(), null).status());
        instance(OBContextManager.class).setJvm64(false);
        Result refused = call("GET", "/ws/capture/publicKey", null, null);
        assertEquals(500, refused.status());
        assertTrue(contentAsString(refused).contains("JVM_NOT_64"));
    }
}
