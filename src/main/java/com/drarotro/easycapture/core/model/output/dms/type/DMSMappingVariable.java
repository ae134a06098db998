package com.drarotro.easycapture.core.model.output.dms.type;

/** A capture value a DMS metadata can take: a document field ("doc.filename", ...) or an index ("index.ID"). */
public class DMSMappingVariable {

    private String id;
    private String label;

    public DMSMappingVariable(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() { return id; }
    public String getLabel() { return label; }
}
