package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.context.OBContextManager;

import org.junit.Test;

import play.mvc.Result;
import play.test.Helpers;

public class FoundationTest extends OBTestBase {

    @Test
    public void startsThroughItsModulesAndServesThroughTheAuthenticationAction() {
        // OBGlobal, created eagerly at start, has checked the JVM
        assertTrue(instance(OBContextManager.class).isJvm64());
        assertEquals(401, call("GET", "/ws/capture/objectID", null, null).status());
        Result result = call("GET", "/ws/capture/objectID", login(), null);
        assertEquals(200, result.status());
        assertTrue(Helpers.contentAsString(result).matches("[0-9a-f]{24}"));
    }

    @Test
    public void unknownDomainIsAnsweredWithTheContextError() {
        Result result = Helpers.route(app, request("GET", "/ws/capture/objectID", null).header("Host", "other.example:9000"));
        assertEquals(500, result.status());
        assertEquals("No host context for domain: other.example", Helpers.contentAsString(result));
    }

    @Test
    public void extractDomainDropsThePort() {
        OBContextManager manager = instance(OBContextManager.class);
        assertEquals("localhost", manager.extractDomain("localhost:9000"));
        assertEquals("127.0.0.1", manager.extractDomain("127.0.0.1"));
    }
}
