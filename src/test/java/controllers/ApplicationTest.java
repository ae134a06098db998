/*
 * Tests that the application starts with its modules, that the authentication action guards
 * routes, that reverse routes build the served URLs, and how the host header picks or fails to
 * pick a context.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.context.OBContextManager;

import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

public class ApplicationTest extends OBTestBase {

    @Test
    public void startsThroughItsModulesAndServesThroughTheAuthenticationAction() {
        // OBGlobal, created eagerly at start, has checked the JVM
        assertTrue(instance(OBContextManager.class).isJvm64());
        assertEquals(401, call("GET", "/ws/capture/objectID", null, null).status());
        Result result = Helpers.route(app, request("GET", "/ws/capture/objectID", login()).header("Accept-Encoding", "gzip"));
        assertEquals(200, result.status());
        // OBFilters are in force: the answer is compressed
        assertEquals("gzip", result.header("Content-Encoding").orElse(null));
    }

    @Test
    public void generatedAndWrittenReverseRoutersBuildTheServedUrls() {
        assertEquals("/ws/apikey/x", routes.WSApiKey.deleteApiKey("x").url());
        assertEquals("/ws/document/file/x", routes.WSDocuments.getSourceFile("x").url());
    }

    @Test
    public void unknownDomainIsAnsweredWithTheContextError() {
        // The Host header selects the context. A domain with no context is answered with 500, and
        // the message names the domain without its port.
        Result result = Helpers.route(app, request("GET", "/ws/capture/objectID", null).header("Host", "other.example:9000"));
        assertEquals(500, result.status());
        assertEquals("No host context for domain: other.example", Helpers.contentAsString(result));
    }

    @Test
    public void extractDomainDropsThePort() {
        OBContextManager manager = instance(OBContextManager.class);
        // A port after the colon is dropped, and a host without a port comes back unchanged.
        assertEquals("localhost", manager.extractDomain("localhost:9000"));
        assertEquals("127.0.0.1", manager.extractDomain("127.0.0.1"));
    }
}
