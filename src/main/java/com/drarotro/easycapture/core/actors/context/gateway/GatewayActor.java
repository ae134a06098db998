package com.drarotro.easycapture.core.actors.context.gateway;

import akka.NotUsed;
import akka.actor.typed.ActorRef;
import akka.actor.typed.PostStop;
import akka.actor.typed.javadsl.ActorContext;
import akka.actor.typed.javadsl.Behaviors;
import akka.stream.Materializer;
import akka.stream.OverflowStrategy;
import akka.stream.javadsl.Flow;
import akka.stream.javadsl.Sink;
import akka.stream.javadsl.Source;

import com.drarotro.easycapture.context.HostContext;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import play.libs.Json;

/** The server side of a gateway's web socket: sends it scripts, hands back each answer; listed until the socket closes. */
public final class GatewayActor {

    public interface Message {
    }

    /** Sends the request to the gateway; completed by its answer (or an error answer). */
    public static final class Evaluate extends CompletableFuture<JsonNode> implements Message {
        private final ObjectNode request;

        public Evaluate(ObjectNode request) {
            this.request = request;
        }
    }

    private enum Closed implements Message { INSTANCE }

    /** A gateway connected through the web socket: its sender id, who opened it and since when. */
    public static final class Instance {
        public final String id;
        public final String owner;
        public final Date since = new Date();
        @JsonIgnore
        public final ActorRef<Message> actor;

        Instance(String id, String owner, ActorRef<Message> actor) {
            this.id = id;
            this.owner = owner;
            this.actor = actor;
        }
    }

    private static final Map<String, Map<String, Instance>> CONNECTED = new ConcurrentHashMap<>();

    public static Map<String, Instance> connected(HostContext hostContext) {
        return CONNECTED.computeIfAbsent(hostContext.getName(), n -> new ConcurrentHashMap<>());
    }

    /** Starts and registers the actor of senderID (replacing a former one of that id); gives its socket's flow. */
    public static Flow<String, String, NotUsed> spawn(ActorContext<?> parent, HostContext hostContext, String senderID, String owner) {
        var out = Source.<String>queue(64, OverflowStrategy.dropNew()).preMaterialize(Materializer.matFromSystem(parent.getSystem()));
        Map<String, Evaluate> pending = new ConcurrentHashMap<>();
        long[] sequence = {0};
        ActorRef<Message> actor = parent.spawnAnonymous(Behaviors.setup(ctx -> Behaviors.receive(Message.class)
                .onMessage(Evaluate.class, evaluate -> {
                    String id = String.valueOf(++sequence[0]);
                    pending.put(id, evaluate);
                    out.first().offer(evaluate.request.deepCopy().put("id", id).toString());
                    return Behaviors.same();
                })
                .onMessageEquals(Closed.INSTANCE, Behaviors::stopped)
                .onSignal(PostStop.class, signal -> {
                    connected(hostContext).computeIfPresent(senderID, (id, g) -> g.actor.equals(ctx.getSelf()) ? null : g);
                    out.first().complete();
                    pending.values().forEach(f -> f.complete(Json.newObject().put("error", "Gateway " + senderID + " disconnected")));
                    return Behaviors.same();
                })
                .build()));
        connected(hostContext).put(senderID, new Instance(senderID, owner, actor));
        // the answers complete the pending futures straight from the socket; other texts are ignored
        Sink<String, NotUsed> in = Sink.<String>foreach(text -> {
            try {
                JsonNode answer = Json.parse(text);
                var asked = pending.remove(answer.path("id").asText());
                if (asked != null) {
                    asked.complete(answer);
                }
            } catch (RuntimeException e) {
                // not an answer
            }
        }).mapMaterializedValue(done -> {
            done.whenComplete((d, e) -> actor.tell(Closed.INSTANCE));
            return NotUsed.getInstance();
        });
        return Flow.fromSinkAndSourceCoupled(in, out.second());
    }
}
