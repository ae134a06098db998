package com.drarotro.easycapture.core.services.document;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.actors.heavytask.interpret.command.InterpretDocumentCommand;
import com.drarotro.easycapture.core.actors.heavytask.interpret.command.InterpretFinishedResponse;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.module.pdf.PDFTools;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

import akka.actor.typed.ActorRef;

public class DocumentEditionService implements IDocumentEditionService {

    private static final OBLogger LOGGER = new OBLogger(DocumentEditionService.class);

    private final HostContext hostContext;
    private final DocumentBeanDao beanDao;
    private final DocumentFileDao fileDao;
    private final DocumentImageDaoFactory documentImageDaoFactory;
    private final IDocumentBeanServiceFactory documentBeanServiceFactory;
    private final ActorRef<OBCommand> captureActor;

    @Inject
    public DocumentEditionService(@Assisted HostContext pHostContext, DocumentBeanDaoFactory pDocumentBeanDaoFactory, DocumentFileDaoFactory pDocumentFileDaoFactory,
            DocumentImageDaoFactory pDocumentImageDaoFactory, IDocumentBeanServiceFactory pDocumentBeanServiceFactory, ActorRef<OBCommand> pCaptureActor) {
        hostContext = pHostContext;
        beanDao = pDocumentBeanDaoFactory.create(pHostContext);
        fileDao = pDocumentFileDaoFactory.create(pHostContext);
        documentImageDaoFactory = pDocumentImageDaoFactory;
        documentBeanServiceFactory = pDocumentBeanServiceFactory;
        captureActor = pCaptureActor;
    }

    @Override
    public boolean rotatePDFPage(String pIdDocument, Map<Integer, Integer> pRotations, OBUser pUser, String pToken) {
        try {
            DocumentBean bean = getBean(pIdDocument);
            String oldFileId = bean.getFileId();
            try (PDDocument pdf = loadPdf(bean)) {
                pRotations.forEach((page, degrees) -> pdf.getPage(page).setRotation(Math.floorMod(pdf.getPage(page).getRotation() + degrees, 360)));
                store(bean, pdf);
            }
            beanDao.save(bean);
            fileDao.delete(oldFileId);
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
        return InterpretDocumentCommand.reinterpret(hostContext, beanDao, captureActor, pUser, pIdDocument, pSessionID, pDoOnlyDocumentAlreadyOnReinterpretation,
                pForceInterpretation, pResetIndexes);
    }

    @Override
    public CompletionStage<List<DocumentBean>> splitPDF(OBUser pUser, String pIdBean, String[][] pPageCouple, boolean pReinterpret, boolean pKeepOriginal) {
        DocumentBean original = getBean(pIdBean);
        List<OBPairValue<String, int[]>> parts = new ArrayList<>();
        for (String[] couple : pPageCouple) {
            int[] pages = Arrays.stream(couple).mapToInt(p -> Integer.parseInt(p.trim())).toArray();
            parts.add(new OBPairValue<>(baseName(original) + "_" + String.join("-", couple) + ".pdf",
                    pages.length == 2 ? IntStream.rangeClosed(pages[0], pages[1]).toArray() : pages));
        }
        return edit(pUser, List.of(original), parts, pReinterpret, pKeepOriginal);
    }

    @Override
    public CompletionStage<DocumentBean> mergePDF(OBUser pUser, List<String> pIdBeans, boolean pReinterpret, boolean pKeepOriginals, String pFilename) {
        List<DocumentBean> originals = pIdBeans.stream().map(this::getBean).collect(Collectors.toList());
        return edit(pUser, originals, List.of(new OBPairValue<>(pFilename != null ? pFilename : baseName(originals.get(0)) + "_merged.pdf", null)), pReinterpret,
                pKeepOriginals).thenApply(beans -> beans.isEmpty() ? null : beans.get(0));
    }

    /** One new document per part (name, page numbers in the originals' pages, all when null), then the reinterpreted ones when asked. */
    private CompletionStage<List<DocumentBean>> edit(OBUser pUser, List<DocumentBean> pOriginals, List<OBPairValue<String, int[]>> pParts, boolean pReinterpret,
            boolean pKeep) {
        CompletableFuture<List<DocumentBean>> future = new CompletableFuture<>();
        captureActor.tell(env -> env.runHeavy(HeavyTaskPriority.HIGH, () -> {
            List<PDDocument> pdfs = new ArrayList<>();
            try {
                List<PDPage> pages = new ArrayList<>();
                for (DocumentBean original : pOriginals) {
                    pdfs.add(loadPdf(original));
                    pdfs.get(pdfs.size() - 1).getPages().forEach(pages::add);
                }
                List<DocumentBean> result = new ArrayList<>();
                for (OBPairValue<String, int[]> part : pParts) {
                    int[] numbers = part.getValue() != null ? part.getValue() : IntStream.rangeClosed(1, pages.size()).toArray();
                    if (numbers.length == 0 || Arrays.stream(numbers).anyMatch(p -> p < 1 || p > pages.size())) {
                        throw new IllegalArgumentException("Invalid pages " + Arrays.toString(numbers) + " for " + pages.size() + " pages");
                    }
                    try (PDDocument pdf = new PDDocument()) {
                        for (int number : numbers) {
                            pdf.importPage(pages.get(number - 1));
                        }
                        result.add(newDocument(pOriginals.get(0), pdf, part.getKey()));
                    }
                }
                if (!pKeep) {
                    documentBeanServiceFactory.create(hostContext).putInTrash(pOriginals, DocumentState.DELETE_MANUAL, pUser);
                }
                future.complete(result);
            } catch (Exception e) {
                LOGGER.error(hostContext, "PDF edition failed", e);
                future.completeExceptionally(e);
            } finally {
                pdfs.forEach(IOUtils::closeQuietly);
            }
        }));
        return !pReinterpret ? future : future.thenCompose(beans -> {
            CompletionStage<List<DocumentBean>> all = CompletableFuture.completedFuture(List.of());
            for (DocumentBean bean : beans) {
                CompletionStage<InterpretFinishedResponse> stage = reinterpretOneDocument(pUser, bean.getIdString(), null, false, true, true);
                all = all.thenCombine(stage == null ? CompletableFuture.completedFuture(List.of(bean)) : stage.thenApply(InterpretFinishedResponse::getDocumentBeans),
                        (a, b) -> Stream.concat(a.stream(), b.stream()).collect(Collectors.toList()));
            }
            return all;
        });
    }

    private DocumentBean getBean(String pId) {
        return Objects.requireNonNull(beanDao.getById(pId), "Unknown document " + pId);
    }

    private PDDocument loadPdf(DocumentBean pBean) throws Exception {
        return Loader.loadPDF(Objects.requireNonNull(fileDao.getById(pBean.getFileId()), "No source file for document " + pBean.getIdString()).getContent());
    }

    private void store(DocumentBean pBean, PDDocument pPdf) throws Exception {
        File tmp = OBFileUtil.createFileInTempFolder("edition", ".pdf");
        try {
            pPdf.save(tmp);
            pBean.setFileId(fileDao.save(tmp, pBean.getFilename(), "application/pdf"));
            pBean.setNbPage(pPdf.getNumberOfPages());
            pBean.setRdocument(PDFTools.layout(tmp));
        } finally {
            tmp.delete();
        }
    }

    private static String baseName(DocumentBean pBean) {
        return pBean.getFilename() == null ? pBean.getIdString() : pBean.getFilename().replaceFirst("(?i)\\.pdf$", "");
    }

    /** A new document of the pages, with the buyer, third party, type and template of its model, ready for validation. */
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
        return beanDao.save(bean);
    }
}
