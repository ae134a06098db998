package com.drarotro.easycapture.core.model.output.dms.type;

/**
 * A capture value that a DMS metadata can take: a document field ("doc.filename", ...) or an index ("index.NAME").
 */
public class DMSMappingVariable {

    private String id;
    private String label;

    public DMSMappingVariable() {
    }

    public DMSMappingVariable(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
}
