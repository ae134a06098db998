/*
 * Factory that builds a template service bound to one host context.
 */
package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.context.HostContext;

public interface IAssociatedTemplateServiceFactory {
    IAssociatedTemplateService create(HostContext hostContext);
}
