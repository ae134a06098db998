package com.drarotro.easycapture.core.services.user;

import com.drarotro.easycapture.core.model.users.OBUser;

public interface IUserService {

    OBUser getById(String id);

    /**
     * @param connectionSource empty for a local user, else the id of the DMSConfig whose server checks the credentials
     * @return null for an unknown login or a wrong password
     */
    OBUser checkUserAuthentication(String login, String password, String connectionSource);

    /** From hostcontext.admin.login / hostcontext.admin.password when the context has no user. */
    void createAdministratorIfNoUser();
}
