/*
 * Settings stored per context; canReinterpretFromContext tells whether one application part may be
 * reinterpreted.
 */
package com.drarotro.easycapture.core.model.general;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

import java.util.List;

/** Application settings stored once per context. */
public class AppInformation extends OBRecordableObject {

    /**
     * Defaults to every part, so a fresh record allows reinterpretation everywhere; List.of makes
     * this default immutable, and a null list set later allows nothing.
     */
    private List<APPLICATION_PART> reinterpretationParts = List.of(APPLICATION_PART.values());

    public boolean canReinterpretFromContext(APPLICATION_PART part) {
        return reinterpretationParts != null && reinterpretationParts.contains(part);
    }

    public List<APPLICATION_PART> getReinterpretationParts() { return reinterpretationParts; }
    public void setReinterpretationParts(List<APPLICATION_PART> reinterpretationParts) { this.reinterpretationParts = reinterpretationParts; }
}
