package com.drarotro.easycapture.core.actors.context.gateway;

import akka.Done;
import akka.NotUsed;
import akka.actor.typed.ActorRef;
import akka.actor.typed.Behavior;
import akka.actor.typed.PostStop;
import akka.actor.typed.javadsl.ActorContext;
import akka.actor.typed.javadsl.Behaviors;
import akka.japi.Pair;
import akka.stream.Materializer;
import akka.stream.OverflowStrategy;
import akka.stream.javadsl.Flow;
import akka.stream.javadsl.Sink;
import akka.stream.javadsl.Source;
import akka.stream.javadsl.SourceQueueWithComplete;

import com.drarotro.easycapture.context.HostContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import play.libs.Json;

/**
 * The server side of one gateway's web socket: sends it the scripts to evaluate and hands each answer back to
 * whoever asked. The gateway is listed among the connected ones of its context until its socket closes.
 */
public final class GatewayActor {

    public interface Message {
    }

    /** Sends the request to the gateway; the gateway's answer (or an error answer) goes to replyTo. */
    public static final class Evaluate implements Message {
        private final ObjectNode request;
        private final ActorRef<JsonNode> replyTo;

        public Evaluate(ObjectNode request, ActorRef<JsonNode> replyTo) {
            this.request = request;
            this.replyTo = replyTo;
        }
    }

    private static final class Received implements Message {
        private final String text;

        Received(String text) {
            this.text = text;
        }
    }

    private enum Closed implements Message { INSTANCE }

    private static final Map<String, Map<String, GatewayInstance>> CONNECTED = new ConcurrentHashMap<>();

    private GatewayActor() {
    }

    public static Collection<GatewayInstance> getInstances(HostContext hostContext) {
        return connected(hostContext).values();
    }

    public static GatewayInstance getInstance(HostContext hostContext, String senderID) {
        return connected(hostContext).get(senderID);
    }

    private static Map<String, GatewayInstance> connected(HostContext hostContext) {
        return CONNECTED.computeIfAbsent(hostContext.getName(), n -> new ConcurrentHashMap<>());
    }

    /**
     * Starts the gateway actor of senderID as a child of parent and registers it; a gateway connecting again
     * under the same sender id replaces the former one.
     *
     * @return the flow of the gateway's socket
     */
    public static Flow<String, String, NotUsed> spawn(ActorContext<?> parent, HostContext hostContext, String senderID, String owner) {
        Pair<SourceQueueWithComplete<String>, Source<String, NotUsed>> out = Source.<String>queue(64, OverflowStrategy.dropNew())
                .preMaterialize(Materializer.matFromSystem(parent.getSystem()));
        ActorRef<Message> actor = parent.spawnAnonymous(Behaviors.setup(ctx -> behavior(ctx, hostContext, senderID, out.first())));
        connected(hostContext).put(senderID, new GatewayInstance(senderID, owner, actor));
        Sink<String, NotUsed> in = Sink.<String>foreach(text -> actor.tell(new Received(text)))
                .mapMaterializedValue(done -> {
                    done.whenComplete((Done d, Throwable e) -> actor.tell(Closed.INSTANCE));
                    return NotUsed.getInstance();
                });
        return Flow.fromSinkAndSourceCoupled(in, out.second());
    }

    private static Behavior<Message> behavior(ActorContext<Message> ctx, HostContext hostContext, String senderID,
                                              SourceQueueWithComplete<String> out) {
        Map<String, ActorRef<JsonNode>> pending = new HashMap<>();
        long[] sequence = {0};
        return Behaviors.receive(Message.class)
                .onMessage(Evaluate.class, evaluate -> {
                    String id = String.valueOf(++sequence[0]);
                    pending.put(id, evaluate.replyTo);
                    out.offer(evaluate.request.deepCopy().put("id", id).toString());
                    return Behaviors.same();
                })
                .onMessage(Received.class, received -> {
                    JsonNode answer;
                    try {
                        answer = Json.parse(received.text);
                    } catch (RuntimeException e) {
                        return Behaviors.same();
                    }
                    ActorRef<JsonNode> replyTo = pending.remove(answer.path("id").asText());
                    if (replyTo != null) {
                        replyTo.tell(answer);
                    }
                    return Behaviors.same();
                })
                .onMessageEquals(Closed.INSTANCE, Behaviors::stopped)
                .onSignal(PostStop.class, signal -> {
                    connected(hostContext).computeIfPresent(senderID, (id, g) -> g.getActor().equals(ctx.getSelf()) ? null : g);
                    out.complete();
                    pending.values().forEach(r -> r.tell(Json.newObject().put("error", "Gateway " + senderID + " disconnected")));
                    return Behaviors.same();
                })
                .build();
    }
}
