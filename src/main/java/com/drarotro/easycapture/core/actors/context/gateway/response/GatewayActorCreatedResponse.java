/*
 * Carries a gateway socket's flow back to the asker: its input is the text the gateway sends, and
 * its output is the requests sent to the gateway.
 */
package com.drarotro.easycapture.core.actors.context.gateway.response;

import akka.NotUsed;
import akka.stream.javadsl.Flow;

/** The flow that serves a gateway's web socket. */
public class GatewayActorCreatedResponse {

    private final Flow<String, String, NotUsed> flow;

    public GatewayActorCreatedResponse(Flow<String, String, NotUsed> flow) {
        this.flow = flow;
    }

    public Flow<String, String, NotUsed> getFlow() { return flow; }
}
