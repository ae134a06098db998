/*
 * Identifiers under which repeated tasks are registered with the environment's scheduler.
 */
package com.drarotro.easycapture.core.actors.scheduled;

public enum ScheduledID {
    CHECK_BIRHTDATE, DELETE_WASTED_DOCUMENTS_IN_TRASH, CHECK_LICENCES, DMS_INPUTS
}
