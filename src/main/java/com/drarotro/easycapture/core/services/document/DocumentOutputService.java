package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.DocumentOutputs;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.connectors.output.OutputConnector;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class DocumentOutputService implements IDocumentOutputService {

    private final HostContext hostContext;
    private final OutputConnectorDAOFactory outputConnectorDAOFactory;

    @Inject
    public DocumentOutputService(@Assisted HostContext pHostContext, OutputConnectorDAOFactory pOutputConnectorDAOFactory) {
        hostContext = pHostContext;
        outputConnectorDAOFactory = pOutputConnectorDAOFactory;
    }

    @Override
    public void initOutput(HostContext pHostContext, DocumentBean pBean, DocumentState pSuccessState, DocumentState pFailState, OutputTrigger pTrigger,
            Template pTemplate) {
        List<DocumentOutput> outputs = outputConnectorDAOFactory.create(pHostContext != null ? pHostContext : hostContext).getAll().into(new ArrayList<>())
                .stream()
                .filter(c -> c.matches(pBean, pTrigger))
                .sorted(Comparator.comparingInt(OutputConnector::getOrder))
                .map(DocumentOutput::new)
                .collect(Collectors.toList());
        DocumentOutputs documentOutputs = new DocumentOutputs(outputs, pSuccessState, pFailState);
        documentOutputs.setWaitingComments(pBean.getDocumentOutputs().getWaitingComments());
        pBean.setDocumentOutputs(documentOutputs);
    }
}
