/*
 * Creates an IDMSService bound to the given HostContext.
 */
package com.drarotro.easycapture.core.services.dms;

import com.drarotro.easycapture.context.HostContext;

public interface IDMSServiceFactory {
    IDMSService create(HostContext hostContext);
}
