/*
 * Resolves who opened a gateway's socket, starts a GatewayActor for it as a child of the capture
 * actor, and replies with that socket's flow.
 */
package com.drarotro.easycapture.core.actors.context.gateway.command;

import akka.actor.typed.ActorRef;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureEnvironment;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.gateway.GatewayActor;
import com.drarotro.easycapture.core.actors.context.gateway.response.GatewayActorCreatedResponse;
import com.drarotro.easycapture.core.services.user.IOBAPIKeyServiceFactory;

/** Starts the actor serving gateway senderID's socket, opened with ownID: an API key (owner: its name) or a session token. */
public class GatewayCreateActorCommand implements OBCommand {

    private final String senderID;
    private final HostContext hostContext;
    private final ActorRef<GatewayActorCreatedResponse> replyTo;
    private final String ownID;

    public GatewayCreateActorCommand(String senderID, HostContext hostContext, ActorRef<GatewayActorCreatedResponse> replyTo, String ownID) {
        this.senderID = senderID;
        this.hostContext = hostContext;
        this.replyTo = replyTo;
        this.ownID = ownID;
    }

    @Override
    public void execute(CaptureEnvironment environment) {
        // The key is looked up with the API key service of this host context; a null result gives
        // the owner "session".
        var key = environment.get(IOBAPIKeyServiceFactory.class).create(hostContext).getValidApiKey(ownID);
        // spawn registers the new instance under senderID in the context's connected map,
        // replacing any earlier one, before the flow is sent back. As a child it stops when the
        // capture actor stops.
        replyTo.tell(new GatewayActorCreatedResponse(GatewayActor.spawn(environment.getActorContext(), hostContext, senderID,
                key != null ? key.getName() : "session")));
    }
}
