package com.drarotro.easycapture.core.actors.context.gateway;

import akka.actor.typed.ActorRef;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

/**
 * A gateway connected through the web socket: its sender id, who opened it and since when.
 */
public class GatewayInstance {

    private final String id;
    private final String owner;
    private final Date since = new Date();
    private final ActorRef<GatewayActor.Message> actor;

    GatewayInstance(String id, String owner, ActorRef<GatewayActor.Message> actor) {
        this.id = id;
        this.owner = owner;
        this.actor = actor;
    }

    public String getId() {
        return id;
    }

    public String getOwner() {
        return owner;
    }

    public Date getSince() {
        return since;
    }

    @JsonIgnore
    public ActorRef<GatewayActor.Message> getActor() {
        return actor;
    }
}
