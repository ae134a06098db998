/*
 * Declares the assisted-injection factory that builds an AppInformationDAO for one host context.
 */
package com.drarotro.easycapture.core.dao.general;

import com.drarotro.easycapture.context.HostContext;

public interface AppInformationDAOFactory {
    AppInformationDAO create(HostContext hostContext);
}
