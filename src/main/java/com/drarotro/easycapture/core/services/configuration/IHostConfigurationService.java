/*
 * The operations to read a host's configuration and to replace it on behalf of a user.
 */
package com.drarotro.easycapture.core.services.configuration;

import com.drarotro.easycapture.context.configuration.HostConfiguration;
import com.drarotro.easycapture.core.model.users.OBUser;

public interface IHostConfigurationService {

    HostConfiguration getHostConfiguration();

    /** The context uses it at once. */
    void save(HostConfiguration configuration, OBUser user);
}
