package com.drarotro.easycapture.core.services.document;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.elemMatch;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Filters.ne;
import static com.mongodb.client.model.Filters.nor;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Filters.regex;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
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
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

public class DocumentService implements IDocumentService {

    private final HostContext hostContext;
    private final DocumentBeanDao documentBeanDao;
    private final BuyerDAO buyerDAO;
    private final IDocumentBeanServiceFactory documentBeanServiceFactory;
    private final IThirdPartServiceFactory thirdPartServiceFactory;
    private final IManageOutputServiceFactory manageOutputServiceFactory;

    @Inject
    public DocumentService(@Assisted HostContext hostContext, DocumentBeanDaoFactory documentBeanDaoFactory, BuyerDAOFactory buyerDAOFactory,
            IDocumentBeanServiceFactory documentBeanServiceFactory, IThirdPartServiceFactory thirdPartServiceFactory,
            IManageOutputServiceFactory manageOutputServiceFactory) {
        this.hostContext = hostContext;
        this.documentBeanDao = documentBeanDaoFactory.create(hostContext);
        this.buyerDAO = buyerDAOFactory.create(hostContext);
        this.documentBeanServiceFactory = documentBeanServiceFactory;
        this.thirdPartServiceFactory = thirdPartServiceFactory;
        this.manageOutputServiceFactory = manageOutputServiceFactory;
    }

    @Override
    public DocumentBean getDocument(String id) {
        return documentBeanDao.getById(id);
    }

    @Override
    public DocumentBean save(DocumentBean bean) {
        return documentBeanDao.save(bean);
    }

    @Override
    public DocumentBean refreshBuyerAndThirdPart(String id) {
        DocumentBean bean = documentBeanDao.getById(id);
        if (bean != null && bean.getBuyer() != null) {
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
        documentBeanDao.unlockSession(sessionID);
    }

    @Override
    public DocumentInfoContainer getFilteredInvoiceDocs(OBUser user, int limit, int page, String buyer, String documentType, String state,
            USER_DISPLAY display, String text, String taskID, boolean inTrash) {
        String trash = DocumentState.DELETE_MANUAL.name();
        List<Bson> filters = new ArrayList<>(List.of(inTrash ? eq("state", trash) : ne("state", trash)));
        if (!isEmpty(state)) {
            filters.add(in("state", Arrays.stream(state.split(",")).map(String::trim).collect(Collectors.toList())));
        }
        DocumentState waiting = switch (display) {
            case VIDEOCODAGE -> DocumentState.WORKFLOW_DONE;
            case ACCOUNTS_ENTRY -> DocumentState.VIDEOCODAGE_DONE;
            case ANALYTICAL_BREAKDOWN -> DocumentState.ENTRY_DONE;
            default -> null;
        };
        if (waiting != null && !inTrash) {
            filters.add(eq("state", waiting.name()));
        }
        if (!isEmpty(text)) {
            Pattern p = Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);
            filters.add(or(regex("filename", p), regex("buyer.name", p), regex("thirdPart.name", p)));
        }
        if (!isEmpty(taskID)) {
            filters.add(eq("dmsValidationTasks.idTask", taskID));
        }
        return page(filters, user, buyer, documentType, limit, page);
    }

    /** A page (first page 1) of the documents matching the filters, of the user's buyers, newest first. */
    private DocumentInfoContainer page(List<Bson> filters, OBUser user, String buyer, String documentType, int limit, int page) {
        filters.add(in("buyer._id", StreamSupport.stream(buyerDAO.getAll().spliterator(), false).map(Buyer::getIdString)
                .filter(id -> user != null && user.canAccessBuyer(id) && (isEmpty(buyer) || buyer.equals(id))).map(ObjectId::new).collect(Collectors.toList())));
        if (!isEmpty(documentType)) {
            filters.add(eq("documentType", documentType));
        }
        Bson filter = and(filters);
        return new DocumentInfoContainer(documentBeanDao.count(filter), documentBeanDao.find(filter).projection(Projections.exclude("rdocument.pages"))
                .sort(Sorts.descending("creation")).skip(Math.max(page - 1, 0) * Math.max(limit, 0)).limit(Math.max(limit, 0)).map(DocumentInformation::new)
                .into(new ArrayList<>()));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    @Override
    public DocumentInfoContainer getByIDs(OBUser user, String[] ids) {
        List<DocumentInformation> res = documentsBeanToDocumentInformation(documentBeanDao.getById(ids), user);
        return new DocumentInfoContainer(res.size(), res);
    }

    @Override
    public List<DocumentInformation> documentsBeanToDocumentInformation(Iterable<DocumentBean> beans, OBUser user) {
        return StreamSupport.stream(beans.spliterator(), false)
                .filter(b -> user != null && b.getBuyer() != null && user.canAccessBuyer(b.getBuyer().getIdString())).map(DocumentInformation::new)
                .collect(Collectors.toList());
    }

    @Override
    public String getTextFromZone(String id, int page, Rectangle area) {
        return withSourceFile(id, f -> PDFTools.textOfArea(f, page, area));
    }

    @Override
    public List<Rectangle> searchTextOnDocument(String id, String text) {
        return withSourceFile(id, f -> PDFTools.search(f, text == null ? "" : text));
    }

    private interface PDFReader<T> {
        T read(File file) throws IOException;
    }

    private <T> T withSourceFile(String id, PDFReader<T> reader) {
        DocumentBean bean = documentBeanDao.getByIdWithoutRPages(id);
        File file = bean == null ? null : documentBeanServiceFactory.create(hostContext).getFileById(bean.getFileId());
        if (file == null) {
            throw new IllegalArgumentException("No stored file for document " + id);
        }
        try {
            return reader.read(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Can't read the file of document " + id, e);
        } finally {
            file.delete();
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
        return StreamSupport.stream(documentBeanDao.getById(ids).spliterator(), false).filter(b -> !b.getDocumentOutputs().isSentSuccess())
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, Boolean> checkAccountingExport(String[] ids) {
        return manageOutputServiceFactory.create(hostContext).checkAccountingExport(ids);
    }

    @Override
    public DocumentInfoContainer getDocumentToExport(OBUser user, int limit, int page, String buyer, String documentType, String connectorID) {
        List<Bson> filters = new ArrayList<>(List.of(in("state", IManageOutputService.EXPORTABLE_STATES.stream().map(Enum::name).collect(Collectors.toList()))));
        if (!isEmpty(connectorID)) {
            filters.add(nor(elemMatch("documentOutputs.outputs", and(eq("connectorId", connectorID), eq("sent", true)))));
        }
        return page(filters, user, buyer, documentType, limit, page);
    }
}
