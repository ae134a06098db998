/*
 * Merges learned accounts into a template of account entries. For each pair, the key entry's part
 * id finds or creates a part in the template. The value entry's lines then supply that part's VAT
 * account, and the account and label of the first line whose meaning matches the part.
 */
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
    public AccountService(@Assisted HostContext hostContext) {
    }

    @Override
    public TemplateAccountEntry changeTemplateAccountEntries(TemplateAccountEntry current, List<OBPairValue<AccountEntry, AccountEntry>> entries, String buyerId,
            FlatDocumentIndexes indexes, String documentType) {
        // A null current starts a new template; otherwise the given template is changed in place
        // and returned.
        TemplateAccountEntry template = current != null ? current : new TemplateAccountEntry();
        if (template.getId() == null) {
            // Fresh ids are new ObjectIds written as hex strings.
            template.setId(new ObjectId().toHexString());
        }
        template.setBuyerId(buyerId);
        template.setDocumentType(documentType);
        for (OBPairValue<AccountEntry, AccountEntry> pair : entries) {
            TemplateAccountEntry.Part found = template.getTemplateAEPartsByID(pair.getKey().getTemplateAEPartID());
            // A missing or unknown part id creates a new part, and the new id is written back on
            // the key entry so later lookups find it.
            if (found == null) {
                found = new TemplateAccountEntry.Part();
                found.setId(new ObjectId().toHexString());
                template.getParts().add(found);
                pair.getKey().setTemplateAEPartID(found.getId());
            }
            TemplateAccountEntry.Part part = found;
            if (part.getMeaning() == null) {
                // A part without a meaning defaults to DEBIT, so only debit lines can fill the
                // account of a new part.
                part.setMeaning(Meaning.DEBIT);
            }
            // The first VAT line with an account wins; with none, the part keeps its earlier VAT
            // account.
            pair.getValue().getLines().stream().filter(l -> l.isVat() && l.hasAccount()).findFirst().ifPresent(l -> part.setVatAccount(l.getAccount()));
            // Example: a DEBIT part whose lines are a credit line on account A, then a debit line
            // on account B, takes B and that line's label.
            pair.getValue().getLines().stream().filter(l -> !l.isVat() && l.hasAccount() && l.getMeaning() == part.getMeaning()).findFirst().ifPresent(l -> {
                part.setAccount(l.getAccount());
                part.setLabel(l.getLabel());
            });
        }
        return template;
    }
}
