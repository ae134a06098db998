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

/**
 * A captured document: its stored source file, its buyer and third party, its extracted indexes, its state and its lock.
 */
public class DocumentBean extends OBRecordableObject {

    public static final String SYSTEM_USER = "SYSTEM_CAPTURE_SERVER";

    private Buyer buyer;
    private ThirdPart thirdPart;
    private ThirdPart detectedThirdPart;
    private ThirdPart sharedThirdPart;
    private String filename;
    private String fileId;
    private int nbPage;
    private int pageOffset;
    private int documentNumber;
    private DocumentState state;
    private DocumentState previousState;
    private String documentType;
    private String templateID;
    private boolean locked;
    private String userEditingID;
    private String userEditingIDUser;
    private String userEditingName;
    private List<String> lockedObjects;
    private FlatDocumentIndexes flatDocumentIndexes;
    private DocumentOutputs documentOutputs = new DocumentOutputs();
    private DocStatesManager docStatesManager = new DocStatesManager();
    private Date creation;
    private Date lastStageDone;
    private boolean duplicated;
    private String duplicatedId;
    private Boolean alreadyInLicenceCount;
    private boolean saved;
    private InputWay inputWay;
    private String errorReason;
    private String suggestedIndexTemplate;
    private RDocument rdocument;
    private List<DMSTaskValidation> dmsValidationTasks = new ArrayList<>();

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
        lock(null, null, null);
        locked = false;
    }

    /** The DMS task validated with this document, one per DMS configuration, kept until the document is sent. */
    public void addDMSValidationTask(DMSTaskValidation task, DMSUser user) {
        if (task.getDmsConfigID() == null) {
            task.setDmsConfigID(user.getIdDMSConfig());
        }
        dmsValidationTasks.removeIf(t -> Objects.equals(t.getDmsConfigID(), task.getDmsConfigID()));
        dmsValidationTasks.add(task);
    }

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
            for (int i = 0; i < rdocument.getPages().size(); i++) {
                res.put(i, rdocument.getPages().get(i));
            }
        }
        return res;
    }

    public Buyer getBuyer() { return buyer; }
    public void setBuyer(Buyer buyer) { this.buyer = buyer; }
    public ThirdPart getThirdPart() { return thirdPart; }
    public void setThirdPart(ThirdPart thirdPart) { this.thirdPart = thirdPart; }
    public ThirdPart getDetectedThirdPart() { return detectedThirdPart; }
    public void setDetectedThirdPart(ThirdPart detectedThirdPart) { this.detectedThirdPart = detectedThirdPart; }
    public ThirdPart getSharedThirdPart() { return sharedThirdPart; }
    public void setSharedThirdPart(ThirdPart sharedThirdPart) { this.sharedThirdPart = sharedThirdPart; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public String getFileId() { return fileId; }
    public void setFileId(String fileId) { this.fileId = fileId; }
    public int getNbPage() { return nbPage; }
    public void setNbPage(int nbPage) { this.nbPage = nbPage; }
    public int getPageOffset() { return pageOffset; }
    public void setPageOffset(int pageOffset) { this.pageOffset = pageOffset; }
    public int getDocumentNumber() { return documentNumber; }
    public void setDocumentNumber(int documentNumber) { this.documentNumber = documentNumber; }
    public DocumentState getState() { return state; }
    public void setState(DocumentState state) { this.state = state; }
    public DocumentState getPreviousState() { return previousState; }
    public void setPreviousState(DocumentState previousState) { this.previousState = previousState; }
    public String getDocumentType() { return documentType; }
    public void setDocumentType(String documentType) { this.documentType = documentType; }
    public String getTemplateID() { return templateID; }
    public void setTemplateID(String templateID) { this.templateID = templateID; }
    public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
    public String getUserEditingID() { return userEditingID; }
    public void setUserEditingID(String userEditingID) { this.userEditingID = userEditingID; }
    public String getUserEditingIDUser() { return userEditingIDUser; }
    public void setUserEditingIDUser(String userEditingIDUser) { this.userEditingIDUser = userEditingIDUser; }
    public String getUserEditingName() { return userEditingName; }
    public void setUserEditingName(String userEditingName) { this.userEditingName = userEditingName; }
    public List<String> getLockedObjects() { return lockedObjects; }
    public void setLockedObjects(List<String> lockedObjects) { this.lockedObjects = lockedObjects; }
    public FlatDocumentIndexes getFlatDocumentIndexes() { return flatDocumentIndexes; }
    public void setFlatDocumentIndexes(FlatDocumentIndexes flatDocumentIndexes) { this.flatDocumentIndexes = flatDocumentIndexes; }
    public DocumentOutputs getDocumentOutputs() { return documentOutputs; }
    public void setDocumentOutputs(DocumentOutputs documentOutputs) { this.documentOutputs = documentOutputs != null ? documentOutputs : new DocumentOutputs(); }
    public DocStatesManager getDocStatesManager() { return docStatesManager; }
    public void setDocStatesManager(DocStatesManager docStatesManager) { this.docStatesManager = docStatesManager; }
    public Date getCreation() { return creation; }
    public void setCreation(Date creation) { this.creation = creation; }
    public Date getLastStageDone() { return lastStageDone; }
    public void setLastStageDone(Date lastStageDone) { this.lastStageDone = lastStageDone; }
    public boolean isDuplicated() { return duplicated; }
    public void setDuplicated(boolean duplicated) { this.duplicated = duplicated; }
    public String getDuplicatedId() { return duplicatedId; }
    public void setDuplicatedId(String duplicatedId) { this.duplicatedId = duplicatedId; }
    public Boolean getAlreadyInLicenceCount() { return alreadyInLicenceCount; }
    public void setAlreadyInLicenceCount(Boolean alreadyInLicenceCount) { this.alreadyInLicenceCount = alreadyInLicenceCount; }
    public boolean isSaved() { return saved; }
    public void setSaved(boolean saved) { this.saved = saved; }
    public InputWay getInputWay() { return inputWay; }
    public void setInputWay(InputWay inputWay) { this.inputWay = inputWay; }
    public String getErrorReason() { return errorReason; }
    public void setErrorReason(String errorReason) { this.errorReason = errorReason; }
    public String getSuggestedIndexTemplate() { return suggestedIndexTemplate; }
    public void setSuggestedIndexTemplate(String suggestedIndexTemplate) { this.suggestedIndexTemplate = suggestedIndexTemplate; }
    public RDocument getRdocument() { return rdocument; }
    public void setRdocument(RDocument rdocument) { this.rdocument = rdocument; }
    public List<DMSTaskValidation> getDmsValidationTasks() { return dmsValidationTasks; }
    public void setDmsValidationTasks(List<DMSTaskValidation> dmsValidationTasks) { this.dmsValidationTasks = dmsValidationTasks; }
}
