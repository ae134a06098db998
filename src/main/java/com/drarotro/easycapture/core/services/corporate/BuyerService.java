/*
 * Looks up buyers through a BuyerDAO built for the host context, either one by id or a whole list
 * of ids mapped in order.
 */
package com.drarotro.easycapture.core.services.corporate;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAOFactory;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.List;
import java.util.stream.Collectors;

public class BuyerService implements IBuyerService {

    private final BuyerDAO buyerDAO;

    @Inject
    public BuyerService(@Assisted HostContext hostContext, BuyerDAOFactory buyerDAOFactory) {
        buyerDAO = buyerDAOFactory.create(hostContext);
    }

    @Override
    public Buyer getBuyerByID(String id) {
        return buyerDAO.getById(id);
    }

    @Override
    public List<Buyer> getAllBuyers(List<String> ids) {
        // Each id gets its own DAO lookup, so a duplicate id appears twice in the result, and a
        // null list throws.
        return ids.stream().map(buyerDAO::getById).collect(Collectors.toList());
    }
}
