/*
 * Each test gets its own Guice-built application, whose mongodb.uri points at a fresh in-memory
 * server, and both are shut down after the test. Helpers give injected instances, the first host
 * context, and routed requests with an optional Bearer token or Basic credentials. login returns
 * an administrator session token, and every call to it opens a new session.
 */
package controllers;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.fasterxml.jackson.databind.JsonNode;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;

import play.Application;
import play.inject.guice.GuiceApplicationBuilder;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;
import play.test.WithApplication;

/**
 * Runs the application with all its modules over an in-memory MongoDB server, new for each test.
 */
public abstract class OBTestBase extends WithApplication {

    private MongoServer mongoServer;

    @Override
    protected Application provideApplication() {
        // The server is kept in a field so stopPlay can shut it down, and it is bound before the
        // connection string is passed to the configuration.
        mongoServer = new MongoServer(new MemoryBackend());
        return configure(new GuiceApplicationBuilder().configure("mongodb.uri", mongoServer.bindAndGetConnectionString())).build();
    }

    /** Lets a test class change the configuration. */
    protected GuiceApplicationBuilder configure(GuiceApplicationBuilder builder) {
        return builder;
    }

    @Override
    @After
    public void stopPlay() {
        // The application stops before the database, so its connections close while the server is
        // still up.
        super.stopPlay();
        mongoServer.shutdownNow();
    }

    protected <T> T instance(Class<T> type) {
        return app.injector().instanceOf(type);
    }

    protected HostContext context() {
        // Tests work in the first context in the list.
        return instance(OBContextManager.class).getAllContext().get(0);
    }

    protected Http.RequestBuilder request(String method, String uri, String token) {
        Http.RequestBuilder builder = new Http.RequestBuilder().method(method).uri(uri).header("Host", "localhost");
        // A null token sends no Authorization header.
        return token == null ? builder : builder.header("Authorization", "Bearer " + token);
    }

    protected Result call(String method, String uri, String token, JsonNode body) {
        Http.RequestBuilder builder = request(method, uri, token);
        // A JSON body is attached only when one is given.
        return Helpers.route(app, body == null ? builder : builder.bodyJson(body));
    }

    protected Result basicLogin(String login, String password) {
        // Login and password are joined as login:password and Base64-encoded, as Basic
        // authentication requires.
        return Helpers.route(app, request("POST", "/ws/user/login", null).header("Authorization",
                "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.ISO_8859_1))));
    }

    /** Logs in as the administrator created at start and gives the session token. */
    protected String login() {
        return Json.parse(Helpers.contentAsString(basicLogin("admin", "admin"))).get("token").asText();
    }
}
