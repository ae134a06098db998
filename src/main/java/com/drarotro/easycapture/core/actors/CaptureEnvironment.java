/*
 * Gives commands run by the capture actor the Guice injector, the heavy task pool, the actor's
 * context and repeating timers keyed by ScheduledID.
 */
package com.drarotro.easycapture.core.actors;

import akka.actor.Cancellable;
import akka.actor.typed.ActorRef;
import akka.actor.typed.javadsl.ActorContext;

import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskExecutor;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.actors.scheduled.ScheduledID;
import com.google.inject.Injector;

import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;

/**
 * What a command may use while the capture actor runs it.
 */
public class CaptureEnvironment {

    private final ActorContext<OBCommand> actorContext;
    private final Injector injector;
    private final HeavyTaskExecutor heavyTaskExecutor;
    /**
     * Holds one Cancellable per ScheduledID. The EnumMap is unsynchronized; the shown callers
     * reach it from a command's execute, which the actor runs one message at a time.
     */
    private final Map<ScheduledID, Cancellable> scheduled = new EnumMap<>(ScheduledID.class);

    CaptureEnvironment(ActorContext<OBCommand> actorContext, Injector injector, HeavyTaskExecutor heavyTaskExecutor) {
        this.actorContext = actorContext;
        this.injector = injector;
        this.heavyTaskExecutor = heavyTaskExecutor;
    }

    public <T> T get(Class<T> type) {
        // Each call asks Guice, so singletons come back shared, while other bindings may give new
        // instances.
        return injector.getInstance(type);
    }

    public void runHeavy(HeavyTaskPriority priority, Runnable task) {
        heavyTaskExecutor.execute(priority, task);
    }

    public ActorContext<OBCommand> getActorContext() {
        return actorContext;
    }

    public ActorRef<OBCommand> self() {
        return actorContext.getSelf();
    }

    /**
     * Runs the task after the delay then at each interval; a task scheduled again under the same id replaces the former.
     */
    public void scheduleRepeated(ScheduledID id, Duration initialDelay, Duration interval, Runnable task) {
        // The new timer is started and stored before the old one is cancelled. The task runs on
        // the actor's dispatcher threads, not as an actor message, so it runs beside the actor's
        // message handling rather than in turn with it.
        Cancellable former = scheduled.put(id, actorContext.getSystem().scheduler()
                .scheduleAtFixedRate(initialDelay, interval, task, actorContext.getExecutionContext()));
        if (former != null) {
            former.cancel();
        }
    }
}
