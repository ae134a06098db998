/*
 * Lifecycle states of a captured document; only DELETE_MANUAL counts as being in the trash.
 */
package com.drarotro.easycapture.core.model.bean;

public enum DocumentState {
    IN_PROGRESS, INTERPRETATION, REINTERPRETATION, WORKFLOW_DONE, VIDEOCODAGE_DONE, ENTRY_DONE, ANALYTICAL_BREAKDOWN_DONE, DOCUMENT_FINAL, ERROR,
    DELETE_MANUAL;

    public boolean isInTrash() {
        return this == DELETE_MANUAL;
    }
}
