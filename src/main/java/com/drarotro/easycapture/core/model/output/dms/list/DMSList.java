package com.drarotro.easycapture.core.model.output.dms.list;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of values kept by a DMS (the values a LIST metadata accepts).
 */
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
