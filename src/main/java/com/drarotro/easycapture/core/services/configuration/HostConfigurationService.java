/*
 * Reads the host configuration from the context and saves a new one. The stored document keeps the
 * current id, the saved result replaces the context's copy, and an update log entry is sent with
 * the user's login.
 */
package com.drarotro.easycapture.core.services.configuration;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.configuration.HostConfiguration;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class HostConfigurationService implements IHostConfigurationService {

    private final HostContext hostContext;
    private final ILogServiceFactory logServiceFactory;

    @Inject
    public HostConfigurationService(@Assisted HostContext hostContext, ILogServiceFactory logServiceFactory) {
        this.hostContext = hostContext;
        this.logServiceFactory = logServiceFactory;
    }

    @Override
    public HostConfiguration getHostConfiguration() {
        return hostContext.getHostConfiguration();
    }

    @Override
    public void save(HostConfiguration configuration, OBUser user) {
        // The configuration is saved under the current configuration's id, whatever id the caller
        // sent.
        configuration.setId(hostContext.getHostConfiguration().getId());
        // The context receives the object that save returns, not the argument.
        hostContext.setHostConfiguration(new MongoDAO<>(hostContext, "hostConfiguration", HostConfiguration.class) { }.save(configuration));
        // user must not be null, because its login goes into the log entry.
        logServiceFactory.create(hostContext).sendAddLog("log.message.configuration.update", Log.ACTION.UPDATE, Log.TOPIC.CONFIGURATION,
                configuration.getIdString(), user.getLogin());
    }
}
