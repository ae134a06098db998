/*
 * Builds a document type service bound to one given host context.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.context.HostContext;

public interface IDocumentTypeServiceFactory {
    IDocumentTypeService create(HostContext hostContext);
}
