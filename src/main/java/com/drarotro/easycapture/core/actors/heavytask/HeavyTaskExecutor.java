/*
 * Wraps each task in a Task carrying its priority and an increasing sequence number. The priority
 * queue of a two-thread pool orders waiting tasks by both.
 */
package com.drarotro.easycapture.core.actors.heavytask;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

import play.Logger;
import play.inject.ApplicationLifecycle;

/**
 * Runs heavy work (interpretation, PDF work, scripts) off the actor's thread, HIGH priority before NORMAL,
 * in arrival order within a priority.
 */
@Singleton
public class HeavyTaskExecutor {

    private static final Logger.ALogger logger = Logger.of(HeavyTaskExecutor.class);

    private final AtomicLong sequence = new AtomicLong();
    /**
     * Core and maximum are both 2. While fewer than two threads exist, a new task starts a thread
     * at once without queueing, so the ordering applies only to tasks waiting behind busy threads.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>());

    @Inject
    public HeavyTaskExecutor(ApplicationLifecycle lifecycle) {
        lifecycle.addStopHook(() -> {
            // When the application stops, shutdownNow interrupts running tasks and drops those
            // still queued.
            executor.shutdownNow();
            return CompletableFuture.completedFuture(null);
        });
    }

    public void execute(HeavyTaskPriority priority, Runnable task) {
        executor.execute(new Task(priority, sequence.incrementAndGet(), task));
    }

    public int getQueueSize() {
        return executor.getQueue().size();
    }

    private static final class Task implements Runnable, Comparable<Task> {
        private final HeavyTaskPriority priority;
        private final long order;
        private final Runnable task;

        Task(HeavyTaskPriority priority, long order, Runnable task) {
            this.priority = priority;
            this.order = order;
            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.run();
            } catch (RuntimeException e) {
                logger.error("Heavy task failed", e);
            }
        }

        @Override
        public int compareTo(Task other) {
            // Enum order puts HIGH before NORMAL. Within a priority the lower sequence number,
            // meaning the earlier call, goes first: NORMAL #5 runs before NORMAL #9 but after HIGH
            // #12.
            int byPriority = priority.compareTo(other.priority);
            return byPriority != 0 ? byPriority : Long.compare(order, other.order);
        }
    }
}
