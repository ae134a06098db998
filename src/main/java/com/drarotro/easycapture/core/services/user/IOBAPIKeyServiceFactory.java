/*
 * Factory that builds an API key service for one host context.
 */
package com.drarotro.easycapture.core.services.user;

import com.drarotro.easycapture.context.HostContext;

public interface IOBAPIKeyServiceFactory {
    IOBAPIKeyService create(HostContext hostContext);
}
