/*
 * Serves HTTP actions that let clients configure connections to an external DMS, browse its types,
 * folders, users, lists and workflows, and manage comments and task validations on captured
 * documents. Each action reads the per-request HostContext from the request attributes, and where
 * needed the OBUser and session id too. It asks an injected factory for a service or DAO bound to
 * that context and turns the outcome into a Play Result, usually JSON built with Play's Json
 * helper. Two actions also tell a typed actor: a successful config save announces the change, and
 * absorption triggers one manual import per input folder that has pending documents.
 */
package controllers;

import akka.actor.typed.ActorRef;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.collect.Streams;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.input.DMSConfigChangedCommand;
import com.drarotro.easycapture.core.actors.context.input.dms.DMSManualTriggerCommand;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAOFactory;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAOFactory;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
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
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.drarotro.easycapture.core.services.dms.OBDMSException;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentTypeService;
import com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory;
import com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionServiceFactory;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Holds no mutable fields of its own, only injected factories and one actor reference, so the
 * single instance can serve concurrent requests without per-request state on the controller.
 */
@Singleton
public class WSDMS extends Controller {

	/**
	 * Each factory below is asked, inside an action, for an object bound to that request's
	 * HostContext, so every DAO or service call is scoped to the calling host.
	 */
	private final DMSConfigDAOFactory dmsConfigDAOFactory;
	private final UserDAOFactory userDAOFactory;
	private final IDMSServiceFactory dmsServiceFactory;
	private final ITemplateLoaderFactory templateLoaderFactory;
	private final IDocumentTypeServiceFactory documentTypeServiceFactory;
	private final IDocumentBeanServiceFactory documentBeanServiceFactory;
	private final IDMSAbsorptionServiceFactory idmsAbsorptionServiceFactory;
	private final OutputConnectorDAOFactory outputConnectorDAOFactory;
	private final BuyerDAOFactory buyerDAOFactory;
	/**
	 * Receives DMSConfigChangedCommand after a successful save and DMSManualTriggerCommand from
	 * absorption; tell is fire-and-forget, so the HTTP response does not wait for the actor to
	 * process either command.
	 */
	private final ActorRef<OBCommand> captureActorSystem;

	/**
	 * Guice supplies every collaborator; the constructor only stores them.
	 */
	@Inject
	public WSDMS(final DMSConfigDAOFactory pDMSConfigDAOFactory, final UserDAOFactory pUserDAOFactory,
			final ITemplateLoaderFactory pTemplateLoaderFactory,
			final IDMSServiceFactory dmsServiceFactory,
			final IDocumentTypeServiceFactory documentTypeServiceFactory,
			final IDocumentBeanServiceFactory pIDocumentBeanServiceFactory,
			final IDMSAbsorptionServiceFactory idmsAbsorptionServiceFactory,
			final OutputConnectorDAOFactory outputConnectorDAOFactory,
			final BuyerDAOFactory buyerDAOFactory,
			final ActorRef<OBCommand> pCaptureActorSystem) {
		this.dmsConfigDAOFactory = pDMSConfigDAOFactory;
		this.userDAOFactory = pUserDAOFactory;
		this.dmsServiceFactory = dmsServiceFactory;
		this.templateLoaderFactory = pTemplateLoaderFactory;
		this.documentTypeServiceFactory = documentTypeServiceFactory;
		this.documentBeanServiceFactory = pIDocumentBeanServiceFactory;
		this.idmsAbsorptionServiceFactory = idmsAbsorptionServiceFactory;
		this.outputConnectorDAOFactory = outputConnectorDAOFactory;
		this.buyerDAOFactory = buyerDAOFactory;
		this.captureActorSystem = pCaptureActorSystem;
	}

	/**
	 * The optional "dmsConfig" object in the body is deserialized and tested with
	 * checkConnexion(config, false). When the field is absent, null is passed and the service
	 * decides. A true result gives 200 "Connexion OK" and a false one gives 500.
	 */
	@OBAuthentication
	public Result checkConnexion(final Http.Request request) {
		final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		final JsonNode json = request.body().asJson();
		// Play's asJson yields null when the body is not JSON, which is the only case rejected
		// before the service is called.
		if (json == null) {
			return badRequest("Expecting Json data");
		} else {

			final DMSConfig dmsConfig = json.has("dmsConfig")
					? Json.fromJson(json.get("dmsConfig"), DMSConfig.class)
					: null;

			if (dmsServiceFactory.create(hostContext).checkConnexion(dmsConfig, false)) {
				return ok("Connexion OK");
			} else {
				return (internalServerError("Connexion Failed"));
			}
		}
	}

	/**
	 * Looks the config up through the DAO by id, not through the service; an unknown id gives 500
	 * "DMS not configure yet" instead of 404.
	 */
	@OBAuthentication
	public Result getDMSTypes(final Http.Request request, final String pDMSConfigID) {
		final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		final DMSConfig dmsConf = dmsConfigDAOFactory.create(hostContext).getByID(pDMSConfigID);

		if (dmsConf != null) {
			final List<DMSType> dmsTypes = dmsServiceFactory.create(hostContext).getDMSTypes(dmsConf);
			return ok(Json.toJson(dmsTypes));
		} else {
			return internalServerError("DMS not configure yet");
		}
	}

	/**
	 * Both "documentTypeID" and "template" are optional here and may be null; the helper below
	 * decides whether enough was sent.
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result getTypeVariablesPOST(final Http.Request request) {
		final JsonNode json = request.body().asJson();
		if (json == null) {
			return badRequest("Expecting Json data");
		} else {

			final String idType = json.has("documentTypeID")
					? json.get("documentTypeID").asText()
					: null;

			final Template template = json.has("template")
					? Json.fromJson(json.get("template"), Template.class)
					: null;

			return getTypeVariablesDMS(
					request.attrs().get(OBAttrs.OB_CONTEXT),
					idType, template);

		}
	}

	/**
	 * Because && binds tighter than ||, the guard reads (idType non-null and non-empty) OR
	 * template non-null. Example: idType "" with a template proceeds, while idType "" with no
	 * template gives 400. Both values are passed on to getTypeVariables, so one of them may be
	 * null there.
	 */
	private Result getTypeVariablesDMS(
			final HostContext hostContext, final String idType,
			final Template template) {
		if (idType != null && !idType.isEmpty() || template != null) {

			final IDMSService dmsService = dmsServiceFactory.create(hostContext);
			if (dmsService == null) {
				return internalServerError("Can't connect with DMS");
			} else {
				final List<DMSMappingVariable> variables = dmsService.getTypeVariables(idType, template);

				// A null list means failure (500); an empty list is still a success and serializes
				// as [].
				if (variables != null) {
					return ok(Json.toJson(variables));
				} else {
					return internalServerError("Can't find variables");
				}
			}
		} else {
			return badRequest("Missing parameter idType or template");
		}
	}

	/**
	 * Authentication is optional and accepts any mode, so the USER attribute may be absent.
	 * Anonymous callers get the list from getDmsConfigsCryptedFromDB, and authenticated callers
	 * get it from getDmsConfigs.
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.ANY, isMandatory = false)
	public Result getDMSConfig(final Http.Request request) {
		final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		final OBUser user = request.attrs().get(OBAttrs.USER);
		final IDMSService service = dmsServiceFactory.create(hostContext);
		final Iterable<DMSConfig> dmsConfigs = user == null ? service.getDmsConfigsCryptedFromDB() : service.getDmsConfigs();
		return ok(Json.toJson(dmsConfigs));
	}

	/**
	 * The config is resolved by id through the service and passed straight to getDMSType; an empty
	 * or null idType gives 400 echoing the value, and a null type gives 500.
	 */
	@OBAuthentication
	public Result getDMSMetadatas(final Http.Request request,
			final String dmsConfigID, final String idType) {

		if (idType != null && !idType.isEmpty()) {
			final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
			final IDMSService idmsService = dmsServiceFactory.create(hostContext);
			final DMSType dmsType = idmsService.getDMSType(idmsService.getDmsConfig(dmsConfigID), idType);

			if (dmsType != null) {
				return ok(Json.toJson(dmsType));
			} else {
				return internalServerError(
						"Can't find metadatas for id: " + idType);
			}
		} else {
			return badRequest("Invalid parameter id: " + idType);
		}
	}

	/**
	 * Builds a DMSTypeBind from a DMSType and either a document type id or a full template, and
	 * returns it as JSON without saving it here.
	 */
	@OBAuthentication
	public Result buildNewDMSMapping(final Http.Request request) {
		final JsonNode json = request.body().asJson();
		if (json == null) {
			return badRequest("Expecting Json data");
		} else {

			// json.get returns null only for an absent field; a present node's toString is its
			// JSON text, so an empty string value ("") is two quote characters long and passes
			// this check.
			if (json.get("DMSType") == null
					|| json.get("DMSType").toString().isEmpty()) {
				return badRequest("Missing parameter [DMSType]");
			}

			if (json.get("DocTypeID") == null
					|| json.get("DocTypeID").toString().isEmpty()) {
				return badRequest("Missing parameter [DocTypeID]");
			}

			if (json.get("DMSConfigID") == null
					|| json.get("DMSConfigID").toString().isEmpty()) {
				return badRequest("Missing parameter [DMSConfigID]");
			}

			final DMSType pDMSType =
					Json.fromJson(json.get("DMSType"), DMSType.class);
			final String pDMSConfigID =
					json.get("DMSConfigID").asText(null);
			final Template template = json.has("template")
					? Json.fromJson(json.get("template"), Template.class)
					: null;
			// Absent means true; a present value goes through asBoolean(true), which also falls
			// back to true when Jackson cannot read the value as a boolean.
			final boolean containThirdPart = !json.has("containThirdPart")
					|| json.get("containThirdPart").asBoolean(true);
			final String docTypeID = json.get("DocTypeID").asText();

			// docTypeID comes from asText and is never null, so in practice the request is
			// rejected only when DMSType deserializes to null and no template was sent.
			if (!(pDMSType == null && (docTypeID == null || template == null))) {
				final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
				final IDMSService dmsService = dmsServiceFactory.create(hostContext);
				if (dmsService == null) {
					return internalServerError("Capture DMS Service unavailable");
				} else {
					// A template selects the overload that also takes containThirdPart; otherwise
					// the bind is built from the document type id.
					final DMSTypeBind dmsTypeBind = template == null
							? dmsService.buildDMSTypeBind(pDMSConfigID, pDMSType, docTypeID)
							: dmsService.buildDMSTypeBind(pDMSConfigID, pDMSType, template, containThirdPart);
					return ok(Json.toJson(dmsTypeBind));
				}

			} else {
				return badRequest("Expecting Json data");
			}

		}
	}


	/**
	 * The whole body is the DMSConfig. The service saves it with the flag true for the given user,
	 * and the same object passed to the service is serialized back on success.
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result saveDMSConfig(final Http.Request request) {
		final JsonNode json = request.body().asJson();
		if (json == null || json.toString().isEmpty()) {
			return badRequest("Expecting Json data");
		} else {
			final DMSConfig dmsConfig = Json.fromJson(json, DMSConfig.class);
			final OBUser user = request.attrs().get(OBAttrs.USER);
			final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
			if (dmsConfig != null) {
				final boolean result = dmsServiceFactory.create(hostContext).saveDMSConfig(user, dmsConfig, true);
				if (result) {
					// Telling only after a true result keeps the actor from ever hearing about a
					// config the service refused to save.
					captureActorSystem.tell(new DMSConfigChangedCommand(hostContext, dmsConfig));
				}
				return result ? ok(Json.toJson(dmsConfig)) : internalServerError();
			} else {
				return badRequest("Invalid json body");
			}
		}
	}

	/**
	 * The service's boolean maps directly to 200 or to a 500 with no body.
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result deleteDMSConfig(final Http.Request request, final String dmsConfigID) {
		final OBUser user = request.attrs().get(OBAttrs.USER);
		final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		return dmsServiceFactory.create(hostContext).deleteDMSConfig(user, dmsConfigID) ? ok() : internalServerError();
	}

	/**
	 * Requires "idDMSType", "idDocument" and "values", checked in that order, so only the first
	 * missing one is reported. The answer is 200 "OK" once sendManually returns; no outcome of the
	 * send is inspected here.
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result sendManually(final Http.Request request) {
		final OBUser user = request.attrs().get(OBAttrs.USER);
		final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		final JsonNode json = request.body().asJson();
		if (json == null) {
			return badRequest("Expecting Json data");

		} else {
			if (json.get("idDMSType") == null || json.get("idDMSType").toString().isEmpty()) {
				return badRequest("Missing parameter [idDMSType]");
			} else if (json.get("idDocument") == null || json.get("idDocument").toString().isEmpty()) {
				return badRequest("Missing parameter [idDocument]");
			} else if (json.get("values") == null || json.get("values").toString().isEmpty()) {
				return badRequest("Missing parameter [values]");
			} else {
				final String idDMSType = json.get("idDMSType").asText();
				final String idDocument = json.get("idDocument").asText();
				final DMSMetadataValue[] pValues = Json.fromJson(json.get("values"), DMSMetadataValue[].class);
				// Arrays.asList gives a fixed-size list backed by the deserialized array, so the
				// service cannot add to or remove from it.
				final List<DMSMetadataValue> pairValues = Arrays.asList(pValues);
				final IDMSService dmsService = dmsServiceFactory.create(hostContext);
				if (dmsService == null) {
					return internalServerError("DMS Service unavailable");
				} else {
					// The callback removes the local document with all three flags false; it
					// captures hostContext and idDocument and runs only if the service invokes it.
					dmsService.sendManually(
							idDMSType, idDocument, pairValues, user,
							() -> documentBeanServiceFactory.create(hostContext).remove(idDocument, false, false, false)
					);
					return ok("OK");
				}
			}
		}
	}

	/**
	 * The precondition is that some config exists, since getOne ignores dmsConfigID, while users
	 * are fetched for the given dmsConfigID. Local users count as known only when they are DMSUser
	 * instances.
	 */
	@OBAuthentication
	public Result getDMSUsers(final Http.Request request, final String dmsConfigID) {
		final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		final DMSConfigDAO dmsConfigDAO = dmsConfigDAOFactory.create(hostContext);
		final DMSConfig dmsConf = dmsConfigDAO.getOne();
		if (dmsConf != null) {
			final ArrayList<DMSUser> returnedUsers = new ArrayList<>();
			final ArrayList<DMSUser> knownUsers = new ArrayList<>();
			final IDMSService dmsService = dmsServiceFactory.create(hostContext);
			if (dmsService != null) {
				final Iterable<DMSUser> dmsUsers = dmsService.getDMSUsers(dmsConfigID);
				final UserDAO userDAO = userDAOFactory.create(hostContext);
				final Iterable<OBUser> users = userDAO.getAll();
				for (final OBUser user : users) {
					if (user instanceof DMSUser) {
						knownUsers.add((DMSUser) user);
					}
				}
				// Only DMS users not already registered locally are returned
				for (final DMSUser dmsUser : dmsUsers) {
					// A DMS user is dropped when a known user has the same full name and config
					// id; Objects.equals treats two nulls as equal. Example: local ("Ann", "c1")
					// filters out DMS ("Ann", "c1") but keeps ("Ann", "c2").
					if (knownUsers.parallelStream().noneMatch(u ->
							Objects.equals(u.getFullName(), dmsUser.getFullName()) && Objects.equals(u.getIdDMSConfig(), dmsUser.getIdDMSConfig())
					)) {
						returnedUsers.add(dmsUser);
					}
				}
				// An empty result, whether every user is already known or the DMS returned none,
				// is reported as 500 "No users found", not as an empty list.
				if (!returnedUsers.isEmpty()) {
					return ok(Json.toJson(returnedUsers));
				} else {
					return internalServerError("No users found");
				}
			} else {
				return internalServerError("DMS service unavailable");
			}
		} else {
			return internalServerError("DMS not configure yet");
		}
	}

	/**
	 * A missing config id gives 500 rather than 400. An OBDMSException thrown by the service
	 * propagates out of the action instead of being mapped here.
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result getDMSItems(final Http.Request request, final String dmsConfigID,
			final Optional<String> idDMSFolder) throws OBDMSException {
		if (dmsConfigID == null || dmsConfigID.isEmpty()) {
			return internalServerError("dmsConfigID can not be empty");
		} else {

			final IDMSService idmsService = dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
			final String idDMSF = idDMSFolder.orElse("");
			// An empty id or "_" designates the root folder
			final DMSFolder dmsFolder = idDMSF.isEmpty() || "_".equals(idDMSF)
					? idmsService.getDMSRootFolder(dmsConfigID)
					: new DMSFolder(idDMSF, dmsConfigID);

			return ok(Json.toJson(idmsService.getContentOfDMSFolder(dmsFolder, true)));
		}
	}

	/**
	 * Creates or renames one folder depending on whether the sent folder already carries a DMS id;
	 * the result is returned as a DMSItem.
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result createDMSFolder(final Http.Request request) {
		final OBUser user = request.attrs().get(OBAttrs.USER);
		final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		final JsonNode json = request.body().asJson();
		DMSFolder pDMSParentFolder = null;
		if (json == null) {
			return badRequest("Expecting Json data");
		} else {
			if (json.get("DMSFolder") == null
					|| json.get("DMSFolder").toString().isEmpty()) {
				return badRequest("Missing parameter [DMSFolder]");
			}

			// The parent folder is optional at parse time but becomes required below when a new
			// folder is created; renames ignore it.
			if (json.get("DMSParentFolder") != null
					&& !json.get("DMSParentFolder").toString().isEmpty()) {

				pDMSParentFolder = Json.fromJson(json.get("DMSParentFolder"), DMSFolder.class);
			}

			final DMSFolder pDMSFolder =
					Json.fromJson(json.get("DMSFolder"), DMSFolder.class);

			if (pDMSFolder == null) {
				return badRequest("Bad parameter [DMSFolder]");
			} else {
				final IDMSService dmsService = dmsServiceFactory.create(hostContext);
				if (dmsService == null) {
					return internalServerError("DMS service unavailable");
				} else {
					DMSItem newFolder;
					// A folder without DMS id is created, otherwise it is renamed
					if (pDMSFolder.getIDDMS() == null || pDMSFolder.getIDDMS().isEmpty()) {
						if (pDMSParentFolder == null) {
							return badRequest("Bad parameter [DMSParentFolder]");
						} else {
							newFolder = dmsService.createFolder(pDMSParentFolder, pDMSFolder.getName(), user);
						}
					} else {
						// The rename target name is the sent folder's own name, so the client
						// sends the existing id together with the new name.
						newFolder = dmsService.renameDMSItem(pDMSFolder, pDMSFolder.getName(), user);
					}
					if (newFolder != null) {
						return ok(Json.toJson(newFolder));
					} else {
						// This message is also returned when a rename fails.
						return internalServerError("Fail to create new DMSFolder");
					}
				}
			}

		}
	}

	/**
	 * The guard lets a null or non-empty idBuyer through, and only an empty string gives 400. Each
	 * input way with a positive pending count gets a DMSManualTriggerCommand, and the body is the
	 * sum of all counts. Example: {A:3, B:0, C:2} triggers A and C and answers "5"; an empty map
	 * answers "0".
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result absorbDocuments(final Http.Request request, final String idBuyer) {
		if (idBuyer == null || !idBuyer.isEmpty()) {
			final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
			final Map<DMSFolderInputWay, Integer> docsToAbsorb = idmsAbsorptionServiceFactory.create(hostContext)
					.getNBDocumentsToAbsorb(idBuyer);

			docsToAbsorb.entrySet().stream()
					.filter(docToAbsorb -> docToAbsorb.getValue().intValue() > 0)
					.forEach(docToAbsorb -> captureActorSystem.tell(new DMSManualTriggerCommand(hostContext, docToAbsorb.getKey())));
			return ok(Integer.toString(docsToAbsorb.values().stream().reduce(Integer::sum).orElse(0)));
		} else {
			return badRequest();
		}
	}

	/**
	 * For each DMSType, the action creates a named DocumentType and saves it with the flag false.
	 * It then adds extractors from the DMS type, which yields a DMSTypeBind, and saves an output
	 * connector linked to the document type and every buyer. Last, it saves the document type
	 * again with the flag true. There is no rollback: a failure on the third type leaves the first
	 * two types and their connectors saved.
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result createOBTypeFromDMSTypes(final Http.Request request) {
		final JsonNode json = request.body().asJson();
		final OBUser user = request.attrs().get(OBAttrs.USER);
		final String sessionID = request.attrs().get(OBAttrs.SESSION_ID);
		final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		// The config id is read before the null-body check, so the json != null guard is needed to
		// avoid a NullPointerException.
		String dmsConfigID = json != null && json.get("dmsConfigID") != null ? json.get("dmsConfigID").asText(null) : null;
		if (json == null) {
			return badRequest("Expecting Json data");
		} else {
			if (json.get("DMSTypes") == null
					|| json.get("DMSTypes").toString().isEmpty()) {
				return badRequest("Missing parameter [DMSTypes]");
			}
			if (dmsConfigID == null || dmsConfigID.isEmpty()) {
				return badRequest("Missing parameter [dmsConfigID]");
			} else {
				final DMSType[] pDMSTypes =
						Json.fromJson(json.get("DMSTypes"), DMSType[].class);
				if (pDMSTypes == null) {
					return badRequest("Unparsable parameter [DMSTypes]");
				} else {
					final IDMSService dmsService = dmsServiceFactory.create(hostContext);
					if (dmsService == null) {
						return internalServerError("DMS service unavailable");
					} else {
						final IDocumentTypeService documentTypeService = documentTypeServiceFactory.create(hostContext);
						for (final DMSType pDMSType : pDMSTypes) {
							// The first save precedes building the connector, which reads
							// documentType.getIdString(); reordering these steps would change what
							// id the connector stores.
							final DocumentType documentType = new DocumentType(null, pDMSType.getNameType(), null, null, new ArrayList<>());
							documentTypeService.save(documentType, user, sessionID, false);
							final DMSTypeBind dmsTypeBind = templateLoaderFactory.create(hostContext).addExtractorsFromDMSType(pDMSType, documentType);
							final BuyerDAO buyerDAO = buyerDAOFactory.create(hostContext);
							// Buyers are re-read on every iteration, so each connector targets
							// every buyer present at the time it is built.
							final List<String> buyerIds = Streams.stream(buyerDAO.getAll().iterator()).map(Buyer::getIdString).collect(Collectors.toList());
							// Connector named after the DMS type, with the flag true, 0, all buyer
							// ids, the document type id, the AFTER_VIDEOCODAGE trigger, no extra
							// entries, the config id and the bind from the previous step.
							final DMSConnector dmsConnector = new DMSConnector(
									pDMSType.getNameType(), true, 0, buyerIds, documentType.getIdString(),
									OutputTrigger.AFTER_VIDEOCODAGE, Collections.emptyList(), dmsConfigID, dmsTypeBind);
							outputConnectorDAOFactory.create(hostContext).save(dmsConnector);
							documentTypeService.save(documentType, user, sessionID, true);
						}
						return ok();
					}
				}
			}
		}
	}

	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result getDMSWorkflow(final Http.Request request) {
		final IDMSService idmsService = dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
		if (idmsService != null) {
			return ok(Json.toJson(idmsService.getWorkflows()));
		} else {
			return internalServerError("DMS service unavailable");
		}
	}

	/**
	 * Returns the DMS comments of a stored document; DMS users also see that document's waiting
	 * comments for their own config.
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result getComments(final Http.Request request, final String idDocument, final String idDMS) {
		if (idDocument == null) {
			return badRequest("Invalid argument docID");
		} else if (idDMS == null) {
			return badRequest("Invalid argument idDMS");
		} else {
			final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
			final DocumentBean doc = documentBeanServiceFactory.create(hostContext).getDocById(idDocument);

			if (doc == null) {
				return internalServerError();
			}
			// The service result is copied into a new ArrayList so waiting comments can be
			// appended without touching the service's collection.
			final List<DMSComment> dmsComments = new ArrayList<>(dmsServiceFactory.create(hostContext).getDMSCommentsFromDocument(doc, idDMS));
			final OBUser user = request.attrs().get(OBAttrs.USER);
			if (user instanceof DMSUser && doc.getDocumentOutputs() != null) {
				final DMSUser dmsUser = (DMSUser) user;
				final List<DMSComment> docComments = doc.getDocumentOutputs().getWaitingComments(dmsUser.getIdDMSConfig());
				if (docComments != null) {
					dmsComments.addAll(docComments);
				}
			}
			return ok(Json.toJson(dmsComments));
		}
	}

	/**
	 * Non-DMS users are refused with 403 before the body is even checked, which makes the later
	 * casts to DMSUser safe.
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result saveComment(final Http.Request request) {
		final JsonNode json = request.body().asJson();
		final OBUser user = request.attrs().get(OBAttrs.USER);
		if (!(user instanceof DMSUser)) {
			return forbidden("You're not authorized to edit comment on DMS");
		} else if (json == null) {
			return badRequest("Expecting Json data");
		} else {
			if (json.get("idDocument") == null || json.get("idDocument").toString().isEmpty()) {
				return badRequest("Missing parameter [idDocument]");
			} else if (json.get("dmsComment") == null || json.get("dmsComment").toString().isEmpty()) {
				return badRequest("Missing parameter [dmsComment]");
			} else if (json.get("dmsConfigID") == null || json.get("dmsConfigID").toString().isEmpty()) {
				return badRequest("Missing parameter [dmsConfigID]");
			}
			final String idDocument = json.get("idDocument").asText();
			final String dmsConfigID = json.get("dmsConfigID").asText();
			// "idTask" is optional; when absent it becomes null and the comment is added without a
			// task.
			final String idTask = json.get("idTask") != null && !json.get("idTask").toString().isEmpty() ?
					json.get("idTask").asText() : null;
			final DMSComment pDMSComment = Json.fromJson(json.get("dmsComment"), DMSComment.class);
			if (pDMSComment == null) {
				return badRequest("cannot add null comment");
			} else {
				final IDMSService dmsService = dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
				if (dmsService == null) {
					return internalServerError();
				} else {
					final DMSConfig dmsConfig = dmsService.getDmsConfig(dmsConfigID);
					// A comment with a positive id already exists and is edited
					if (pDMSComment.getId() > 0) {
						if (dmsService.editComment(dmsConfig, pDMSComment, (DMSUser) user)) {
							return ok();
						} else {
							return internalServerError();
						}
					} else {
						final int result = dmsService.addNewComment(dmsConfig, idDocument, pDMSComment, (DMSUser) user, idTask);
						// The integer is matched against the HTTP status constants the controller
						// inherits: 200 or 201 give 200, 401 and 403 both give 403, and any other
						// value gives 500.
						switch (result) {
							case CREATED:
							case OK:
								return ok();
							case FORBIDDEN:
								return forbidden();
							case UNAUTHORIZED:
								return forbidden();
							default:
								return internalServerError();
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes several comments in one call. The string ids are copied into a mutable Guava
	 * ArrayList and the service's boolean maps to 200 or 500.
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result deleteComment(final Http.Request request) {
		final JsonNode json = request.body().asJson();
		final OBUser user = request.attrs().get(OBAttrs.USER);
		if (!(user instanceof DMSUser)) {
			return forbidden("You're not authorized to delete comment on DMS");
		} else if (json == null) {
			return badRequest("Expecting Json data");
		} else {
			if (json.get("ids") == null || json.get("ids").toString().isEmpty()) {
				return badRequest("Missing parameter [ids]");
			} else if (json.get("dmsConfigID") == null || json.get("dmsConfigID").toString().isEmpty()) {
				return badRequest("Missing parameter [dmsConfigID]");
			}
			final String dmsConfigID = json.get("dmsConfigID").asText();
			final String[] ids = Json.fromJson(json.get("ids"), String[].class);
			if (ids == null) {
				return badRequest("cannot delete null comment");
			} else {
				final IDMSService idmsService = dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
				if (idmsService != null) {
					if (idmsService.deleteDMSComments(idmsService.getDmsConfig(dmsConfigID), Lists.newArrayList(ids), (DMSUser) user)) {
						return ok();
					} else {
						return internalServerError();
					}
				} else {
					return internalServerError();
				}
			}
		}
	}

	/**
	 * The task validation is passed with the current user, who may be of any OBUser kind here; a
	 * null result from the service gives 500.
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result validateDMSTask(final Http.Request request) {
		final JsonNode json = request.body().asJson();

		if (json == null) {
			return badRequest("Expecting Json data");
		} else {
			if (json.get("dmsTaskValidation") == null || json.get("dmsTaskValidation").toString().isEmpty()) {
				return badRequest("Missing parameter [dmsTaskValidation]");
			} else {
				final OBUser user = request.attrs().get(OBAttrs.USER);
				final DMSTaskValidation dmsTaskValidation = Json.fromJson(json.get("dmsTaskValidation"), DMSTaskValidation.class);

				final IDMSService idmsService = dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
				if (idmsService != null) {
					final DMSTaskValidation result = idmsService.handleExternTaskValidation(user, dmsTaskValidation);
					if (result != null) {
						return ok(Json.toJson(result));
					} else {
						return internalServerError("Cannot handle task validation");
					}
				} else {
					return internalServerError("DMS service unavailable");
				}
			}
		}
	}

	/**
	 * Lists are fetched with the flag false. Unlike most actions, there is no null check on the
	 * service here.
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result getDMSList(final Http.Request request, final String dmsConfigID) {
		final IDMSService idmsService = dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
		return ok(Json.toJson(idmsService.getDMSLists(idmsService.getDmsConfig(dmsConfigID), false)));
	}

	/**
	 * Returns the service's capture items as JSON, with no parameters.
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result getDMSCaptureItems(final Http.Request request) {
		return ok(Json.toJson(dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getCaptureItems()));
	}

	/**
	 * Only "dmsConfigID" is required. "deleteOldValues" defaults to false, and an absent
	 * "listMappingItems" is passed on as null. OBAlreadyProcessingException propagates out of the
	 * action, and otherwise 200 follows once synchronizeList returns.
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public Result synchronizeDMSList(final Http.Request request) throws OBAlreadyProcessingException {
		final JsonNode json = request.body().asJson();
		List<DMSListMappingItem> listMappingItems = null;
		boolean deleteOldValues = false;
		final OBUser user = request.attrs().get(OBAttrs.USER);
		final String sessionID = request.attrs().get(OBAttrs.SESSION_ID);
		if (json == null || json.get("dmsConfigID") == null || json.get("dmsConfigID").toString().isEmpty()) {
			return badRequest("Missing parameter [dmsConfigID]");
		} else {
			final String dmsConfigID = json.get("dmsConfigID").asText();
			// The null check runs first, so an absent field yields false; a present value uses
			// asBoolean with false as its fallback.
			deleteOldValues = (json.get("deleteOldValues") != null && json.get("deleteOldValues").asBoolean(false));
			if (json.get("listMappingItems") != null) {
				listMappingItems = Arrays.asList(Json.fromJson(json.get("listMappingItems"), DMSListMappingItem[].class));
			}
			final IDMSService idmsService = dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
			idmsService.synchronizeList(idmsService.getDmsConfig(dmsConfigID), listMappingItems, deleteOldValues, user, sessionID);
			return ok();
		}
	}
}
