/*
 * Assisted-inject factory giving a buyer service per host context.
 */
package com.drarotro.easycapture.core.services.corporate;

import com.drarotro.easycapture.context.HostContext;

public interface IBuyerServiceFactory {
    IBuyerService create(HostContext hostContext);
}
