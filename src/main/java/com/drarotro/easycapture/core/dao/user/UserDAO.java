/*
 * Maps OBUser records to the "users" collection with only the generic MongoDAO operations.
 */
package com.drarotro.easycapture.core.dao.user;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class UserDAO extends MongoDAO<OBUser> {

    @Inject
    public UserDAO(@Assisted HostContext hostContext) {
        super(hostContext, "users", OBUser.class);
    }
}
