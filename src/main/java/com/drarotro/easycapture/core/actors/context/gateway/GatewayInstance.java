package com.drarotro.easycapture.core.actors.context.gateway;

import akka.actor.typed.ActorRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

/** A gateway connected through the web socket: its sender id, who opened it and since when. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public final class GatewayInstance {

    final String id;
    final String owner;
    final Date since;
    @JsonIgnore
    final ActorRef<GatewayActor.Message> actor;

    GatewayInstance(String id, String owner, Date since, ActorRef<GatewayActor.Message> actor) {
        this.id = id;
        this.owner = owner;
        this.since = since;
        this.actor = actor;
    }

    public String id() { return id; }

    public ActorRef<GatewayActor.Message> actor() { return actor; }
}
