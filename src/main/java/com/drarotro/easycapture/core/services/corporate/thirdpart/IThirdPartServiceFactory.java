/*
 * Assisted-inject factory giving a third party service per host context.
 */
package com.drarotro.easycapture.core.services.corporate.thirdpart;

import com.drarotro.easycapture.context.HostContext;

public interface IThirdPartServiceFactory {
    IThirdPartService create(HostContext hostContext);
}
