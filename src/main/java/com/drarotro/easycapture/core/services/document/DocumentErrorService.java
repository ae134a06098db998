package com.drarotro.easycapture.core.services.document;

import static com.mongodb.client.model.Filters.eq;

import akka.actor.typed.ActorRef;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.actors.heavytask.interpret.command.InterpretDocumentCommand;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.List;

public class DocumentErrorService {

    private final HostContext hostContext;
    private final DocumentBeanDao documentBeanDao;
    private final DocumentFileDaoFactory documentFileDaoFactory;
    private final IDocumentBeanServiceFactory documentBeanServiceFactory;
    private final ActorRef<OBCommand> captureActor;

    @Inject
    public DocumentErrorService(@Assisted HostContext hostContext, DocumentBeanDaoFactory documentBeanDaoFactory, DocumentFileDaoFactory documentFileDaoFactory,
            IDocumentBeanServiceFactory documentBeanServiceFactory, ActorRef<OBCommand> captureActor) {
        this.hostContext = hostContext;
        this.documentBeanDao = documentBeanDaoFactory.create(hostContext);
        this.documentFileDaoFactory = documentFileDaoFactory;
        this.documentBeanServiceFactory = documentBeanServiceFactory;
        this.captureActor = captureActor;
    }

    private DocumentBean inError(DocumentInformation document) {
        DocumentBean bean = document == null ? null : documentBeanDao.getByIdWithoutRPages(document.getID());
        return bean != null && bean.getState() == DocumentState.ERROR ? bean : null;
    }

    public List<DocumentInformation> getDocumentInError() {
        return documentBeanDao.find(eq("state", DocumentState.ERROR.name())).map(DocumentInformation::new).into(new ArrayList<>());
    }

    public DocumentFile downloadErrorDocuments(DocumentInformation document) {
        DocumentBean bean = inError(document);
        return bean == null ? null : documentFileDaoFactory.create(hostContext).getById(bean.getFileId());
    }

    public void retryToHandleErrorDocument(List<DocumentInformation> documents) {
        for (DocumentInformation document : documents) {
            DocumentBean bean = inError(document);
            if (bean != null && !bean.isLocked()) {
                bean.lock(DocumentBean.SYSTEM_USER, null, DocumentBean.SYSTEM_USER);
                bean.changeState(DocumentState.INTERPRETATION);
                documentBeanDao.saveWithoutRpage(bean);
                captureActor.tell(new InterpretDocumentCommand(hostContext, HeavyTaskPriority.NORMAL, null, bean, false, false));
            }
        }
    }

    public boolean deleteErrorDocuments(List<DocumentInformation> documents) {
        var documentBeanService = documentBeanServiceFactory.create(hostContext);
        boolean all = true;
        for (DocumentInformation document : documents) {
            DocumentBean bean = inError(document);
            all &= bean != null && documentBeanService.remove(bean.getIdString(), false, false, true);
        }
        return all;
    }
}
