/*
 * Replies with the gateways currently registered for one host context; a context never asked about
 * before gets an empty map created on first call.
 */
package com.drarotro.easycapture.core.actors.context.gateway.command;

import akka.actor.typed.ActorRef;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureEnvironment;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.gateway.GatewayActor;

import java.util.List;

/** Answers the gateways connected to the context. */
public class GatewayGetInstances implements OBCommand {

    private final HostContext hostContext;
    private final ActorRef<List<GatewayActor.Instance>> replyTo;

    public GatewayGetInstances(HostContext hostContext, ActorRef<List<GatewayActor.Instance>> replyTo) {
        this.hostContext = hostContext;
        this.replyTo = replyTo;
    }

    @Override
    public void execute(CaptureEnvironment environment) {
        // List.copyOf takes a snapshot, so gateways that connect or disconnect later do not change
        // the list already sent.
        replyTo.tell(List.copyOf(GatewayActor.connected(hostContext).values()));
    }
}
