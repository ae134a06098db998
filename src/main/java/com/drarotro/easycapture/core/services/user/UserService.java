/*
 * Authenticates users and creates the first account, reading users through a UserDAO built for the
 * host context. Logins with a connection source go to the DMS authentication. All others are
 * checked locally against bcrypt hashes.
 */
package com.drarotro.easycapture.core.services.user;

import com.drarotro.common.utils.OBConfiguration;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;
import com.drarotro.easycapture.core.services.dms.DMSService;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.util.List;

import org.mindrot.jbcrypt.BCrypt;

public class UserService implements IUserService {

    private final HostContext hostContext;
    private final UserDAO userDAO;
    private final OBConfiguration configuration;

    @Inject
    public UserService(@Assisted HostContext pHostContext, UserDAOFactory pUserDAOFactory, OBConfiguration pConfiguration) {
        hostContext = pHostContext;
        userDAO = pUserDAOFactory.create(pHostContext);
        configuration = pConfiguration;
    }

    @Override
    public OBUser getById(String id) {
        return userDAO.getById(id);
    }

    @Override
    public OBUser checkUserAuthentication(String login, String password, String connectionSource) {
        if (connectionSource != null && !connectionSource.isEmpty()) {
            return DMSService.authenticateDMSUser(hostContext, userDAO, connectionSource, login, password);
        }
        // Several users may share a login; each is tried in turn and the first whose hash matches
        // wins. DMS users and users without a stored hash are never accepted here.
        for (OBUser user : userDAO.find(Filters.eq("login", login))) {
            if (!(user instanceof DMSUser) && user.getPasswordHash() != null && BCrypt.checkpw(password, user.getPasswordHash())) {
                return user;
            }
        }
        return null;
    }

    @Override
    public void createAdministratorIfNoUser() {
        // Runs only while the user collection is completely empty; once any user exists it does
        // nothing.
        if (userDAO.count(Filters.empty()) == 0) {
            OBUser admin = new OBUser();
            admin.setLogin(configuration.getString("hostcontext.admin.login", "admin"));
            admin.setFullName("Administrator");
            // The configured password, admin by default, is stored only as a bcrypt hash with a
            // fresh salt.
            admin.setPasswordHash(BCrypt.hashpw(configuration.getString("hostcontext.admin.password", "admin"), BCrypt.gensalt()));
            // Grants every page right and access to all buyers.
            admin.setRights(List.of(PAGE_RIGHT.values()));
            admin.setAllBuyers(true);
            userDAO.save(admin);
        }
    }
}
