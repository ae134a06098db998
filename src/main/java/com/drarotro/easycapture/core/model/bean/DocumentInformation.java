/*
 * Flat summary of a DocumentBean for lists, copying ids and names instead of the nested buyer and
 * third party. Field visibility ANY lets Jackson read and write the private fields without
 * accessors, and unknown properties are ignored.
 */
package com.drarotro.easycapture.core.model.bean;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DocumentInformation {

    private String id, filename, buyerID, buyerName, thirdPartName, documentType, templateID, userEditingName, errorReason;
    private DocumentState state;
    private Date creation, lastStageDone;
    private int nbPage;
    private boolean locked, duplicated;

    public DocumentInformation() {
    }

    public DocumentInformation(DocumentBean bean) {
        id = bean.getIdString();
        filename = bean.getFilename();
        // Without a buyer, buyerID and buyerName stay null. thirdPartName is likewise null without
        // a third party.
        if (bean.getBuyer() != null) {
            buyerID = bean.getBuyer().getIdString();
            buyerName = bean.getBuyer().getName();
        }
        thirdPartName = bean.getThirdPart() != null ? bean.getThirdPart().getName() : null;
        documentType = bean.getDocumentType();
        templateID = bean.getTemplateID();
        state = bean.getState();
        creation = bean.getCreation();
        lastStageDone = bean.getLastStageDone();
        nbPage = bean.getNbPage();
        locked = bean.isLocked();
        userEditingName = bean.getUserEditingName();
        duplicated = bean.isDuplicated();
        errorReason = bean.getErrorReason();
    }

    /**
     * Returns the bean's hex id, which is null for a bean never saved.
     */
    public String getID() {
        return id;
    }
}
