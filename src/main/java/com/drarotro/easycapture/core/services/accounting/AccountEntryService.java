/*
 * Account entry service bound to one host context: it drops empty entries from a batch and saves
 * single entries after stamping the user, the date and a checksum.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class AccountEntryService implements IAccountEntryService {

    private final AccountEntryDAO accountEntryDAO;

    @Inject
    public AccountEntryService(@Assisted HostContext hostContext, AccountEntryDAOFactory accountEntryDAOFactory) {
        // The DAO is created once per service, for the host context given at creation.
        accountEntryDAO = accountEntryDAOFactory.create(hostContext);
    }

    @Override
    public List<AccountEntry> filterValidAccountEntry(List<AccountEntry> accountEntries, Buyer buyer) {
        // Cleaning comes first because the emptiness test below must see the lines as cleanEntries
        // leaves them; the caller's entries are changed in place.
        accountEntries.forEach(AccountEntry::cleanEntries);
        // With a buyer, each kept entry is moved to that buyer's id; with null, each entry keeps
        // its own buyer id.
        return accountEntries.stream().filter(a -> !a.getLines().isEmpty()).peek(a -> a.setBuyerId(buyer != null ? buyer.getIdString() : a.getBuyerId()))
                .collect(Collectors.toList());
    }

    @Override
    public void saveAccountsEntries(OBUser user, AccountEntry accountEntry) {
        accountEntry.setUserLogin(user.getLogin());
        accountEntry.setValidationDate(new Date());
        // Computed last, after the login and the date are set, so the checksum sees the entry as
        // it will be saved.
        accountEntry.setChecksum(accountEntry.computeChecksum());
        accountEntryDAO.save(accountEntry);
    }
}
