/*
 * A document type defined in a DMS: its id, name and the metadata fields it declares, which start
 * as an empty list; getters only.
 */
package com.drarotro.easycapture.core.model.output.dms.type;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSType {

    private String id;
    private String nameType;
    private List<DMSMetadata> metadatas = new ArrayList<>();

    public String getId() { return id; }
    public String getNameType() { return nameType; }
    public List<DMSMetadata> getMetadatas() { return metadatas; }
}
