package controllers;

import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.users.OBAPIKey;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.user.IOBAPIKeyServiceFactory;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Provides bearer-token-authenticated endpoints to list, delete and generate API keys. The service
 * is created per request from the host context held in the request attributes.
 */
public class WSApiKey extends Controller {
    private final IOBAPIKeyServiceFactory iobapiKeyServiceFactory;

    @Inject
    public WSApiKey(IOBAPIKeyServiceFactory pObapiKeyServiceFactory) {
        iobapiKeyServiceFactory = pObapiKeyServiceFactory;
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getAllApiKey(Http.Request request) {
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        return ok(Json.toJson(iobapiKeyServiceFactory.create(hostContext).getAllAPIKey()));
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result deleteApiKey(Http.Request request, String pID) {
        // A null or empty id is rejected with 400 before any service is created.
        if(pID != null && !pID.isEmpty()) {
            final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            // The delete passes the requesting user's id along with the key id. A false result is
            // reported as a 500 that names the key id.
            if (iobapiKeyServiceFactory.create(hostContext).deleteAPIKey(pID, request.attrs().get(OBAttrs.USER).getIdString())) {
                return ok();
            }
            return internalServerError("Cannot delete API key with ID " + pID);
        } else {
            return badRequest("parameter [id] cannot be null or empty");
        }
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getApiKey(Http.Request request,String name, Long expirationDate) {
        final OBUser user = request.attrs().get(OBAttrs.USER);
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        // A missing user returns 401 before any key is generated.
        if (user == null) {
            return unauthorized();
        }

        try {
            OBAPIKey apiKey = iobapiKeyServiceFactory.create(hostContext).generateUserAPIKey(user,name,expirationDate);
            return ok(Json.toJson(apiKey));
        } catch (OBException e) {
            return badRequest(e.getMessage());
        }
    }
}
