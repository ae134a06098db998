package com.drarotro.easycapture.core.actors.heavytask.interpret.command;

import akka.actor.typed.ActorRef;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.common.utils.ProgressionIndicatorType;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureEnvironment;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.PageText;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartService;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentBeanService;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateService;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory;
import com.drarotro.easycapture.core.services.template.transcod.ITranscodValueService;
import com.drarotro.easycapture.core.services.template.transcod.ITranscodValueServiceFactory;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/**
 * Interprets one document off the actor's thread: reads the text of its PDF, finds its third party among its buyer's, picks its
 * template (the one kept or associated with the third party, else the generic one of its type), extracts and formats its indexes,
 * flags duplicates, then puts it in WORKFLOW_DONE (ERROR with the reason when it cannot be read) and releases its lock.
 */
public class InterpretDocumentCommand implements OBCommand {

    private static final OBLogger LOGGER = new OBLogger(InterpretDocumentCommand.class);
    private static final EnumSet<DocumentState> INTERPRETABLE = EnumSet.of(DocumentState.REINTERPRETATION, DocumentState.WORKFLOW_DONE, DocumentState.ERROR);

    private final HostContext hostContext;
    private final HeavyTaskPriority priority;
    private final String tokenUserID;
    private final DocumentBean bean;
    private final boolean keepThirdPart;
    private final boolean keepTemplate;
    private final Consumer<InterpretFinishedResponse> onFinished;

    /**
     * @param pTokenUserID the caller whose progression counts the work, or null
     * @param pKeepThirdPart keep the document's third party instead of detecting it again
     * @param pKeepTemplate keep the document's template instead of the third party's or the generic one
     */
    public InterpretDocumentCommand(HostContext pHostContext, HeavyTaskPriority pPriority, String pTokenUserID, DocumentBean pBean, boolean pKeepThirdPart,
            boolean pKeepTemplate) {
        this(pHostContext, pPriority, pTokenUserID, pBean, pKeepThirdPart, pKeepTemplate, null);
    }

    private InterpretDocumentCommand(HostContext pHostContext, HeavyTaskPriority pPriority, String pTokenUserID, DocumentBean pBean, boolean pKeepThirdPart,
            boolean pKeepTemplate, Consumer<InterpretFinishedResponse> pOnFinished) {
        hostContext = pHostContext;
        priority = pPriority;
        tokenUserID = pTokenUserID;
        bean = pBean;
        keepThirdPart = pKeepThirdPart;
        keepTemplate = pKeepTemplate;
        onFinished = pOnFinished;
    }

    /**
     * Locks the document for the session, puts it in reinterpretation and has it interpreted.
     *
     * @param pForce also interpret a document already validated
     * @param pResetIndexes detect the third party and pick the template again
     * @return the stage of the interpretation, or null when the document is unknown, in the trash, locked by another session, not in
     *         reinterpretation while pOnlyOnReinterpretation, or validated without pForce
     */
    public static CompletionStage<InterpretFinishedResponse> reinterpret(HostContext pHostContext, DocumentBeanDao pDao, ActorRef<OBCommand> pActor,
            OBUser pUser, String pId, String pSessionID, boolean pOnlyOnReinterpretation, boolean pForce, boolean pResetIndexes) {
        DocumentBean bean = pDao.getByIdWithoutRPages(pId);
        if (bean == null || bean.getState() == null || bean.getState().isInTrash() || (pOnlyOnReinterpretation && bean.getState() != DocumentState.REINTERPRETATION)
                || (!pForce && !INTERPRETABLE.contains(bean.getState())) || (bean.isLocked() && !Objects.equals(pSessionID, bean.getUserEditingID()))) {
            return null;
        }
        bean.lock(pSessionID, pUser == null ? null : pUser.getIdString(), pUser == null ? DocumentBean.SYSTEM_USER : pUser.getLogin());
        bean.changeState(DocumentState.REINTERPRETATION);
        pDao.saveWithoutRpage(bean);
        String token = pUser == null ? null : ProgressionIndicator.generateTokenUserID(pSessionID, pUser.getLogin());
        CompletableFuture<InterpretFinishedResponse> finished = new CompletableFuture<>();
        pActor.tell(new InterpretDocumentCommand(pHostContext, HeavyTaskPriority.HIGH, token, bean, !pResetIndexes, !pResetIndexes, finished::complete));
        return finished;
    }

    @Override
    public void execute(CaptureEnvironment env) {
        ProgressionIndicator progression = hostContext.getProgressionIndicatorFromType(ProgressionIndicatorType.Interpretation);
        progression.addToDo(tokenUserID, 1);
        env.runHeavy(priority, () -> {
            DocumentBean result = bean;
            try {
                result = interpret(env);
            } catch (RuntimeException e) {
                LOGGER.error(hostContext, "Interpretation of document " + bean.getIdString() + " failed", e);
            } finally {
                progression.addDone(tokenUserID, 1);
                if (onFinished != null) {
                    onFinished.accept(new InterpretFinishedResponse(List.of(result)));
                }
            }
        });
    }

    private DocumentBean interpret(CaptureEnvironment env) {
        DocumentBeanDao dao = env.get(DocumentBeanDaoFactory.class).create(hostContext);
        DocumentBean doc = dao.getByIdWithoutRPages(bean.getIdString());
        if (doc == null) {
            return bean;
        }
        IDocumentBeanService beanService = env.get(IDocumentBeanServiceFactory.class).create(hostContext);
        File file = beanService.getFileById(doc.getFileId());
        try {
            if (file == null) {
                throw new IOException("The source file of the document is missing");
            }
            List<PageText> pages = PageText.read(file);
            String buyerID = doc.getBuyer() == null ? null : doc.getBuyer().getIdString();
            IThirdPartService thirdPartService = env.get(IThirdPartServiceFactory.class).create(hostContext);
            ThirdPart thirdPart = keepThirdPart && doc.getThirdPart() != null ? thirdPartService.getThirdPartById(doc.getThirdPart().getIdString()) : null;
            if (thirdPart == null) {
                thirdPart = thirdPartService.detectThirdPart(buyerID, pages);
                doc.setDetectedThirdPart(thirdPart);
            }
            IAssociatedTemplateService associatedTemplateService = env.get(IAssociatedTemplateServiceFactory.class).create(hostContext);
            Template template = associatedTemplateService.loadTemplate(keepTemplate && doc.getTemplateID() != null ? doc.getTemplateID()
                    : thirdPart != null ? thirdPart.getTemplateID() : null, doc.getBuyer(), thirdPart);
            if (template == null) {
                Template generic = env.get(ITemplateLoaderFactory.class).create(hostContext).loadDefaultIndexesGenericTemplateByType(doc.getDocumentType());
                if (generic == null) {
                    throw new OBException("No template for the document type " + doc.getDocumentType());
                }
                template = associatedTemplateService.loadTemplate(generic.getParentID(), doc.getBuyer(), thirdPart);
            }
            FlatDocumentIndexes indexes = new FlatDocumentIndexes();
            if (thirdPart != null) {
                indexes.getIndexes().add(thirdPart.identifierExtractor().extract(pages, null));
            }
            ITranscodValueService transcodValueService = env.get(ITranscodValueServiceFactory.class).create(hostContext);
            for (DocIndexExtractorImpl extractor : template.getIndexes()) {
                AIndexInfo index = extractor.extract(pages, template.zoneOf(extractor.getId()));
                if (index.getValue() != null) {
                    index.getValue().setText(transcodValueService.transcode(template.getParentID(), extractor.getId(), buyerID,
                            thirdPart == null ? null : thirdPart.getIdString(), index.getValue().getText()));
                }
                indexes.getIndexes().add(index);
            }
            indexes.formatIndexes();
            doc.setThirdPart(thirdPart);
            doc.setFlatDocumentIndexes(indexes);
            doc.setTemplateID(template.getParentID());
            doc.setDocumentType(template.getDocumentType());
            beanService.checkDuplicate(doc, template);
            doc.setErrorReason(null);
            doc.changeState(DocumentState.WORKFLOW_DONE);
        } catch (Exception e) {
            LOGGER.warn(hostContext, "Document " + doc.getIdString() + " can't be interpreted: " + e.getMessage());
            doc.setErrorReason(e.getMessage());
            doc.changeState(DocumentState.ERROR);
        } finally {
            if (file != null) {
                file.delete();
            }
        }
        doc.unlock();
        return dao.saveWithoutRpage(doc);
    }
}
