/*
 * Runs before annotated controller methods: it checks that the JVM is 64-bit, then resolves the
 * host context from the Host header. When the annotation lists modes, it tries bearer token, then
 * basic auth, then API key, stopping at the first that yields a user. It rejects with 401 if none
 * does and authentication is mandatory. Each result is added to a new request copy, and only that
 * reassigned req reaches the delegate.
 */
package controllers.authentication;

import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.model.exceptions.OBContextException;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.licence.ElementRegistred;
import com.drarotro.easycapture.core.model.users.OBAPIKey;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.user.IOBAPIKeyServiceFactory;
import com.drarotro.easycapture.core.services.user.IUserService;
import com.drarotro.easycapture.core.services.user.IUserServiceFactory;

import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import models.request.CaptureError;
import models.request.ERROR_TYPE;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Generic Action applying the authentication modes configured by the @OBAuthentication annotation.
 * The host context is added to the request attributes, and when authentication modes are configured
 * the authenticated OBUser is added as well (OBAttrs.USER).
 */
public class OBAuthenticationAction extends Action<OBAuthentication> {


    /**
     * Header carrying "Basic " followed by base64 credentials, read by getUserFromBasicAuth.
     */
    protected static final String AUTHORIZATION = "authorization";

    /**
     * Optional header passed unchanged to checkUserAuthentication, or passed as null when absent.
     */
    protected static final String CONNECTION_SOURCE = "connectionsource";

    /**
     * Used both as the header name and as the query-string parameter name for API keys.
     */
    private static final String APIKEY_HEADER = "apikey";

    private final IOBAPIKeyServiceFactory iOBApiKeyServiceFactory;

    private final OBContextManager contextManager;

    private final IUserServiceFactory userServiceFactory;

    @Inject
    public OBAuthenticationAction(OBContextManager pOBContextManager,
                                  IUserServiceFactory pIUserServiceFactory,
                                  IOBAPIKeyServiceFactory    pIOBApiKeyServiceFactory) {
        this.contextManager = pOBContextManager;
        this.userServiceFactory = pIUserServiceFactory;
        this.iOBApiKeyServiceFactory = pIOBApiKeyServiceFactory;
    }


    @Override
    public CompletionStage<Result> call(Http.Request req) {


        // Check if environment is in 64 bits
        if(!contextManager.isJvm64()){
            // Rejects with 500 and a JVM_NOT_64 CaptureError before any context lookup or
            // authentication takes place.
            return CompletableFuture.completedFuture(internalServerError(Json.toJson(new CaptureError("Server jvm is not a 64 model, please correct environment and restart server", ERROR_TYPE.JVM_NOT_64))));
        }

        HostContext hostContext;
        try {
            String fullDomain = req.header("host").orElse("");
            String extractedDomain = contextManager.extractDomain(fullDomain);
            hostContext = contextManager.getHostContext(extractedDomain);
            // addAttr returns a new request, so req must be reassigned; OB_CONTEXT is set on every
            // request that gets past this point, even when no modes are configured.
            req = req.addAttr(OBAttrs.OB_CONTEXT, hostContext);

        } catch (OBContextException e) {
            // A context failure gives 500 with the exception message, whereas WSocket.socket
            // answers 403 for the same failure.
            return CompletableFuture.completedFuture(internalServerError(e.getMessage()));
        }


        // With an empty mode list only OB_CONTEXT is added, and USER is never set.
        if (configuration.authenticationMode().length > 0) {

            OBUser user = null;
            if (isAuthenticationModeActivated(OBAuthenticationMode.BEARER_TOKEN)) {
                // getUserRegistered runs even when no token was found, so its expiry purge happens
                // on every bearer-token check.
                String token = getToken(req, hostContext);
                ElementRegistred elementRegistred = getUserRegistered(token, hostContext);
                // A non-empty token without a live session ends the request with 403
                // INVALID_SESSION rather than falling back to basic auth or API key; a null or
                // empty token falls through.
                if (token != null && !token.isEmpty() && elementRegistred == null) {
                    return CompletableFuture.completedFuture(forbidden("INVALID_SESSION"));
                }
                if (elementRegistred != null) {
                    user = elementRegistred.getUser();
                    req = req.addAttr(OBAttrs.TOKEN, token).addAttr(OBAttrs.SESSION_ID, elementRegistred.getSessionID());
                }
            }

            // Each later mode runs only if no earlier mode produced a user. For example, with
            // modes {ANY_WITHOUT_SESSION}, bearer is skipped, basic auth is tried, and then the
            // API key.
            if (user == null && isAuthenticationModeActivated(OBAuthenticationMode.BASIC_AUTH)) {
                user = getUserFromBasicAuth(req, hostContext);
            }

            if (user == null && isAuthenticationModeActivated(OBAuthenticationMode.API_KEY)) {
                user = getUserFromAPIKey(req, hostContext);
            }


            // When isMandatory is false, the request proceeds with a null USER attribute.
            if (user == null && configuration.isMandatory()) {
                return CompletableFuture.completedFuture(unauthorized());
            }
            req = req.addAttr(OBAttrs.USER, user);
        }

        return delegate.call(req);
    }

    /**
     * True when any configured mode covers the given one through contain. For example, {ANY}
     * activates all three checks, and {ANY_WITHOUT_SESSION} activates all but BEARER_TOKEN.
     */
    public boolean isAuthenticationModeActivated(OBAuthenticationMode mode) {
        return Arrays.stream(configuration.authenticationMode()).anyMatch(m -> m.contain(mode));

    }


    /**
     * Find the user owning the API key provided by the apikey header
     * or by the apikey query string parameter
     *
     * @param req the http request instance
     * @param hostContext the context
     * @return the user owning a valid API key, or null when the request contains no valid API key
     */
    protected OBUser getUserFromAPIKey(Http.Request req, HostContext hostContext) {

        // An empty header counts as absent, so the query parameter is also consulted when the
        // header is sent blank.
        String apiKey = req.header(APIKEY_HEADER).orElse("");
        if(apiKey.isEmpty()){
            // Try query string parameter
            apiKey = req.queryString(APIKEY_HEADER).orElse("");
        }

        if(apiKey.isEmpty()){
            return null;
        }
        OBAPIKey obApiKey = iOBApiKeyServiceFactory.create(hostContext).getValidApiKey(apiKey);
        if (obApiKey == null){
            return null;
        }
        // A valid key resolves to the user whose ID the key records, looked up in the same host
        // context.
        return userServiceFactory.create(hostContext).getById(obApiKey.getUserID());

    }


    /**
     * Returns null for a missing or malformed header so call can go on to the next mode; only
     * well-formed credentials reach checkUserAuthentication.
     */
    protected OBUser getUserFromBasicAuth(Http.Request req, HostContext hostContext) {

        String authHeader = req.header(AUTHORIZATION).orElse("");
        String connectionSource = req.header(CONNECTION_SOURCE).orElse(null);

        String[] credString;
        if (authHeader.isEmpty()) {
            return null;
        }
        // The substring does not verify the prefix: a header shorter than six characters, or text
        // that is not valid base64, throws inside this try and yields null.
        try {

            // Skip the "Basic " prefix
            String auth = authHeader.substring(6);


            byte[] decodedAuth = Base64.getDecoder().decode(auth);
            // The split with limit 2 cuts at the first colon only, so "alice:pa:ss" gives user
            // "alice" and password "pa:ss"; text without a colon gives one element and is rejected
            // below.
            credString = new String(decodedAuth, "ISO-8859-1").split(":", 2);

        } catch (Exception e) {
            return null;
        }

        if (credString.length != 2) {
            return null;
        }

        String username = credString[0];
        String password = credString[1];

        if (username == null || password == null) {
            return null;
        }

        IUserService userService = userServiceFactory.create(hostContext);
        return userService.checkUserAuthentication(username, password, connectionSource);
    }


    private ElementRegistred getUserRegistered(String token, HostContext hostContext) {

        // Expired registrations are purged first using the host's timeout in minutes, so the
        // lookup cannot return a session older than that timeout.
        hostContext.getAuthenticationContext().cleanClientRegistered(Duration.ofMinutes(hostContext.getHostConfiguration().getClientRegisteredTimeoutInMinutes()));
        return hostContext.getAuthenticationContext().getUserAlreadyConnected(token);

    }


    private String getToken(Http.Request req, HostContext hostContext) {


        try {
            // An OBException while extracting the token is treated as no token, which lets call
            // fall through to the other modes.
            return hostContext.getAuthenticationContext().getTokenFromRequest(req);
        } catch (OBException e) {
            return null;
        }

    }


}
