/*
 * Builds a document output service bound to one given host context.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.context.HostContext;

public interface IDocumentOutputServiceFactory {
    IDocumentOutputService create(HostContext hostContext);
}
