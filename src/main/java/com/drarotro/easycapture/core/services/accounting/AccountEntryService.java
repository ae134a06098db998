package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class AccountEntryService implements IAccountEntryService {

    private final HostContext hostContext;
    private final AccountEntryDAOFactory accountEntryDAOFactory;

    @Inject
    public AccountEntryService(@Assisted HostContext pHostContext, AccountEntryDAOFactory pAccountEntryDAOFactory) {
        hostContext = pHostContext;
        accountEntryDAOFactory = pAccountEntryDAOFactory;
    }

    @Override
    public List<AccountEntry> filterValidAccountEntry(List<AccountEntry> pAccountEntries, Buyer pBuyer) {
        return pAccountEntries.stream().filter(a -> {
            a.cleanEntries();
            return !a.getLines().isEmpty();
        }).peek(a -> a.setBuyerId(pBuyer != null ? pBuyer.getIdString() : a.getBuyerId())).collect(Collectors.toList());
    }

    @Override
    public void saveAccountsEntries(OBUser pUser, AccountEntry pAccountEntry) {
        pAccountEntry.setUserLogin(pUser.getLogin());
        pAccountEntry.setValidationDate(new Date());
        pAccountEntry.setChecksum(pAccountEntry.computeChecksum());
        accountEntryDAOFactory.create(hostContext).save(pAccountEntry);
    }
}
