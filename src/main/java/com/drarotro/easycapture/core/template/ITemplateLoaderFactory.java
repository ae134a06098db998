/*
 * Factory that builds a template loader for one host context.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.context.HostContext;

public interface ITemplateLoaderFactory {
    ITemplateLoader create(HostContext hostContext);
}
