/*
 * Builds a DocumentErrorService, a concrete class rather than an interface, for one host context.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.context.HostContext;

public interface IDocumentErrorServiceFactory {
    DocumentErrorService create(HostContext hostContext);
}
