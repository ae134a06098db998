package com.drarotro.easycapture.core.model.output.dms.list;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/** The values a LIST metadata of a DMS accepts. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSList {

    private String id;
    private String name;
    private List<String> values = new ArrayList<>();

    public String getId() { return id; }
    public String getName() { return name; }
    public List<String> getValues() { return values; }
    public void setValues(List<String> values) { this.values = values; }
}
