package com.drarotro.easycapture.core.actors.context.gateway.response;

import akka.NotUsed;
import akka.stream.javadsl.Flow;

/** The flow that serves a gateway's web socket. */
public record GatewayActorCreatedResponse(Flow<String, String, NotUsed> flow) {

    public Flow<String, String, NotUsed> getFlow() { return flow; }
}
