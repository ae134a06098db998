/*
 * Edits the PDF behind documents: rotating pages in place, splitting one document into several,
 * and merging several into one, with optional reinterpretation. Split and merge both reduce to
 * edit, which runs on the capture actor as a high-priority heavy task. Edit builds each part from
 * the concatenated pages of the originals into a new document and trashes the originals unless
 * asked to keep them. It then completes the future the caller holds. Every rewritten PDF goes
 * through store, which saves a new source file and refreshes the bean's file id, page count and
 * layout.
 */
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
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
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
    private final DocumentImageDao imageDao;
    private final IDocumentBeanServiceFactory documentBeanServiceFactory;
    private final ActorRef<OBCommand> captureActor;

    @Inject
    public DocumentEditionService(@Assisted HostContext hostContext, DocumentBeanDaoFactory beanDaoFactory, DocumentFileDaoFactory fileDaoFactory,
            DocumentImageDaoFactory imageDaoFactory, IDocumentBeanServiceFactory documentBeanServiceFactory, ActorRef<OBCommand> captureActor) {
        this.hostContext = hostContext;
        beanDao = beanDaoFactory.create(hostContext);
        fileDao = fileDaoFactory.create(hostContext);
        imageDao = imageDaoFactory.create(hostContext);
        this.documentBeanServiceFactory = documentBeanServiceFactory;
        this.captureActor = captureActor;
    }

    @Override
    public boolean rotatePDFPage(String idDocument, Map<Integer, Integer> rotations, OBUser user, String token) {
        try {
            DocumentBean bean = getBean(idDocument);
            String oldFileId = bean.getFileId();
            try (PDDocument pdf = loadPdf(bean)) {
                // Keys are handed to PDFBox getPage, which counts pages from 0. floorMod keeps the
                // angle in 0..359; for example, 90 plus -180 gives 270 rather than -90.
                rotations.forEach((page, degrees) -> pdf.getPage(page).setRotation(Math.floorMod(pdf.getPage(page).getRotation() + degrees, 360)));
                store(bean, pdf);
            }
            // The bean is saved with its new file before the old file and images are deleted, so a
            // failure before this point leaves the old file in place.
            beanDao.save(bean);
            fileDao.delete(oldFileId);
            imageDao.deleteAll(oldFileId);
            return true;
        } catch (Exception e) {
            LOGGER.error(hostContext, "Can not rotate document " + idDocument, e);
            return false;
        }
    }

    @Override
    public CompletionStage<InterpretFinishedResponse> reinterpretOneDocument(OBUser user, String idDocument, String sessionID,
            boolean doOnlyDocumentAlreadyOnReinterpretation, boolean forceInterpretation, boolean resetIndexes) {
        return InterpretDocumentCommand.reinterpret(hostContext, beanDao, captureActor, user, idDocument, sessionID, doOnlyDocumentAlreadyOnReinterpretation,
                forceInterpretation, resetIndexes);
    }

    @Override
    public CompletionStage<List<DocumentBean>> splitPDF(OBUser user, String idBean, String[][] pageCouple, boolean reinterpret, boolean keepOriginal) {
        DocumentBean original = getBean(idBean);
        List<OBPairValue<String, int[]>> parts = new ArrayList<>();
        for (String[] couple : pageCouple) {
            // Two numbers give an inclusive range, and any other count is used as listed. For
            // example, {"2","4"} gives pages 2, 3 and 4 named with suffix _2-4.pdf, and {"5"}
            // gives page 5. A bad number or an unknown document throws here, before anything is
            // queued.
            int[] pages = Arrays.stream(couple).mapToInt(p -> Integer.parseInt(p.trim())).toArray();
            parts.add(new OBPairValue<>(baseName(original) + "_" + String.join("-", couple) + ".pdf",
                    pages.length == 2 ? IntStream.rangeClosed(pages[0], pages[1]).toArray() : pages));
        }
        return edit(user, List.of(original), parts, reinterpret, keepOriginal);
    }

    @Override
    public CompletionStage<DocumentBean> mergePDF(OBUser user, List<String> idBeans, boolean reinterpret, boolean keepOriginals, String filename) {
        List<DocumentBean> originals = idBeans.stream().map(this::getBean).collect(Collectors.toList());
        // A single part with null pages means all pages of all originals, in list order. The
        // result is the first new document, or null if none came back.
        return edit(user, originals, List.of(new OBPairValue<>(filename != null ? filename : baseName(originals.get(0)) + "_merged.pdf", null)), reinterpret,
                keepOriginals).thenApply(beans -> beans.isEmpty() ? null : beans.get(0));
    }

    /** One new document per part (name, page numbers from 1 in the originals' pages, all when null). */
    private CompletionStage<List<DocumentBean>> edit(OBUser user, List<DocumentBean> originals, List<OBPairValue<String, int[]>> parts, boolean reinterpret,
            boolean keep) {
        CompletableFuture<List<DocumentBean>> future = new CompletableFuture<>();
        // The work runs on the capture actor's heavy task queue, so this method returns at once
        // with a future that is completed from there.
        captureActor.tell(env -> env.runHeavy(HeavyTaskPriority.HIGH, () -> {
            List<PDDocument> pdfs = new ArrayList<>();
            try {
                // Pages are numbered from 1 across all originals in order. With originals of 3 and
                // 2 pages, page 4 is the first page of the second.
                List<PDPage> pages = new ArrayList<>();
                for (DocumentBean original : originals) {
                    PDDocument pdf = loadPdf(original);
                    // Source documents stay open until the finally block, because the imported
                    // pages still read from them when the parts are saved.
                    pdfs.add(pdf);
                    pdf.getPages().forEach(pages::add);
                }
                List<DocumentBean> result = new ArrayList<>();
                for (OBPairValue<String, int[]> part : parts) {
                    int[] numbers = part.getValue() != null ? part.getValue() : IntStream.rangeClosed(1, pages.size()).toArray();
                    // A part with no pages, or with a page outside 1..total, fails the whole edit.
                    // Parts created before it are already saved, and the originals are not
                    // trashed.
                    if (numbers.length == 0 || Arrays.stream(numbers).anyMatch(p -> p < 1 || p > pages.size())) {
                        throw new IllegalArgumentException("Invalid pages " + Arrays.toString(numbers) + " for " + pages.size() + " pages");
                    }
                    try (PDDocument pdf = new PDDocument()) {
                        for (int number : numbers) {
                            pdf.importPage(pages.get(number - 1));
                        }
                        result.add(newDocument(originals.get(0), pdf, part.getKey()));
                    }
                }
                // Originals are trashed only after every part is stored.
                if (!keep) {
                    documentBeanServiceFactory.create(hostContext).putInTrash(originals, DocumentState.DELETE_MANUAL, user);
                }
                future.complete(result);
            } catch (Exception e) {
                LOGGER.error(hostContext, "PDF edition failed", e);
                future.completeExceptionally(e);
            } finally {
                pdfs.forEach(IOUtils::closeQuietly);
            }
        }));
        // Each new document is reinterpreted with indexes reset and interpretation forced. Results
        // are concatenated in creation order, and a null stage keeps the bean as stored.
        return !reinterpret ? future : future.thenCompose(beans -> {
            CompletionStage<List<DocumentBean>> all = CompletableFuture.completedFuture(List.of());
            for (DocumentBean bean : beans) {
                CompletionStage<InterpretFinishedResponse> stage = reinterpretOneDocument(user, bean.getIdString(), null, false, true, true);
                all = all.thenCombine(stage == null ? CompletableFuture.completedFuture(List.of(bean)) : stage.thenApply(InterpretFinishedResponse::getDocumentBeans),
                        (a, b) -> Stream.concat(a.stream(), b.stream()).collect(Collectors.toList()));
            }
            return all;
        });
    }

    private DocumentBean getBean(String id) {
        // Unknown ids raise a NullPointerException with this message. rotatePDFPage catches it,
        // while split and merge throw it to their caller.
        return Objects.requireNonNull(beanDao.getById(id), "Unknown document " + id);
    }

    private PDDocument loadPdf(DocumentBean bean) throws Exception {
        return Loader.loadPDF(Objects.requireNonNull(fileDao.getById(bean.getFileId()), "No source file for document " + bean.getIdString()).getContent());
    }

    private void store(DocumentBean bean, PDDocument pdf) throws Exception {
        // The PDF is written to a temp file so that both the file store and the layout read from
        // disk. The temp file is deleted even when saving fails.
        File tmp = OBFileUtil.createFileInTempFolder("edition", ".pdf");
        try {
            pdf.save(tmp);
            bean.setFileId(fileDao.save(tmp, bean.getFilename(), "application/pdf"));
            bean.setNbPage(pdf.getNumberOfPages());
            bean.setRdocument(PDFTools.layout(tmp));
        } finally {
            tmp.delete();
        }
    }

    private static String baseName(DocumentBean bean) {
        // Drops one trailing .pdf in any letter case; for example, Scan.PDF gives Scan. A bean
        // without a file name uses its id.
        return bean.getFilename() == null ? bean.getIdString() : bean.getFilename().replaceFirst("(?i)\\.pdf$", "");
    }

    private DocumentBean newDocument(DocumentBean model, PDDocument pdf, String filename) throws Exception {
        DocumentBean bean = new DocumentBean();
        bean.setFilename(filename);
        // Storing first sets the file id, page count and layout before the bean is saved. The
        // other fields are copied from the first original, and the state starts at WORKFLOW_DONE.
        store(bean, pdf);
        bean.setBuyer(model.getBuyer());
        bean.setThirdPart(model.getThirdPart());
        bean.setDocumentType(model.getDocumentType());
        bean.setTemplateID(model.getTemplateID());
        bean.setInputWay(model.getInputWay());
        bean.setCreation(new Date());
        bean.changeState(DocumentState.WORKFLOW_DONE);
        return beanDao.save(bean);
    }
}
