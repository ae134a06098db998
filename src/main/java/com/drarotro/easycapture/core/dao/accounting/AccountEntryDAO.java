package com.drarotro.easycapture.core.dao.accounting;

import static com.mongodb.client.model.Filters.eq;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class AccountEntryDAO extends MongoDAO<AccountEntry> {

    @Inject
    public AccountEntryDAO(@Assisted HostContext pHostContext) {
        super(pHostContext, "accountEntries", AccountEntry.class);
    }

    /** The entries of the document's last validation (older ones are removed when it is validated again). */
    public Iterable<AccountEntry> getLastFromDocumentBean(String pDocumentBeanId) {
        return find(eq("documentBeanId", pDocumentBeanId)).into(new java.util.ArrayList<>());
    }

    public long deleteCurrentAccountEntryByDocummentBean(String pDocumentBeanId) {
        return deleteMany(eq("documentBeanId", pDocumentBeanId));
    }
}
