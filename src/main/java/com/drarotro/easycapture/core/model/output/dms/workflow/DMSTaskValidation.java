/*
 * Carries a decision on one DMS workflow task: which configuration and task, whether it is
 * validated, an optional comment, and the state text.
 */
package com.drarotro.easycapture.core.model.output.dms.workflow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The decision on a workflow task of a DMS; state is the task's state the DMS answers. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSTaskValidation {

    private String dmsConfigID;
    private String idTask;
    /**
     * Defaults to false, so a decision read without this property counts as not validated.
     */
    private boolean validated;
    private String comment;
    private String state;

    public String getDmsConfigID() { return dmsConfigID; }
    public void setDmsConfigID(String dmsConfigID) { this.dmsConfigID = dmsConfigID; }
    public String getIdTask() { return idTask; }
    public void setIdTask(String idTask) { this.idTask = idTask; }
    public boolean isValidated() { return validated; }
    public void setValidated(boolean validated) { this.validated = validated; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
}
