/*
 * MongoDB DAO for DMSConfig on the "dmsConfigs" collection, built for a given HostContext.
 */
package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class DMSConfigDAO extends MongoDAO<DMSConfig> {

    @Inject
    public DMSConfigDAO(@Assisted HostContext hostContext) {
        super(hostContext, "dmsConfigs", DMSConfig.class);
    }

    /**
     * Delegates to the inherited getById.
     */
    public DMSConfig getByID(String id) {
        return getById(id);
    }

    /**
     * Takes the first element that getAll yields, with no order imposed here.
     */
    public DMSConfig getOne() {
        return getAll().first();
    }
}
