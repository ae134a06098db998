/*
 * A document type record holding a name, a description, the ID of its generic template, and the
 * index extractors that read documents of this type. TemplateLoader reads it by ID from the
 * documentTypes collection to build a generic template. It also appends extractors to its index
 * list.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

public class DocumentType extends OBRecordableObject {

    private String name;
    private String description;
    private String genericTemplateID;
    private List<DocIndexExtractorImpl> indexes = new ArrayList<>();

    public DocumentType() {
    }

    public DocumentType(ObjectId id, String name, String description, String genericTemplateID, List<DocIndexExtractorImpl> indexes) {
        setId(id);
        this.name = name;
        this.description = description;
        this.genericTemplateID = genericTemplateID;
        // The given list is kept as is, not copied.
        this.indexes = indexes;
    }

    public String getName() { return name; }
    public void setName(String p) { name = p; }
    public String getDescription() { return description; }
    public void setDescription(String p) { description = p; }
    public String getGenericTemplateID() { return genericTemplateID; }
    public void setGenericTemplateID(String p) { genericTemplateID = p; }
    public List<DocIndexExtractorImpl> getIndexes() { return indexes; }
    /**
     * Null becomes a new empty list, so callers can always add to the indexes.
     */
    public void setIndexes(List<DocIndexExtractorImpl> p) { indexes = p == null ? new ArrayList<>() : p; }
}
