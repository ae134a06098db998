package com.drarotro.easycapture.core.actors.context.gateway;

import akka.actor.typed.ActorRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

/** A gateway connected through the web socket: its sender id, who opened it and since when. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public record GatewayInstance(String id, String owner, Date since, @JsonIgnore ActorRef<GatewayActor.Message> actor) {
}
