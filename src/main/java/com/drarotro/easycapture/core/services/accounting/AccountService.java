package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.Meaning;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

import org.bson.types.ObjectId;

public class AccountService implements IAccountService {

    @Inject
    public AccountService(@Assisted HostContext pHostContext) {
    }

    @Override
    public TemplateAccountEntry changeTemplateAccountEntries(TemplateAccountEntry pTemplate, List<OBPairValue<AccountEntry, AccountEntry>> pEntries, String pBuyerId,
            FlatDocumentIndexes pIndexes, String pDocumentType) {
        TemplateAccountEntry template = pTemplate != null ? pTemplate : new TemplateAccountEntry();
        if (template.getId() == null) {
            template.setId(new ObjectId().toHexString());
        }
        template.setBuyerId(pBuyerId);
        template.setDocumentType(pDocumentType);
        for (OBPairValue<AccountEntry, AccountEntry> pair : pEntries) {
            TemplateAccountEntry.Part found = template.getTemplateAEPartsByID(pair.getKey().getTemplateAEPartID());
            if (found == null) {
                found = new TemplateAccountEntry.Part();
                found.setId(new ObjectId().toHexString());
                template.getParts().add(found);
                pair.getKey().setTemplateAEPartID(found.getId());
            }
            TemplateAccountEntry.Part part = found;
            if (part.getMeaning() == null) {
                part.setMeaning(Meaning.DEBIT);
            }
            pair.getValue().getLines().stream().filter(l -> l.isVat() && l.hasAccount()).findFirst().ifPresent(l -> part.setVatAccount(l.getAccount()));
            pair.getValue().getLines().stream().filter(l -> !l.isVat() && l.hasAccount() && l.getMeaning() == part.getMeaning()).findFirst().ifPresent(l -> {
                part.setAccount(l.getAccount());
                part.setLabel(l.getLabel());
            });
        }
        return template;
    }
}
