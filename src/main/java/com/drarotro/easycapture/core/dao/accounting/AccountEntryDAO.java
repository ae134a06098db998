/*
 * MongoDB DAO for AccountEntry on the "accountEntries" collection, built per HostContext through
 * the factory interface. Both methods filter on documentBeanId as a string.
 */
package com.drarotro.easycapture.core.dao.accounting;

import static com.mongodb.client.model.Filters.eq;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.List;

public class AccountEntryDAO extends MongoDAO<AccountEntry> {

    @Inject
    public AccountEntryDAO(@Assisted HostContext hostContext) {
        super(hostContext, "accountEntries", AccountEntry.class);
    }

    /**
     * Returns every entry with that documentBeanId, with no ordering or limit applied.
     */
    public List<AccountEntry> getLastFromDocumentBean(String pDocumentBeanId) {
        return find(eq("documentBeanId", pDocumentBeanId)).into(new ArrayList<>());
    }

    /**
     * Deletes every entry with that documentBeanId and returns the long that deleteMany gives
     * back.
     */
    public long deleteCurrentAccountEntryByDocumentBean(String pDocumentBeanId) {
        return deleteMany(eq("documentBeanId", pDocumentBeanId));
    }
}
