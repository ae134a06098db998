package com.drarotro.easycapture.core.model.output.dms.type;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** type is STRING, NUMBER, DATE or LIST (then idList names the DMS list). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSMetadata {

    private String id;
    private String name;
    private String type;
    private boolean required;
    private String idList;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getType() { return type; }
    public boolean isRequired() { return required; }
    public String getIdList() { return idList; }
}
