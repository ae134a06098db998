/*
 * Reads documents for listing and viewing: loading and saving beans, refreshing their buyer and
 * third party, and running paged searches limited to the user's buyers. It also filters documents
 * by visibility and extracts or searches text inside the stored PDF. The inbox search and the
 * export search each build their own Mongo filters and share page. Page adds the buyer and
 * document type filters, counts the matches and returns one page. Validation, export and
 * accounting checks are passed to the output management service, created per call for this host.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentInfoContainer;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.USER_DISPLAY;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.output.IManageOutputService;
import com.drarotro.easycapture.core.services.output.IManageOutputServiceFactory;
import com.drarotro.module.pdf.PDFTools;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.bson.conversions.Bson;

public class DocumentService implements IDocumentService {

    private final HostContext hostContext;
    private final DocumentBeanDao dao;
    private final DocumentFileDao fileDao;
    private final BuyerDAO buyerDAO;
    private final IThirdPartServiceFactory thirdPartServiceFactory;
    private final IManageOutputServiceFactory manageOutputServiceFactory;

    @Inject
    public DocumentService(@Assisted HostContext hostContext, DocumentBeanDaoFactory documentBeanDaoFactory, DocumentFileDaoFactory documentFileDaoFactory,
            BuyerDAOFactory buyerDAOFactory, IThirdPartServiceFactory thirdPartServiceFactory, IManageOutputServiceFactory manageOutputServiceFactory) {
        this.hostContext = hostContext;
        dao = documentBeanDaoFactory.create(hostContext);
        fileDao = documentFileDaoFactory.create(hostContext);
        buyerDAO = buyerDAOFactory.create(hostContext);
        this.thirdPartServiceFactory = thirdPartServiceFactory;
        this.manageOutputServiceFactory = manageOutputServiceFactory;
    }

    @Override
    public DocumentBean getDocument(String id) {
        return dao.getById(id);
    }

    @Override
    public DocumentBean save(DocumentBean bean) {
        return dao.save(bean);
    }

    @Override
    public DocumentBean refreshBuyerAndThirdPart(String id) {
        DocumentBean bean = dao.getById(id);
        if (bean != null && bean.getBuyer() != null) {
            // Reloads buyer and third party from their stores so the bean carries current data.
            // The embedded copy is kept when the lookup finds nothing, and a missing document
            // gives null.
            bean.setBuyer(Objects.requireNonNullElse(buyerDAO.getById(bean.getBuyer().getId()), bean.getBuyer()));
        }
        if (bean != null && bean.getThirdPart() != null) {
            bean.setThirdPart(Objects.requireNonNullElse(thirdPartServiceFactory.create(hostContext).getThirdPartById(bean.getThirdPart().getIdString()),
                    bean.getThirdPart()));
        }
        return bean;
    }

    @Override
    public void unlockFromUser(String login, String sessionID) {
        // Locks are released by session id alone.
        dao.unlockSession(sessionID);
    }

    @Override
    public DocumentInfoContainer getFilteredInvoiceDocs(OBUser user, int limit, int page, String buyer, String documentType, String state,
            USER_DISPLAY display, String text, String taskID, boolean inTrash) {
        String trash = DocumentState.DELETE_MANUAL.name();
        // Trash and the rest are disjoint views: inTrash selects only manually deleted documents,
        // and otherwise they are excluded.
        List<Bson> filters = new ArrayList<>(List.of(inTrash ? Filters.eq("state", trash) : Filters.ne("state", trash)));
        if (!isEmpty(state)) {
            // State is a comma-separated list with optional spaces; for example, " A , B" gives
            // [A, B].
            filters.add(Filters.in("state", state.trim().split("\\s*,\\s*")));
        }
        // Each display maps to one required state; for example, ACCOUNTS_ENTRY requires
        // VIDEOCODAGE_DONE. It is ANDed with any state list, so a document must satisfy both, and
        // it is not applied in the trash.
        DocumentState waiting = switch (display) {
            case VIDEOCODAGE -> DocumentState.WORKFLOW_DONE;
            case ACCOUNTS_ENTRY -> DocumentState.VIDEOCODAGE_DONE;
            case ANALYTICAL_BREAKDOWN -> DocumentState.ENTRY_DONE;
            default -> null;
        };
        if (waiting != null && !inTrash) {
            filters.add(Filters.eq("state", waiting.name()));
        }
        if (!isEmpty(text)) {
            // The text is quoted so regex characters match literally, ignoring case, in the file
            // name, buyer name or third-party name.
            Pattern p = Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);
            filters.add(Filters.or(Filters.regex("filename", p), Filters.regex("buyer.name", p), Filters.regex("thirdPart.name", p)));
        }
        if (!isEmpty(taskID)) {
            filters.add(Filters.eq("dmsValidationTasks.idTask", taskID));
        }
        return page(filters, user, buyer, documentType, limit, page);
    }

    /** A page (first page 1) of the documents matching the filters, of the user's buyers, newest first. */
    private DocumentInfoContainer page(List<Bson> filters, OBUser user, String buyer, String documentType, int limit, int page) {
        // The buyer filter lists the ids of every buyer the user may access, narrowed to the
        // requested one if given. With no user the list is empty and nothing matches.
        filters.add(Filters.in("buyer._id", buyerDAO.getAll().into(new ArrayList<>()).stream()
                .filter(b -> user != null && user.canAccessBuyer(b.getIdString()) && (isEmpty(buyer) || buyer.equals(b.getIdString()))).map(Buyer::getId)
                .collect(Collectors.toList())));
        if (!isEmpty(documentType)) {
            filters.add(Filters.eq("documentType", documentType));
        }
        Bson filter = Filters.and(filters);
        // Negative limits become 0, and pages below 1 act as page 1. For example, limit 20 and
        // page 3 skip 40 and return up to 20. Mongo treats limit 0 as no limit, so every match is
        // returned. The count covers every match, not just this page.
        int size = Math.max(limit, 0);
        // The per-page layout is left out of the projection, and the newest creation date comes
        // first.
        return new DocumentInfoContainer(dao.count(filter), dao.find(filter).projection(Projections.exclude("rdocument.pages")).sort(Sorts.descending("creation"))
                .skip(Math.max(page - 1, 0) * size).limit(size).map(DocumentInformation::new).into(new ArrayList<>()));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    @Override
    public DocumentInfoContainer getByIDs(OBUser user, String[] ids) {
        List<DocumentInformation> res = documentsBeanToDocumentInformation(dao.getById(ids), user);
        // The total is the number of visible documents, not a database count.
        return new DocumentInfoContainer(res.size(), res);
    }

    @Override
    public List<DocumentInformation> documentsBeanToDocumentInformation(Iterable<DocumentBean> beans, OBUser user) {
        // Documents without a buyer are left out, and so is every document when user is null.
        return Streams.stream(beans).filter(b -> user != null && b.getBuyer() != null && user.canAccessBuyer(b.getBuyer().getIdString()))
                .map(DocumentInformation::new).collect(Collectors.toList());
    }

    @Override
    public String getTextFromZone(String id, int page, Rectangle area) {
        return read(id, pdf -> PDFTools.textOfArea(pdf, page, area));
    }

    @Override
    public List<Rectangle> searchTextOnDocument(String id, String text) {
        // A null search text is searched as an empty string.
        return read(id, pdf -> PDFTools.search(pdf, text == null ? "" : text));
    }

    private interface PDFReader<T> {
        T read(PDDocument pdf) throws IOException;
    }

    private <T> T read(String id, PDFReader<T> reader) {
        DocumentBean bean = dao.getByIdWithoutRPages(id);
        DocumentFile file = bean == null ? null : fileDao.getById(bean.getFileId());
        if (file == null) {
            // A missing document and a missing file both raise IllegalArgumentException. The PDF
            // is closed after the reader runs, and read errors come out as UncheckedIOException.
            throw new IllegalArgumentException("No stored file for document " + id);
        }
        try (PDDocument pdf = Loader.loadPDF(file.getContent())) {
            return reader.read(pdf);
        } catch (IOException e) {
            throw new UncheckedIOException("Can't read the file of document " + id, e);
        }
    }

    @Override
    public List<OBPairValue<DocumentState, String>> validateOneClicDocuments(String[] ids, OBUser user) {
        return manageOutputServiceFactory.create(hostContext).validateOneClicDocuments(ids, user);
    }

    @Override
    public void exportDocuments(String[] ids, OBUser user) {
        manageOutputServiceFactory.create(hostContext).exportDocuments(ids, user);
    }

    @Override
    public Iterable<DocumentBean> getDocumentExportNotSend(String[] ids) {
        // Returns a lazy view over the loaded documents whose outputs don't report isSentSuccess.
        return Iterables.filter(dao.getById(ids), b -> !b.getDocumentOutputs().isSentSuccess());
    }

    @Override
    public Map<String, Boolean> checkAccountingExport(String[] ids) {
        return manageOutputServiceFactory.create(hostContext).checkAccountingExport(ids);
    }

    @Override
    public DocumentInfoContainer getDocumentToExport(OBUser user, int limit, int page, String buyer, String documentType, String connectorID) {
        List<Bson> filters = new ArrayList<>(
                List.of(Filters.in("state", IManageOutputService.EXPORTABLE_STATES.stream().map(Enum::name).collect(Collectors.toList()))));
        if (!isEmpty(connectorID)) {
            // elemMatch requires a single output entry that has both this connector and sent true.
            // nor drops such documents, so those already sent to this connector are excluded.
            filters.add(Filters.nor(Filters.elemMatch("documentOutputs.outputs", Filters.and(Filters.eq("connectorId", connectorID), Filters.eq("sent", true)))));
        }
        return page(filters, user, buyer, documentType, limit, page);
    }
}
