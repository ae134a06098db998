/*
 * A comment exchanged with a DMS: text, author login and display name, date, the DMS configuration
 * it belongs to and an optional workflow task id. DocumentOutputs keeps waiting comments and
 * filters them by dmsConfigID, so that field decides which DMS a waiting comment is sent to.
 */
package com.drarotro.easycapture.core.model.output.dms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/** A comment on a document in a DMS; one whose document has not reached the DMS yet waits in the document's outputs (id 0). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSComment {

    private int id;
    private String text;
    private String author;
    private String authorName;
    private Date date;
    /**
     * Compared with equals in DocumentOutputs.getWaitingComments, so it must hold the exact
     * configuration id.
     */
    private String dmsConfigID;
    private String idTask;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public String getAuthorName() { return authorName; }
    public void setAuthorName(String authorName) { this.authorName = authorName; }
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public String getDmsConfigID() { return dmsConfigID; }
    public void setDmsConfigID(String dmsConfigID) { this.dmsConfigID = dmsConfigID; }
    public String getIdTask() { return idTask; }
    public void setIdTask(String idTask) { this.idTask = idTask; }
}
