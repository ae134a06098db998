/*
 * Maps Buyer records to the "buyers" collection, offering only the generic MongoDAO lookups, saves
 * and deletes.
 */
package com.drarotro.easycapture.core.dao.corporate;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class BuyerDAO extends MongoDAO<Buyer> {

    @Inject
    public BuyerDAO(@Assisted HostContext hostContext) {
        super(hostContext, "buyers", Buyer.class);
    }
}
