/*
 * Play controller that exposes the HTTP endpoints for working on captured documents: page rotation
 * and page images, uploads from a gateway or by hand, source-file download, text lookup and
 * search, trash, reinterpretation, split and merge, smart-split simulation, one-click validation,
 * export checks, and handling of documents in error. Each action takes the host context (and the
 * user, token or session where it needs them) from the request attributes. It builds a service or
 * DAO for that context through an injected factory, rejects malformed JSON or multipart input with
 * badRequest, and then delegates the work. Long-running work goes to the capture actor: thumbnail
 * rendering uses ask with a timeout, and bulk reinterpretation uses tell without waiting. The
 * controller keeps no mutable state of its own, so one singleton instance serves all requests.
 */
package controllers;

import static controllers.authentication.OBAuthenticationMode.ANY_WITHOUT_SESSION;
import static controllers.authentication.OBAuthenticationMode.BEARER_TOKEN;

import akka.actor.typed.ActorRef;
import akka.actor.typed.Scheduler;
import akka.actor.typed.javadsl.AskPattern;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Streams;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.utils.OBLogger;
import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.actors.heavytask.interpret.command.InterpretDocumentsCommand;
import com.drarotro.easycapture.core.actors.heavytask.interpret.command.InterpretFinishedResponse;
import com.drarotro.easycapture.core.actors.heavytask.pdftools.command.PDFProcessOneThumbnailCommand;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.detector.OBDetectorManager;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.dao.general.AppInformationDAOFactory;
import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.drarotro.easycapture.core.facade.bean.IInvoiceWorkflowFacade;
import com.drarotro.easycapture.core.facade.bean.IInvoiceWorkflowFacadeFactory;
import com.drarotro.easycapture.core.input.DirectUploadInputWay;
import com.drarotro.easycapture.core.input.GatewayInputWay;
import com.drarotro.easycapture.core.input.InputWay;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.general.APPLICATION_PART;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.IBuyerService;
import com.drarotro.easycapture.core.services.corporate.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentEditionServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentErrorServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentOutputServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentService;
import com.drarotro.easycapture.core.services.document.IDocumentServiceFactory;
import com.drarotro.easycapture.core.services.input.manual.IDirectUploadAbsorptionService;
import com.drarotro.easycapture.core.services.input.manual.IDirectUploadAbsorptionServiceFactory;
import com.drarotro.easycapture.core.workflow.interpretation.finder.ISmartSplitterFactory;
import com.drarotro.module.pdf.ImgFormat;

import controllers.authentication.OBAuthentication;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Singleton;

import org.apache.commons.io.FilenameUtils;

import play.libs.Files.TemporaryFile;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Http.MultipartFormData;
import play.mvc.Http.MultipartFormData.FilePart;
import play.mvc.Result;

/**
 * A single instance serves every request. It holds only final references, so requests share
 * nothing that changes; all per-tenant state comes from the HostContext read from each request.
 */
@Singleton
public class WSDocuments extends Controller {

    /**
     * Every log call passes the request's host context, so messages can be tied to the host that
     * produced them.
     */
    private final OBLogger  logger;
    /**
     * Multipart form field holding buyer ids. The gateway upload keeps every value of this field,
     * while the manual upload reads only the first one.
     */
    private static final String BUYER_FORM_KEY = "buyer";
    private static final String ID_DOCUMENT = "idDocument";
    private static final String ID_BEAN = "idBean";
    private static final String DETECTOR_MANAGER = "detectorManager";
    private static final String TOTAL_PAGE = "totalPage";
    private static final String DOCUMENTS_PAGE = "documentsPage";
    /**
     * Buyer values equal to this text, ignoring case, are removed in sendDocumentsGateway before
     * buyers are looked up, so they never count as a real buyer.
     */
    private static final String CAPTURE_GENERIC_CONSTANT = "CAPTURE_GENERIC_CONSTANT";
    private final DocumentBeanDaoFactory          documentBeanDaoFactory;
    private final DocumentFileDaoFactory          documentFileDaoFactory;
    private final DocumentImageDaoFactory         documentImageDaoFactory;
    private final AppInformationDAOFactory        appInformationDAOFactory;
    private final IDMSServiceFactory              dmsServiceFactory;
    private final IDocumentEditionServiceFactory  documentEditionServiceFactory;
    private final IDocumentErrorServiceFactory    documentErrorServiceFactory;
    private final IBuyerServiceFactory            buyerServiceFactory;
    private final IDocumentBeanServiceFactory     documentBeanServiceFactory;
    private final IDocumentServiceFactory         documentServiceFactory;
    /**
     * Receives capture commands. getPngOfDocument sends a request through AskPattern and waits for
     * the reply; reinterpretDocument sends a command with tell and does not wait.
     */
    private final ActorRef<OBCommand>             captureActorSystem;
    private final IDocumentOutputServiceFactory   documentOutputServiceFactory;
    /**
     * AskPattern.ask needs this scheduler to run its timeout, which is two minutes in
     * getPngOfDocument.
     */
    private final Scheduler                       akkaScheduler;
    private final IDirectUploadAbsorptionServiceFactory manualAbsorptionServiceFactory;
    private final IInvoiceWorkflowFacadeFactory invoiceWorkflowFacadeFactory;
    private final ISmartSplitterFactory                 smartSplitterFactory;

    /**
     * Constructor
     * 
     * @param pDocumentFileDaoFactory file dao factory
     * @param pDocumentBeanDaoFactory document bean dao factory
     * @param pDocumentImageDaoFactory document image dao factory
     * @param pDocumentEditionServiceFactory document edition service factory
     * @param pAppInformationDAOFactory app information dao
     * @param pIDMSServiceFactory DMS service factory
     * @param pIDocumentErrorServiceFactory document error service factory
     * @param pBuyerServiceFactory buyer service factory
     * @param pIDocumentBeanServiceFactory document bean service factory
     * @param pIDocumentServiceFactory document service factory
     * @param pDocumentOutputServiceFactory document output service factory
     * @param captureActorSystem actor system
     * @param pAkkaScheduler scheduler
     * @param pManualAbsorptionServiceFactory direct upload absorption service factory
     * @param pIInvoiceWorkflowFacadeFactory Injected factory of invoice workflow facade
     * @param smartSplitterFactory smart splitter factory
     */
    @Inject
    public WSDocuments(final DocumentFileDaoFactory pDocumentFileDaoFactory, final DocumentBeanDaoFactory pDocumentBeanDaoFactory, //
            final DocumentImageDaoFactory pDocumentImageDaoFactory, final IDocumentEditionServiceFactory pDocumentEditionServiceFactory,
            final AppInformationDAOFactory pAppInformationDAOFactory, final IDMSServiceFactory pIDMSServiceFactory,
            final IDocumentErrorServiceFactory pIDocumentErrorServiceFactory, final IBuyerServiceFactory pBuyerServiceFactory, //
            final IDocumentBeanServiceFactory pIDocumentBeanServiceFactory, final IDocumentServiceFactory pIDocumentServiceFactory, //
            final IDocumentOutputServiceFactory pDocumentOutputServiceFactory, final ActorRef<OBCommand> captureActorSystem, final Scheduler pAkkaScheduler, //
            final IDirectUploadAbsorptionServiceFactory pManualAbsorptionServiceFactory, final IInvoiceWorkflowFacadeFactory pIInvoiceWorkflowFacadeFactory,
            final ISmartSplitterFactory smartSplitterFactory) {// NOSONAR
        documentFileDaoFactory = pDocumentFileDaoFactory;
        documentEditionServiceFactory = pDocumentEditionServiceFactory;
        documentBeanDaoFactory = pDocumentBeanDaoFactory;
        documentImageDaoFactory = pDocumentImageDaoFactory;
        dmsServiceFactory = pIDMSServiceFactory;
        appInformationDAOFactory = pAppInformationDAOFactory;

        documentErrorServiceFactory = pIDocumentErrorServiceFactory;
        buyerServiceFactory = pBuyerServiceFactory;
        documentBeanServiceFactory = pIDocumentBeanServiceFactory;
        documentServiceFactory = pIDocumentServiceFactory;
        documentOutputServiceFactory = pDocumentOutputServiceFactory;
        this.captureActorSystem = captureActorSystem;
        this.akkaScheduler = pAkkaScheduler;
        this.manualAbsorptionServiceFactory = pManualAbsorptionServiceFactory;//NOSONAR
        this.invoiceWorkflowFacadeFactory = pIInvoiceWorkflowFacadeFactory;
        this.smartSplitterFactory = smartSplitterFactory;
        // The logger is created here rather than injected, and it is always bound to this class.
        logger = new OBLogger(WSDocuments.class);
    }

    @OBAuthentication(authenticationMode = BEARER_TOKEN)
    public Result rotateDocumentPage(final Http.Request request) throws Exception {
        // asJson returns null when the body is not JSON, and the next check turns that case into a
        // 400.
        final JsonNode json = request.body().asJson();

        if (json == null) {
            return badRequest("Expecting Json data");
        }
        // Both idDocument and rotations must be present, otherwise the request gets a 400 before
        // any service is built.
        if ((json.get(ID_DOCUMENT) == null) || "".equals(json.get(ID_DOCUMENT).toString())) {
            return badRequest("Missing parameter [" + ID_DOCUMENT + "]");
        }
        if ((json.get("rotations") == null) || "".equals(json.get("rotations").toString())) {
            return badRequest("Missing parameter [rotations]");
        }

        final String idDocument = json.get(ID_DOCUMENT).textValue();
        // Jackson turns the rotations object into a map from page index to rotation, converting
        // the JSON field names into Integer keys; for example {"0":90,"2":180} becomes {0=90,
        // 2=180}. A field name that is not a number makes readValue throw, and the method passes
        // that exception on through its throws clause.
        final HashMap<Integer, Integer> rotations = new ObjectMapper().readValue(json.get("rotations").toString(), //
                new TypeReference<HashMap<Integer, Integer>>() {
                    /* No override here */
                });
        // The edition service reports success as a boolean. The acting user and bearer token are
        // passed so the service can act on their behalf.
        final boolean returnView = documentEditionServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).rotatePDFPage(idDocument, rotations, request
                .attrs().get(OBAttrs.USER), request.attrs().get(OBAttrs.TOKEN));

        if (returnView) {
            return ok();
        }
        return internalServerError("Impossible to rotate document bean: " + idDocument);
    }

    /**
     * Get a page of the pdf of the document id
     * 
     * @param request http request
     * @param id Id of the document
     * @param page pdf's page number
     * @return Promise of Result
     * @throws Exception on error
     */
    @OBAuthentication
    public CompletionStage<Result> getPngOfDocument(final Http.Request request, final String id, final String page) throws Exception {
        // The image is looked for in three places, in order: the stored page image, then rendering
        // from the source file through the actor, then the DMS.
        final HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        CompletionStage<DocumentFile> result = null;
        final DocumentBean bean = documentBeanDaoFactory.create(obContext).getByIdWithoutRPages(id);
        final DocumentImageDao documentImageDao = documentImageDaoFactory.create(obContext);
        // parseInt throws NumberFormatException on a page value that is not a number. Pages are
        // zero-based, and only the upper bound is checked next: with nbPage 3, pages 0, 1 and 2 go
        // on, and page 3 gets an immediate 500.
        final int intPage = Integer.parseInt(page);
        if ((bean != null) && (intPage < bean.getNbPage())) {
            // Looks for an image already rendered for this file id and page index.
            final DocumentFile docFile = documentImageDao.getById(bean.getFileId(), intPage);
            if ((docFile != null) && (docFile.getContent() != null)) {
                // When the stored image has content, it is wrapped in an already-completed stage,
                // so the response does not wait on anything.
                result = CompletableFuture.completedFuture(docFile);
            } else {
                // When there is no stored image, the source file is looked up on disk so the page
                // can be rendered again.
                final File documentFile = documentBeanServiceFactory.create(obContext).getFileById(bean.getFileId());
                if ((documentFile != null) && documentFile.exists()) {
                    // Asks the capture actor to render this one page as a PNG at the host's
                    // configured PDF-to-image DPI. The reply bean is thrown away, and the image is
                    // read back from the image DAO by file id and page. If no reply arrives within
                    // two minutes, the stage fails with the ask timeout.
                    result = AskPattern//
                            .ask(captureActorSystem, //
                                    (ActorRef<DocumentBean> t) -> new PDFProcessOneThumbnailCommand(obContext, HeavyTaskPriority.NORMAL, //
                                            bean, ImgFormat.PNG, obContext.getHostConfiguration().getPdfToImageTiffDpi(), intPage, t, true, documentFile), //
                                    Duration.ofMinutes(2), akkaScheduler) //
                            // get documentFile in NOSQL.
                            .thenApply(t -> documentImageDao.getById(bean.getFileId(), intPage));
                } else if (bean.getDocumentOutputs() != null) {
                    // This path is taken only when the source file is missing and the bean has
                    // document outputs; the page image then comes from DMS storage.
                    final IDMSService dmsService = dmsServiceFactory.create(obContext);
                    logger.info(obContext,
                            "Try to recreate thumbnails of fileID page " + page + " : " + bean.getFileId() + " from DMS Storage");
                    result = dmsService.getPageImg(bean, page);
                }

            }
            // result stays null when the file is missing and the bean has no outputs; that case
            // falls through to a bare 500.
            if (result != null) {
                // This mapping runs for all three sources. A document or content that is null is
                // logged and answered with 500 instead of an empty image.
                return result.thenApply(doc -> {
                    try {
                        if ((doc != null) && (doc.getContent() != null)) {
                            // The image is sent as a PNG attachment named after the stored file
                            // name.
                            return ok(doc.getContent()).as("image/png").withHeader("Content-disposition", "attachment; filename=" + doc.getFilename());
                        }
                        logger.error(obContext, "Can't get the file of the document: " + id + " in the database");
                    } catch (final Exception e) {
                        logger.error(obContext, "Can't get the file of the document: " + id + " in the database", e);
                        return internalServerError("can't serve file of document " + id);
                    }
                    return internalServerError("can't serve file of document " + id);
                });
            }
            return CompletableFuture.completedFuture(internalServerError());
        }
        // Reached when the bean is not found or the page index is not below the page count.
        return CompletableFuture.completedFuture(internalServerError());
    }

    /**
     * This method get the files from the Gateway/DMS and start the import
     * process
     * 
     * @param request http request
     * @return Result
     * @throws IOException on error
     */
    @OBAuthentication(authenticationMode=ANY_WITHOUT_SESSION)
    public Result sendDocumentsGateway(final Http.Request request) throws IOException {

        final HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        // Requests from the gateway are authenticated without a session; the buyer and gateway
        // location come from the multipart form fields, not from a user.
        final MultipartFormData<TemporaryFile> body = request.body().asMultipartFormData();
        // At least one file part is required; if none is present, nothing is looked up.
        if ((body.getFiles() == null) || (body.getFiles().size() == 0)) {
            return badRequest("Missing at least one file in request");
        }

        // The buyer field must exist with a non-null value array before any buyer is resolved.
        if ((body.asFormUrlEncoded() == null) || !body.asFormUrlEncoded().containsKey(BUYER_FORM_KEY) || (body.asFormUrlEncoded().get(BUYER_FORM_KEY) == null)) {

            return badRequest("Missing [" + BUYER_FORM_KEY + "] parameter");
        }

        IBuyerService buyerService = buyerServiceFactory.create(obContext);

        // Blank values and the generic capture constant are removed. For example, ["B1", "",
        // "capture_generic_constant"] leaves only ["B1"].
        List<String> buyerIDS = Arrays.stream(body.asFormUrlEncoded().get(BUYER_FORM_KEY)).filter(Objects::nonNull)
                .filter(s -> !s.isEmpty() && !CAPTURE_GENERIC_CONSTANT.equalsIgnoreCase(s)).collect(Collectors.toList());
        // Null entries returned by the buyer service are dropped, so the buyers that remain are
        // the ids that actually resolved.
        List<Buyer> buyers = Streams.stream(buyerService.getAllBuyers(buyerIDS)).filter(Objects::nonNull).collect(Collectors.toList());
        // Only the first value of gatewayID and of gatewayFolderPath is used, and an empty value
        // array counts as missing.
        String gatewayID = body.asFormUrlEncoded().get("gatewayID") != null && body.asFormUrlEncoded().get("gatewayID").length > 0
                ? body.asFormUrlEncoded().get("gatewayID")[0] : null;
        String gatewayFolderPath = body.asFormUrlEncoded().get("gatewayFolderPath") != null && body.asFormUrlEncoded().get("gatewayFolderPath").length > 0
                ? body.asFormUrlEncoded().get("gatewayFolderPath")[0] : null;

        // The upload is refused when none of the given buyer ids resolved to a buyer.
        if (buyers.isEmpty()) {
            return badRequest("Missing valid Buyer ID");
        }
        if (gatewayID == null || gatewayID.isEmpty()) {
            return badRequest("Missing parameter [gatewayID] ID");
        }
        if (gatewayFolderPath == null || gatewayFolderPath.isEmpty()) {
            return badRequest("Missing parameter [gatewayID] ID");
        }

        // Manage the file.
        final InputWay inputWay = new GatewayInputWay(buyers.stream().map(OBRecordableObject::getIdString).collect(Collectors.toList()), gatewayID,
                gatewayFolderPath);
        // Gateway files are queued at normal priority (false), and the input way records all the
        // resolved buyer ids plus the gateway id and folder path.
        getFilesFromRequestAndStartAbsorption(obContext, body, inputWay, false);
        return ok();
    }

    /**
     * Retrieve files from multipart form data and add it to absorption service
     * with given input way
     * 
     * @param obContext the host context
     * @param body the request body
     * @param inputWay the InputWay to use
     * @param isHighPriority if you use the manual import
     * @throws IOException
     */
    private void getFilesFromRequestAndStartAbsorption(final HostContext obContext, final MultipartFormData<TemporaryFile> body, final InputWay inputWay,
            boolean isHighPriority)
            throws IOException {
        // One absorption service is created per call and is reused for every file part in the
        // body.
        IDirectUploadAbsorptionService directUploadAbsorptionService = manualAbsorptionServiceFactory.create(obContext);
        for (final FilePart<TemporaryFile> filePart : body.getFiles()) {
            // File parts with no temporary file reference are skipped without any error.
            if (filePart.getRef() != null) {
                final String fullFileName = filePart.getFilename();
                // getName removes any directory part the client sent. For "scans/inv 01.pdf" this
                // gives base "inv 01.pdf", extension ".pdf" and name "inv 01". A name with no
                // extension gives just "." as the extension.
                final String baseFileName = FilenameUtils.getName(fullFileName);
                final String extension = "." + FilenameUtils.getExtension(baseFileName);
                final String fileName = FilenameUtils.removeExtension(baseFileName);
                // The upload is copied into a new file in the temp folder, so absorption works on
                // a file owned by this code rather than on the request's temporary file.
                final File inputFile = OBFileUtil.createFileInTempFolder(fileName, extension);

                // The true flag lets the copy replace the file that createFileInTempFolder has
                // just created.
                filePart.getRef().copyTo(inputFile, true);
                // The full client-side file name, including any path, is passed as the original
                // name, while the file on disk uses only the base name.
                directUploadAbsorptionService.processFile(inputFile, inputWay, fullFileName, isHighPriority);
            }
        }
    }

    /**
     * This method get the files from the request and start the import process
     * 
     * @param request http request
     * @return Result
     * @throws IOException on error
     */
    @OBAuthentication(authenticationMode = BEARER_TOKEN)
    public Result sendDocumentsManual(final Http.Request request) throws IOException {

        final HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        final MultipartFormData<TemporaryFile> body = request.body().asMultipartFormData();
        if ((body.getFiles() == null) || (body.getFiles().size() == 0)) {
            return badRequest("Missing at least one file in request");
        }

        // Same buyer-field check as the gateway upload, but afterwards only the first value is
        // used.
        if ((body.asFormUrlEncoded() == null) || !body.asFormUrlEncoded().containsKey(BUYER_FORM_KEY) || (body.asFormUrlEncoded().get(BUYER_FORM_KEY) == null)) {

            return badRequest("Missing [" + BUYER_FORM_KEY + "] parameter");
        }

        IBuyerService buyerService = buyerServiceFactory.create(obContext);
        // The first buyer value is resolved directly; the generic-constant filter of the gateway
        // path is not applied here.
        final Buyer buyer = buyerService.getBuyerByID(body.asFormUrlEncoded().get(BUYER_FORM_KEY)[0]);

        // An unknown buyer id gets a 400 before any file is copied.
        if (buyer == null) {
            return badRequest("Missing valid Buyer ID");
        }

        // Manage the file.
        getFilesFromRequestAndStartAbsorption(obContext, body, new DirectUploadInputWay(buyer.getIdString(), buyer.getName()), true);

        // By this point every file part has been copied and passed to processFile with high
        // priority (true), which marks the upload as manual.
        return ok();
    }

    /**
     * Get the source file of a document
     * 
     * @param request http request
     * @param id id of a document
     * @return result
     */
    @OBAuthentication
    public Result getSourceFile(final Http.Request request, final String id) {
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        // The bean is read through the DAO without its R pages, because only its file id is needed
        // here.
        final DocumentBean bean = documentBeanDaoFactory.create(hostContext).getByIdWithoutRPages(id);
        DocumentFile docFile = null;

        // The file is looked up only when both the bean and its id are present; otherwise docFile
        // stays null and the error branch logs the requested id.
        if ((bean != null) && (bean.getId() != null)) {
            docFile = documentFileDaoFactory.create(hostContext).getById(bean.getFileId());
        }

        if (docFile != null) {
            try {
                // The file name is normalized before it is placed in the Content-disposition
                // header.
                docFile.normalizeFilename();
                // The stored content type is sent back as is, so the download keeps the original
                // format rather than being forced to PDF or PNG.
                return ok(docFile.getContent()).as(docFile.getContentType()) //
                        .withHeader("Content-disposition", "attachment; filename=" + docFile.getFilename());
            } catch (final IOException e) {
                // A failure to read the content is logged with the file id and name, and the
                // request then falls through to the 500 below.
                logger.error(hostContext, "Can't get the content of the database file " + docFile.getId() + " (" + docFile.getFilename() + ")", e);
            }
        } else {
            logger.error(hostContext, "Can't get the file of the document: " + id + " in the database");
        }
        return internalServerError("can't serve file of document " + id);
    }

    /**
     * Extract text of an area from document id
     * 
     * @param request http request
     * @param id document id
     * @param page page number
     * @param area comma separated coordinates of the zone to get text of
     * @return Result
     */
    @OBAuthentication
    public Result getTextOfAreaFromDocument(final Http.Request request, final String id, final String page, final String area) {
        // area must hold at least four comma-separated numbers, passed in order to the Rectangle
        // constructor; for example "10.5,20,100,40". Fewer parts throw
        // ArrayIndexOutOfBoundsException, and values that are not numbers throw
        // NumberFormatException. Neither is caught here, and page is parsed with parseInt in the
        // same way.
        final String[] values = area.split(",");
        return ok(//
                documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getTextFromZone(id, Integer.parseInt(page), //
                        new Rectangle(Double.parseDouble(values[0]), Double.parseDouble(values[1]), //
                        Double.parseDouble(values[2]), Double.parseDouble(values[3]))));
    }

    /**
     * Search a text into a document.
     * 
     * @param request http request
     * @return Result
     */
    @OBAuthentication
    public Result searchTextInDocument(final Http.Request request) {
        final JsonNode json = request.body().asJson();

        if (json == null) {
            return badRequest("Expecting Json data");
        }
        // Presence is checked on the JSON nodes themselves; only after both nodes are found are
        // their text values read.
        if ((json.get(ID_DOCUMENT) == null) || json.get(ID_DOCUMENT).toString().isEmpty()) {
            return badRequest("Missing parameter [" + ID_DOCUMENT + "]");
        }
        if ((json.get("search") == null) || json.get("search").toString().isEmpty()) {
            return badRequest("Missing parameter [search]");
        }

        // textValue returns null when idDocument or search is not a JSON string, and that null is
        // passed to the search service.
        final String id = json.get(ID_DOCUMENT).textValue();
        final String pText = json.get("search").textValue();

        // The search result is serialized to JSON exactly as the document service returns it.
        return ok(//
                Json.toJson(//
                        documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).searchTextOnDocument(id, pText)));
    }

    /**
     * Put an array of documents in the trash
     * 
     * @param request http request
     * @return result
     */
    @OBAuthentication(authenticationMode = BEARER_TOKEN)
    public Result deleteInvoices(final Http.Request request) {
        // Expects a body like {"documents":["id1","id2"]}; the array is bound to String[] and
        // checked for being non-empty.
        final String[] documents = Json.fromJson(request.body().asJson().get("documents"), String[].class);

        if ((documents == null) || (documents.length < 1)) {
            return badRequest("Missing parameter [documents]");
        } else {
            final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            final OBUser user = request.attrs().get(OBAttrs.USER);
            final DocumentBeanDao documentBeanDao = documentBeanDaoFactory.create(hostContext);
            // Only ids that exist come back, so the number of beans can be smaller than the number
            // of ids requested.
            final Iterable<DocumentBean> docs = documentBeanDao.getById(documents);

            // We have to ignore locked document.
            final List<DocumentBean> beansNotLocked = StreamSupport.stream(docs.spliterator(), false).filter((DocumentBean d) -> !d.isLocked())
                    .collect(Collectors.toList());

            // Locked documents are left out without error; the request is refused only when
            // nothing unlocked remains.
            if (beansNotLocked.isEmpty()) {
                return forbidden("All documents are locked");
            }
            // Unlocked beans are trashed in one call with the DELETE_MANUAL state. For example, 5
            // ids with 1 missing and 1 locked returns {"removedDocument": 3, "totalDocument": 5}.
            if (documentBeanServiceFactory.create(hostContext).putInTrash(beansNotLocked, DocumentState.DELETE_MANUAL, user)) {
                return ok("{\"removedDocument\": " + beansNotLocked.size() + ", \"totalDocument\": " + documents.length + "}");
            }

            // This 500 means the service refused the whole batch; which documents, if any, changed
            // is not reported.
            return internalServerError("can't delete documents");
        }
    }

    /**
     * Put a document in the trash
     * 
     * @param request http request
     * @param id id of a document
     * @return result
     */
    @OBAuthentication(authenticationMode = BEARER_TOKEN)
    public Result deleteInvoice(final Http.Request request, final String id) {
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        final OBUser user = request.attrs().get(OBAttrs.USER);
        // The session id is needed so the workflow facade can release a lock held by this same
        // session.
        final String sessionID = request.attrs().get(OBAttrs.SESSION_ID);

        final DocumentBeanDao documentBeanDao = documentBeanDaoFactory.create(hostContext);
        DocumentBean bean = documentBeanDao.getByIdWithoutRPages(id);

        // An unknown id still answers 200 with the body "KO" rather than 404; callers read the
        // body text to tell the outcome.
        if (bean == null) {
            return ok("KO");
        } else if (bean.isLocked()) {
            // A locked bean is first offered to unlockForUser for this session. The bean it
            // returns replaces the loaded one, so the lock check and the trash call both see its
            // state after the unlock attempt.
            IInvoiceWorkflowFacade invoiceFacade = invoiceWorkflowFacadeFactory.create(hostContext);
            bean = invoiceFacade.unlockForUser(bean.getIdString(), sessionID, false, user);
            // If the bean is still locked after the attempt, another session holds the lock, and
            // the request gets a 403.
            if (bean.isLocked()) {
                return forbidden("Document locked by another session");
            }
        }
        // Success and failure both return 200; only the body changes, "OK" when the service
        // trashed the bean and "KO" when it did not.
        if (documentBeanServiceFactory.create(hostContext).putInTrash(bean, DocumentState.DELETE_MANUAL, user)) {
            return ok("OK");
        }
        return ok("KO");
    }
    
    /**
     * Get a list of all the DocIndex available.
     * 
     * @return the json array.
     */
    @OBAuthentication(authenticationMode=BEARER_TOKEN)
    public Result getDocIndexType() {
        // getRealTypes decides which index types are listed, and the list is serialized to a JSON
        // array.
        return ok(Json.toJson(DocIndexType.getRealTypes()));
    }

	/**
     * Get a list of all the LIMIT_POSITION available.
     * 
     * @return the json array.
     */
    @OBAuthentication(authenticationMode=BEARER_TOKEN)
    public Result getLimitPosition() {
        // Every constant of the LIMIT_POSITION enum in DocIndexExtractorImpl is listed, in
        // declaration order.
        return ok(Json.toJson(DocIndexExtractorImpl.LIMIT_POSITION.values()));
    }

    /**
     * ReInterpret All Documents having provided parameters
     * 
     * @param request http request
     * @return Result : OK
     */
    @OBAuthentication(authenticationMode = BEARER_TOKEN)
    public Result reinterpretDocument(final Http.Request request) {
        final JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }

        // buyer, thirdPart and context must be present; thirdPart and context are checked for
        // presence only, not for content.
        if ((json.get("buyer") == null) || "".equals(json.get("buyer").toString())) {
            return badRequest("Missing parameter [buyer]");
        }
        if (json.get("thirdPart") == null) {
            return badRequest("Missing parameter [thirdPart]");
        }
        if (json.get("context") == null) {
            return badRequest("Missing parameter [context]");
        }

        // textValue gives null for a node that is not a string, for example a JSON null thirdPart;
        // such a null is forwarded to the command as is.
        final String pBuyer = json.get("buyer").textValue();
        final String pThirdPart = json.get("thirdPart").textValue();
        // typeID is optional: when it is absent, documents of every type are reinterpreted.
        final String pTypeID = json.path("typeID").textValue();
        String pParentTemplateID = null;
        // context must bind to an APPLICATION_PART constant; if it does not, binding fails, or a
        // null context leads to the 403 below.
        final APPLICATION_PART context = Json.fromJson(json.get("context"), APPLICATION_PART.class);

        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        final AppInformationDAO appInformationDAO = appInformationDAOFactory.create(hostContext);
        final AppInformation appInformation = appInformationDAO.getAppInformation();
        // A missing AppInformation record blocks reinterpretation just as a missing context does.
        if (appInformation == null || context == null) {

            return forbidden("Can't reinterpret document : context is null");
        }
        // Whether reinterpretation is allowed is decided per application part by the stored
        // AppInformation.
        if (!appInformation.canReinterpretFromContext(context)) {

            return forbidden("Can't reinterpret document for context: " + context.name());
        }
        // parentTemplateID is optional and stays null when it is absent.
        if (json.get("parentTemplateID") != null) {
            pParentTemplateID = json.get("parentTemplateID").textValue();
        }

        // Without the reinterpretEmptyThirdPart flag, the value defaults to false; when present,
        // asBoolean decides it.
        boolean reinterpretEmptyThirdPart = false;
        if (json.get("reinterpretEmptyThirdPart") != null) {
            reinterpretEmptyThirdPart = json.get("reinterpretEmptyThirdPart").asBoolean();
        }

        // tell sends the command and returns at once; the 200 only confirms the command was sent,
        // not that any document has been reinterpreted.
        captureActorSystem.tell(new InterpretDocumentsCommand(hostContext, pBuyer, pThirdPart, pParentTemplateID, reinterpretEmptyThirdPart, pTypeID, true));

        return ok("Reinterpretation launched");
    }

    /**
     * ReInterpret One Document having id
     * 
     * @param request http request
     * @param pId the id of the document
     * @param forceInterpretation Boolean - If the order should force interpretation workflow
     * @param doOnlyDocumentAlreadyOnReinterpretation only handle a document already in reinterpretation
     * @return Result with the ids and states of the interpreted documents
     * @throws OBException
     */
    @OBAuthentication(authenticationMode = BEARER_TOKEN)
    public CompletionStage<Result> reinterpretOneDocument(final Http.Request request, final String pId, final boolean forceInterpretation,
            boolean doOnlyDocumentAlreadyOnReinterpretation) throws OBException {
        // A missing id is rejected at once with an already-completed 400 stage.
        if ((pId == null) || pId.isEmpty()) {
            return CompletableFuture.completedFuture(badRequest("document id cannot be null"));
        }

        final OBUser user = request.attrs().get(OBAttrs.USER);
        final String sessionID = request.attrs().get(OBAttrs.SESSION_ID);

        // The session id and user are passed on so the service can handle locks. A null stage from
        // the service means it refused to start, and that case ends in the 400 below.
        final CompletionStage<InterpretFinishedResponse> completionStage = documentEditionServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
                .reinterpretOneDocument(user, pId, sessionID, doOnlyDocumentAlreadyOnReinterpretation, forceInterpretation, true);
        if (completionStage != null) {
            // When interpretation finishes, each resulting bean becomes one {"id",
            // "DocumentState"} entry. There can be several entries, for example when the document
            // was split into more than one.
            return completionStage.thenApply(interpretResponse -> {
                final List<Map<String, String>> response = new ArrayList<>();
                interpretResponse.getDocumentBeans().forEach(d -> {
                    HashMap<String, String> docMap = new HashMap<>();
                    docMap.put("id", d.getIdString());
                    docMap.put("DocumentState", d.getState().name());
                    response.add(docMap);
                });

                // The list follows the order of getDocumentBeans, and an empty result still
                // returns 200 with [].
                return ok(Json.toJson(response));
            });
        }
        return CompletableFuture.completedFuture(badRequest("can't reinterpret with id: " + pId));
    }

    /**
     * Split a document id page by page given in parameters
     * 
     * @param request http request
     * @return Result
     */
    @OBAuthentication(authenticationMode = BEARER_TOKEN)
    public CompletionStage<Result> split(final Http.Request request) {
        // The whole body is read three times; pageCouple is bound as a two-dimensional string
        // array, one inner array per page couple.
        final String pIdBean = Json.fromJson(request.body().asJson().get("idBean"), String.class);
        final String[][] pPageCouple = Json.fromJson(request.body().asJson().get("pageCouple"), String[][].class);
        final Boolean reinterpretMergedDocument = Json.fromJson(request.body().asJson().get("reinterpretMergedDocument"), Boolean.class);

        // The checks run in this order: the reinterpret flag, then idBean, then pageCouple; the
        // first one missing decides the error message.
        if (reinterpretMergedDocument == null) {
            return CompletableFuture.completedFuture(badRequest("Missing parameter [reinterpretMergedDocument]"));
        }
        if ((pIdBean == null) || pIdBean.isEmpty()) {
            return CompletableFuture.completedFuture(badRequest("Missing parameter [idBean]"));
        }
        if ((pPageCouple == null) || (pPageCouple.length == 0)) {
            return CompletableFuture.completedFuture(badRequest("Missing parameter [pageCouple]"));
        }

        final OBUser user = request.attrs().get(OBAttrs.USER);
        // The response is the JSON list of ids of the documents the split produced, in the order
        // splitPDF returns them.
        return documentEditionServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
                .splitPDF(user, pIdBean, pPageCouple, reinterpretMergedDocument, false).thenApply(resultBeans ->
                        ok(Json.toJson(resultBeans.stream().map(OBRecordableObject::getIdString).collect(Collectors.toList()))));
    }

    /**
     * Simulate the smart split
     *
     * @param request http request
     * @return json of all pages and processed information
     */
    @OBAuthentication(authenticationMode = BEARER_TOKEN)
    public Result simulateSmartSplit(final Http.Request request) {
        JsonNode jsonNode = request.body().asJson();

        if (jsonNode == null) {
            return badRequest("Json body is null");
        }

        // has() only tests that the keys exist; a JSON null idBean still passes and binds to a
        // null id.
        if (!jsonNode.has(ID_BEAN)) {
            return badRequest("Missing parameter [" + ID_BEAN + "]");
        }
        if (!jsonNode.has(DETECTOR_MANAGER)) {
            return badRequest("Missing parameter [" + DETECTOR_MANAGER + "]");
        }

        String pIdBean = Json.fromJson(jsonNode.get(ID_BEAN), String.class);
        OBDetectorManager detectorManager = Json.fromJson(jsonNode.get(DETECTOR_MANAGER), OBDetectorManager.class);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        // The bean may be null. totalPage is then 0, and the null bean is still passed on to the
        // smart splitter.
        DocumentBean bean = documentBeanServiceFactory.create(hostContext).getDocById(pIdBean);
        Map<String, Object> result = new HashMap<String, Object>();
        result.put(TOTAL_PAGE, bean != null ? bean.getNbPage() : 0);
        // The simulation returns the documents that a split would create, computed from the
        // detector manager in the request body, together with the page count.
        result.put(DOCUMENTS_PAGE, smartSplitterFactory.create(hostContext).getNewDocumentsFromSplit(bean, detectorManager));
        return ok(Json.toJson(result));
    }

    /**
     * Merge the pdfs of the given documents into a new document
     *
     * @param request http request
     * @return Result containing the id of the new document
     */
    @OBAuthentication(authenticationMode = BEARER_TOKEN)
    public CompletionStage<Result> merge(final Http.Request request) {
        JsonNode parameterBody = request.body().asJson();
        String[] idBeansNode = Json.fromJson(parameterBody.get("idBeans"), String[].class);

        // At least two ids are needed to merge; for example, ["a"] or [] gets a 400 before the
        // flag is read.
        if (idBeansNode == null || idBeansNode.length <= 1) {
            return CompletableFuture.completedFuture(badRequest("Missing parameter [idBeans]"));
        }
        final Boolean reinterpretMergedDocument = Json.fromJson(parameterBody.get("reinterpretMergedDocument"), Boolean.class);

        if (reinterpretMergedDocument == null) {
            return CompletableFuture.completedFuture(badRequest("Missing parameter [reinterpretMergedDocument]"));
        }
        final OBUser user = request.attrs().get(OBAttrs.USER);
        // The ids keep the order they had in the request. The result is the new bean, whose id is
        // returned as plain text; a null result gives a 500.
        return documentEditionServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
                .mergePDF(user, Arrays.asList(idBeansNode), reinterpretMergedDocument, false, null)
                .thenApply(result -> result != null ? ok(result.getIdString()) : internalServerError("There is not result file"));
    }

    /**
     * Validate multiple documents in one click.
     * 
     * @param request
     * @return Result
     */
    @OBAuthentication(authenticationMode = BEARER_TOKEN)
    public Result validateOneClicDocuments(final Http.Request request) {
        JsonNode parameterBody = request.body().asJson();
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        String[] idBeansNode = Json.fromJson(parameterBody.get("idBeans"), String[].class);

        // One id is enough; the service gets all of them in a single call together with the acting
        // user.
        if (idBeansNode == null || idBeansNode.length < 1) {
            return badRequest("Missing parameter [idBeans]");
        }

        final OBUser user = request.attrs().get(OBAttrs.USER);
        List<OBPairValue<DocumentState, String>> validatedDocumentsBeanID = documentServiceFactory.create(hostContext).validateOneClicDocuments(idBeansNode, user);

        // Each entry pairs a DocumentState with a string, and the list is serialized unchanged.
        return ok(Json.toJson(validatedDocumentsBeanID));
    }

    /**
     * Export the given documents
     *
     * @param request http request
     * @return Result
     */
    @OBAuthentication(authenticationMode = BEARER_TOKEN)
    public Result folderExportDocuments(final Http.Request request) {
        JsonNode parameterBody = request.body().asJson();
        final OBUser user = request.attrs().get(OBAttrs.USER);

        String[] idBeansToExport = Json.fromJson(parameterBody.get("idBeans"), String[].class);
        if (idBeansToExport == null || idBeansToExport.length == 0) {
            return badRequest("Missing parameter [idBeans]");
        }

        // The export result is not used, so the 200 only confirms the call returned without
        // throwing.
        documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).exportDocuments(idBeansToExport, user);
        return ok();
    }

    /**
     * Give the documents that are waiting to be exported.
     * 
     * @param request
     * @return Result
     */
    @OBAuthentication(authenticationMode = BEARER_TOKEN)
    public Result getDocumentExportNotSend(final Http.Request request) {
        JsonNode parameterBody = request.body().asJson();
        final OBUser user = request.attrs().get(OBAttrs.USER);
        String[] idBeansToExport = Json.fromJson(parameterBody.get("idBeans"), String[].class);
        if (idBeansToExport == null || idBeansToExport.length == 0) {
            return badRequest("Missing parameter [idBeans]");
        }
        // One service instance does both steps: it finds the beans still waiting for export, then
        // turns them into DocumentInformation for this user.
        IDocumentService documentService = documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        Iterable<DocumentBean> docs = documentService.getDocumentExportNotSend(idBeansToExport);
        List<DocumentInformation> list = documentService.documentsBeanToDocumentInformation(docs, user);
        return ok(Json.toJson(list));
    }

    /**
     * Give the result of the accounting check
     * 
     * @param request
     * @return Result
     */
    @OBAuthentication(authenticationMode = BEARER_TOKEN)
    public Result checkAccountingExport(final Http.Request request) {
        JsonNode parameterBody = request.body().asJson();
        // Same idBeans body shape as the export endpoints; the accounting check result is
        // serialized unchanged.
        String[] idBeanToCheck = Json.fromJson(parameterBody.get("idBeans"), String[].class);
        if (idBeanToCheck == null || idBeanToCheck.length == 0) {
            return badRequest("Missing parameter [idBeans]");
        }
        return ok(Json.toJson(documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).checkAccountingExport(idBeanToCheck)));
    }

    /**
     * Get documents in ERROR state.
     * 
     * @param request
     * @return Result
     */
    @OBAuthentication(authenticationMode = BEARER_TOKEN)
    public Result getDocumentInError(final Http.Request request) {
        // No parameters are read; the error service lists the documents in error for the host in
        // the request context.
        return ok(
                Json.toJson(documentErrorServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getDocumentInError()));
    }

    /**
     * Download document in error
     *
     * @param request http request
     * @return Result containing the document or badRequest
     */
    @OBAuthentication(authenticationMode = BEARER_TOKEN)
    public Result downloadErrorDocuments(final Http.Request request) {
        JsonNode parameterBody = request.body().asJson();
        // The body holds a single DocumentInformation under "document"; it is bound before the
        // null check, which then gives a 400.
        DocumentInformation docsInfos = Json.fromJson(parameterBody.get("document"), DocumentInformation.class);
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        if (docsInfos == null) {
            return badRequest("Missing parameter [document]");
        }
        DocumentFile docFile = documentErrorServiceFactory.create(hostContext).downloadErrorDocuments(docsInfos);
        if (docFile != null) {
            try {
                // The file name is sent both in Content-disposition and in a separate Filename
                // header, so callers can read it from either.
                return ok(docFile.getContent()) //
                        .as(docFile.getContentType()) //
                        .withHeader("Content-disposition", "attachment; filename=" + docFile.getFilename()).withHeader("Filename", docFile.getFilename());
            } catch (IOException e) {
                logger.error(hostContext, "Can't get the content of the database file " + docFile.getId() + " ("
                        + docFile.getFilename() + ")", e);
            }
        }
        // Reached when no file was found or its content could not be read; both cases log the
        // error and answer 400, not 500.
        logger.error(hostContext, "Can't get the file of the document: " + docsInfos.getID() + " in the database");
        return badRequest("Can't get the file of the document: " + docsInfos.getID() + " in the database");
    }

    /**
     * Retry to handle documents in error
     *
     * @param request http request
     * @return Result
     */
    @OBAuthentication(authenticationMode = BEARER_TOKEN)
    public Result reinterpretErrorDocuments(final Http.Request request) {
        JsonNode parameterBody = request.body().asJson();
        // The documents are retried as one list, and the 200 does not report how each retry went.
        DocumentInformation[] docsInfos = Json.fromJson(parameterBody.get("documents"), DocumentInformation[].class);
        if (docsInfos == null || docsInfos.length == 0) {
            return badRequest("Missing parameter [documents]");
        }
        documentErrorServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).retryToHandleErrorDocument(Arrays.asList(docsInfos));
        return ok();
    }

    /**
     * Delete documents in errors
     *
     * @param request http request
     * @return Result
     */
    @OBAuthentication(authenticationMode = BEARER_TOKEN)
    public Result deleteErrorDocuments(final Http.Request request) {
        JsonNode parameterBody = request.body().asJson();
        // This endpoint reads its list from the "docs" key, not from "documents" as
        // reinterpretErrorDocuments does.
        DocumentInformation[] docsInfos = Json.fromJson(parameterBody.get("docs"), DocumentInformation[].class);
        if (docsInfos == null || docsInfos.length == 0) {
            return badRequest("Missing parameter [docsInfos]");
        }
        // The service's boolean is returned as the text "true" or "false" with status 200.
        return ok(Boolean.toString(documentErrorServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
                .deleteErrorDocuments(Arrays.asList(docsInfos))));
    }

    /**
     * Get the documents duplicating the data of the given document
     *
     * @param request http request
     * @return list of duplicated documents
     */
    @OBAuthentication(authenticationMode = BEARER_TOKEN)
    public Result getDuplicatedDocuments(final Http.Request request) {
        final JsonNode json = request.body().asJson();

        if (json == null) {
            return badRequest("Expecting Json data");
        }
        // Only presence is checked here; an empty or JSON-null value gets through, and textValue
        // then gives null or an empty string.
        if ((json.get("buyer") == null) ) {
            return badRequest("Missing parameter [buyer]");
        }
        if ((json.get("thirdPart") == null)) {
            return badRequest("Missing parameter [thirdPart]");
        }
        if ((json.get("documentBeanID") == null)) {
            return badRequest("Missing parameter [documentBeanID]");
        }
        if ((json.get("flatDocumentIndexes") == null)) {
            return badRequest("Missing parameter [flatDocumentIndexes]");
        }

        final String pBuyer = json.get("buyer").textValue();
        final String pThirdPart = json.get("thirdPart").textValue();
        final String pDocumentBeanID = json.get("documentBeanID").textValue();
        String pParentTemplateID = null;
        // parentTemplateID is optional and stays null when it is absent.
        if (json.get("parentTemplateID") != null) {
            pParentTemplateID = json.get("parentTemplateID").textValue();
        }
        final FlatDocumentIndexes pFlatDocumentIndexes = Json.fromJson(json.get("flatDocumentIndexes"), FlatDocumentIndexes.class);

        // formatIndexes runs on the bound indexes before they are passed to the duplicate search,
        // so the comparison works on the formatted values.
        pFlatDocumentIndexes.formatIndexes();

        return ok(Json.toJson(documentBeanServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getDuplicatedDocuments(
                pDocumentBeanID, pParentTemplateID, pBuyer, pThirdPart, pFlatDocumentIndexes)));
    }

}
