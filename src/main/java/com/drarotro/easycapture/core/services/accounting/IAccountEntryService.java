/*
 * The operations to filter a batch of account entries for a buyer and to save one entry on behalf
 * of a user.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

public interface IAccountEntryService {

    List<AccountEntry> filterValidAccountEntry(List<AccountEntry> accountEntries, Buyer buyer);

    void saveAccountsEntries(OBUser user, AccountEntry accountEntry);
}
