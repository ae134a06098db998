package com.drarotro.easycapture.core.facade.bean;

import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.users.OBUser;

public interface IInvoiceWorkflowFacade {

    /** Whether a session holds the document's lock, or (unless forceReinterpret) the document is being interpreted. */
    boolean isLocked(String id, OBUser user, boolean forceReinterpret);

    DocumentBean lockForUser(String id, OBUser user, String sessionID, boolean forceReinterpret);

    /** Releases the lock when the session holds it, or always with force. */
    DocumentBean unlockForUser(String id, String sessionID, boolean force, OBUser user);
}
