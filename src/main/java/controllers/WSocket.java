/*
 * Opens text WebSockets for capture gateways and lists the existing gateways, both by asking the
 * captureActorSystem actor. socket resolves the host context from the Host header and admits the
 * caller by a token or an API key. It then sends a GatewayCreateActorCommand and uses the flow in
 * the reply as the accepted socket. getGateways relies on OBAuthenticationAction, triggered by its
 * annotation, to have already stored the host context in the request attributes. Both asks share
 * the injected scheduler and a ten-second timeout.
 */
package controllers;

import akka.actor.typed.ActorRef;
import akka.actor.typed.Scheduler;
import akka.actor.typed.javadsl.AskPattern;

import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.gateway.command.GatewayCreateActorCommand;
import com.drarotro.easycapture.core.actors.context.gateway.command.GatewayGetInstances;
import com.drarotro.easycapture.core.actors.context.gateway.response.GatewayActorCreatedResponse;
import com.drarotro.easycapture.core.model.exceptions.OBContextException;
import com.drarotro.easycapture.core.services.user.IOBAPIKeyServiceFactory;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.libs.F;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.WebSocket;

public class WSocket extends Controller {

    /**
     * Actor that receives the gateway commands; this controller reaches gateway logic only through
     * asks to it.
     */
    private final ActorRef<OBCommand>                captureActorSystem;
    /**
     * Scheduler the ask pattern needs in order to fire its ten-second timeout.
     */
    private final Scheduler                          akkaScheduler;
    private final OBContextManager        obContextManager;
    private final IOBAPIKeyServiceFactory obapiKeyServiceFactory;
    private final OBLogger logger;


    @Inject
    public WSocket(ActorRef<OBCommand> captureActorSystem,
                   Scheduler akkaScheduler,
                   IOBAPIKeyServiceFactory pObapiKeyServiceFactory,
                   OBContextManager obContextManager) {

        this.captureActorSystem = captureActorSystem;
        this.akkaScheduler = akkaScheduler;
        this.obContextManager = obContextManager;
        this.obapiKeyServiceFactory = pObapiKeyServiceFactory;
        this.logger = new OBLogger(WSocket.class);
    }

    /**
     * acceptOrResult completes with Left(result) to refuse the upgrade with that HTTP result, or
     * with Right(flow) to accept it, and every refusal here is 403 Forbidden. The caller's ownID
     * is the token when the host's authentication context accepts it through unregistredElement.
     * Otherwise it is the API key if that key maps to a valid key record, and with neither the
     * connection is refused.
     */
    public WebSocket socket(String sender_id, Optional<String> token, Optional<String> api_key) {
        return WebSocket.Text.acceptOrResult(wsRequest -> {
            HostContext obContext;
            try {
                // A missing Host header becomes an empty string, so domain extraction still runs
                // and a lookup failure arrives as OBContextException.
                String fullDomain = wsRequest.header("host").orElse("");
                String extractedDomain = obContextManager.extractDomain(fullDomain);
                obContext = obContextManager.getHostContext(extractedDomain);
            } catch (OBContextException e) {
                logger.error("Can not get context to open Websocket connection", e);
                return CompletableFuture.completedFuture(F.Either.Left(forbidden()));
            }

            String ownID;
            // The null checks must pass before unregistredElement can be called; if any check or
            // the call fails, the API key branch is tried instead of rejecting at once.
            if(token.isPresent() && obContext != null && obContext.getAuthenticationContext() != null && obContext.getAuthenticationContext().unregistredElement(token.get())){
                ownID = token.get();
            }else{
                if(api_key.isPresent() && obapiKeyServiceFactory.create(obContext).getValidApiKey(api_key.get()) != null){
                    ownID = api_key.get();
                }else{
                    return CompletableFuture.completedFuture(F.Either.Left(forbidden()));
                }
            }
            // If the actor does not reply within ten seconds, the returned stage completes
            // exceptionally with a timeout instead of completing with a Left result.
            return AskPattern.ask(captureActorSystem, (ActorRef<GatewayActorCreatedResponse> replyTo) ->
                            new GatewayCreateActorCommand(sender_id, obContext, replyTo, ownID), Duration.ofSeconds(10),
                            akkaScheduler)
                    .thenApply(response -> response.getFlow())
                    .thenApply(F.Either::Right);
        });
    }

    /**
     * Reads the context that OBAuthenticationAction stored under OB_CONTEXT. The raw ActorRef cast
     * lets the Object-typed reply ref be passed to GatewayGetInstances, and whatever reply arrives
     * is serialised with Json.toJson into a 200 response.
     */
    @OBAuthentication(authenticationMode = {OBAuthenticationMode.BEARER_TOKEN})
    public CompletionStage<Result> getGateways(Http.Request request) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        return AskPattern.ask(captureActorSystem, (ActorRef<Object> replyTo) ->
                        new GatewayGetInstances(hostContext, (ActorRef) replyTo), Duration.ofSeconds(10), akkaScheduler)
                .thenApply(response -> ok(Json.toJson(response)));
    }
}
