package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.codecs.pojo.annotations.BsonIgnore;

/** The connectors a document goes to, the states it takes after sending, and the DMS comments waiting for the send. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentOutputs {

    private List<DocumentOutput> outputs = new ArrayList<>();
    private DocumentState successState;
    private DocumentState failState;
    private List<DMSComment> waitingComments = new ArrayList<>();

    @BsonIgnore
    @JsonIgnore
    public boolean isSentSuccess() {
        return !outputs.isEmpty() && outputs.stream().allMatch(DocumentOutput::isSent);
    }

    public List<DMSComment> getWaitingComments(String pIdDMSConfig) {
        return waitingComments.stream().filter(c -> pIdDMSConfig != null && pIdDMSConfig.equals(c.getDmsConfigID())).collect(Collectors.toList());
    }

    /** (DMS configuration id, id of the document in that DMS) of each output sent to a DMS. */
    @BsonIgnore
    @JsonIgnore
    public List<OBPairValue<String, String>> getDMSConfigsWithIDDMS() {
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
