/*
 * Builds the behaviour of the actor that runs each OBCommand it receives, one message at a time,
 * against a CaptureEnvironment created once at setup.
 */
package com.drarotro.easycapture.core.actors;

import akka.actor.typed.Behavior;
import akka.actor.typed.javadsl.Behaviors;

import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskExecutor;
import com.google.inject.Injector;

/**
 * The capture actor: receives every OBCommand and runs it.
 */
public final class CaptureActor {

    private CaptureActor() {
    }

    public static Behavior<OBCommand> create(Injector injector, HeavyTaskExecutor heavyTaskExecutor) {
        return Behaviors.setup(context -> {
            // One environment is made per actor start, so its schedule map lives as long as the
            // actor.
            CaptureEnvironment environment = new CaptureEnvironment(context, injector, heavyTaskExecutor);
            return Behaviors.receive(OBCommand.class).onAnyMessage(command -> {
                try {
                    command.execute(environment);
                } catch (Exception e) {
                    context.getLog().error("Command " + command.getClass().getSimpleName() + " failed", e);
                }
                return Behaviors.same();
            }).build();
        });
    }
}
