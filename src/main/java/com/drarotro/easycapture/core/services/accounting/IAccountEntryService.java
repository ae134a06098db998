package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

public interface IAccountEntryService {

    /** The entries still holding lines once cleaned, given the buyer. */
    List<AccountEntry> filterValidAccountEntry(List<AccountEntry> pAccountEntries, Buyer pBuyer);

    void saveAccountsEntries(OBUser pUser, AccountEntry pAccountEntry);
}
