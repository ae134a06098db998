/*
 * Assisted-inject factory giving an account entry service per host context.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;

public interface IAccountEntryServiceFactory {
    IAccountEntryService create(HostContext hostContext);
}
