/*
 * Implements document editing locks on top of DocumentBeanDao. Each call reads the bean without
 * its page layouts and writes back through saveWithoutRpage, which restores the stored pages, so
 * locking never drops them.
 */
package com.drarotro.easycapture.core.facade.bean;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.EnumSet;
import java.util.Objects;

public class InvoiceWorkflowFacade implements IInvoiceWorkflowFacade {

    private final DocumentBeanDao documentBeanDao;

    @Inject
    public InvoiceWorkflowFacade(@Assisted HostContext hostContext, DocumentBeanDaoFactory documentBeanDaoFactory) {
        documentBeanDao = documentBeanDaoFactory.create(hostContext);
    }

    @Override
    public boolean isLocked(String id, OBUser user, boolean forceReinterpret) {
        DocumentBean bean = documentBeanDao.getByIdWithoutRPages(id);
        // Unknown ids give false. Example: an unlocked document in INTERPRETATION gives true when
        // forceReinterpret is false and false when it is true; a locked one is true either way.
        return bean != null && (bean.isLocked() || !forceReinterpret
                && EnumSet.of(DocumentState.IN_PROGRESS, DocumentState.INTERPRETATION, DocumentState.REINTERPRETATION).contains(bean.getState()));
    }

    @Override
    public DocumentBean lockForUser(String id, OBUser user, String sessionID, boolean forceReinterpret) {
        DocumentBean bean = documentBeanDao.getByIdWithoutRPages(id);
        if (bean != null) {
            // Any existing lock is overwritten without a check. The name shown is the full name,
            // or the login when that is null. The user must be non-null once the document exists.
            bean.lock(sessionID, user.getIdString(), user.getFullName() != null ? user.getFullName() : user.getLogin());
            documentBeanDao.saveWithoutRpage(bean);
        }
        return bean;
    }

    @Override
    public DocumentBean unlockForUser(String id, String sessionID, boolean force, OBUser user) {
        DocumentBean bean = documentBeanDao.getByIdWithoutRPages(id);
        // Objects.equals lets a null session match a lock whose session id is null. The bean is
        // returned whether or not it was unlocked, so callers read isLocked to tell.
        if (bean != null && bean.isLocked() && (force || Objects.equals(sessionID, bean.getUserEditingID()))) {
            bean.unlock();
            documentBeanDao.saveWithoutRpage(bean);
        }
        return bean;
    }
}
