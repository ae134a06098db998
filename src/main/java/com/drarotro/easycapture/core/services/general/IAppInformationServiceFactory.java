/*
 * Builds an application information service bound to one given host context.
 */
package com.drarotro.easycapture.core.services.general;

import com.drarotro.easycapture.context.HostContext;

public interface IAppInformationServiceFactory {
    IAppInformationService create(HostContext hostContext);
}
