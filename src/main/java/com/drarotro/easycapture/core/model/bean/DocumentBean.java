/*
 * Holds everything stored for one captured document: source file and page count, buyer and third
 * parties, workflow state, editing lock, index values, output sends, DMS validation tasks and the
 * page layout in rdocument. lock and unlock set and clear the lock fields together, and
 * changeState stamps lastStageDone. Derived getters are marked so that neither the BSON codec nor
 * Jackson stores them. DocumentBeanDao may load the bean without rdocument pages, which
 * getDocumentPagesRectangles then sees as no pages.
 */
package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.drarotro.easycapture.core.input.InputWay;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTaskValidation;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.physical.RDocument;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bson.codecs.pojo.annotations.BsonIgnore;

public class DocumentBean extends OBRecordableObject {

    public static final String SYSTEM_USER = "SYSTEM_CAPTURE_SERVER";

    private Buyer buyer;
    private ThirdPart thirdPart, detectedThirdPart, sharedThirdPart;
    /**
     * userEditingID holds the session id given to lock, userEditingIDUser the user id and
     * userEditingName the display name. unlock clears all three.
     */
    private String filename, fileId, documentType, templateID, duplicatedId, errorReason, suggestedIndexTemplate, userEditingID, userEditingIDUser,
            userEditingName;
    private int nbPage, pageOffset, documentNumber;
    private DocumentState state, previousState;
    private boolean locked, duplicated, saved;
    /**
     * Null by default, unlike the list fields below, so readers must allow for it.
     */
    private List<String> lockedObjects;
    private FlatDocumentIndexes flatDocumentIndexes;
    private DocumentOutputs documentOutputs = new DocumentOutputs();
    private DocStatesManager docStatesManager = new DocStatesManager();
    private Date creation, lastStageDone;
    /**
     * A Boolean rather than boolean, so a record without the field reads as null, which is
     * distinct from false.
     */
    private Boolean alreadyInLicenceCount;
    private InputWay inputWay;
    private RDocument rdocument;
    private List<DMSTaskValidation> dmsValidationTasks = new ArrayList<>();

    /**
     * Unlike setState, this also stamps lastStageDone with the current time. It neither sets
     * previousState nor appends to docStatesManager.
     */
    public void changeState(DocumentState newState) {
        state = newState;
        lastStageDone = new Date();
    }

    public void lock(String sessionID, String userID, String userName) {
        locked = true;
        userEditingID = sessionID;
        userEditingIDUser = userID;
        userEditingName = userName;
    }

    public void unlock() {
        // Calling lock with nulls clears the session, user id and name, but it also sets locked to
        // true, so the flag must be reset after it.
        lock(null, null, null);
        locked = false;
    }

    /** One task per DMS configuration, kept until the document is sent. */
    public void addDMSValidationTask(DMSTaskValidation task, DMSUser user) {
        // A task without a config id takes the user's, which changes the passed task. user may be
        // null only when the task already has an id.
        if (task.getDmsConfigID() == null) {
            task.setDmsConfigID(user.getIdDMSConfig());
        }
        // Removing by config id before adding keeps one task per configuration, with the newest
        // last. Example: tasks for A and B plus a new task for A leave B, then the new A. Two
        // tasks with null ids also count as equal.
        dmsValidationTasks.removeIf(t -> Objects.equals(t.getDmsConfigID(), task.getDmsConfigID()));
        dmsValidationTasks.add(task);
    }

    /**
     * Excluded from BSON and JSON because it is derived from documentOutputs on every call.
     */
    @BsonIgnore
    @JsonIgnore
    public List<OBPairValue<String, String>> getDMSConfigsWithIDDMS() {
        return documentOutputs.getDMSConfigsWithIDDMS();
    }

    @BsonIgnore
    @JsonIgnore
    public Map<Integer, Rectangle> getDocumentPagesRectangles() {
        Map<Integer, Rectangle> res = new HashMap<>();
        if (rdocument != null && rdocument.getPages() != null) {
            // Keys are zero-based positions: res.size() before each put is the index, so three
            // pages give keys 0, 1 and 2. Without rdocument or pages the map is empty.
            rdocument.getPages().forEach(r -> res.put(res.size(), r));
        }
        return res;
    }

    public Buyer getBuyer() { return buyer; }
    public void setBuyer(Buyer p) { buyer = p; }
    public ThirdPart getThirdPart() { return thirdPart; }
    public void setThirdPart(ThirdPart p) { thirdPart = p; }
    public ThirdPart getDetectedThirdPart() { return detectedThirdPart; }
    public void setDetectedThirdPart(ThirdPart p) { detectedThirdPart = p; }
    public ThirdPart getSharedThirdPart() { return sharedThirdPart; }
    public void setSharedThirdPart(ThirdPart p) { sharedThirdPart = p; }
    public String getFilename() { return filename; }
    public void setFilename(String p) { filename = p; }
    public String getFileId() { return fileId; }
    public void setFileId(String p) { fileId = p; }
    public int getNbPage() { return nbPage; }
    public void setNbPage(int p) { nbPage = p; }
    public int getPageOffset() { return pageOffset; }
    public void setPageOffset(int p) { pageOffset = p; }
    public int getDocumentNumber() { return documentNumber; }
    public void setDocumentNumber(int p) { documentNumber = p; }
    public DocumentState getState() { return state; }
    public void setState(DocumentState p) { state = p; }
    public DocumentState getPreviousState() { return previousState; }
    public void setPreviousState(DocumentState p) { previousState = p; }
    public String getDocumentType() { return documentType; }
    public void setDocumentType(String p) { documentType = p; }
    public String getTemplateID() { return templateID; }
    public void setTemplateID(String p) { templateID = p; }
    public boolean isLocked() { return locked; }
    public void setLocked(boolean p) { locked = p; }
    public String getUserEditingID() { return userEditingID; }
    public void setUserEditingID(String p) { userEditingID = p; }
    public String getUserEditingIDUser() { return userEditingIDUser; }
    public void setUserEditingIDUser(String p) { userEditingIDUser = p; }
    public String getUserEditingName() { return userEditingName; }
    public void setUserEditingName(String p) { userEditingName = p; }
    public List<String> getLockedObjects() { return lockedObjects; }
    public void setLockedObjects(List<String> p) { lockedObjects = p; }
    public FlatDocumentIndexes getFlatDocumentIndexes() { return flatDocumentIndexes; }
    public void setFlatDocumentIndexes(FlatDocumentIndexes p) { flatDocumentIndexes = p; }
    public DocumentOutputs getDocumentOutputs() { return documentOutputs; }
    /**
     * Replaces null with an empty DocumentOutputs, so the getter and getDMSConfigsWithIDDMS never
     * see null through this path.
     */
    public void setDocumentOutputs(DocumentOutputs p) { documentOutputs = p != null ? p : new DocumentOutputs(); }
    public DocStatesManager getDocStatesManager() { return docStatesManager; }
    public void setDocStatesManager(DocStatesManager p) { docStatesManager = p; }
    public Date getCreation() { return creation; }
    public void setCreation(Date p) { creation = p; }
    public Date getLastStageDone() { return lastStageDone; }
    public void setLastStageDone(Date p) { lastStageDone = p; }
    public boolean isDuplicated() { return duplicated; }
    public void setDuplicated(boolean p) { duplicated = p; }
    public String getDuplicatedId() { return duplicatedId; }
    public void setDuplicatedId(String p) { duplicatedId = p; }
    public Boolean getAlreadyInLicenceCount() { return alreadyInLicenceCount; }
    public void setAlreadyInLicenceCount(Boolean p) { alreadyInLicenceCount = p; }
    public boolean isSaved() { return saved; }
    public void setSaved(boolean p) { saved = p; }
    public InputWay getInputWay() { return inputWay; }
    public void setInputWay(InputWay p) { inputWay = p; }
    public String getErrorReason() { return errorReason; }
    public void setErrorReason(String p) { errorReason = p; }
    public String getSuggestedIndexTemplate() { return suggestedIndexTemplate; }
    public void setSuggestedIndexTemplate(String p) { suggestedIndexTemplate = p; }
    public RDocument getRdocument() { return rdocument; }
    public void setRdocument(RDocument p) { rdocument = p; }
    public List<DMSTaskValidation> getDmsValidationTasks() { return dmsValidationTasks; }
    public void setDmsValidationTasks(List<DMSTaskValidation> p) { dmsValidationTasks = p; }
}
