/*
 * Turns an uploaded file into a new captured document. processFile stores the file and builds a
 * DocumentBean with the file id, name, input way, creation date and the way's first buyer. It then
 * tries to read the file as a PDF layout: a readable file becomes IN_PROGRESS and is locked by the
 * system user, while an unreadable one goes to ERROR with the reason. Whether or not storing
 * succeeds, the local file is deleted. An import log follows, and only IN_PROGRESS documents are
 * sent to the capture actor for interpretation.
 */
package com.drarotro.easycapture.core.services.input.manual;

import akka.actor.typed.ActorRef;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.actors.heavytask.interpret.command.InterpretDocumentCommand;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAOFactory;
import com.drarotro.easycapture.core.input.InputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.module.pdf.PDFTools;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

public class DirectUploadAbsorptionService implements IDirectUploadAbsorptionService {

    private final HostContext hostContext;
    private final DocumentBeanDao dao;
    private final DocumentFileDao fileDao;
    private final BuyerDAO buyerDAO;
    private final IDocumentBeanServiceFactory documentBeanServiceFactory;
    private final ActorRef<OBCommand> captureActor;

    @Inject
    public DirectUploadAbsorptionService(@Assisted HostContext hostContext, DocumentBeanDaoFactory documentBeanDaoFactory,
            DocumentFileDaoFactory documentFileDaoFactory, BuyerDAOFactory buyerDAOFactory, IDocumentBeanServiceFactory documentBeanServiceFactory,
            ActorRef<OBCommand> captureActor) {
        this.hostContext = hostContext;
        dao = documentBeanDaoFactory.create(hostContext);
        fileDao = documentFileDaoFactory.create(hostContext);
        buyerDAO = buyerDAOFactory.create(hostContext);
        this.documentBeanServiceFactory = documentBeanServiceFactory;
        this.captureActor = captureActor;
    }

    @Override
    public DocumentBean processFile(File file, InputWay inputWay, String fullFileName, boolean isHighPriority) throws IOException {
        // Only the last path segment is kept: "inbox/scan.pdf" gives "scan.pdf". That name is
        // stored with the file, set on the document and used to guess the content type.
        String filename = FilenameUtils.getName(fullFileName);
        DocumentBean bean = new DocumentBean();
        try {
            // URLConnection.guessContentTypeFromName answers null for an unknown extension, and
            // that value is passed to the file store as it is.
            bean.setFileId(fileDao.save(file, filename, URLConnection.guessContentTypeFromName(filename)));
            bean.setFilename(filename);
            bean.setInputWay(inputWay);
            bean.setCreation(new Date());
            // Only the first buyer of the input way is attached; a way with no buyers leaves the
            // document without one.
            bean.setBuyer(inputWay.getBuyerIDs().isEmpty() ? null : buyerDAO.getById(inputWay.getBuyerIDs().get(0)));
            try {
                // An IOException from the layout step marks the document ERROR instead of failing
                // the call, so the bean is still saved. Other exceptions propagate after the
                // finally block runs.
                bean.setRdocument(PDFTools.layout(file));
                bean.setNbPage(bean.getRdocument().getPages().size());
                bean.changeState(DocumentState.IN_PROGRESS);
                // Only documents headed for interpretation are locked by the system user.
                bean.lock(DocumentBean.SYSTEM_USER, null, DocumentBean.SYSTEM_USER);
            } catch (IOException e) {
                bean.changeState(DocumentState.ERROR);
                bean.setErrorReason("Not a readable PDF: " + e.getMessage());
            }
            dao.save(bean);
        } finally {
            // The local file is deleted even when storing or saving throws, so callers must not
            // use it afterwards. If fileDao.save throws, no bean is saved and nothing is logged.
            file.delete();
        }
        // The import log is written after the save, with no user.
        documentBeanServiceFactory.create(hostContext).log(bean, "log.message.document.add", Log.ACTION.IMPORT, null);
        // ERROR documents stop here. isHighPriority picks HIGH over NORMAL for the interpretation
        // task.
        if (bean.getState() == DocumentState.IN_PROGRESS) {
            captureActor.tell(new InterpretDocumentCommand(hostContext, isHighPriority ? HeavyTaskPriority.HIGH : HeavyTaskPriority.NORMAL, null, bean, false, false));
        }
        return bean;
    }
}
