/*
 * Factory matching AccountEntryDAO's @Assisted HostContext constructor, giving one DAO per host
 * context.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;

public interface AccountEntryDAOFactory {
    AccountEntryDAO create(HostContext hostContext);
}
