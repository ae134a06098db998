/*
 * Declares the assisted-injection factory that builds a BuyerDAO for one host context.
 */
package com.drarotro.easycapture.core.dao.corporate;

import com.drarotro.easycapture.context.HostContext;

public interface BuyerDAOFactory {
    BuyerDAO create(HostContext hostContext);
}
