/*
 * Declares the assisted-injection factory that builds a UserDAO for one host context.
 */
package com.drarotro.easycapture.core.dao.user;

import com.drarotro.easycapture.context.HostContext;

public interface UserDAOFactory {
    UserDAO create(HostContext hostContext);
}
