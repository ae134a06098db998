/*
 * Builds a DMS absorption service bound to one given host context.
 */
package com.drarotro.easycapture.core.services.input.dms;

import com.drarotro.easycapture.context.HostContext;

public interface IDMSAbsorptionServiceFactory {
    IDMSAbsorptionService create(HostContext hostContext);
}
