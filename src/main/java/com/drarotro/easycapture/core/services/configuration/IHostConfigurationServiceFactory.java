/*
 * Assisted-inject factory giving the configuration service bound to a host context.
 */
package com.drarotro.easycapture.core.services.configuration;

import com.drarotro.easycapture.context.HostContext;

public interface IHostConfigurationServiceFactory {
    IHostConfigurationService create(HostContext hostContext);
}
