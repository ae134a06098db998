/*
 * Play controller that serves bearer-token JSON endpoints for invoice documents: listing and
 * fetching them, locking and unlocking batches, storing zone customizations on a template, and
 * validating or saving a document's captured data. Each action reads the HostContext (and usually
 * the user) from request attributes and builds a per-request service from one of the injected
 * factories, so the singleton holds no request state. Document reads resolve a template for the
 * bean, falling back to the type's default generic template, before wrapping it in a
 * PlayInvoiceDoc. Validation follows a fixed order: apply indexes and parties, resolve the
 * template, check duplicates and the licence, rewrite account entries, pick success and fail
 * states, then hand the bean to the output services.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.configuration.ApplicationMode;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory;
import com.drarotro.easycapture.core.facade.bean.IInvoiceWorkflowFacade;
import com.drarotro.easycapture.core.facade.bean.IInvoiceWorkflowFacadeFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentInfoContainer;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.bean.InvoiceValidationBean;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;
import com.drarotro.easycapture.core.model.users.USER_DISPLAY;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryService;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IAccountServiceFactory;
import com.drarotro.easycapture.core.services.corporate.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartService;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentBeanService;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentOutputService;
import com.drarotro.easycapture.core.services.document.IDocumentOutputServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentServiceFactory;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogService;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.output.IManageOutputServiceFactory;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateService;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18n;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.drarotro.easycapture.core.template.ITemplateLoader;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.ZoneIndexCustomization;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import models.invoice.PlayInvoiceDoc;

import org.bson.types.ObjectId;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

@Singleton
public class WSInvoices extends Controller {

    /**
     * Built in the constructor from this class rather than injected; every error path in the
     * actions logs through it with the request's HostContext.
     */
    private final OBLogger logger;
    /**
     * Each factory is turned into a service per call by passing the request's HostContext, so
     * services are never cached across requests or hosts.
     */
    private final IInvoiceWorkflowFacadeFactory invoiceWorkflowFacadeFactory;
    private final AccountEntryDAOFactory accountEntryDAOFactory;
    private final IManageOutputServiceFactory outputControllerFactory;
    private final ITemplateLoaderFactory templateLoaderFactory;
    private final ILogServiceFactory logServiceFactory;
    private final IMessagesI18nFactory messagesI18nFactory;
    private final IThirdPartServiceFactory thirdPartServiceFactory;
    private final IBuyerServiceFactory buyerServiceFactory;
    private final IAccountServiceFactory accountServiceFactory;
    private final IAssociatedTemplateServiceFactory associatedTemplateServiceFactory;
    private final IDocumentServiceFactory documentServiceFactory;
    private final IDocumentBeanServiceFactory documentBeanServiceFactory;
    private final IAccountEntryServiceFactory accountEntryServiceFactory;
    private final IDocumentOutputServiceFactory documentOutputServiceFactory;
    private final ILicenceServiceFactory licenceServiceFactory;

    /**
     * Guice supplies every factory; parameter order differs from field order, so match new
     * dependencies by name, not by position.
     */
    @Inject
    public WSInvoices(
            ILogServiceFactory pLogServiceFactory,
            IInvoiceWorkflowFacadeFactory pInvoiceFacadeFactory,
            IThirdPartServiceFactory pThirdPartServiceFactory,
            IBuyerServiceFactory pBuyerServiceFactory,
            AccountEntryDAOFactory pAccountEntryDAOFactory,
            ITemplateLoaderFactory pTemplateLoaderFactory,
            IManageOutputServiceFactory pIOutputControllerFactory,
            IMessagesI18nFactory pMessagesI18nFactory,
            IAccountServiceFactory pAccountServiceFactory,
            IAssociatedTemplateServiceFactory pIAssociatedTemplateServiceFactory,
            IDocumentServiceFactory pIDocumentServiceFactory,
            IDocumentBeanServiceFactory pIDocumentBeanServiceFactory,
            IAccountEntryServiceFactory pIAccountEntryServiceFactory,
            IDocumentOutputServiceFactory pIDocumentOutputServiceFactory,
            ILicenceServiceFactory pIlicenceServiceFactory) {

        logServiceFactory = pLogServiceFactory;
        buyerServiceFactory = pBuyerServiceFactory;
        thirdPartServiceFactory = pThirdPartServiceFactory;
        invoiceWorkflowFacadeFactory = pInvoiceFacadeFactory;
        accountEntryDAOFactory = pAccountEntryDAOFactory;
        templateLoaderFactory = pTemplateLoaderFactory;
        outputControllerFactory = pIOutputControllerFactory;
        messagesI18nFactory = pMessagesI18nFactory;
        accountServiceFactory = pAccountServiceFactory;
        associatedTemplateServiceFactory = pIAssociatedTemplateServiceFactory;
        documentServiceFactory = pIDocumentServiceFactory;
        accountEntryServiceFactory = pIAccountEntryServiceFactory;
        documentBeanServiceFactory = pIDocumentBeanServiceFactory;
        documentOutputServiceFactory = pIDocumentOutputServiceFactory;
        licenceServiceFactory = pIlicenceServiceFactory;

        logger = new OBLogger(WSInvoices.class);
    }

    /**
     * Returns one page of invoice documents matching the filters. The source string selects a
     * USER_DISPLAY and a user that may not use it gets 403 before any query. limit and page are
     * parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException instead of
     * producing a 400.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result listFiltredDocuments(Http.Request request, String limit, String page, String buyer, String pDocumentType, String state, String source,
            String text, String taskID) {
        // The USER attribute is optional here, so user may be null and is passed as null both to
        // isAccessibleFrom and to the service.
        OBUser user = request.attrs().getOptional(OBAttrs.USER).orElse(null);
        USER_DISPLAY userDisplay = USER_DISPLAY.getValueFromWS(source);
        if (!userDisplay.isAccessibleFrom(user)) {
            return forbidden("You can not access to this document source : " + userDisplay);
        }

        DocumentInfoContainer res = documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getFilteredInvoiceDocs(user,
            Integer.parseInt(limit), Integer.parseInt(page), buyer, pDocumentType, state, userDisplay, text, taskID, false);

        // Only a null container gives 500; an empty result is still serialized with 200.
        if (res != null) {
            return ok(Json.toJson(res));
        }

        return internalServerError("can't serve list of documents.");
    }

    /**
     * Resolves documents from a body of the form {"documentIDs": [...]}; the user attribute is
     * optional as in listFiltredDocuments.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result listIDs(Http.Request request) {

        JsonNode json = request.body().asJson();

        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (json.get("documentIDs") == null || json.get("documentIDs").toString().isEmpty()) {
            return badRequest("Missing parameter [documentIDs]");
        } else {

            // Mapping goes through Jackson, so a value that cannot become a String array ends in
            // an exception rather than a 400.
            String[] documentIDs = Json.fromJson(json.get("documentIDs"), String[].class);

            OBUser user = request.attrs().getOptional(OBAttrs.USER).orElse(null);

            DocumentInfoContainer res = documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getByIDs(user, documentIDs);

            if (res != null) {
                return ok(Json.toJson(res));
            }

            return internalServerError("can't serve list of documents.");
        }
    }

    /**
     * limit and page arrive already typed as int, and unlike the other list actions the USER
     * attribute is required and the service result is serialized without a null check.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result listFiltredDocumentsToExport(Http.Request request, int limit, int page, String buyer, String pDocumentType, String connectorID) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        return ok(Json.toJson(documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getDocumentToExport(user, limit, page, buyer, pDocumentType, connectorID)));
    }

    /**
     * Loads the bean with its buyer and third party refreshed, adds output information for this
     * user, then converts it. A null from beanToPlayInvoiceDoc, whether from a missing bean or a
     * template failure, becomes a 500.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getDocument(Http.Request request, String id) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        DocumentBean bean = documentServiceFactory.create(hostContext).refreshBuyerAndThirdPart(id);
        // Runs before conversion so PlayInvoiceDoc is built from the bean with its output
        // information already set.
        outputControllerFactory.create(hostContext).fillOutputInformation(bean, user);
        PlayInvoiceDoc res = beanToPlayInvoiceDoc(hostContext, bean);

        if (res != null) {
            return ok(Json.toJson(res));
        }
        return internalServerError("can't serve file of document " + id);
    }

    /**
     * Locks or unlocks a batch of documents from a body {"idBeans": [...], "force": bool,
     * "forceReinterpret": bool}; action must be LOCK or UNLOCK and any other value returns 500
     * after the body checks pass.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result lockDocument(Http.Request request, String action) {
        JsonNode json = request.body().asJson();

        ObjectNode result = Json.newObject();
        ArrayList<String> idBeans = new ArrayList<>();
        boolean force = false;
        boolean forceReinterpret = false;
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            String sessionID = request.attrs().get(OBAttrs.SESSION_ID);

            // force defaults to true when the key is absent. Example: {} gives true, {"force":
            // false} gives false, and {"force": "yes"} gives false because asBoolean on text other
            // than "true" returns false.
            if (json.get("force") == null || json.get("force").asBoolean()) {
                force = true;
            }

            // Same defaulting as force: absent means true, and only a value that asBoolean reads
            // as true keeps it true.
            if (json.get("forceReinterpret") == null || json.get("forceReinterpret").asBoolean()) {
                forceReinterpret = true;
            }

            JsonNode idBeansNode = json.get("idBeans");

            // idBeans must be a JSON array; a single id given as a plain string is rejected with
            // 400.
            if (idBeansNode != null && idBeansNode.isArray()) {
                for (JsonNode node: idBeansNode) {
                    // asText turns non-text elements into their text form, so numeric ids are
                    // accepted as strings.
                    idBeans.add(node.asText());
                }
            } else {
                return badRequest("Missing parameter [idBeans]");
            }

            final OBUser user = request.attrs().get(OBAttrs.USER);
            final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            IInvoiceWorkflowFacade invoiceFacade = invoiceWorkflowFacadeFactory.create(hostContext);

            try {
                switch (action) {
                    // Every id is checked before any lock is taken, so one document already locked
                    // returns LOCK_FOUND with 200 and locks none of the batch.
                    case "LOCK":
                        for(String idBean : idBeans) {
                            if (invoiceFacade.isLocked(idBean, user, forceReinterpret)) {
                                result.put("status", "LOCK_FOUND");
                                return ok(result);
                            }
                        }

                        // Locks are recorded against the caller's session id taken from the
                        // request attributes.
                        for(String idBean : idBeans) {
                            invoiceFacade.lockForUser(idBean, user, sessionID, forceReinterpret);
                        }
                        break;
                    case "UNLOCK":
                        // Every id is attempted even after a failure, so the documents that can be
                        // unlocked are unlocked even when the response is 403.
                        boolean canUnlockAll = true;
                        for(String idBean : idBeans) {
                            DocumentBean bean = invoiceFacade.unlockForUser(idBean, sessionID, force, user);
                            // A null bean or a bean still locked after the call both count as a
                            // failed unlock.
                            if(bean == null || bean.isLocked()) {
                                canUnlockAll = false;
                            }
                        }

                        if(!canUnlockAll) {
                            return forbidden("Some documents can not be unlock : only locker can unlock a document.");
                        }
                        break;
                    default:
                        return internalServerError("Action doesn't exist");
                }
            } catch (Exception e) {
                logger.error(hostContext, "Error on " + action + " documents", e);
                return internalServerError(e.getMessage());
            }
            // Reached only when LOCK took all locks or UNLOCK released every document.
            result.put("status", "SUCCESS");
            return ok(result);
        }
    }

    /**
     * Builds the response model from the bean, its third party and buyer, the resolved template
     * and the latest account entry stored for the bean's id. Returns null for a null bean or when
     * template resolution throws, and callers map null to 500.
     */
    private PlayInvoiceDoc beanToPlayInvoiceDoc(HostContext pHostContext, DocumentBean bean) {

        if (bean != null) {
            Template template;

            try {
                template = getFreshTemplateFromBean(pHostContext, bean);
            } catch (Exception e) {
                logger.error(pHostContext, "Cannot get template for bean", e);
                return null;
            }

            return new PlayInvoiceDoc(bean, bean.getThirdPart(), bean.getBuyer(), template,
                    accountEntryDAOFactory.create(pHostContext).getLastFromDocumentBean(bean.getIdString())
            );
        }

        return null;
    }

    /**
     * Resolves the template for a bean: a bean without a document type yields null. A missing
     * template id is first filled from the type's default generic template, which changes the bean
     * in memory without saving it. The id is then loaded for the bean's buyer and third party, and
     * a null result falls back to the type's default generic template. Any exception thrown here
     * is caught by beanToPlayInvoiceDoc.
     */
    private Template getFreshTemplateFromBean(HostContext pHostContext, DocumentBean bean) {
        Template template = null;

        ITemplateLoader templateLoader = this.templateLoaderFactory.create(pHostContext);
        if (bean.getDocumentType() != null) {
            IAssociatedTemplateService associatedTemplateService = associatedTemplateServiceFactory.create(pHostContext);

            if (bean.getTemplateID() == null || bean.getTemplateID().isEmpty()) {
                // The parent id of the default template is stored, not its own id, because
                // loadTemplate below is called with this value as a template id.
                bean.setTemplateID(templateLoader.loadDefaultIndexesGenericTemplateByType(bean.getDocumentType()).getParentID());
            }

            template = associatedTemplateService.loadTemplate(bean.getTemplateID(), bean.getBuyer(), bean.getThirdPart());
            if (template == null) {
                template = templateLoader.loadDefaultIndexesGenericTemplateByType(bean.getDocumentType());
            }
        }
        return template;
    }


    /**
     * Stores customized index zone parameters for a template, scoped to a buyer and optionally a
     * third party. buyerID and templateID must be non-empty text while thirdPartID may be omitted.
     * The method declares throws Exception, so service failures reach Play's error handling
     * instead of a custom response.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result validateZone(Http.Request request) throws Exception {
        JsonNode json = request.body().asJson();

        if (json == null) {
            return badRequest("Expecting Json data");
        }

        if (json.get("buyerID") == null || json.get("buyerID").asText().isEmpty()) {
            return badRequest("Missing parameter [buyerID]");
        }

        if (json.get("templateID") == null || json.get("templateID").asText().isEmpty()) {
            return badRequest("Missing parameter [templateID]");
        }

        // As in listIDs, the toString test rejects only an absent key.
        if (json.get("customizedZones") == null || json.get("customizedZones").toString().isEmpty()) {
            return badRequest("Missing parameter [customizedZones]");
        }

        // path returns a missing node for an absent key, whose asText(null) gives null, so the
        // template loader then gets a null third party id.
        String thirdPartID = json.path("thirdPartID").asText(null);
        String buyerID = json.get("buyerID").asText();
        String templateID = json.get("templateID").asText();
        ZoneIndexCustomization[] customizedZones = Json.fromJson(json.get("customizedZones"), ZoneIndexCustomization[].class);
        OBUser user = request.attrs().get(OBAttrs.USER);

        templateLoaderFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).SetIndexZoneParamsForIndex(user, templateID, customizedZones, buyerID, thirdPartID);

        return ok();
    }

    /**
     * On valide le document en base suivant sa validité de saisie et on lance l'export de
     * document si le document est valide
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result valide(Http.Request request, String id) {
        // validDocument true validates the document and launches output as the comment above says;
        // false only stores the captured data.
        JsonNode json = request.body().asJson();

        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (json.get("data") == null || json.get("data").toString().isEmpty()) {
            return badRequest("Missing parameter [data]");
        } else if (json.get("validDocument") == null || json.get("validDocument").asText().isEmpty()) {
            return badRequest("Missing parameter [validDocument]");
        } else {
            logger.debug(hostContext, "Valide Document");
            InvoiceValidationBean wsObject = Json.fromJson(json.get("data"), InvoiceValidationBean.class);
            if (wsObject == null) {
                return badRequest("Can't validate data");
            } else {
                boolean validDocument = json.get("validDocument").asBoolean();
                OBUser user = request.attrs().get(OBAttrs.USER);
                IThirdPartService thirdPartService = thirdPartServiceFactory.create(hostContext);

                // The document is loaded before any change, so an unknown id returns 500 with
                // nothing logged or written.
                DocumentBean bean = documentServiceFactory.create(hostContext).getDocument(id);
                if (bean == null) {
                    return internalServerError("Can not find document with id: " + id);
                }
                // Stays empty when the payload has no indexes, so the log line then ends with ":
                // ".
                String infoDoc = "";
                if (wsObject.getFlatDocumentIndexes() != null) {
                    infoDoc = Json.toJson(wsObject.getFlatDocumentIndexes()).toString();
                }
                ILogService logService = logServiceFactory.create(hostContext);
                IMessagesI18n messagesI18n = messagesI18nFactory.create(hostContext);
                // Both branches log with ACTION.VALIDATE and differ only in the message key; the
                // log is sent before any later check, so it is written even if the licence check
                // below refuses.
                if (validDocument) {
                    logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.validate") + ": " + infoDoc, Log.ACTION.VALIDATE, Log.TOPIC.DOCUMENTS, bean.getIdString(), user.getLogin()));
                } else {
                    logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.save") + ": " + infoDoc, Log.ACTION.VALIDATE, Log.TOPIC.DOCUMENTS, bean.getIdString(), user.getLogin()));
                }

                // Locked objects are replaced wholesale; omitting them from the payload clears the
                // bean's list.
                if (wsObject.getLockedObjects() != null) {
                    bean.setLockedObjects(wsObject.getLockedObjects());
                } else {
                    bean.setLockedObjects(null);
                }

                // formatIndexes runs on the payload object before it is copied, while absent
                // indexes leave the bean's previous indexes in place.
                if (wsObject.getFlatDocumentIndexes() != null) {
                    wsObject.getFlatDocumentIndexes().formatIndexes();
                    bean.setFlatDocumentIndexes(wsObject.getFlatDocumentIndexes());
                }

                final AccountEntryDAO accountEntryDAO = accountEntryDAOFactory.create(hostContext);

                // Waiting comments are applied only when non-empty and when the bean already has
                // an outputs object; otherwise they are dropped.
                if (wsObject.getWaitingDmsComments() != null && !wsObject.getWaitingDmsComments().isEmpty() && bean.getDocumentOutputs() != null) {
                    bean.getDocumentOutputs().setWaitingComments(wsObject.getWaitingDmsComments());
                }

                // The third party is reloaded by id from the service; the payload's third party
                // object is used later only for its template account entries and default template.
                ThirdPart selectedThirdPart = null;
                if (wsObject.getThirdPart() != null) {
                    selectedThirdPart = thirdPartService.getThirdPartById(wsObject.getThirdPart().getIdString());
                }

                Buyer selectedBuyer = null;
                if (wsObject.getIdBuyer() != null) {
                    selectedBuyer = buyerServiceFactory.create(hostContext).getBuyerByID(wsObject.getIdBuyer());
                }

                // Both are set unconditionally, so a payload without thirdPart or idBuyer clears
                // the bean's existing parties.
                bean.setThirdPart(selectedThirdPart);
                bean.setBuyer(selectedBuyer);

                // Uses the payload's template parent id with the chosen parties; the fallback uses
                // the bean's document type as it stood before the next line overwrites it.
                Template template = getTemplateFromValidation(wsObject.getTemplateParentID(), hostContext, bean, selectedThirdPart, selectedBuyer);

                // A null template clears both the template id and the document type on the bean.
                bean.setTemplateID(template != null ? template.getParentID() : null);
                bean.setDocumentType(template != null ? template.getDocumentType() : null);

                IDocumentBeanService documentBeanService = documentBeanServiceFactory.create(hostContext);
                // Runs after parties and template are settled, since it receives both.
                documentBeanService.checkDuplicate(bean, template);

                // Only validation checks the licence; a refusal returns 403 after the bean was
                // changed in memory above.
                if (validDocument) {
                    if (!licenceServiceFactory.create(hostContext).countBeanInLicence(bean)) {
                        return forbidden("Document limit reached");
                    }
                    // Validation always clears the saved flag, while the save path only ever sets
                    // it.
                    bean.setSaved(false);

                    DocumentState successState = null;
                    DocumentState failState = null;
                    OutputTrigger trigger = OutputTrigger.AFTER_VIDEOCODAGE;

                    // Defaults for a plain validation: trigger AFTER_VIDEOCODAGE, success
                    // VIDEOCODAGE_DONE, fail WORKFLOW_DONE.
                    failState = DocumentState.WORKFLOW_DONE;
                    successState = DocumentState.VIDEOCODAGE_DONE;

                    // Example: a template with accounting disabled gives DOCUMENT_FINAL in any
                    // mode, and VIDEOCODAGE mode gives it even for an accounting template unless a
                    // branch below overwrites it.
                    if (hostContext.getHostConfiguration().getApplicationMode().equals(ApplicationMode.VIDEOCODAGE) ||
                            (template != null && !template.getAccountingEnable())) {
                        successState = DocumentState.DOCUMENT_FINAL;
                    }

                    if (template != null && template.getAccountingEnable()) {
                        // One fresh ObjectId hex string tags every entry of this validation with
                        // the same value.
                        final String uniqueValidationID = new ObjectId().toHexString();
                        List<AccountEntry> validAccountEntries = wsObject.getValidAccountEntries();
                        // Each pair holds the entry itself, cleaned on the next lines, and a new
                        // AccountEntry built from it before cleaning; the pairs keep the
                        // unfiltered list for changeTemplateAccountEntries.
                        List<OBPairValue<AccountEntry, AccountEntry>> clonedList = validAccountEntries.stream()
                                .map(a -> new OBPairValue<>(a, new AccountEntry(a))).collect(Collectors.toList());
                        validAccountEntries.forEach(a -> {
                            a.cleanEntries();
                            a.setUniqueValidationID(uniqueValidationID);
                        });
                        // so only the new ones are saved
                        IAccountEntryService accountEntryService = accountEntryServiceFactory.create(hostContext);
                        // Reassigns to the filtered list; clonedList is not filtered and still
                        // covers every submitted entry.
                        validAccountEntries = accountEntryService.filterValidAccountEntry(validAccountEntries, selectedBuyer);
                        // edit entry if some are modified
                        List<AccountEntry> modifiedAccountEntries = validAccountEntries
                                .stream()
                                .filter(AccountEntry::hasChecksumModification)
                                .collect(Collectors.toList());

                        // When no entry has a checksum change, stored account entries are left
                        // untouched and only the else branch below can switch the trigger.
                        if (!modifiedAccountEntries.isEmpty()) {
                            // REMOVE all entry from db as it will be recalc
                            List<AccountEntry> unModifiedAccountEntries = validAccountEntries
                                    .stream()
                                    .filter(a -> modifiedAccountEntries.stream().noneMatch(aa -> aa == a))
                                    .collect(Collectors.toList());

                            // Rights are tested in order, so a user with both ACCOUNTS_ENTRY and
                            // ANALYTICALBREACKDOWN takes this branch.
                            if (user.canAccessPage(PAGE_RIGHT.ACCOUNTS_ENTRY)) {

                                // ENTRY_DONE is recorded with the validation duration before any
                                // entry is written.
                                bean.getDocStatesManager().addDocState(user, DocumentState.ENTRY_DONE, wsObject.getValidationDuration());
                                TemplateAccountEntry newTemplateAccountEntry = wsObject.getTemplateAccountEntry();
                                // When the flag is false, newTemplateAccountEntry stays the
                                // payload's template and is still used below for the VAT lookup.
                                if (wsObject.getSaveTemplateAccountEntry()) {
                                    newTemplateAccountEntry = accountServiceFactory.create(hostContext).changeTemplateAccountEntries(wsObject.getTemplateAccountEntry(), clonedList, selectedBuyer != null ? selectedBuyer.getIdString() : null,
                                            bean.getFlatDocumentIndexes(), bean.getDocumentType());
                                    // si on a pas de checksum de modifier on modifi le template AE du ThirdPart
                                    if (selectedThirdPart != null && modifiedAccountEntries.stream().noneMatch(a -> a.getChecksum() != null)) {
                                        // The full third party is reloaded, the four calls are
                                        // applied in this order, and the record is saved once.
                                        ThirdPart completeThirdPart = thirdPartService.getThirdPartById(selectedThirdPart.getIdString());
                                        if (completeThirdPart != null) {
                                            // wsObject.getThirdPart() is non-null here because
                                            // selectedThirdPart is only set when the payload
                                            // carried a third party.
                                            completeThirdPart.keepTemplateAccountEntry(wsObject.getThirdPart().getTemplateAccountEntry());
                                            completeThirdPart.addMissingTemplateAccountEntry(wsObject.getThirdPart().getTemplateAccountEntry());
                                            completeThirdPart.replaceOrAddTemplateAccountEntry(newTemplateAccountEntry);
                                            completeThirdPart.updateDefaultTemplate(wsObject.getThirdPart().getDefaultAccountTemplate());
                                            thirdPartService.saveThirdPart(completeThirdPart);
                                        }
                                    }
                                }

                                // Current entries are deleted first, then unmodified ones are
                                // saved back directly and modified ones go through the service.
                                accountEntryDAO.deleteCurrentAccountEntryByDocumentBean(bean.getIdString());

                                for (AccountEntry accountEntry : unModifiedAccountEntries) {
                                    accountEntryDAO.save(accountEntry);
                                }

                                for (AccountEntry accountEntry : modifiedAccountEntries) {
                                    // The VAT account is chosen from the template parts whose id
                                    // matches the entry's template part id.
                                    accountEntry.selectVatAccountFromTemplateAccountEntries(newTemplateAccountEntry.getTemplateAEPartsByID(accountEntry.getTemplateAEPartID()));
                                    accountEntryService.saveAccountsEntries(user, accountEntry);
                                    logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.validate.account.entry"), Log.ACTION.VALIDATE, Log.TOPIC.DOCUMENTS,
                                            accountEntry.getDocumentBeanId(), user.getLogin()));
                                }

                                // Outcome after account entry: trigger AFTER_ACCOUNTS_ENTRY, fail
                                // VIDEOCODAGE_DONE, success ENTRY_DONE.
                                trigger = OutputTrigger.AFTER_ACCOUNTS_ENTRY;
                                failState = DocumentState.VIDEOCODAGE_DONE;
                                successState = DocumentState.ENTRY_DONE;

                            } else if (user.canAccessPage(PAGE_RIGHT.ANALYTICALBREACKDOWN)) {
                                // Same delete and re-save of unmodified entries as the
                                // account-entry branch, but with no VAT selection and no template
                                // account entry update.
                                accountEntryDAO.deleteCurrentAccountEntryByDocumentBean(bean.getIdString());

                                for (AccountEntry accountEntry : unModifiedAccountEntries) {
                                    accountEntryDAO.save(accountEntry);
                                }

                                bean.getDocStatesManager().addDocState(user,
                                        DocumentState.ANALYTICAL_BREAKDOWN_DONE,
                                        wsObject.getValidationDuration());

                                for (AccountEntry accountEntry : modifiedAccountEntries) {
                                    accountEntryService.saveAccountsEntries(user, accountEntry);
                                    logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.validate.analytical_breakdown"), Log.ACTION.VALIDATE, Log.TOPIC.DOCUMENTS,
                                            accountEntry.getDocumentBeanId(), user.getLogin()));
                                }

                                // Outcome after analytical breakdown: trigger
                                // AFTER_ACCOUNTS_ENTRY, fail ENTRY_DONE, success
                                // ANALYTICAL_BREAKDOWN_DONE.
                                trigger = OutputTrigger.AFTER_ACCOUNTS_ENTRY;
                                failState = DocumentState.ENTRY_DONE;
                                successState = DocumentState.ANALYTICAL_BREAKDOWN_DONE;
                            } else {
                                // Without either right the modified entries are not written, both
                                // states become the current state, and the trigger stays
                                // AFTER_VIDEOCODAGE.
                                failState = bean.getState();
                                successState = bean.getState();
                                bean.getDocStatesManager().addDocState(user,
                                        DocumentState.VIDEOCODAGE_DONE,
                                        wsObject.getValidationDuration());
                            }

                        } else {
                            // No checksum change but entries remain after filtering: output waits
                            // for AFTER_ACCOUNTS_ENTRY with success ENTRY_DONE, though nothing is
                            // written to account entries here.
                            if (!validAccountEntries.isEmpty()) {
                                trigger = OutputTrigger.AFTER_ACCOUNTS_ENTRY;
                                failState = bean.getState();
                                successState = DocumentState.ENTRY_DONE;
                            }
                        }

                        // ajout d'un états videocodage OK même si saisie comptable OK
                        if (bean.getDocStatesManager().getDocStateStatus() != null &&
                                bean.getDocStatesManager().getDocStateStatus()
                                        .stream()
                                        .noneMatch(d -> d.getState() == DocumentState.VIDEOCODAGE_DONE)) {
                            // Added only when a status list exists and it holds no
                            // VIDEOCODAGE_DONE yet, so a second validation does not record it
                            // twice.
                            bean.getDocStatesManager().addDocState(user, DocumentState.VIDEOCODAGE_DONE, wsObject.getValidationDuration());
                        }
                    } else {
                        // Templates without accounting, and a null template, always record
                        // VIDEOCODAGE_DONE.
                        bean.getDocStatesManager().addDocState(user, DocumentState.VIDEOCODAGE_DONE,
                                wsObject.getValidationDuration());
                    }

                    // successState can be null only in the no-right branch when the bean's current
                    // state is null; that case skips output and saves the bean as
                    // VIDEOCODAGE_DONE, unlocked.
                    if (successState != null) {
                        IDocumentOutputService documentOutputService = documentOutputServiceFactory.create(hostContext);

                        // The states and trigger chosen above are registered before sendOutput,
                        // which is called after the optional DMS task is attached.
                        documentOutputService.initOutput(hostContext,
                                bean,
                                successState,
                                failState,
                                trigger,
                                template);

                        // The validation task is attached only for a DMSUser and only when the
                        // payload carries one.
                        if (user instanceof DMSUser && wsObject.getValidationTask() != null) {
                            bean.addDMSValidationTask(wsObject.getValidationTask(), (DMSUser) user);
                        }
                        outputControllerFactory.create(hostContext).sendOutput(bean, user, false, wsObject.getSendOutputSynchrone());
                    } else {
                        bean.changeState(DocumentState.VIDEOCODAGE_DONE);
                        bean.setLocked(false);
                        documentServiceFactory.create(hostContext).save(bean);
                    }
                } else {
                    // The save path runs no licence check, writes no account entries and adds no
                    // state; the saved flag is set only when the document is in WORKFLOW_DONE.
                    if (bean.getState() == DocumentState.WORKFLOW_DONE) {
                        bean.setSaved(true);
                    }

                    documentServiceFactory.create(hostContext).save(bean);
                }
                // Validation and plain save return the same body.
                return ok("OK");
            }
        }
    }

    /**
     * Loads the template with this parent id for the chosen buyer and third party, falling back to
     * the default generic template for the bean's current document type, which may itself be null.
     * Unlike getFreshTemplateFromBean it never writes to the bean.
     */
    private Template getTemplateFromValidation(String templateParentID, HostContext hostContext, DocumentBean bean, ThirdPart selectedThirdPart, Buyer selectedBuyer) {
        IAssociatedTemplateService iAssociatedTemplateService = associatedTemplateServiceFactory.create(hostContext);
        Template template = iAssociatedTemplateService.loadTemplate(templateParentID, selectedBuyer, selectedThirdPart);

        return template == null ? templateLoaderFactory.create(hostContext).loadDefaultIndexesGenericTemplateByType(bean.getDocumentType()) : template;
    }

}
