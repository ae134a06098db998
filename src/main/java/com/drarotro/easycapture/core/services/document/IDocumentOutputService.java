/*
 * Declares how to start a document's output under a template and an output trigger. The caller
 * passes a success state and a fail state, and also passes the host context on each call.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.template.Template;

public interface IDocumentOutputService {

    void initOutput(HostContext hostContext, DocumentBean pBean, DocumentState successState, DocumentState failState, OutputTrigger trigger, Template pTemplate);
}
