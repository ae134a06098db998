/*
 * Builds an IScriptService bound to one host context.
 */
package com.drarotro.easycapture.core.services.scripting;

import com.drarotro.easycapture.context.HostContext;

public interface IScriptServiceFactory {
    IScriptService create(HostContext hostContext);
}
