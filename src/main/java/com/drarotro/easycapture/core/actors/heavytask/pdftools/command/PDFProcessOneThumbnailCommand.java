/*
 * Renders one page of a PDF file into an image on the environment's heavy-task pool and stores it
 * under the document's file ID and page number. The image DAO is created on the caller's thread.
 * The render and save run later at the given priority. When an image already exists and overwrite
 * is false, rendering is skipped. In every outcome the task deletes documentFile and sends the
 * bean to replyTo, so each execution yields exactly one reply, even after a failure. The command
 * owns the file it is given.
 */
package com.drarotro.easycapture.core.actors.heavytask.pdftools.command;

import akka.actor.typed.ActorRef;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureEnvironment;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.module.pdf.ImgFormat;
import com.drarotro.module.pdf.PDFTools;

import java.io.File;

/** Renders and stores one page image of the document, then replies; deletes the given copy of the source file. */
public class PDFProcessOneThumbnailCommand implements OBCommand {

    private static final OBLogger LOGGER = new OBLogger(PDFProcessOneThumbnailCommand.class);

    private final HostContext hostContext;
    private final HeavyTaskPriority priority;
    private final DocumentBean bean;
    private final ImgFormat format;
    /**
     * page is the index passed to the renderer and also the key and part of the stored name; dpi
     * is the render resolution.
     */
    private final int dpi, page;
    private final ActorRef<DocumentBean> replyTo;
    private final boolean overwrite;
    private final File documentFile;

    public PDFProcessOneThumbnailCommand(HostContext hostContext, HeavyTaskPriority priority, DocumentBean bean, ImgFormat format, int dpi, int page,
            ActorRef<DocumentBean> replyTo, boolean overwrite, File documentFile) {
        this.hostContext = hostContext;
        this.priority = priority;
        this.bean = bean;
        this.format = format;
        this.dpi = dpi;
        this.page = page;
        this.replyTo = replyTo;
        this.overwrite = overwrite;
        this.documentFile = documentFile;
    }

    @Override
    public void execute(CaptureEnvironment env) {
        DocumentImageDao imageDao = env.get(DocumentImageDaoFactory.class).create(hostContext);
        env.runHeavy(priority, () -> {
            try {
                // With overwrite false and an existing image, nothing is rendered, but the file is
                // still deleted and a reply still sent.
                if (overwrite || imageDao.getById(bean.getFileId(), page) == null) {
                    // Stored name example: bean ID "abc", page 2 and an extension "png" give
                    // "abc_2.png".
                    imageDao.save(bean.getFileId(), page, PDFTools.renderPage(documentFile, page, dpi, format),
                            bean.getIdString() + "_" + page + "." + format.getExtension(), format.getContentType());
                }
            } catch (Exception e) {
                // Failures are logged and not rethrown, so the reply below is still sent.
                LOGGER.error(hostContext, "Can't render page " + page + " of document " + bean.getIdString(), e);
            } finally {
                // The boolean result of delete is ignored, and the reply follows the deletion.
                documentFile.delete();
                replyTo.tell(bean);
            }
        });
    }
}
