/*
 * Stores an identifier, an initial delay, an interval and a task, and execute hands all four
 * unchanged to the environment's scheduleRepeated. Calling execute twice registers the task twice.
 */
package com.drarotro.easycapture.core.actors.scheduled.command;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureEnvironment;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.scheduled.ScheduledID;

import java.time.Duration;

/**
 * Schedules a task with Akka's scheduler: first after the delay, then at each interval.
 */
public class RepeatScheduledCommand implements OBCommand {

    private final ScheduledID scheduledID;
    private final Duration initialDelay;
    private final Duration interval;
    private final Runnable task;

    /**
     * The HostContext parameter is accepted but not stored or used.
     */
    public RepeatScheduledCommand(HostContext hostContext, ScheduledID scheduledID, Duration initialDelay, Duration interval, Runnable task) {
        this.scheduledID = scheduledID;
        this.initialDelay = initialDelay;
        this.interval = interval;
        this.task = task;
    }

    @Override
    public void execute(CaptureEnvironment environment) {
        environment.scheduleRepeated(scheduledID, initialDelay, interval, task);
    }
}
