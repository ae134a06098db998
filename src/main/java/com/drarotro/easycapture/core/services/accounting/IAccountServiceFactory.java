/*
 * Assisted-inject factory giving an account service per host context.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;

public interface IAccountServiceFactory {
    IAccountService create(HostContext hostContext);
}
