/*
 * Connects the capture application to DMS servers through DMSClient, with one stored DMSConfig per
 * server whose password is kept encrypted and decrypted for each request. It manages those
 * configurations and reads types, users, folders, workflows and lists from a DMS. It binds capture
 * fields to DMS metadata, sends documents with their queued comments and task validations, and
 * holds comments locally until the document exists in the DMS. It also synchronizes DMS lists and
 * renders pages from the DMS copy of a document. DMS failures go through call(), which either
 * returns null or throws IllegalStateException. The static SYNCHRONIZING set is the only state
 * shared between instances.
 */
package com.drarotro.easycapture.core.services.dms;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSConnector;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.model.output.dms.list.DMSListMappingItem;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataValue;
import com.drarotro.easycapture.core.model.output.dms.type.DMSMappingVariable;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTaskValidation;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;
import com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.module.pdf.ImgFormat;
import com.drarotro.module.pdf.PDFTools;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

import org.apache.commons.io.FileUtils;

import play.libs.Json;

public class DMSService implements IDMSService {

    private static final OBLogger LOGGER = new OBLogger(DMSService.class);
    /**
     * Holds the keys "hostName/configId" of list synchronizations running in this JVM. It is
     * static so that every DMSService instance sees the same set, and concurrent so that add and
     * remove are atomic.
     */
    private static final Set<String> SYNCHRONIZING = ConcurrentHashMap.newKeySet();
    /**
     * Prefixes of mapping variable ids: "doc." marks a document field and "index." a template
     * index. bind and valueOf split the ids on these prefixes.
     */
    private static final String DOC = "doc.", INDEX = "index.", THIRD_PART = DOC + "thirdPart";

    private final HostContext hostContext;
    private final DMSConfigDAO dmsConfigDAO;
    private final IDocumentTypeServiceFactory documentTypeServiceFactory;
    private final ITemplateLoaderFactory templateLoaderFactory;

    @Inject
    public DMSService(@Assisted HostContext hostContext, IDocumentTypeServiceFactory documentTypeServiceFactory, ITemplateLoaderFactory templateLoaderFactory) {
        this.hostContext = hostContext;
        this.dmsConfigDAO = new DMSConfigDAO(hostContext);
        this.documentTypeServiceFactory = documentTypeServiceFactory;
        this.templateLoaderFactory = templateLoaderFactory;
    }

    /** A client of the configuration's DMS, with its stored (encrypted) password. */
    public static DMSClient client(HostContext hostContext, DMSConfig config) throws OBDMSException {
        // A null or empty stored password is sent as an empty string without being decrypted. A
        // decryption failure surfaces as OBDMSException with status 0, the same status DMSClient
        // gives an unreachable DMS.
        try {
            return new DMSClient(config.getUrl(), config.getLogin(),
                    config.getPassword() == null || config.getPassword().isEmpty() ? "" : hostContext.getAuthenticationContext().getContextCrypt().decrypt(config.getPassword()));
        } catch (OBException e) {
            throw new OBDMSException("DMS password unreadable", 0, e);
        }
    }

    /** Checks the login and password with the DMS; the DMS user is kept locally once known (videocoding right, every buyer). */
    public static DMSUser authenticateDMSUser(HostContext hostContext, UserDAO userDAO, String dmsConfigID, String login, String password) {
        DMSConfig config = new DMSConfigDAO(hostContext).getByID(dmsConfigID);
        String fullName;
        try {
            // The fullName of the ping answer names the user, and asText falls back to the login
            // when the field is missing. A refused password (401) or an unreachable DMS is logged
            // here and reported as a failed login by returning null.
            fullName = new DMSClient(config == null ? null : config.getUrl(), login, password).get("ping").path("fullName").asText(login);
        } catch (OBDMSException e) {
            LOGGER.warn(hostContext, login + ": " + e.getMessage());
            return null;
        }
        // Users are matched by login within one DMS configuration, so the same login on two DMSs
        // gives two local users.
        DMSUser user = (DMSUser) userDAO.findOne(and(eq("login", login), eq("idDMSConfig", dmsConfigID)));
        if (user == null) {
            user = new DMSUser();
            user.setLogin(login);
            user.setIdDMSConfig(dmsConfigID);
            // A new user gets only the VIDEOCODAGE page right and all buyers. An existing user
            // keeps the rights it has.
            user.setRights(new ArrayList<>(List.of(PAGE_RIGHT.VIDEOCODAGE)));
            user.setAllBuyers(true);
        }
        // The full name is refreshed and saved on every successful login, for new and existing
        // users alike.
        user.setFullName(fullName);
        userDAO.save(user);
        return user;
    }

    /**
     * Lets call() wrap any request sequence in a single place that handles OBDMSException.
     */
    private interface Call<T> {
        T on(DMSClient client) throws OBDMSException;
    }

    /** The DMS's answer; when the DMS refuses or cannot be reached, null if orNull, else the request fails. */
    private <T> T call(DMSConfig config, boolean orNull, Call<T> call) {
        try {
            // A fresh client is built for each call, so the stored password is decrypted once per
            // request.
            return call.on(client(hostContext, config));
        } catch (OBDMSException e) {
            if (!orNull) {
                // With orNull false, a DMS refusal becomes an unchecked IllegalStateException,
                // which callers such as getDMSTypes let propagate.
                throw new IllegalStateException(e.getMessage(), e);
            }
            LOGGER.warn(hostContext, e.getMessage());
            return null;
        }
    }

    /** The answer as type, each of its objects tagged with the configuration's id (idDMSConfig for a DMSUser). */
    private <T> T call(DMSConfig config, boolean orNull, String method, String path, Object body, Class<T> type) {
        // The tags are written into the JSON before binding, so both property names used by the
        // models are filled. A single object is wrapped in a throwaway array only so it can share
        // the loop, and the node itself is still the one converted. Every element must be a JSON
        // object or the cast fails. An empty answer becomes a tagged {}, which is not null and so
        // counts as success.
        return call(config, orNull, c -> {
            JsonNode answer = c.send(method, path, body);
            (answer.isArray() ? answer : Json.newArray().add(answer))
                    .forEach(n -> ((ObjectNode) n).put("dmsConfigID", config.getIdString()).put("idDMSConfig", config.getIdString()));
            return Json.fromJson(answer, type);
        });
    }

    /** A configuration sent without password takes the stored one; a plain password is encrypted. */
    private void setPassword(DMSConfig dmsConfig, boolean crypt) throws OBException {
        // An empty password means the stored one should be kept, so it is looked up by id. A
        // configuration without a stored counterpart ends up with a null password.
        if (dmsConfig.getPassword() == null || dmsConfig.getPassword().isEmpty()) {
            DMSConfig stored = getDmsConfig(dmsConfig.getIdString());
            dmsConfig.setPassword(stored == null ? null : stored.getPassword());
        } else if (crypt) {
            dmsConfig.setPassword(hostContext.getAuthenticationContext().getContextCrypt().encrypt(dmsConfig.getPassword()));
        }
    }

    @Override
    public boolean checkConnexion(DMSConfig dmsConfig, boolean passwordCrypted) {
        if (dmsConfig == null) {
            return false;
        }
        try {
            // A plain password (passwordCrypted false) is encrypted first, because client() always
            // decrypts. setPassword changes the caller's config object in place.
            setPassword(dmsConfig, !passwordCrypted);
            client(hostContext, dmsConfig).get("ping");
            return true;
        } catch (OBException e) {
            LOGGER.warn(hostContext, e.getMessage());
            return false;
        }
    }

    @Override
    public List<DMSConfig> getDmsConfigs() {
        List<DMSConfig> configs = dmsConfigDAO.getAll().into(new ArrayList<>());
        // The passwords are blanked on the returned objects, so callers of this list never see the
        // encrypted value.
        configs.forEach(c -> c.setPassword(null));
        return configs;
    }

    /** For a caller without user: no login, password nor input folders. */
    @Override
    public List<DMSConfig> getDmsConfigsCryptedFromDB() {
        // Because this builds on getDmsConfigs, the passwords are already null here.
        List<DMSConfig> configs = getDmsConfigs();
        configs.forEach(c -> {
            c.setLogin(null);
            c.setInputFolders(null);
        });
        return configs;
    }

    @Override
    public DMSConfig getDmsConfig(String dmsConfigID) {
        // Unlike getDmsConfigs, this keeps the encrypted password, which client() needs.
        return dmsConfigDAO.getByID(dmsConfigID);
    }

    @Override
    public boolean saveDMSConfig(OBUser user, DMSConfig dmsConfig, boolean cryptPassword) {
        try {
            // The password is encrypted, or taken from the stored configuration, before saving. It
            // is then blanked on the caller's object, so the saved value does not travel back in a
            // response.
            setPassword(dmsConfig, cryptPassword);
            dmsConfigDAO.save(dmsConfig);
            dmsConfig.setPassword(null);
            return true;
        } catch (OBException | RuntimeException e) {
            LOGGER.error(hostContext, "DMS configuration not saved", e);
            return false;
        }
    }

    @Override
    public boolean deleteDMSConfig(OBUser user, String dmsConfigID) {
        return dmsConfigDAO.delete(dmsConfigID);
    }

    @Override
    public List<DMSType> getDMSTypes(DMSConfig dmsConfig) {
        // A DMS failure propagates here as IllegalStateException. getDMSType instead returns null,
        // which sendManually relies on to probe each DMS for a type.
        return List.of(call(dmsConfig, false, "GET", "types", null, DMSType[].class));
    }

    @Override
    public DMSType getDMSType(DMSConfig dmsConfig, String idType) {
        return call(dmsConfig, true, "GET", "types/" + idType, null, DMSType.class);
    }

    /** The document fields, then the indexes of the template (or of the document type's generic template). */
    @Override
    public List<DMSMappingVariable> getTypeVariables(String idDocumentType, Template template) {
        // Without a template, the generic index template of the document type is loaded. When
        // neither exists, null is returned.
        Template source = template != null ? template : templateLoaderFactory.create(hostContext).loadDefaultIndexesGenericTemplateByType(idDocumentType);
        if (source == null) {
            return null;
        }
        // The fixed document variables come first, in this order, and bind matches in list order.
        // Each index then becomes "index.<id>", labelled with its name; for example, an index with
        // id "total" and name "Total amount" gives id "index.total" with label "Total amount".
        List<DMSMappingVariable> variables = new ArrayList<>(List.of(new DMSMappingVariable(DOC + "filename", "Filename"),
                new DMSMappingVariable(DOC + "creation", "Creation date"), new DMSMappingVariable(DOC + "buyer", "Buyer"),
                new DMSMappingVariable(THIRD_PART, "Third party"), new DMSMappingVariable(DOC + "documentType", "Document type")));
        source.getIndexes().forEach(i -> variables.add(new DMSMappingVariable(INDEX + i.getId(), i.getName())));
        return variables;
    }

    @Override
    public DMSTypeBind buildDMSTypeBind(String dmsConfigID, DMSType dmsType, String documentTypeID) {
        // Variables built from a document type always keep the third-party variable.
        return bind(dmsConfigID, dmsType, getTypeVariables(documentTypeID, null));
    }

    @Override
    public DMSTypeBind buildDMSTypeBind(String dmsConfigID, DMSType dmsType, Template template, boolean containThirdPart) {
        List<DMSMappingVariable> variables = getTypeVariables(null, template);
        // The third-party variable is dropped for templates whose documents carry no third party,
        // so nothing can be bound to it.
        variables.removeIf(v -> !containThirdPart && THIRD_PART.equals(v.getId()));
        return bind(dmsConfigID, dmsType, variables);
    }

    /** Each metadata takes the variable of the same name or id (case ignored), else stays unbound. */
    private static DMSTypeBind bind(String dmsConfigID, DMSType dmsType, List<DMSMappingVariable> variables) {
        DMSTypeBind bind = new DMSTypeBind(dmsConfigID, dmsType);
        // A variable matches a metadata when its label equals the metadata name, or when its id
        // after the first dot equals the metadata id, ignoring case; the first match wins. For
        // example, a metadata with id "Total" matches "index.total", and one named "Buyer" matches
        // "doc.buyer". Binds store variable ids, not values; valueOf resolves them when the
        // document is sent.
        dmsType.getMetadatas().forEach(m -> bind.getBinds().add(new DMSMetadataValue(m.getId(), variables == null ? null : variables.stream()
                .filter(v -> v.getLabel().equalsIgnoreCase(m.getName()) || v.getId().substring(v.getId().indexOf('.') + 1).equalsIgnoreCase(m.getId()))
                .map(DMSMappingVariable::getId).findFirst().orElse(null))));
        return bind;
    }

    /** To the DMS that has the type. */
    @Override
    public void sendManually(String idDMSType, String idDocument, List<DMSMetadataValue> values, OBUser user, Runnable onSent) {
        // Each stored DMS is probed in turn with GET types/{id}, and the first one that knows the
        // type is used. Unreachable DMSs are logged and skipped by getDMSType.
        DMSConfig config = dmsConfigDAO.getAll().into(new ArrayList<>()).stream().filter(c -> getDMSType(c, idDMSType) != null).findFirst()
                .orElseThrow(() -> new IllegalStateException("No DMS has the type " + idDMSType));
        // The values are posted exactly as given. A failure throws, so onSent runs only after a
        // successful post, and a missing document fails with "No source file".
        call(config, false, c -> postDocument(c, new DocumentBeanDao(hostContext).getById(idDocument), idDMSType, values));
        onSent.run();
    }

    /** Sends the document with the connector's metadata, then its waiting comments (the caller drops them) and validated tasks. */
    @Override
    public boolean sendDocument(DocumentBean bean, DMSConnector connector, OBUser user) {
        String dmsConfigID = connector.getDmsConfigID();
        try {
            DMSConfig config = getDmsConfig(dmsConfigID);
            DMSClient client = client(hostContext, config);
            // Each bound variable id is resolved to this document's actual value before the post.
            String idDMS = postDocument(client, bean, connector.getDmsTypeBind().getIdDMSType(), connector.getDmsTypeBind().getBinds().stream()
                    .map(b -> new DMSMetadataValue(b.getIdMetadata(), valueOf(bean, b.getValue()))).collect(Collectors.toList())).getIDDMS();
            // The DMS id returned by the post is recorded on the outputs of this connector.
            bean.getDocumentOutputs().getOutputs().stream().filter(o -> Objects.equals(o.getConnectorId(), connector.getIdString())).forEach(o -> o.setIdDMS(idDMS));
            // Comments queued by addNewComment while the document was not yet in this DMS are
            // posted now. Each is posted under its recorded author, or the configuration's login
            // when it has none.
            for (DMSComment c : bean.getDocumentOutputs().getWaitingComments(dmsConfigID)) {
                client.send("POST", "documents/" + idDMS + "/comments", commentBody(c.getText(), Objects.toString(c.getAuthor(), config.getLogin()), c.getIdTask()));
            }
            for (DMSTaskValidation task : bean.getDmsValidationTasks()) {
                if (dmsConfigID.equals(task.getDmsConfigID())) {
                    validateTask(client, task, author(user, config));
                }
            }
            // The validations for this DMS are removed only after all of them were sent. A failure
            // jumps to the catch and leaves the list untouched. None of these bean changes are
            // saved here.
            bean.getDmsValidationTasks().removeIf(t -> dmsConfigID.equals(t.getDmsConfigID()));
            return true;
        } catch (OBDMSException e) {
            LOGGER.error(hostContext, "Document " + bean.getIdString() + " not sent to " + connector.getName(), e);
            return false;
        }
    }

    private DMSItem postDocument(DMSClient client, DocumentBean bean, String idType, List<DMSMetadataValue> values) throws OBDMSException {
        // A null bean and a missing file both end in the same "No source file" error.
        DocumentFile file = bean == null ? null : new DocumentFileDao(hostContext).getById(bean.getFileId());
        if (file == null) {
            throw new OBDMSException("No source file for the document", 0, null);
        }
        try {
            // The file content goes into the body's "content" field, with the metadata values in
            // "metadatas".
            ObjectNode body = Json.newObject().put("idType", idType).put("filename", bean.getFilename()).put("content", file.getContent());
            body.set("metadatas", Json.toJson(values));
            return Json.fromJson(client.send("POST", "documents", body), DMSItem.class);
        } catch (IOException e) {
            throw new OBDMSException(e.getMessage(), 0, e);
        }
    }

    private String valueOf(DocumentBean bean, String variable) {
        // An index variable matches an index by id or by name. For example, "index.total" looks
        // for "total". The formatted value is preferred, then the raw text.
        if (variable != null && variable.startsWith(INDEX)) {
            String key = variable.substring(INDEX.length());
            return bean.getFlatDocumentIndexes() == null ? null : bean.getFlatDocumentIndexes().getIndexes().stream()
                    .filter(i -> key.equals(i.getId()) || key.equals(i.getName())).findFirst()
                    .map(i -> i.getFormattedValue() != null ? i.getFormattedValue() : i.getValue() == null ? null : i.getValue().getText()).orElse(null);
        }
        // String.valueOf turns an unbound (null) variable into "null", which falls to default and
        // gives null instead of a NullPointerException in the switch.
        return switch (String.valueOf(variable)) {
            case DOC + "filename" -> bean.getFilename();
            // A new SimpleDateFormat is created on each call because the class is not thread-safe.
            // It uses the JVM's default time zone.
            case DOC + "creation" -> bean.getCreation() == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(bean.getCreation());
            case DOC + "buyer" -> bean.getBuyer() == null ? null : bean.getBuyer().getName();
            case THIRD_PART -> bean.getThirdPart() == null ? null : bean.getThirdPart().getName();
            case DOC + "documentType" -> {
                // The document stores a type id. Its name is looked up, and the raw id is used
                // when no such type exists.
                var type = documentTypeServiceFactory.create(hostContext).getById(bean.getDocumentType());
                yield type == null ? bean.getDocumentType() : type.getName();
            }
            default -> null;
        };
    }

    @Override
    public List<DMSUser> getDMSUsers(String dmsConfigID) {
        return List.of(call(getDmsConfig(dmsConfigID), false, "GET", "users", null, DMSUser[].class));
    }

    @Override
    public DMSFolder getDMSRootFolder(String dmsConfigID) {
        // The root folder is not fetched, because the protocol names it "root".
        return new DMSFolder("root", dmsConfigID);
    }

    @Override
    public List<DMSItem> getContentOfDMSFolder(DMSFolder folder, boolean withDocuments) {
        // With withDocuments false, only folders are kept.
        return List.of(call(getDmsConfig(folder.getDmsConfigID()), false, "GET", "folders/" + folder.getIDDMS() + "/items", null, DMSItem[].class)).stream()
                .filter(i -> withDocuments || i.isFolder()).collect(Collectors.toList());
    }

    @Override
    public DMSItem createFolder(DMSFolder parent, String name, OBUser user) {
        // A null name is sent as an empty string because Map.of rejects null values. A refusal
        // returns null.
        return call(getDmsConfig(parent.getDmsConfigID()), true, "POST", "folders", Map.of("parentID", parent.getIDDMS(), "name", Objects.toString(name, "")),
                DMSItem.class);
    }

    @Override
    public DMSItem renameDMSItem(DMSItem item, String name, OBUser user) {
        return call(getDmsConfig(item.getDmsConfigID()), true, "PUT", "items/" + item.getIDDMS(), Map.of("name", Objects.toString(name, "")), DMSItem.class);
    }

    @Override
    public List<JsonNode> getWorkflows() {
        List<JsonNode> workflows = new ArrayList<>();
        // Collects the workflows of every configured DMS. One failing DMS makes the whole call
        // throw.
        dmsConfigDAO.getAll().forEach(c -> call(c, false, "GET", "workflows", null, JsonNode.class).forEach(workflows::add));
        return workflows;
    }

    @Override
    public List<DMSComment> getDMSCommentsFromDocument(DocumentBean bean, String dmsConfigID) {
        String idDMS = idDMS(bean, dmsConfigID);
        // A document not yet in that DMS gives an empty list without any request.
        return idDMS == null ? List.of() : List.of(call(getDmsConfig(dmsConfigID), false, "GET", "documents/" + idDMS + "/comments", null, DMSComment[].class));
    }

    private static String idDMS(DocumentBean bean, String dmsConfigID) {
        // Takes the DMS id of the first pair whose key is the configuration id, or null when there
        // is none.
        return bean.getDMSConfigsWithIDDMS().stream().filter(p -> p.getKey().equals(dmsConfigID)).map(p -> p.getValue()).findFirst().orElse(null);
    }

    /** The DMS's status; a document going to this DMS but not sent yet keeps the comment waiting (201); 404 for another document. */
    @Override
    public int addNewComment(DMSConfig dmsConfig, String idDocument, DMSComment comment, DMSUser user, String idTask) {
        DocumentBeanDao dao = new DocumentBeanDao(hostContext);
        DocumentBean bean = dao.getById(idDocument);
        // Returns 404 when the document or the configuration is missing, or when no output of the
        // document targets this configuration.
        if (bean == null || dmsConfig == null
                || bean.getDocumentOutputs().getOutputs().stream().noneMatch(o -> dmsConfig.getIdString().equals(o.getIdDMSConfig()))) {
            return 404;
        }
        String idDMS = idDMS(bean, dmsConfig.getIdString());
        // The document is not in the DMS yet, so the comment is stored on it with its author,
        // date, target DMS and task. sendDocument posts it later.
        if (idDMS == null) {
            comment.setAuthor(user.getLogin());
            comment.setAuthorName(user.getFullName());
            comment.setDate(new Date());
            comment.setDmsConfigID(dmsConfig.getIdString());
            comment.setIdTask(idTask);
            bean.getDocumentOutputs().getWaitingComments().add(comment);
            dao.save(bean);
            return 201;
        }
        try {
            // The DMS user's login is sent as author, whatever author the comment object carries.
            client(hostContext, dmsConfig).send("POST", "documents/" + idDMS + "/comments", commentBody(comment.getText(), user.getLogin(), idTask));
            return 201;
        } catch (OBDMSException e) {
            LOGGER.warn(hostContext, e.getMessage());
            // Gives the HTTP status of the refusal, or 0 when the DMS could not be reached.
            return e.getStatus();
        }
    }

    private static ObjectNode commentBody(String text, String author, String idTask) {
        return Json.newObject().put("text", text).put("author", author).put("idTask", idTask);
    }

    @Override
    public boolean editComment(DMSConfig dmsConfig, DMSComment comment, DMSUser user) {
        // A refusal, such as a 403 when the comment belongs to another author, gives false.
        return call(dmsConfig, true, "PUT", "comments/" + comment.getId(), commentBody(comment.getText(), user.getLogin(), null), JsonNode.class) != null;
    }

    @Override
    public boolean deleteDMSComments(DMSConfig dmsConfig, List<String> ids, DMSUser user) {
        // allMatch stops at the first failed deletion, so later ids are not attempted. An empty
        // list returns true.
        return ids.stream().allMatch(id -> call(dmsConfig, true, "DELETE", "comments/" + id, Map.of("author", user.getLogin()), JsonNode.class) != null);
    }

    /** A DMS user decides in their own name; any other user in the name of the configuration's account. */
    private static String author(OBUser user, DMSConfig config) {
        return user instanceof DMSUser ? user.getLogin() : config.getLogin();
    }

    @Override
    public DMSTaskValidation handleExternTaskValidation(OBUser user, DMSTaskValidation taskValidation) {
        DMSConfig config = getDmsConfig(taskValidation.getDmsConfigID());
        // Returns null on failure. On success, the given object's state is updated in place and
        // returned.
        return call(config, true, c -> validateTask(c, taskValidation, author(user, config)));
    }

    private static DMSTaskValidation validateTask(DMSClient client, DMSTaskValidation task, String author) throws OBDMSException {
        // The task's state is replaced by the "state" of the answer, for example VALIDATED or
        // REJECTED, or by null when the answer has none.
        task.setState(client.send("POST", "tasks/" + task.getIdTask() + "/validate", Json.newObject().put("author", author).put("validated", task.isValidated())
                .put("comment", task.getComment())).path("state").asText(null));
        return task;
    }

    @Override
    public JsonNode getDMSLists(DMSConfig dmsConfig, boolean withValues) {
        // A DMS failure throws. Without values, each list keeps its id and name but its "values"
        // are set to null; each element must be an object.
        JsonNode lists = call(dmsConfig, false, "GET", "lists", null, JsonNode.class);
        if (!withValues) {
            lists.forEach(l -> ((ObjectNode) l).putNull("values"));
        }
        return lists;
    }

    @Override
    public List<String> getCaptureItems() {
        // These are the only capture items synchronizeList's switch accepts.
        return List.of("BUYERS", "DOCUMENT_TYPES");
    }

    /** Fills each mapped DMS list with the values of its capture item, added to the list's values unless deleteOldValues. */
    @Override
    public void synchronizeList(DMSConfig dmsConfig, List<DMSListMappingItem> mappingItems, boolean deleteOldValues, OBUser user, String sessionID)
            throws OBAlreadyProcessingException {
        // The lock is per host and configuration, and a null configuration gives "host/null". When
        // add returns false, a synchronization of the same DMS is already running and this one is
        // refused. The finally block releases the lock even on failure.
        String key = hostContext.getName() + "/" + (dmsConfig == null ? null : dmsConfig.getIdString());
        if (!SYNCHRONIZING.add(key)) {
            throw new OBAlreadyProcessingException("DMS lists are already being synchronized");
        }
        try {
            JsonNode lists = getDMSLists(dmsConfig, true);
            for (DMSListMappingItem item : mappingItems == null ? List.<DMSListMappingItem>of() : mappingItems) {
                // findParents("id") gathers every object with an id field, at any depth, and the
                // first whose id matches is used. An unknown list aborts the synchronization, and
                // lists already written stay updated.
                JsonNode list = lists.findParents("id").stream().filter(l -> l.get("id").asText().equals(item.getIdDMSList())).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("No DMS list " + item.getIdDMSList()));
                // Keeps insertion order and drops duplicates. For example, old values ["A","B"]
                // and buyers ["B","C"] give ["A","B","C"], or ["B","C"] with deleteOldValues.
                Set<String> values = new LinkedHashSet<>();
                if (!deleteOldValues) {
                    list.path("values").forEach(v -> values.add(v.asText()));
                }
                values.addAll(switch (String.valueOf(item.getCaptureItem())) {
                    case "BUYERS" -> new BuyerDAO(hostContext).getAll().map(b -> b.getName()).into(new ArrayList<>());
                    case "DOCUMENT_TYPES" -> documentTypeServiceFactory.create(hostContext).getAll().stream().map(t -> t.getName()).collect(Collectors.toList());
                    default -> throw new IllegalArgumentException("Unknown capture item " + item.getCaptureItem());
                });
                // Each list is replaced in a single PUT with the merged values.
                call(dmsConfig, false, "PUT", "lists/" + list.get("id").asText(), Map.of("values", values), JsonNode.class);
            }
        } finally {
            SYNCHRONIZING.remove(key);
        }
    }

    /** Renders the page from the document's copy in a DMS and keeps it in the image store. */
    @Override
    public CompletionStage<DocumentFile> getPageImg(DocumentBean bean, String page) {
        return CompletableFuture.supplyAsync(() -> {
            // Runs in CompletableFuture's default executor. A non-numeric page, or a document with
            // no DMS copy, fails the stage exceptionally because those exceptions are not caught.
            int intPage = Integer.parseInt(page);
            File file = null;
            try {
                // Only the first DMS copy of the document is used.
                var dms = bean.getDMSConfigsWithIDDMS().get(0);
                file = OBFileUtil.createFileInTempFolder("dms", ".pdf");
                // The whole PDF is downloaded to a temporary file on every request.
                Files.write(file.toPath(), client(hostContext, getDmsConfig(dms.getKey())).download("GET", "documents/" + dms.getValue() + "/content", null));
                DocumentImageDao images = new DocumentImageDao(hostContext);
                // The page is rendered at the host's configured DPI as PNG, shifted by the
                // document's page offset; for example, page 2 with offset 3 renders PDF page 5. It
                // is stored under the file id and page, then read back so the caller gets the
                // stored record.
                images.save(bean.getFileId(), intPage, PDFTools.renderPage(file, bean.getPageOffset() + intPage, hostContext.getHostConfiguration().getPdfToImageTiffDpi(),
                        ImgFormat.PNG), bean.getFilename() + "_" + intPage + ".png", "image/png");
                return images.getById(bean.getFileId(), intPage);
            } catch (OBDMSException | IOException e) {
                LOGGER.error(hostContext, "Page " + page + " of " + bean.getIdString() + " not rendered", e);
                return null;
            } finally {
                // The temporary file is deleted in every case. deleteQuietly accepts null when the
                // failure came before the file was created.
                FileUtils.deleteQuietly(file);
            }
        });
    }
}
