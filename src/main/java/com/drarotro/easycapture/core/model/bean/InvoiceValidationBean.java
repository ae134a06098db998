/*
 * Carries the data of an invoice validation: detected indexes, locked objects, the third party and
 * buyer, the validated account entries, an account-entry template with a flag to save it, a DMS
 * workflow task decision, waiting DMS comments, a duration and a synchronous-output flag. Only
 * getters are declared, so the values come from whatever builds or deserializes the bean, and
 * unknown JSON properties are ignored.
 */
package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTaskValidation;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InvoiceValidationBean {

    private FlatDocumentIndexes flatDocumentIndexes;
    private List<String> lockedObjects;
    private List<DMSComment> waitingDmsComments;
    private ThirdPart thirdPart;
    private String idBuyer, templateParentID;
    /**
     * Starts as an empty list, unlike the other list fields, which stay null when no value is
     * given.
     */
    private List<AccountEntry> validAccountEntries = new ArrayList<>();
    private TemplateAccountEntry templateAccountEntry;
    private boolean saveTemplateAccountEntry;
    private long validationDuration;
    private DMSTaskValidation validationTask;
    private boolean sendOutputSynchrone;

    public FlatDocumentIndexes getFlatDocumentIndexes() { return flatDocumentIndexes; }
    public List<String> getLockedObjects() { return lockedObjects; }
    public List<DMSComment> getWaitingDmsComments() { return waitingDmsComments; }
    public ThirdPart getThirdPart() { return thirdPart; }
    public String getIdBuyer() { return idBuyer; }
    public String getTemplateParentID() { return templateParentID; }
    public List<AccountEntry> getValidAccountEntries() { return validAccountEntries; }
    public TemplateAccountEntry getTemplateAccountEntry() { return templateAccountEntry; }
    /**
     * Named with get rather than is, which bean tools and Jackson still read as the boolean
     * property saveTemplateAccountEntry.
     */
    public boolean getSaveTemplateAccountEntry() { return saveTemplateAccountEntry; }
    public long getValidationDuration() { return validationDuration; }
    public DMSTaskValidation getValidationTask() { return validationTask; }
    public boolean getSendOutputSynchrone() { return sendOutputSynchrone; }
}
