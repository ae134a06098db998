package com.drarotro.easycapture.core.model.output.dms.workflow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSWorkflow {

    private String id;
    private String name;
    private String dmsConfigID;
    private List<JsonNode> tasks;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getDmsConfigID() { return dmsConfigID; }
    public void setDmsConfigID(String dmsConfigID) { this.dmsConfigID = dmsConfigID; }
    public List<JsonNode> getTasks() { return tasks; }
}
