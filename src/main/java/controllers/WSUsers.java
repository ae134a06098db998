package controllers;

import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.licence.ElementRegistred;
import com.drarotro.easycapture.core.model.users.OBUser;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

public class WSUsers extends Controller {

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BASIC_AUTH)
    public Result login(Http.Request request) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);
        ElementRegistred element = hostContext.getAuthenticationContext().register(user);
        return ok(Json.newObject().put("token", element.getToken()).put("sessionID", element.getSessionID()));
    }
}
