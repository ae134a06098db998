package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;

import java.util.List;

public interface IAccountService {

    /** Learns the template's accounts from the validated entries (pairs: entry to save, its lines as sent); an entry without part gets a new one. */
    TemplateAccountEntry changeTemplateAccountEntries(TemplateAccountEntry pTemplate, List<OBPairValue<AccountEntry, AccountEntry>> pEntries, String pBuyerId,
            FlatDocumentIndexes pIndexes, String pDocumentType);
}
