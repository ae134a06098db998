/*
 * A template stored as a MongoDB record: document type, generic flag, accounting flag and the
 * index extractors used to read documents. Per-index zone customizations are held in memory only
 * and ignored by BSON mapping. zoneOf picks the rectangle for one index from those customizations.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.drarotro.easycapture.core.model.physical.Rectangle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bson.codecs.pojo.annotations.BsonIgnore;

/** parentID names the template for documents; a generic template is the default one of its document type. */
public class Template extends OBRecordableObject {

    private String parentID;
    private String name;
    private String documentType;
    private boolean generic;
    private boolean accountingEnable;
    private List<DocIndexExtractorImpl> indexes = new ArrayList<>();
    private List<ZoneIndexCustomization> customizedZones = new ArrayList<>();

    public Template() {
    }

    /**
     * Stores the given index list itself, so a generic template built from a document type shares
     * that type's list.
     */
    public Template(String name, List<DocIndexExtractorImpl> indexes) {
        this.name = name;
        this.indexes = indexes;
    }

    /**
     * Returns the rectangle of the first customization for the index that has one, or null.
     * Entries with a null rectangle are skipped, so a later entry for the same index can still
     * supply the zone.
     */
    public Rectangle zoneOf(String indexID) {
        return customizedZones.stream().filter(z -> Objects.equals(indexID, z.getIndexID()) && z.getRectangle() != null).map(ZoneIndexCustomization::getRectangle)
                .findFirst().orElse(null);
    }

    public String getParentID() { return parentID; }
    public void setParentID(String p) { parentID = p; }
    public String getName() { return name; }
    public void setName(String p) { name = p; }
    public String getDocumentType() { return documentType; }
    public void setDocumentType(String p) { documentType = p; }
    public boolean isGeneric() { return generic; }
    public void setGeneric(boolean p) { generic = p; }
    public boolean getAccountingEnable() { return accountingEnable; }
    public void setAccountingEnable(boolean p) { accountingEnable = p; }
    public List<DocIndexExtractorImpl> getIndexes() { return indexes; }
    /**
     * Null is replaced by an empty list, as it is for customizedZones.
     */
    public void setIndexes(List<DocIndexExtractorImpl> p) { indexes = p == null ? new ArrayList<>() : p; }
    @BsonIgnore
    public List<ZoneIndexCustomization> getCustomizedZones() { return customizedZones; }
    @BsonIgnore
    public void setCustomizedZones(List<ZoneIndexCustomization> p) { customizedZones = p == null ? new ArrayList<>() : p; }
}
