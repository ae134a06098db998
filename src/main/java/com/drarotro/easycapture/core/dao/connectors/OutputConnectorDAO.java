/*
 * Reads output connectors from "outputConnectors" and selects the ones that apply to a document
 * for a given trigger.
 */
package com.drarotro.easycapture.core.dao.connectors;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.connectors.output.OutputConnector;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.stream.Stream;

public class OutputConnectorDAO extends MongoDAO<OutputConnector> {

    @Inject
    public OutputConnectorDAO(@Assisted HostContext hostContext) {
        super(hostContext, "outputConnectors", OutputConnector.class);
    }

    public Stream<OutputConnector> matching(DocumentBean pBean, OutputTrigger trigger) {
        // Loads every connector into memory and filters in Java with matches. Stream.sorted is
        // stable on this ordered stream, so ties keep collection order: orders 3, 1, 1 come out 1,
        // 1, 3.
        return getAll().into(new ArrayList<>()).stream().filter(c -> c.matches(pBean, trigger)).sorted(Comparator.comparingInt(OutputConnector::getOrder));
    }
}
