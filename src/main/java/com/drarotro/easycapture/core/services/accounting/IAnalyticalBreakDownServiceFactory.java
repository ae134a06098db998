/*
 * Assisted-inject factory creating the analytical breakdown service for a host context.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;

public interface IAnalyticalBreakDownServiceFactory {
    IAnalyticalBreakDownService create(HostContext hostContext);
}
