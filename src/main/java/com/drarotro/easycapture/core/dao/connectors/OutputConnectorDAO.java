package com.drarotro.easycapture.core.dao.connectors;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.connectors.output.OutputConnector;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class OutputConnectorDAO extends MongoDAO<OutputConnector> {

    @Inject
    public OutputConnectorDAO(@Assisted HostContext pHostContext) {
        super(pHostContext, "outputConnectors", OutputConnector.class);
    }
}
