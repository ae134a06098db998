/*
 * Lists, downloads, retries and deletes documents that ended in the ERROR state. Each action on a
 * given document first reloads it through inError, which passes it on only if it is still in
 * ERROR. A stale list entry therefore can't act on a document that has moved on.
 */
package com.drarotro.easycapture.core.services.document;

import static com.mongodb.client.model.Filters.eq;

import akka.actor.typed.ActorRef;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.actors.heavytask.interpret.command.InterpretDocumentCommand;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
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
    private final DocumentBeanDao dao;
    private final DocumentFileDao files;
    private final IDocumentBeanService beanService;
    private final ActorRef<OBCommand> captureActor;

    @Inject
    public DocumentErrorService(@Assisted HostContext hostContext, DocumentBeanDaoFactory dao, DocumentFileDaoFactory files,
            IDocumentBeanServiceFactory beanService, ActorRef<OBCommand> captureActor) {
        this.hostContext = hostContext;
        this.dao = dao.create(hostContext);
        this.files = files.create(hostContext);
        this.beanService = beanService.create(hostContext);
        this.captureActor = captureActor;
    }

    private DocumentBean inError(DocumentInformation document) {
        // Null input, an unknown id and any other state all give null.
        DocumentBean bean = document == null ? null : dao.getByIdWithoutRPages(document.getID());
        return bean != null && bean.getState() == DocumentState.ERROR ? bean : null;
    }

    public List<DocumentInformation> getDocumentInError() {
        return dao.find(eq("state", DocumentState.ERROR.name())).map(DocumentInformation::new).into(new ArrayList<>());
    }

    /**
     * Returns null when the document is not in error, and otherwise the stored source file.
     */
    public DocumentFile downloadErrorDocuments(DocumentInformation document) {
        DocumentBean bean = inError(document);
        return bean == null ? null : files.getById(bean.getFileId());
    }

    public void retryToHandleErrorDocument(List<DocumentInformation> documents) {
        // Locked documents are skipped. Each retried one is locked by the system user and saved as
        // INTERPRETATION before the command is sent, so a second retry finds it locked and out of
        // ERROR.
        documents.stream().map(this::inError).filter(b -> b != null && !b.isLocked()).forEach(bean -> {
            bean.lock(DocumentBean.SYSTEM_USER, null, DocumentBean.SYSTEM_USER);
            bean.changeState(DocumentState.INTERPRETATION);
            dao.saveWithoutRpage(bean);
            captureActor.tell(new InterpretDocumentCommand(hostContext, HeavyTaskPriority.NORMAL, null, bean, false, false));
        });
    }

    public boolean deleteErrorDocuments(List<DocumentInformation> documents) {
        // Every document is attempted even after a failure. The result is true only when each one
        // was in error and removed, and it is true for an empty list.
        return documents.stream().map(this::inError).map(b -> b != null && beanService.remove(b.getIdString(), false, false, true))
                .reduce(true, Boolean::logicalAnd);
    }
}
