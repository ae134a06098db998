/*
 * Declares the assisted-injection factory that builds an OutputConnectorDAO for one host context.
 */
package com.drarotro.easycapture.core.dao.connectors;

import com.drarotro.easycapture.context.HostContext;

public interface OutputConnectorDAOFactory {
    OutputConnectorDAO create(HostContext hostContext);
}
