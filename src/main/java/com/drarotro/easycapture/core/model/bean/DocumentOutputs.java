/*
 * Holds a document's delivery results: one entry per output sent or to send, the two states picked
 * by route for after sending, and DMS comments still waiting to be posted. isSentSuccess sums up
 * delivery over all outputs. getWaitingComments(String) picks the comments of one DMS
 * configuration. getDMSConfigsWithIDDMS lists where the document already exists in a DMS. Both
 * list setters turn null into an empty list, so the stream methods still find a list after a null
 * is set.
 */
package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.codecs.pojo.annotations.BsonIgnore;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentOutputs {

    private List<DocumentOutput> outputs = new ArrayList<>();
    private DocumentState successState, failState;
    private List<DMSComment> waitingComments = new ArrayList<>();

    /** Sets the states the document takes once its outputs are sent, or not. */
    public void route(DocumentState success, DocumentState fail) {
        successState = success;
        failState = fail;
    }

    @BsonIgnore
    @JsonIgnore
    public boolean isSentSuccess() {
        // An empty output list counts as not sent, although allMatch alone returns true on an
        // empty stream.
        return !outputs.isEmpty() && outputs.stream().allMatch(DocumentOutput::isSent);
    }

    public List<DMSComment> getWaitingComments(String idDMSConfig) {
        // A null id matches nothing and gives an empty list, rather than the comments whose own
        // config id is null.
        return waitingComments.stream().filter(c -> idDMSConfig != null && idDMSConfig.equals(c.getDmsConfigID())).collect(Collectors.toList());
    }

    /** (DMS configuration id, document id in that DMS) pairs. */
    @BsonIgnore
    @JsonIgnore
    public List<OBPairValue<String, String>> getDMSConfigsWithIDDMS() {
        // Outputs missing either id are skipped, so an output not yet stored in a DMS yields no
        // pair.
        return outputs.stream().filter(o -> o.getIdDMSConfig() != null && o.getIdDMS() != null)
                .map(o -> new OBPairValue<>(o.getIdDMSConfig(), o.getIdDMS())).collect(Collectors.toList());
    }

    public List<DocumentOutput> getOutputs() { return outputs; }
    public void setOutputs(List<DocumentOutput> p) { outputs = p == null ? new ArrayList<>() : p; }
    public DocumentState getSuccessState() { return successState; }
    public void setSuccessState(DocumentState p) { successState = p; }
    public DocumentState getFailState() { return failState; }
    public void setFailState(DocumentState p) { failState = p; }
    public List<DMSComment> getWaitingComments() { return waitingComments; }
    public void setWaitingComments(List<DMSComment> p) { waitingComments = p == null ? new ArrayList<>() : p; }
}
