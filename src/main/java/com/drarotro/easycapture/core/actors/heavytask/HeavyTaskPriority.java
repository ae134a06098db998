package com.drarotro.easycapture.core.actors.heavytask;

/**
 * Order in which heavy tasks leave the queue: HIGH first.
 */
public enum HeavyTaskPriority {
    HIGH, NORMAL
}
