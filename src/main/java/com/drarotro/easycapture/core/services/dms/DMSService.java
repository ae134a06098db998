package com.drarotro.easycapture.core.services.dms;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAOFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAOFactory;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentOutput;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSConnector;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.model.output.dms.list.DMSList;
import com.drarotro.easycapture.core.model.output.dms.list.DMSListMappingItem;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataValue;
import com.drarotro.easycapture.core.model.output.dms.type.DMSMappingVariable;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTaskValidation;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSWorkflow;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.module.pdf.ImgFormat;
import com.drarotro.module.pdf.PDFTools;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import play.libs.Json;

public class DMSService implements IDMSService {

    private static final OBLogger LOGGER = new OBLogger(DMSService.class);
    private static final Set<String> SYNCHRONIZING = ConcurrentHashMap.newKeySet();
    private static final String DOC = "doc.", INDEX = "index.", THIRD_PART = DOC + "thirdPart";

    private final HostContext hostContext;
    private final DMSConfigDAO dmsConfigDAO;
    private final DocumentBeanDao documentBeanDao;
    private final DocumentImageDaoFactory documentImageDaoFactory;
    private final IDocumentBeanServiceFactory documentBeanServiceFactory;
    private final IDocumentTypeServiceFactory documentTypeServiceFactory;
    private final ITemplateLoaderFactory templateLoaderFactory;
    private final BuyerDAOFactory buyerDAOFactory;

    @Inject
    public DMSService(@Assisted HostContext hostContext, DMSConfigDAOFactory dmsConfigDAOFactory, DocumentBeanDaoFactory documentBeanDaoFactory,
            DocumentImageDaoFactory documentImageDaoFactory, IDocumentBeanServiceFactory documentBeanServiceFactory,
            IDocumentTypeServiceFactory documentTypeServiceFactory, ITemplateLoaderFactory templateLoaderFactory, BuyerDAOFactory buyerDAOFactory) {
        this.hostContext = hostContext;
        this.dmsConfigDAO = dmsConfigDAOFactory.create(hostContext);
        this.documentBeanDao = documentBeanDaoFactory.create(hostContext);
        this.documentImageDaoFactory = documentImageDaoFactory;
        this.documentBeanServiceFactory = documentBeanServiceFactory;
        this.documentTypeServiceFactory = documentTypeServiceFactory;
        this.templateLoaderFactory = templateLoaderFactory;
        this.buyerDAOFactory = buyerDAOFactory;
    }

    /** A client of the configuration's DMS, with its stored (encrypted) password. */
    public static DMSClient client(HostContext hostContext, DMSConfig config) throws OBDMSException {
        if (config == null) {
            throw new OBDMSException("Unknown DMS configuration", 404, null);
        }
        try {
            return new DMSClient(config.getUrl(), config.getLogin(),
                    empty(config.getPassword()) ? "" : hostContext.getAuthenticationContext().getContextCrypt().decrypt(config.getPassword()));
        } catch (OBException e) {
            throw new OBDMSException("DMS password of " + config.getName() + " unreadable", 0, e);
        }
    }

    /** Checks the login and password with the DMS; the DMS user is kept locally once known (videocoding right, every buyer). */
    public static DMSUser authenticateDMSUser(HostContext hostContext, UserDAO userDAO, String dmsConfigID, String login, String password) {
        String fullName;
        try {
            fullName = client(hostContext, new DMSConfigDAO(hostContext).getByID(dmsConfigID)).send("POST", "auth", Map.of("login", login, "password", password))
                    .path("fullName").asText(login);
        } catch (OBDMSException e) {
            LOGGER.warn(hostContext, "DMS authentication of " + login + " refused: " + e.getMessage());
            return null;
        }
        OBUser known = userDAO.findOne(and(eq("login", login), eq("idDMSConfig", dmsConfigID)));
        DMSUser user = known instanceof DMSUser ? (DMSUser) known : new DMSUser();
        if (known == null) {
            user.setLogin(login);
            user.setIdDMSConfig(dmsConfigID);
            user.setRights(new ArrayList<>(List.of(PAGE_RIGHT.VIDEOCODAGE)));
            user.setAllBuyers(true);
        }
        user.setFullName(fullName);
        userDAO.save(user);
        return user;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String enc(String s) {
        return URLEncoder.encode(Objects.toString(s, ""), StandardCharsets.UTF_8);
    }

    @FunctionalInterface
    private interface Call<T> {
        T on(DMSClient client) throws OBDMSException;
    }

    /** The DMS's answer; when the DMS refuses or cannot be reached, null if orNull, else the request fails. */
    private <T> T call(DMSConfig config, boolean orNull, Call<T> call) {
        try {
            return call.on(client(hostContext, config));
        } catch (OBDMSException e) {
            if (!orNull) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            LOGGER.warn(hostContext, e.getMessage());
            return null;
        }
    }

    /** A configuration sent without password is checked with the stored one. */
    @Override
    public boolean checkConnexion(DMSConfig dmsConfig, boolean passwordCrypted) {
        if (dmsConfig == null) {
            return false;
        }
        DMSConfig stored = getDmsConfig(dmsConfig.getIdString());
        boolean keepStored = stored != null && empty(dmsConfig.getPassword());
        if (keepStored) {
            dmsConfig.setPassword(stored.getPassword());
        }
        try {
            (keepStored || passwordCrypted ? client(hostContext, dmsConfig) : new DMSClient(dmsConfig.getUrl(), dmsConfig.getLogin(), dmsConfig.getPassword()))
                    .get("ping");
            return true;
        } catch (OBDMSException e) {
            LOGGER.warn(hostContext, "DMS connection failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public List<DMSConfig> getDmsConfigs() {
        List<DMSConfig> configs = dmsConfigDAO.getAll().into(new ArrayList<>());
        configs.forEach(c -> c.setPassword(null));
        return configs;
    }

    /** For a caller without user: no login, password nor input folders. */
    @Override
    public List<DMSConfig> getDmsConfigsCryptedFromDB() {
        List<DMSConfig> configs = getDmsConfigs();
        configs.forEach(c -> {
            c.setLogin(null);
            c.setInputFolders(null);
        });
        return configs;
    }

    @Override
    public DMSConfig getDmsConfig(String dmsConfigID) {
        return dmsConfigDAO.getByID(dmsConfigID);
    }

    /** A configuration sent without password keeps the stored one. */
    @Override
    public boolean saveDMSConfig(OBUser user, DMSConfig dmsConfig, boolean cryptPassword) {
        try {
            DMSConfig stored = getDmsConfig(dmsConfig.getIdString());
            if (empty(dmsConfig.getPassword())) {
                dmsConfig.setPassword(stored == null ? null : stored.getPassword());
            } else if (cryptPassword) {
                dmsConfig.setPassword(hostContext.getAuthenticationContext().getContextCrypt().encrypt(dmsConfig.getPassword()));
            }
            dmsConfigDAO.save(dmsConfig);
            dmsConfig.setPassword(null);
            return true;
        } catch (OBException | RuntimeException e) {
            LOGGER.error(hostContext, "DMS configuration " + dmsConfig.getName() + " not saved", e);
            return false;
        }
    }

    @Override
    public boolean deleteDMSConfig(OBUser user, String dmsConfigID) {
        return dmsConfigDAO.delete(dmsConfigID);
    }

    @Override
    public List<DMSType> getDMSTypes(DMSConfig dmsConfig) {
        return call(dmsConfig, false, c -> c.list("types", DMSType.class));
    }

    @Override
    public DMSType getDMSType(DMSConfig dmsConfig, String idType) {
        return call(dmsConfig, true, c -> Json.fromJson(c.get("types/" + enc(idType)), DMSType.class));
    }

    /** The document fields, then the indexes of the template (or of the document type's generic template). */
    @Override
    public List<DMSMappingVariable> getTypeVariables(String idDocumentType, Template template) {
        Template source = template != null ? template : templateLoaderFactory.create(hostContext).loadDefaultIndexesGenericTemplateByType(idDocumentType);
        if (source == null) {
            return null;
        }
        List<DMSMappingVariable> variables = new ArrayList<>(List.of(new DMSMappingVariable(DOC + "filename", "Filename"),
                new DMSMappingVariable(DOC + "creation", "Creation date"), new DMSMappingVariable(DOC + "buyer", "Buyer"),
                new DMSMappingVariable(THIRD_PART, "Third party"), new DMSMappingVariable(DOC + "documentType", "Document type")));
        source.getIndexes().forEach(i -> variables.add(new DMSMappingVariable(INDEX + i.getId(), i.getName())));
        return variables;
    }

    @Override
    public DMSTypeBind buildDMSTypeBind(String dmsConfigID, DMSType dmsType, String documentTypeID) {
        return bind(dmsConfigID, dmsType, getTypeVariables(documentTypeID, null));
    }

    @Override
    public DMSTypeBind buildDMSTypeBind(String dmsConfigID, DMSType dmsType, Template template, boolean containThirdPart) {
        List<DMSMappingVariable> variables = getTypeVariables(null, template);
        variables.removeIf(v -> !containThirdPart && THIRD_PART.equals(v.getId()));
        return bind(dmsConfigID, dmsType, variables);
    }

    /** Each metadata takes the variable of the same name or id (case ignored), else stays unbound. */
    private static DMSTypeBind bind(String dmsConfigID, DMSType dmsType, List<DMSMappingVariable> variables) {
        DMSTypeBind bind = new DMSTypeBind(dmsConfigID, dmsType);
        dmsType.getMetadatas().forEach(m -> bind.getBinds().add(new DMSMetadataValue(m.getId(), variables == null ? null : variables.stream()
                .filter(v -> v.getLabel().equalsIgnoreCase(m.getName()) || v.getId().substring(v.getId().indexOf('.') + 1).equalsIgnoreCase(m.getId()))
                .map(DMSMappingVariable::getId).findFirst().orElse(null))));
        return bind;
    }

    /** To the DMS that has the type. */
    @Override
    public void sendManually(String idDMSType, String idDocument, List<DMSMetadataValue> values, OBUser user, Runnable onSent) {
        DocumentBean bean = documentBeanDao.getById(idDocument);
        for (DMSConfig config : dmsConfigDAO.getAll()) {
            try {
                DMSClient client = client(hostContext, config);
                client.get("types/" + enc(idDMSType));
                postDocument(client, bean, idDMSType, values);
                onSent.run();
                return;
            } catch (OBDMSException e) {
                if (e.getStatus() != 404) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        }
        throw new IllegalStateException("No DMS has the type " + idDMSType);
    }

    /** Sends the document with the connector's metadata, then its waiting comments (the caller drops them); its DMS validation tasks are validated. */
    @Override
    public boolean sendDocument(DocumentBean bean, DMSConnector connector, OBUser user) {
        String dmsConfigID = connector.getDmsConfigID();
        try {
            DMSConfig config = getDmsConfig(dmsConfigID);
            DMSClient client = client(hostContext, config);
            String idDMS = postDocument(client, bean, connector.getDmsTypeBind().getIdDMSType(), connector.getDmsTypeBind().getBinds().stream()
                    .map(b -> new DMSMetadataValue(b.getIdMetadata(), valueOf(bean, b.getValue()))).collect(Collectors.toList())).getIDDMS();
            bean.getDocumentOutputs().getOutputs().stream().filter(o -> Objects.equals(o.getConnectorId(), connector.getIdString())).forEach(o -> o.setIdDMS(idDMS));
            for (DMSComment c : bean.getDocumentOutputs().getWaitingComments(dmsConfigID)) {
                client.send("POST", "documents/" + idDMS + "/comments", commentBody(c.getText(), c.getAuthor() != null ? c.getAuthor() : config.getLogin(), c.getIdTask()));
            }
            for (DMSTaskValidation task : bean.getDmsValidationTasks()) {
                if (Objects.equals(task.getDmsConfigID(), dmsConfigID)) {
                    validateTask(client, task, user instanceof DMSUser ? user.getLogin() : config.getLogin());
                }
            }
            bean.getDmsValidationTasks().removeIf(t -> Objects.equals(t.getDmsConfigID(), dmsConfigID));
            return true;
        } catch (OBDMSException e) {
            LOGGER.error(hostContext, "Document " + bean.getIdString() + " not sent to DMS by " + connector.getName(), e);
            return false;
        }
    }

    private DMSItem postDocument(DMSClient client, DocumentBean bean, String idType, List<DMSMetadataValue> values) throws OBDMSException {
        File file = bean == null ? null : documentBeanServiceFactory.create(hostContext).getFileById(bean.getFileId());
        if (file == null) {
            throw new OBDMSException("No source file for the document", 0, null);
        }
        try {
            ObjectNode body = Json.newObject().put("idType", idType).put("filename", bean.getFilename())
                    .put("content", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
            body.set("metadatas", Json.toJson(values));
            return Json.fromJson(client.send("POST", "documents", body), DMSItem.class);
        } catch (IOException e) {
            throw new OBDMSException("Source file of " + bean.getIdString() + " unreadable", 0, e);
        } finally {
            file.delete();
        }
    }

    private String valueOf(DocumentBean bean, String variable) {
        if (variable != null && variable.startsWith(INDEX)) {
            String key = variable.substring(INDEX.length());
            return bean.getFlatDocumentIndexes() == null ? null : bean.getFlatDocumentIndexes().getIndexes().stream()
                    .filter(i -> key.equals(i.getId()) || key.equals(i.getName())).findFirst()
                    .map(i -> i.getFormattedValue() != null ? i.getFormattedValue() : i.getValue() == null ? null : i.getValue().getText()).orElse(null);
        }
        return switch (String.valueOf(variable)) {
            case DOC + "filename" -> bean.getFilename();
            case DOC + "creation" -> bean.getCreation() == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(bean.getCreation());
            case DOC + "buyer" -> bean.getBuyer() == null ? null : bean.getBuyer().getName();
            case THIRD_PART -> bean.getThirdPart() == null ? null : bean.getThirdPart().getName();
            case DOC + "documentType" -> {
                DocumentType type = documentTypeServiceFactory.create(hostContext).getById(bean.getDocumentType());
                yield type == null ? bean.getDocumentType() : type.getName();
            }
            default -> null;
        };
    }

    @Override
    public List<DMSUser> getDMSUsers(String dmsConfigID) {
        List<DMSUser> users = call(getDmsConfig(dmsConfigID), false, c -> c.list("users", DMSUser.class));
        users.forEach(u -> u.setIdDMSConfig(dmsConfigID));
        return users;
    }

    @Override
    public DMSFolder getDMSRootFolder(String dmsConfigID) throws OBDMSException {
        DMSFolder root = Json.fromJson(client(hostContext, getDmsConfig(dmsConfigID)).get("folders/root"), DMSFolder.class);
        root.setDmsConfigID(dmsConfigID);
        return root;
    }

    @Override
    public List<DMSItem> getContentOfDMSFolder(DMSFolder folder, boolean withDocuments) throws OBDMSException {
        List<DMSItem> items = client(hostContext, getDmsConfig(folder.getDmsConfigID())).list("folders/" + enc(folder.getIDDMS()) + "/items", DMSItem.class);
        items.removeIf(i -> !withDocuments && !i.isFolder());
        items.forEach(i -> i.setDmsConfigID(folder.getDmsConfigID()));
        return items;
    }

    @Override
    public DMSItem createFolder(DMSFolder parent, String name, OBUser user) {
        return item(parent.getDmsConfigID(), "POST", "folders", Map.of("parentID", parent.getIDDMS(), "name", Objects.toString(name, "")));
    }

    @Override
    public DMSItem renameDMSItem(DMSItem item, String name, OBUser user) {
        return item(item.getDmsConfigID(), "PUT", "items/" + enc(item.getIDDMS()), Map.of("name", Objects.toString(name, "")));
    }

    private DMSItem item(String dmsConfigID, String method, String path, Object body) {
        DMSItem item = call(getDmsConfig(dmsConfigID), true, c -> Json.fromJson(c.send(method, path, body), DMSItem.class));
        if (item != null) {
            item.setDmsConfigID(dmsConfigID);
        }
        return item;
    }

    @Override
    public List<DMSWorkflow> getWorkflows() {
        List<DMSWorkflow> workflows = new ArrayList<>();
        for (DMSConfig config : dmsConfigDAO.getAll()) {
            for (DMSWorkflow w : call(config, false, c -> c.list("workflows", DMSWorkflow.class))) {
                w.setDmsConfigID(config.getIdString());
                workflows.add(w);
            }
        }
        return workflows;
    }

    /** None while the document has not reached this DMS. */
    @Override
    public List<DMSComment> getDMSCommentsFromDocument(DocumentBean bean, String dmsConfigID) {
        String idDMS = idDMS(bean, dmsConfigID);
        if (idDMS == null) {
            return new ArrayList<>();
        }
        List<DMSComment> comments = call(getDmsConfig(dmsConfigID), false, c -> c.list("documents/" + enc(idDMS) + "/comments", DMSComment.class));
        comments.forEach(c -> c.setDmsConfigID(dmsConfigID));
        return comments;
    }

    private static String idDMS(DocumentBean bean, String dmsConfigID) {
        return bean.getDocumentOutputs().getOutputs().stream().filter(o -> Objects.equals(dmsConfigID, o.getIdDMSConfig()) && o.getIdDMS() != null)
                .map(DocumentOutput::getIdDMS).findFirst().orElse(null);
    }

    /**
     * The DMS's status; a document going to this DMS but not sent yet keeps the comment waiting (201); 404 for a document that
     * does not go to this DMS.
     */
    @Override
    public int addNewComment(DMSConfig dmsConfig, String idDocument, DMSComment comment, DMSUser user, String idTask) {
        DocumentBean bean = documentBeanDao.getById(idDocument);
        if (bean == null || dmsConfig == null
                || bean.getDocumentOutputs().getOutputs().stream().noneMatch(o -> dmsConfig.getIdString().equals(o.getIdDMSConfig()))) {
            return 404;
        }
        String idDMS = idDMS(bean, dmsConfig.getIdString());
        if (idDMS == null) {
            comment.setAuthor(user.getLogin());
            comment.setAuthorName(user.getFullName());
            comment.setDate(new Date());
            comment.setDmsConfigID(dmsConfig.getIdString());
            comment.setIdTask(idTask);
            bean.getDocumentOutputs().getWaitingComments().add(comment);
            documentBeanDao.save(bean);
            return 201;
        }
        try {
            client(hostContext, dmsConfig).send("POST", "documents/" + enc(idDMS) + "/comments", commentBody(comment.getText(), user.getLogin(), idTask));
            return 201;
        } catch (OBDMSException e) {
            LOGGER.warn(hostContext, e.getMessage());
            return e.getStatus();
        }
    }

    private static ObjectNode commentBody(String text, String author, String idTask) {
        return Json.newObject().put("text", text).put("author", author).put("idTask", idTask);
    }

    @Override
    public boolean editComment(DMSConfig dmsConfig, DMSComment comment, DMSUser user) {
        return call(dmsConfig, true, c -> c.send("PUT", "comments/" + comment.getId(), commentBody(comment.getText(), user.getLogin(), null))) != null;
    }

    @Override
    public boolean deleteDMSComments(DMSConfig dmsConfig, List<String> ids, DMSUser user) {
        return call(dmsConfig, true, c -> {
            for (String id : ids) {
                c.send("DELETE", "comments/" + enc(id) + "?author=" + enc(user.getLogin()), null);
            }
            return ids;
        }) != null;
    }

    /** A DMS user decides in their own name; any other user in the name of the configuration's account. */
    @Override
    public DMSTaskValidation handleExternTaskValidation(OBUser user, DMSTaskValidation taskValidation) {
        DMSConfig config = getDmsConfig(taskValidation.getDmsConfigID());
        return call(config, true, c -> validateTask(c, taskValidation, user instanceof DMSUser ? user.getLogin() : config.getLogin()));
    }

    private static DMSTaskValidation validateTask(DMSClient client, DMSTaskValidation task, String author) throws OBDMSException {
        ObjectNode body = Json.newObject().put("author", author).put("validated", task.isValidated()).put("comment", task.getComment());
        task.setState(client.send("POST", "tasks/" + enc(task.getIdTask()) + "/validate", body).path("state").asText(null));
        return task;
    }

    @Override
    public List<DMSList> getDMSLists(DMSConfig dmsConfig, boolean withValues) {
        List<DMSList> lists = call(dmsConfig, false, c -> c.list("lists", DMSList.class));
        lists.forEach(l -> l.setValues(withValues ? l.getValues() : null));
        return lists;
    }

    /** The capture items whose values fill a DMS list. */
    @Override
    public List<String> getCaptureItems() {
        return List.of("BUYERS", "DOCUMENT_TYPES");
    }

    /** Fills each mapped DMS list with the values of its capture item, added to the list's values unless deleteOldValues. */
    @Override
    public void synchronizeList(DMSConfig dmsConfig, List<DMSListMappingItem> mappingItems, boolean deleteOldValues, OBUser user, String sessionID)
            throws OBAlreadyProcessingException {
        String key = hostContext.getName() + "/" + (dmsConfig == null ? null : dmsConfig.getIdString());
        if (!SYNCHRONIZING.add(key)) {
            throw new OBAlreadyProcessingException("DMS lists are already being synchronized");
        }
        try {
            Map<String, DMSList> lists = getDMSLists(dmsConfig, true).stream().collect(Collectors.toMap(DMSList::getId, l -> l));
            for (DMSListMappingItem item : mappingItems == null ? List.<DMSListMappingItem>of() : mappingItems) {
                DMSList list = lists.get(item.getIdDMSList());
                if (list == null) {
                    throw new IllegalArgumentException("No DMS list " + item.getIdDMSList());
                }
                Set<String> values = new LinkedHashSet<>(deleteOldValues || list.getValues() == null ? List.of() : list.getValues());
                values.addAll(switch (String.valueOf(item.getCaptureItem())) {
                    case "BUYERS" -> buyerDAOFactory.create(hostContext).getAll().map(Buyer::getName).into(new ArrayList<>());
                    case "DOCUMENT_TYPES" -> documentTypeServiceFactory.create(hostContext).getAll().stream().map(DocumentType::getName).collect(Collectors.toList());
                    default -> throw new IllegalArgumentException("Unknown capture item " + item.getCaptureItem());
                });
                call(dmsConfig, false, c -> c.send("PUT", "lists/" + enc(list.getId()), Map.of("values", values)));
            }
        } finally {
            SYNCHRONIZING.remove(key);
        }
    }

    /** Renders the page from the document's copy in a DMS and keeps it in the image store. */
    @Override
    public CompletionStage<DocumentFile> getPageImg(DocumentBean bean, String page) {
        return CompletableFuture.supplyAsync(() -> {
            int intPage = Integer.parseInt(page);
            DocumentOutput output = bean.getDocumentOutputs().getOutputs().stream().filter(o -> o.getIdDMSConfig() != null && o.getIdDMS() != null)
                    .findFirst().orElse(null);
            if (output == null) {
                return null;
            }
            File file = null;
            try {
                file = OBFileUtil.createFileInTempFolder("dms", ".pdf");
                Files.write(file.toPath(), client(hostContext, getDmsConfig(output.getIdDMSConfig())).download("documents/" + enc(output.getIdDMS()) + "/content"));
                DocumentImageDao images = documentImageDaoFactory.create(hostContext);
                images.save(bean.getFileId(), intPage, PDFTools.renderPage(file, bean.getPageOffset() + intPage, hostContext.getHostConfiguration().getPdfToImageTiffDpi(),
                        ImgFormat.PNG), bean.getFilename() + "_" + intPage + ".png", "image/png");
                return images.getById(bean.getFileId(), intPage);
            } catch (OBDMSException | IOException e) {
                LOGGER.error(hostContext, "Page " + page + " of " + bean.getIdString() + " not rendered from the DMS", e);
                return null;
            } finally {
                if (file != null) {
                    file.delete();
                }
            }
        });
    }
}
