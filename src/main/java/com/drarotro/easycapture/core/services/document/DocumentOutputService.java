package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.DocumentOutputs;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.stream.Collectors;

public class DocumentOutputService implements IDocumentOutputService {

    private final OutputConnectorDAOFactory outputConnectorDAOFactory;

    @Inject
    public DocumentOutputService(@Assisted HostContext pHostContext, OutputConnectorDAOFactory pOutputConnectorDAOFactory) {
        outputConnectorDAOFactory = pOutputConnectorDAOFactory;
    }

    @Override
    public void initOutput(HostContext pHostContext, DocumentBean pBean, DocumentState pSuccessState, DocumentState pFailState, OutputTrigger pTrigger,
            Template pTemplate) {
        DocumentOutputs outputs = pBean.getDocumentOutputs();
        outputs.setOutputs(outputConnectorDAOFactory.create(pHostContext).matching(pBean, pTrigger).map(DocumentOutput::new).collect(Collectors.toList()));
        outputs.setSuccessState(pSuccessState);
        outputs.setFailState(pFailState);
    }
}
