package com.drarotro.easycapture.core.services.document;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.actors.heavytask.interpret.command.InterpretDocumentCommand;
import com.drarotro.easycapture.core.actors.heavytask.interpret.command.InterpretFinishedResponse;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.module.pdf.PDFTools;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

import akka.actor.typed.ActorRef;

public class DocumentEditionService implements IDocumentEditionService {

    private static final OBLogger LOGGER = new OBLogger(DocumentEditionService.class);

    private final HostContext hostContext;
    private final DocumentBeanDaoFactory documentBeanDaoFactory;
    private final DocumentFileDaoFactory documentFileDaoFactory;
    private final DocumentImageDaoFactory documentImageDaoFactory;
    private final ActorRef<OBCommand> captureActor;

    @Inject
    public DocumentEditionService(@Assisted HostContext pHostContext, DocumentBeanDaoFactory pDocumentBeanDaoFactory, DocumentFileDaoFactory pDocumentFileDaoFactory,
            DocumentImageDaoFactory pDocumentImageDaoFactory, ActorRef<OBCommand> pCaptureActor) {
        hostContext = pHostContext;
        documentBeanDaoFactory = pDocumentBeanDaoFactory;
        documentFileDaoFactory = pDocumentFileDaoFactory;
        documentImageDaoFactory = pDocumentImageDaoFactory;
        captureActor = pCaptureActor;
    }

    @Override
    public boolean rotatePDFPage(String pIdDocument, Map<Integer, Integer> pRotations, OBUser pUser, String pToken) {
        DocumentBean bean = documentBeanDaoFactory.create(hostContext).getById(pIdDocument);
        if (bean == null) {
            return false;
        }
        try (PDDocument pdf = loadPdf(bean)) {
            for (Map.Entry<Integer, Integer> rotation : pRotations.entrySet()) {
                PDPage page = pdf.getPage(rotation.getKey());
                page.setRotation(Math.floorMod(page.getRotation() + rotation.getValue(), 360));
            }
            String oldFileId = bean.getFileId();
            store(bean, pdf);
            documentBeanDaoFactory.create(hostContext).save(bean);
            documentFileDaoFactory.create(hostContext).delete(oldFileId);
            documentImageDaoFactory.create(hostContext).deleteAll(oldFileId);
            return true;
        } catch (Exception e) {
            LOGGER.error(hostContext, "Can not rotate document " + pIdDocument, e);
            return false;
        }
    }

    @Override
    public CompletionStage<InterpretFinishedResponse> reinterpretOneDocument(OBUser pUser, String pIdDocument, String pSessionID,
            boolean pDoOnlyDocumentAlreadyOnReinterpretation, boolean pForceInterpretation, boolean pResetIndexes) {
        return InterpretDocumentCommand.reinterpret(hostContext, documentBeanDaoFactory.create(hostContext), captureActor, pUser, pIdDocument, pSessionID,
                pDoOnlyDocumentAlreadyOnReinterpretation, pForceInterpretation, pResetIndexes);
    }

    @Override
    public CompletionStage<List<DocumentBean>> splitPDF(OBUser pUser, String pIdBean, String[][] pPageCouple, boolean pReinterpret, boolean pKeepOriginal) {
        return reinterpret(pUser, heavy(() -> {
            DocumentBean original = getBean(pIdBean);
            List<DocumentBean> result = new ArrayList<>();
            try (PDDocument pdf = loadPdf(original)) {
                for (String[] couple : pPageCouple) {
                    List<Integer> pages = new ArrayList<>();
                    if (couple.length == 2) {
                        for (int i = Integer.parseInt(couple[0].trim()); i <= Integer.parseInt(couple[1].trim()); i++) {
                            pages.add(i);
                        }
                    } else {
                        for (String page : couple) {
                            pages.add(Integer.parseInt(page.trim()));
                        }
                    }
                    if (pages.isEmpty() || pages.stream().anyMatch(p -> p < 1 || p > pdf.getNumberOfPages())) {
                        throw new OBException("Invalid pages " + String.join(",", couple) + " for a document of " + pdf.getNumberOfPages() + " pages");
                    }
                    try (PDDocument part = new PDDocument()) {
                        for (int page : pages) {
                            part.importPage(pdf.getPage(page - 1));
                        }
                        result.add(newDocument(original, part, baseName(original) + "_" + String.join("-", couple) + ".pdf"));
                    }
                }
            }
            trash(List.of(original), pKeepOriginal);
            return result;
        }), pReinterpret);
    }

    @Override
    public CompletionStage<DocumentBean> mergePDF(OBUser pUser, List<String> pIdBeans, boolean pReinterpret, boolean pKeepOriginals, String pFilename) {
        return reinterpret(pUser, heavy(() -> {
            List<DocumentBean> originals = new ArrayList<>();
            for (String id : pIdBeans) {
                originals.add(getBean(id));
            }
            DocumentBean merged;
            try (PDDocument result = new PDDocument()) {
                PDFMergerUtility merger = new PDFMergerUtility();
                for (DocumentBean original : originals) {
                    try (PDDocument pdf = loadPdf(original)) {
                        merger.appendDocument(result, pdf);
                    }
                }
                merged = newDocument(originals.get(0), result, pFilename != null ? pFilename : baseName(originals.get(0)) + "_merged.pdf");
            }
            trash(originals, pKeepOriginals);
            return List.of(merged);
        }), pReinterpret).thenApply(beans -> beans.isEmpty() ? null : beans.get(0));
    }

    /** Runs the PDF work on the heavy-task pool. */
    private <T> CompletionStage<T> heavy(Callable<T> pWork) {
        CompletableFuture<T> future = new CompletableFuture<>();
        captureActor.tell(env -> env.runHeavy(HeavyTaskPriority.HIGH, () -> {
            try {
                future.complete(pWork.call());
            } catch (Exception e) {
                LOGGER.error(hostContext, "PDF edition failed", e);
                future.completeExceptionally(e);
            }
        }));
        return future;
    }

    /** Reinterprets the new documents when asked; answers the documents the interpretation gives back. */
    private CompletionStage<List<DocumentBean>> reinterpret(OBUser pUser, CompletionStage<List<DocumentBean>> pBeans, boolean pReinterpret) {
        if (!pReinterpret) {
            return pBeans;
        }
        return pBeans.thenCompose(beans -> {
            CompletableFuture<List<DocumentBean>> all = CompletableFuture.completedFuture(new ArrayList<>());
            for (DocumentBean bean : beans) {
                CompletionStage<InterpretFinishedResponse> stage = reinterpretOneDocument(pUser, bean.getIdString(), null, false, true, true);
                CompletionStage<List<DocumentBean>> one = stage == null ? CompletableFuture.completedFuture(List.of(bean)) : stage.thenApply(InterpretFinishedResponse::getDocumentBeans);
                all = all.thenCombine(one, (a, b) -> {
                    a.addAll(b);
                    return a;
                });
            }
            return all;
        });
    }

    private DocumentBean getBean(String pId) throws OBException {
        DocumentBean bean = documentBeanDaoFactory.create(hostContext).getById(pId);
        if (bean == null) {
            throw new OBException("Unknown document " + pId);
        }
        return bean;
    }

    private PDDocument loadPdf(DocumentBean pBean) throws Exception {
        DocumentFile file = documentFileDaoFactory.create(hostContext).getById(pBean.getFileId());
        if (file == null) {
            throw new OBException("No source file for document " + pBean.getIdString());
        }
        return Loader.loadPDF(file.getContent());
    }

    /** Stores the PDF as the document's source file, with its page count and layout. */
    private void store(DocumentBean pBean, PDDocument pPdf) throws Exception {
        File tmp = OBFileUtil.createFileInTempFolder("edition", ".pdf");
        try {
            pPdf.save(tmp);
            pBean.setFileId(documentFileDaoFactory.create(hostContext).save(tmp, pBean.getFilename(), "application/pdf"));
            pBean.setNbPage(pPdf.getNumberOfPages());
            pBean.setRdocument(PDFTools.layout(tmp));
        } finally {
            tmp.delete();
        }
    }

    private static String baseName(DocumentBean pBean) {
        return pBean.getFilename() == null ? pBean.getIdString() : pBean.getFilename().replaceFirst("(?i)\\.pdf$", "");
    }

    /** A new document for the given pages, with the buyer, third party, type and template of its model, ready for validation. */
    private DocumentBean newDocument(DocumentBean pModel, PDDocument pPdf, String pFilename) throws Exception {
        DocumentBean bean = new DocumentBean();
        bean.setFilename(pFilename);
        store(bean, pPdf);
        bean.setBuyer(pModel.getBuyer());
        bean.setThirdPart(pModel.getThirdPart());
        bean.setDocumentType(pModel.getDocumentType());
        bean.setTemplateID(pModel.getTemplateID());
        bean.setInputWay(pModel.getInputWay());
        bean.setCreation(new Date());
        bean.changeState(DocumentState.WORKFLOW_DONE);
        return documentBeanDaoFactory.create(hostContext).save(bean);
    }

    private void trash(List<DocumentBean> pOriginals, boolean pKeep) {
        if (pKeep) {
            return;
        }
        DocumentBeanDao dao = documentBeanDaoFactory.create(hostContext);
        for (DocumentBean original : pOriginals) {
            original.setPreviousState(original.getState());
            original.changeState(DocumentState.DELETE_MANUAL);
            original.unlock();
            dao.save(original);
        }
    }
}
