/*
 * Manages stored documents through trashing, restoring and permanent deletion, and writes a
 * translated log entry for each change. When a document is trashed, the state to return to is
 * recorded. Permanent deletion also clears source files and page images that no other document
 * still uses. The bean, file and image stores are created once per HostContext in the constructor.
 * Changes go through the private save and remove helpers; remove logs only when asked. The service
 * also copies a stored source file to a temporary file, and flags a document as a duplicate of
 * another with the same buyer, third party and indexes.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

public class DocumentBeanService implements IDocumentBeanService {

    private static final OBLogger LOGGER = new OBLogger(DocumentBeanService.class);
    /**
     * Matches documents in the manual trash state. It is shared by flushTrash and the retention
     * purge.
     */
    private static final Bson IN_TRASH = Filters.eq("state", DocumentState.DELETE_MANUAL.name());

    private final HostContext hostContext;
    private final DocumentBeanDao dao;
    private final DocumentFileDao fileDao;
    private final DocumentImageDao imageDao;
    private final ILogServiceFactory logServiceFactory;
    private final IMessagesI18nFactory messagesI18nFactory;

    @Inject
    public DocumentBeanService(@Assisted HostContext hostContext, DocumentBeanDaoFactory documentBeanDaoFactory, DocumentFileDaoFactory documentFileDaoFactory,
            DocumentImageDaoFactory documentImageDaoFactory, ILogServiceFactory logServiceFactory, IMessagesI18nFactory messagesI18nFactory) {
        this.hostContext = hostContext;
        dao = documentBeanDaoFactory.create(hostContext);
        fileDao = documentFileDaoFactory.create(hostContext);
        imageDao = documentImageDaoFactory.create(hostContext);
        this.logServiceFactory = logServiceFactory;
        this.messagesI18nFactory = messagesI18nFactory;
    }

    @Override
    public DocumentBean getDocById(String id) {
        return dao.getById(id);
    }

    @Override
    public File getFileById(String fileId) {
        DocumentFile docFile = fileDao.getById(fileId);
        try {
            // Copies the content to a new temp file with the stored name's extension; for example,
            // scan.pdf gives a file ending .pdf. The file is not deleted here, so the caller owns
            // it. Returns null when no file has that id or the copy fails.
            return docFile == null ? null : Files.write(OBFileUtil.createFileInTempFolder("source", "." + FilenameUtils.getExtension(docFile.getFilename()))
                    .toPath(), docFile.getContent()).toFile();
        } catch (IOException e) {
            LOGGER.error(hostContext, "Can't copy the stored file " + fileId, e);
            return null;
        }
    }

    @Override
    public boolean putInTrash(List<DocumentBean> beans, DocumentState state, OBUser user) {
        try {
            for (DocumentBean bean : beans) {
                // The previous state is recorded only for beans not already trashed. Trashing
                // twice therefore keeps the state from before the first trashing, which restore
                // needs.
                if (bean.getState() != DocumentState.DELETE_MANUAL) {
                    bean.setPreviousState(bean.getState());
                }
                bean.changeState(state);
                bean.unlock();
                save(bean, "trash", Log.ACTION.DELETE, user);
            }
            // A RuntimeException stops the loop and returns false, but beans saved before it stay
            // trashed.
            return true;
        } catch (RuntimeException e) {
            LOGGER.error(hostContext, "Can't put documents in the trash", e);
            return false;
        }
    }

    @Override
    public boolean putInTrash(DocumentBean bean, DocumentState state, OBUser user) {
        return putInTrash(List.of(bean), state, user);
    }

    @Override
    public int restoreDocumentsFromTrash(List<String> ids, OBUser user) {
        int restored = 0;
        for (DocumentBean bean : dao.getById(ids.toArray(new String[0]))) {
            // Ids that are not found or not in the trash are skipped and not counted; for example,
            // three ids with one not trashed returns 2. A bean with no previous state comes back
            // as WORKFLOW_DONE.
            if (bean.getState() == DocumentState.DELETE_MANUAL) {
                bean.changeState(Objects.requireNonNullElse(bean.getPreviousState(), DocumentState.WORKFLOW_DONE));
                bean.setPreviousState(null);
                save(bean, "restore", Log.ACTION.UPDATE, user);
                restored++;
            }
        }
        return restored;
    }

    /**
     * Saves without the page layout, then logs under log.message.document plus the key; for
     * example, "trash" gives log.message.document.trash.
     */
    private void save(DocumentBean bean, String logKey, Log.ACTION action, OBUser user) {
        dao.saveWithoutRpage(bean);
        log(bean, "log.message.document." + logKey, action, user);
    }

    @Override
    public boolean deleteDocument(String id, OBUser user) {
        DocumentBean bean = dao.getByIdWithoutRPages(id);
        // Only a trashed document can be deleted this way. A missing or untrashed one returns
        // false and nothing changes.
        return bean != null && bean.getState() == DocumentState.DELETE_MANUAL && remove(bean, false, false, true, user);
    }

    @Override
    public int flushTrash(OBUser user) {
        return deleteAll(IN_TRASH, user);
    }

    @Override
    public int deleteWastedDocumentsInTrash() {
        // Days are converted to milliseconds; for example, 30 days gives 2592000000 ms. Documents
        // whose lastStageDone is older than now minus that are purged, and the log names the
        // system user.
        long retention = TimeUnit.DAYS.toMillis(hostContext.getHostConfiguration().getTrashRetentionInDays());
        return deleteAll(Filters.and(IN_TRASH, Filters.lt("lastStageDone", new Date(System.currentTimeMillis() - retention))), null);
    }

    private int deleteAll(Bson filter, OBUser user) {
        // The matches are collected into a list before deleting, so removals don't run against the
        // open cursor. The result counts only the documents actually removed.
        return (int) dao.find(filter).into(new ArrayList<>()).stream().filter(b -> remove(b, false, false, true, user)).count();
    }

    @Override
    public boolean remove(String id, boolean keepSourceFile, boolean keepImages, boolean log) {
        DocumentBean bean = dao.getByIdWithoutRPages(id);
        return bean != null && remove(bean, keepSourceFile, keepImages, log, null);
    }

    private boolean remove(DocumentBean bean, boolean keepSourceFile, boolean keepImages, boolean log, OBUser user) {
        // When the bean can't be deleted, nothing else is touched.
        if (!dao.delete(bean.getIdString())) {
            return false;
        }
        String fileId = bean.getFileId();
        // The count runs after the bean is gone. The source file and images are cleared only when
        // no other document still uses the same fileId, and each can be kept with its own flag.
        if (fileId != null && dao.count(Filters.eq("fileId", fileId)) == 0) {
            if (!keepSourceFile) {
                fileDao.delete(fileId);
            }
            if (!keepImages) {
                imageDao.deleteAll(fileId);
            }
        }
        if (log) {
            log(bean, "log.message.document.delete", Log.ACTION.DELETE, user);
        }
        return true;
    }

    @Override
    public void log(DocumentBean bean, String messageKey, Log.ACTION action, OBUser user) {
        // The message is the translated key, ": " and the file name. Without a user, the entry is
        // attributed to SYSTEM_USER.
        logServiceFactory.create(hostContext).sendAddLog(new Log(messagesI18nFactory.create(hostContext).getMessage(messageKey) + ": " + bean.getFilename(),
                action, Log.TOPIC.DOCUMENTS, bean.getIdString(), user != null ? user.getLogin() : DocumentBean.SYSTEM_USER));
    }

    @Override
    public void checkDuplicate(DocumentBean bean, Template template) {
        // A document with no buyer is never a duplicate. The template's parent id is the template
        // compared against, and the first match becomes duplicatedId.
        List<DocumentInformation> duplicates = bean.getBuyer() == null ? List.of()
                : getDuplicatedDocuments(bean.getIdString(), template == null ? null : template.getParentID(), bean.getBuyer().getIdString(),
                        bean.getThirdPart() == null ? null : bean.getThirdPart().getIdString(), bean.getFlatDocumentIndexes());
        bean.setDuplicated(!duplicates.isEmpty());
        bean.setDuplicatedId(duplicates.isEmpty() ? null : duplicates.get(0).getID());
    }

    @Override
    public List<DocumentInformation> getDuplicatedDocuments(String documentBeanID, String parentTemplateID, String buyerID, String thirdPartID,
            FlatDocumentIndexes flatDocumentIndexes) {
        // There is no search without a valid buyer ObjectId and indexes, since the query needs the
        // buyer and the comparison needs the indexes.
        if (buyerID == null || !ObjectId.isValid(buyerID) || flatDocumentIndexes == null) {
            return List.of();
        }
        // The database narrows the search to the same buyer, outside trash and error. The rest is
        // checked in memory: not the document itself, the same third party (both null counts as
        // equal), the same template when one is given, and the same indexes.
        return dao.find(Filters.and(Filters.eq("buyer._id", new ObjectId(buyerID)),
                Filters.nin("state", DocumentState.DELETE_MANUAL.name(), DocumentState.ERROR.name())))
                .into(new ArrayList<>()).stream().filter(d -> !d.getIdString().equals(documentBeanID)
                        && Objects.equals(thirdPartID, d.getThirdPart() == null ? null : d.getThirdPart().getIdString())
                        && (parentTemplateID == null || parentTemplateID.equals(d.getTemplateID())) && flatDocumentIndexes.sameIndexes(d.getFlatDocumentIndexes()))
                .map(DocumentInformation::new).collect(Collectors.toList());
    }
}
