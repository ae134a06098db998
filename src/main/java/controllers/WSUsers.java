/*
 * Login endpoint behind basic authentication. It registers the user from the request attributes in
 * the authentication context and returns the resulting token and session ID as JSON.
 */
package controllers;

import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.core.model.licence.ElementRegistred;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

public class WSUsers extends Controller {

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BASIC_AUTH)
    public Result login(Http.Request request) {
        ElementRegistred element = request.attrs().get(OBAttrs.OB_CONTEXT).getAuthenticationContext().register(request.attrs().get(OBAttrs.USER));
        return ok(Json.newObject().put("token", element.getToken()).put("sessionID", element.getSessionID()));
    }
}
