package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;

import java.util.List;

public interface IAccountService {

    /** Learns the accounts from the entries (pairs: entry to save, its lines as sent). */
    TemplateAccountEntry changeTemplateAccountEntries(TemplateAccountEntry current, List<OBPairValue<AccountEntry, AccountEntry>> entries, String buyerId,
            FlatDocumentIndexes indexes, String documentType);
}
