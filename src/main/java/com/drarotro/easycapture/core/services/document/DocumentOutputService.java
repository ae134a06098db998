/*
 * Sets up a document's outputs before sending. Every output connector matching the document and
 * trigger becomes a DocumentOutput, replacing the previous list, and the outputs are then routed
 * with the success and fail states.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.stream.Collectors;

public class DocumentOutputService implements IDocumentOutputService {

    private final OutputConnectorDAOFactory outputConnectorDAOFactory;

    @Inject
    public DocumentOutputService(@Assisted HostContext hostContext, OutputConnectorDAOFactory outputConnectorDAOFactory) {
        this.outputConnectorDAOFactory = outputConnectorDAOFactory;
    }

    @Override
    public void initOutput(HostContext hostContext, DocumentBean bean, DocumentState successState, DocumentState failState, OutputTrigger trigger,
            Template template) {
        // The connector store is built from the HostContext passed here, not from the one given to
        // the constructor, which is not kept.
        bean.getDocumentOutputs().setOutputs(outputConnectorDAOFactory.create(hostContext).matching(bean, trigger).map(DocumentOutput::new)
                .collect(Collectors.toList()));
        bean.getDocumentOutputs().route(successState, failState);
    }
}
