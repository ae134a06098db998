/*
 * Reads a document's text, picks its third party and template, extracts index values on the heavy
 * task pool, then saves the document. reinterpret checks and locks a stored document, marks it
 * REINTERPRETATION and sends this command to the capture actor. execute counts the work and queues
 * interpret, and the finished future lets the caller wait for the saved result.
 */
package com.drarotro.easycapture.core.actors.heavytask.interpret.command;

import akka.actor.typed.ActorRef;

import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.common.utils.ProgressionIndicatorType;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureEnvironment;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.business.document.builder.PageText;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory;
import com.drarotro.easycapture.core.services.template.transcod.ITranscodValueServiceFactory;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** Interprets one document off the actor's thread into WORKFLOW_DONE (ERROR with the reason when it cannot be read), unlocked. */
public class InterpretDocumentCommand implements OBCommand {

    private final HostContext hostContext;
    private final HeavyTaskPriority priority;
    private final String tokenUserID;
    private final DocumentBean bean;
    private final boolean keepThirdPart;
    private final boolean keepTemplate;
    /**
     * Completed in execute's finally block, with the saved document or, if interpret throws, with
     * the bean given at construction.
     */
    private final CompletableFuture<InterpretFinishedResponse> finished = new CompletableFuture<>();

    public InterpretDocumentCommand(HostContext pHostContext, HeavyTaskPriority pPriority, String pTokenUserID, DocumentBean pBean, boolean pKeepThirdPart,
            boolean pKeepTemplate) {
        hostContext = pHostContext;
        priority = pPriority;
        tokenUserID = pTokenUserID;
        bean = pBean;
        keepThirdPart = pKeepThirdPart;
        keepTemplate = pKeepTemplate;
    }

    /** @return null when the document can't be reinterpreted (unknown, in the trash, locked by another session...) */
    public static CompletionStage<InterpretFinishedResponse> reinterpret(HostContext pHostContext, DocumentBeanDao pDao, ActorRef<OBCommand> pActor,
            OBUser pUser, String pId, String pSessionID, boolean pOnlyOnReinterpretation, boolean pForce, boolean pResetIndexes) {
        DocumentBean bean = pDao.getByIdWithoutRPages(pId);
        var state = bean == null ? null : bean.getState();
        // Refused in five cases: the document or its state is missing; it is in the trash; only a
        // pending reinterpretation was asked for and the state differs; pForce is off and the
        // state is not REINTERPRETATION, WORKFLOW_DONE or ERROR; or another session holds the lock
        // (a null session matches only a null editor).
        if (state == null || state.isInTrash() || pOnlyOnReinterpretation && state != DocumentState.REINTERPRETATION
                || !pForce && !List.of(DocumentState.REINTERPRETATION, DocumentState.WORKFLOW_DONE, DocumentState.ERROR).contains(state)
                || bean.isLocked() && !Objects.equals(pSessionID, bean.getUserEditingID())) {
            return null;
        }
        // The lock and the new state are saved before the command is sent, so a reinterpret from
        // another session is refused while this one waits in the queue.
        bean.lock(pSessionID, pUser == null ? null : pUser.getIdString(), pUser == null ? DocumentBean.SYSTEM_USER : pUser.getLogin());
        bean.changeState(DocumentState.REINTERPRETATION);
        pDao.saveWithoutRpage(bean);
        // HIGH puts user reinterpretations ahead of NORMAL imports. A null user gives no progress
        // token, and pResetIndexes drops both the kept third party and the kept template.
        var command = new InterpretDocumentCommand(pHostContext, HeavyTaskPriority.HIGH,
                pUser == null ? null : ProgressionIndicator.generateTokenUserID(pSessionID, pUser.getLogin()), bean, !pResetIndexes, !pResetIndexes);
        pActor.tell(command);
        return command.finished;
    }

    @Override
    public void execute(CaptureEnvironment env) {
        var progression = hostContext.getProgressionIndicatorFromType(ProgressionIndicatorType.Interpretation);
        // The to-do count is added on the actor's thread and the done count in the finally block,
        // so the progress indicator balances even when interpretation throws.
        progression.addToDo(tokenUserID, 1);
        env.runHeavy(priority, () -> {
            DocumentBean result = bean;
            try {
                result = interpret(env);
            } finally {
                progression.addDone(tokenUserID, 1);
                finished.complete(new InterpretFinishedResponse(List.of(result)));
            }
        });
    }

    private DocumentBean interpret(CaptureEnvironment env) {
        var dao = env.get(DocumentBeanDaoFactory.class).create(hostContext);
        // Reloads the stored document rather than using the passed bean. If the document is gone,
        // the passed bean comes back unsaved.
        DocumentBean doc = dao.getByIdWithoutRPages(bean.getIdString());
        if (doc == null) {
            return bean;
        }
        try {
            var beanService = env.get(IDocumentBeanServiceFactory.class).create(hostContext);
            var pages = PageText.read(beanService, doc.getFileId());
            String buyerID = doc.getBuyer() == null ? null : doc.getBuyer().getIdString();
            var thirdParts = env.get(IThirdPartServiceFactory.class).create(hostContext);
            // The stored third party is reused only when asked and still found; otherwise
            // detection from the buyer and page text replaces it and is recorded as detected.
            var thirdPart = keepThirdPart && doc.getThirdPart() != null ? thirdParts.getThirdPartById(doc.getThirdPart().getIdString()) : null;
            if (thirdPart == null) {
                doc.setDetectedThirdPart(thirdPart = thirdParts.detectThirdPart(buyerID, pages));
            }
            var templates = env.get(IAssociatedTemplateServiceFactory.class).create(hostContext);
            // The template id comes from the document when kept, else from the third party, else
            // null. For example, with keepTemplate false and a third party found, that third
            // party's template is loaded.
            var template = templates.loadTemplate(keepTemplate && doc.getTemplateID() != null ? doc.getTemplateID()
                    : thirdPart != null ? thirdPart.getTemplateID() : null, doc.getBuyer(), thirdPart);
            if (template == null) {
                // With no template found, the default generic template of the document type is
                // used. If none exists, requireNonNull throws and the catch stores its message as
                // the error reason.
                var generic = Objects.requireNonNull(env.get(ITemplateLoaderFactory.class).create(hostContext)
                        .loadDefaultIndexesGenericTemplateByType(doc.getDocumentType()), "No template for the document type " + doc.getDocumentType());
                template = templates.loadTemplate(generic.getParentID(), doc.getBuyer(), thirdPart);
            }
            var indexes = new FlatDocumentIndexes();
            if (thirdPart != null) {
                // The third party's identifier index goes first, then one index per template
                // extractor, in template order.
                indexes.getIndexes().add(thirdPart.identifierExtractor().extract(pages, null));
            }
            var transcoder = env.get(ITranscodValueServiceFactory.class).create(hostContext);
            for (var extractor : template.getIndexes()) {
                var index = extractor.extract(pages, template.zoneOf(extractor.getId()));
                // Only extracted values are transcoded, keyed by template, extractor, buyer and
                // third party.
                if (index.getValue() != null) {
                    index.getValue().setText(transcoder.transcode(template.getParentID(), extractor.getId(), buyerID,
                            thirdPart == null ? null : thirdPart.getIdString(), index.getValue().getText()));
                }
                indexes.getIndexes().add(index);
            }
            indexes.formatIndexes();
            doc.setThirdPart(thirdPart);
            doc.setFlatDocumentIndexes(indexes);
            doc.setTemplateID(template.getParentID());
            doc.setDocumentType(template.getDocumentType());
            doc.setErrorReason(null);
            doc.changeState(DocumentState.WORKFLOW_DONE);
            doc.unlock();
            // One document at a time per context, so that two copies interpreted together find each other
            synchronized (hostContext) {
                beanService.checkDuplicate(doc, template);
                return dao.saveWithoutRpage(doc);
            }
        } catch (Exception e) {
            // Any exception, including a failing save above, leaves the document in ERROR with the
            // exception message, which may be null; the document is then unlocked and saved.
            doc.setErrorReason(e.getMessage());
            doc.changeState(DocumentState.ERROR);
        }
        doc.unlock();
        return dao.saveWithoutRpage(doc);
    }
}
