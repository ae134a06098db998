/*
 * Serves audit-log queries and integrity checks as JSON, building a log service from the request's
 * HostContext on each call. The full-tree check uses the annotation's default authentication mode,
 * while paged listing and single-log checks require a bearer token. IllegalArgumentException from
 * the service becomes a 400 whose body is the serialized exception.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import models.request.OBObjectID;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

@Singleton
public class WSLogs extends Controller {

    private final ILogServiceFactory logServiceFactory;

    @Inject
    public WSLogs(ILogServiceFactory logServiceFactory) {
        this.logServiceFactory = logServiceFactory;
    }

    //<editor-fold defaultstate="collapsed" desc="Logs integrity">
    @OBAuthentication
    public Result checkAllLogsIntegrity(Http.Request request) {
        // Returns whatever the whole-tree integrity check yields, serialized as-is to JSON.
        return ok(Json.toJson(logServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).checkTreeLogIntegrity()));
    }
    
    /**
     * Runs two service calls with the same filters: getNbLogs for the total matching count,
     * ignoring paging, and getLogs for one page picked by limit and page. The reply has the shape
     * {"count": N, "items": [...]}, so with 42 matches and limit 10 the count stays 42 while items
     * hold at most 10 entries.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getLogs(Http.Request request, String targetID, String topic, String action, String user, String startDate, String endDate, int limit, int page) {
        try {
            long count = logServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getNbLogs(targetID, topic, action, user, startDate,endDate);
            Iterable<Log> logs = logServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getLogs(targetID, topic, action, user, startDate, endDate, limit, page);
            ObjectNode resultJSON = Json.newObject();
            resultJSON.put("count", count);
            ArrayNode arrayNode = resultJSON.putArray("items");
            logs.forEach((log) -> {
                arrayNode.add(Json.toJson(log));
            });
            return ok(Json.toJson(resultJSON));
        } catch (IllegalArgumentException e) {
            return badRequest(Json.toJson(e));
        }
    }
    
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result checkLogIntegrity(Http.Request request, OBObjectID pLogID) {
        try {
            // Checks one log node, identified by the id carried in the request's OBObjectID.
            return ok(Json.toJson(logServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).checkLogNodeIntegrity(pLogID.getId())));
        } catch (IllegalArgumentException e) {
            return badRequest(Json.toJson(e));
        }
    }
    //</editor-fold>
}
