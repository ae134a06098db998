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
    public AccountEntryService(@Assisted HostContext pHostContext, AccountEntryDAOFactory pAccountEntryDAOFactory) {
        accountEntryDAO = pAccountEntryDAOFactory.create(pHostContext);
    }

    @Override
    public List<AccountEntry> filterValidAccountEntry(List<AccountEntry> pAccountEntries, Buyer pBuyer) {
        pAccountEntries.forEach(AccountEntry::cleanEntries);
        return pAccountEntries.stream().filter(a -> !a.getLines().isEmpty()).peek(a -> a.setBuyerId(pBuyer != null ? pBuyer.getIdString() : a.getBuyerId()))
                .collect(Collectors.toList());
    }

    @Override
    public void saveAccountsEntries(OBUser pUser, AccountEntry pAccountEntry) {
        pAccountEntry.setUserLogin(pUser.getLogin());
        pAccountEntry.setValidationDate(new Date());
        pAccountEntry.setChecksum(pAccountEntry.computeChecksum());
        accountEntryDAO.save(pAccountEntry);
    }
}
