/*
 * Handles the host's HTTP endpoints for sessions, database export, application information,
 * licences, progression indicators and a few utilities. Each action reads the per-request
 * HostContext, and where needed the OBUser, session ID or token, from request attributes. It then
 * either calls the context directly or creates a service for that context from an injected
 * factory. The controller keeps no mutable state of its own. removeSession and
 * forceResetProgression both end in applyResetProgression, which turns an indicator name and a
 * user token into indicator or template resets.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.license.qlm.exception.QLMInvalidLicenceException;
import com.drarotro.common.license.qlm.exception.QLMInvalidSignatureException;
import com.drarotro.common.license.qlm.exception.QLMNetworkException;
import com.drarotro.common.license.qlm.exception.QLMParseException;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.utils.DataUtil;
import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.common.utils.ProgressionIndicatorType;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.licence.ElementRegistred;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;
import com.drarotro.easycapture.core.model.users.Session;
import com.drarotro.easycapture.core.services.db.DbExportResult;
import com.drarotro.easycapture.core.services.db.IDBServiceFactory;
import com.drarotro.easycapture.core.services.db.IDbService;
import com.drarotro.easycapture.core.services.document.IDocumentServiceFactory;
import com.drarotro.easycapture.core.services.general.IAppInformationService;
import com.drarotro.easycapture.core.services.general.IAppInformationServiceFactory;
import com.drarotro.easycapture.core.services.license.ILicenceService;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.drarotro.easycapture.core.template.ITemplateLoader;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.text.ParseException;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.inject.Singleton;

import org.bson.types.ObjectId;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

/**
 * One instance serves every request, so the only fields are the final injected factories and the
 * context manager; per-host data is always fetched from the request's HostContext.
 */
@Singleton
public class WSCapture extends Controller {

	/*** Variables ****/

	private final IDBServiceFactory dbServiceFactory;
	private final ITemplateLoaderFactory templateLoaderFactory;
	private final IDocumentServiceFactory documentServiceFactory;
	private final ILicenceServiceFactory licenceServiceFactory;
	/**
	 * Used directly rather than through a factory, for resetting a host context and printing
	 * maintenance logs.
	 */
	private final OBContextManager obContextManager;
	private final IAppInformationServiceFactory appInformationServiceFactory;

	/****** Constructors *******/

	@Inject
	public WSCapture(
			IDBServiceFactory pDbServiceFactory,
			ITemplateLoaderFactory pTemplateLoaderFactory,
			IDocumentServiceFactory pIDocumentServiceFactory,
			ILicenceServiceFactory pLicenceServiceFactory,
			IAppInformationServiceFactory pAppInformationServiceFactory,
			OBContextManager pOBContextManager) {
		
		dbServiceFactory = pDbServiceFactory;
		licenceServiceFactory = pLicenceServiceFactory;
		templateLoaderFactory = pTemplateLoaderFactory;
		documentServiceFactory = pIDocumentServiceFactory;
		obContextManager = pOBContextManager;
		appInformationServiceFactory = pAppInformationServiceFactory;
	}

	/**** Control functions *****/

	@OBAuthentication(authenticationMode=OBAuthenticationMode.ANY_WITHOUT_SESSION)
	public Result resetHostContext(Http.Request request) {

		HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		// The manager's boolean decides the status: 200 with no body when the reset succeeded, 500
		// with no body otherwise.
		if(obContextManager.resetHostContext(obContext)) {
			return ok();
		} else {
			return internalServerError();
		}
	}

	@OBAuthentication
	public Result getInfoServer(Http.Request request) {
		// The service is created for the request's context on each call, and whatever
		// getInfoServer returns is serialised to JSON.
		return ok(Json.toJson(
				appInformationServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getInfoServer()));
	}


	/************************** Maintenance Functions **************************/

	@OBAuthentication(authenticationMode=OBAuthenticationMode.ANY_WITHOUT_SESSION)
	public Result getSessions(Http.Request request) {

		OBUser userSession = request.attrs().get(OBAttrs.USER);
		HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);

		// The user is null-checked before the rights check, so a request without a user attribute
		// gets 401 instead of an exception.
		if(userSession != null && userSession.canAccessPage(PAGE_RIGHT.MANAGE_SESSION)) {

			List<Session> resultList = obContext.getAuthenticationContext().getSessions();
			// An empty session list gives a 500 with "No sessions" rather than an empty JSON
			// array.
			if(!resultList.isEmpty()) {
				return ok(Json.toJson(resultList));
			} else {
				return internalServerError("No sessions");
			}
		} else {
			return unauthorized();
		}
	}

	@OBAuthentication(authenticationMode=OBAuthenticationMode.ANY_WITHOUT_SESSION)
	public Result removeSession(Http.Request request) {

		OBUser userSession = request.attrs().get(OBAttrs.USER);
		HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);

		if(userSession != null && userSession.canAccessPage(PAGE_RIGHT.MANAGE_SESSION)) {
			JsonNode json = request.body().asJson();

			if (json == null) {
				return badRequest("Expecting Json data");
			} else {
				// The session parameter must be present; it is then mapped onto a Session by
				// Jackson, and its login and session ID drive the cleanup below.
				if(json.get("session") == null || "".equals(json.get("session").toString())) {
					return badRequest("Missing parameter [session]");
				}

				Session session = Json.fromJson(json.get("session"), Session.class);

				boolean removedSession = obContext.getAuthenticationContext().removeSession(session);

				// Document unlocking and progression reset run only when the authentication
				// context actually removed the session, yet the reply is "session terminate" in
				// both cases.
				if(removedSession) {

					documentServiceFactory.create(obContext).unlockFromUser(session.getLogin(), session.getSessionID());

					// "ALL_INDICATORS" is resolved by ProgressionIndicatorType.getConcernFromValue
					// inside applyResetProgression. The token built from session ID and login
					// limits the reset to that user's progress. The Result returned here is
					// discarded.
					applyResetProgression(obContext, "ALL_INDICATORS",
							ProgressionIndicator.generateTokenUserID(session.getSessionID(), session.getLogin()));
				}

				return ok("session terminate");
			}
		} else {
			// A caller without the MANAGE_SESSION right gets this 500 response.
			return internalServerError("Cannot get specified session");
		}
	}

	/************************** DATA Base functions **************************/

	@OBAuthentication(authenticationMode=OBAuthenticationMode.BEARER_TOKEN)
	public Result exportDb(Http.Request request) throws OBAlreadyProcessingException, ParseException {

		JsonNode json = request.body().asJson();

		if (json == null) {
			return badRequest("Expecting Json data");
		} else {

			// Defaults for keys absent from the body: empty folder and buyer, all archive flags
			// false, both cutoff dates null.
			String exportFolder = "";
			String buyerID = "";
			boolean archiveLogs = false;
			boolean archiveBundles = false;
			boolean archiveDocs = false;
			GregorianCalendar docsDateTo = null;
			GregorianCalendar bundlesDateTo = null;


			if(json.get("exportFolder") != null){
				// asText("") yields "" for an explicit JSON null. asBoolean(false) below coerces
				// values, so true or the string "true" both give true and anything unconvertible
				// gives false.
				exportFolder = json.get("exportFolder").asText("");
			}

			if(json.get("archiveLogs") != null){
				archiveLogs = json.get("archiveLogs").asBoolean(false);
			}

			if(json.get("archiveBundles") != null){
				archiveBundles = json.get("archiveBundles").asBoolean(false);
			}

			if(json.get("archiveDocs") != null){
				archiveDocs = json.get("archiveDocs").asBoolean(false);
			}

			if(json.get("buyer") != null){
				buyerID = json.get("buyer").asText("");
			}

			if(json.get("docsDateTo") != null) {

				String sDate = json.get("docsDateTo").asText("");
				// The date string is parsed by DataUtil; the ParseException declared on the action
				// propagates out of it rather than being turned into a 400.
				docsDateTo = DataUtil.parseJsonDateParameter(sDate);
			}

			if(json.get("bundlesDateTo") != null) {

				String sDate = json.get("bundlesDateTo").asText("");
				bundlesDateTo = DataUtil.parseJsonDateParameter(sDate);
			}

			// All options are packed into one DbExportResult and passed with the requesting user.
			// getExportDbStatus later reads the service's getDbExportResult.
			dbServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
			.sendExportDB(new DbExportResult(
					exportFolder, archiveLogs, archiveBundles, archiveDocs, docsDateTo, bundlesDateTo, buyerID), 
					request.attrs().get(OBAttrs.USER));

			// 200 with no body is returned as soon as sendExportDB returns.
			return ok();
		}
	}

	@OBAuthentication(authenticationMode=OBAuthenticationMode.BEARER_TOKEN)
	public Result getExportDbStatus(Http.Request request) {
		
		HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		return ok(Json.toJson(dbServiceFactory.create(hostContext).getDbExportResult()));
	}

	/************************ APPlICATION INFORMATION ***********************************/


	@OBAuthentication(authenticationMode=OBAuthenticationMode.BEARER_TOKEN)
	public Result getAppInformation(Http.Request request) {

		HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		IAppInformationService appInformationService = appInformationServiceFactory.create(hostContext);
		AppInformation appInformation = appInformationService.getAppInformation();

		// A null AppInformation from the service is reported as a 500 with no body.
		if(appInformation != null) {
			return ok(Json.toJson(appInformation));
		} else {
			return internalServerError();
		}
	}

	@OBAuthentication(authenticationMode=OBAuthenticationMode.BEARER_TOKEN)
	public Result editAppInformation(Http.Request request) {

		JsonNode json = request.body().asJson();

		// A missing body and a missing appInformation key produce the same 400 message.
		if (json != null) {

			if(json.get("appInformation") != null) {
				HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
				IAppInformationService appInformationService = appInformationServiceFactory.create(hostContext);

				AppInformation appInfo = Json.fromJson(json.get("appInformation"), AppInformation.class);

				// If the payload maps to null, nothing is saved but the reply is still 200.
				if(appInfo != null) {
					appInformationService.save(appInfo);
				}

				return ok();
			} else {
				return badRequest("bad parameter [appInformation]");
			}
		} else {
			return badRequest("bad parameter [appInformation]");
		}
	}

	@OBAuthentication
	public Result getApplicationMode(Http.Request request) {
		// Only the enum constant's name() is serialised, so the body is a JSON string.
		return 	ok(Json.toJson(
				request.attrs().get(OBAttrs.OB_CONTEXT).getHostConfiguration().getApplicationMode().name()));
	}

	/************************** LICENCE FUNCTIONS **************************/

	@OBAuthentication(authenticationMode=OBAuthenticationMode.BEARER_TOKEN)
	public Result getLicenceInfos(Http.Request request) throws Exception {

		HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		LicencesInfo licencesInfo = licenceServiceFactory.create(obContext).getLicencesInfo();

		// Absent licence data gives 200 with an empty body, not an error status.
		if(licencesInfo != null) {
			return ok(Json.toJson(licencesInfo));
		} else {
			return ok("");
		}
	}

	@OBAuthentication(authenticationMode=OBAuthenticationMode.ANY_WITHOUT_SESSION)
	public Result addNewLicence(Http.Request request) throws QLMInvalidLicenceException, QLMNetworkException, QLMInvalidSignatureException, QLMParseException {

		JsonNode json = request.body().asJson();

		if (json == null) {
			return badRequest("Missing Json parameters");
		} else {

			String activationKey;

			// activationKey is the only required field; when present, its text form is passed
			// along with the requesting user.
			if(json.get("activationKey") == null) {
				return badRequest("Missing Json parameter [activationKey]");
			} else {
				activationKey = json.get("activationKey").asText();
			}

			HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
			OBUser obUser = request.attrs().get(OBAttrs.USER);
			LicenceInfo licenceInfo = licenceServiceFactory.create(obContext).addNewLicence(activationKey, obUser);

			// A null LicenceInfo from the service maps to 406 Not Acceptable.
			if(licenceInfo != null) {
				return ok(Json.toJson(licenceInfo));
			} else {
				return notAcceptable();
			}
		}
	}

	@OBAuthentication(authenticationMode=OBAuthenticationMode.BEARER_TOKEN)
	public Result unRegisterClient(Http.Request request) {

		HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		String token = request.attrs().get(OBAttrs.TOKEN);

		// The token comes from the request attributes; the boolean from unregistredElement maps to
		// 200 "OK" or a 500.
		if (obContext.getAuthenticationContext().unregistredElement(token)) {
			return ok("OK");
		} else {
			return internalServerError("Can't delete token: ");
		}
	}

	@OBAuthentication
	public Result getMachineID(Http.Request request) {

		HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		String machineId = obContext.getUidcomputer();

		// A null or empty machine ID gives a 500 with an empty body.
		if(machineId != null && !machineId.isEmpty()) {
			return ok(machineId);
		} else {
			return internalServerError("");
		}
	}

	/******************** UTILS FUNCTIONS *******************************/

	@OBAuthentication(authenticationMode=OBAuthenticationMode.BEARER_TOKEN)
	public Result getObjectID() {
		// Each call creates a new BSON ObjectId and returns its 24-character hex form.
		return ok(ObjectId.get().toString());
	}

	/************************** PROGRESSION INDICATOR FUNCTIONS **************************/

	@OBAuthentication(authenticationMode=OBAuthenticationMode.BEARER_TOKEN)
	public Result getProgressionState(Http.Request request, String pIndicator) {
		
		// A null indicator gives a 500 with no body.
		if(pIndicator == null) {
			return internalServerError();
		} else {
			
			HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
			
			// Check if it's a type enum value
			ProgressionIndicatorType progressionIndicatorType = ProgressionIndicatorType.getFromValue(pIndicator);
			// A non-null result means pIndicator names an indicator type; otherwise the string is
			// tried as the ID of a specific indicator, and 400 is returned if neither matches.
			if(progressionIndicatorType != null) {
				return ok(Json.toJson(obContext.getProgressionIndicatorFromType(progressionIndicatorType)));
			} else {
				// Can be a specific indicator
				ProgressionIndicator indicator = obContext.getProgressionIndicatorFromSpecificID(pIndicator);
				if(indicator != null) {
					return ok(Json.toJson(indicator));

				} else {
					return badRequest("Progression indicator not found : " + pIndicator);
				}
			}
		}
	}

	@OBAuthentication(authenticationMode=OBAuthenticationMode.BEARER_TOKEN)
	public Result forceResetProgression(Http.Request request, String pIndicator) {

		OBUser user = request.attrs().get(OBAttrs.USER);
		HostContext obContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		String sessionID = request.attrs().get(OBAttrs.SESSION_ID);

		// A missing user stops the reset with a 500 before the body is read.
		if(user == null) {
			return internalServerError();
		}

		JsonNode json = request.body().asJson();
		boolean forceForAll = false;
		// forceForAllUser is optional; with no body or no key the reset stays user-scoped.
		if(json != null && json.get("forceForAllUser") != null ) {

			forceForAll = json.get("forceForAllUser").asBoolean();
		}

		List<ElementRegistred> cRegistered = obContext.getAuthenticationContext().getElementsRegistered();
		// The request token is the fallback user token. It is kept when no registered element's
		// session ID equals this request's session ID.
		String tokenUserID = request.attrs().get(OBAttrs.TOKEN);

		// The reset goes to every user when nothing is registered, the registered list is empty,
		// or the caller forced it. In that case a fixed token string replaces any per-user token.
		if(cRegistered == null || cRegistered.isEmpty() || forceForAll) {

			//reset for all
			tokenUserID = "rm-rf/T0talR3set";
		} else {

			//reset only for specified user
			for(ElementRegistred clientRegistred : cRegistered) {

				// The first registered element whose session ID equals the request's session ID
				// wins. For that session, the token is rebuilt from session ID and login, the same
				// way removeSession builds it.
				if(clientRegistred.getSessionID().equals(sessionID)) {
					tokenUserID = ProgressionIndicator.generateTokenUserID(sessionID, user.getLogin());
					break;
				}
			}
		}
		
		return applyResetProgression(obContext, pIndicator, tokenUserID);
	}
	
	/**
	 * Shared reset step for forceResetProgression and removeSession; the token selects whose
	 * progress is reset and the indicator selects which progress.
	 */
	private Result applyResetProgression(HostContext pOBContext, String pIndicator, String tokenUserID) {

		// A null token means no user to reset, so it returns 200 without touching anything.
		if(tokenUserID == null) {
			return ok();
		}

		if(pIndicator == null) {
			return badRequest();
		}
		
		// Check if it's type enum values
		List<ProgressionIndicatorType> progressIndicatorTypes = ProgressionIndicatorType.getConcernFromValue(pIndicator);
		// getConcernFromValue can return several types for one value, for example for
		// "ALL_INDICATORS". An empty list means pIndicator is taken as a specific indicator ID and
		// deleted.
		if(progressIndicatorTypes.isEmpty()) {
			// Can be a specific indicator
			pOBContext.deleteProgressionIndicatorFromSpecificID(pIndicator);
		} else {
			
			progressIndicatorTypes.forEach(pi -> {
				// Template progress lives in the template loader rather than in the context's
				// indicator for that type.
				if(pi == ProgressionIndicatorType.Template) {
					
					ITemplateLoader templateLoader = templateLoaderFactory.create(pOBContext);
					
					// Special case in relation with the template indexation 
					if(templateLoader.forceProgressionToResetFromUser(tokenUserID)) {
						// The index update ledger is reset only when the loader reports that the
						// user's template progression was forced to reset.
						templateLoader.forceResetIndexUpdateLedger();
					}
				} else {
					// Every other type is reset for the given token on the context's indicator of
					// that type.
					pOBContext.getProgressionIndicatorFromType(pi).resetFromUser(tokenUserID);
				}
			});
		}

		// Reached after any of the paths above; no error from the resets is reported in the
		// status.
		return ok();
	}

	@OBAuthentication
	public Result getPublicKey(Http.Request request) throws OBException {
		// The public key of the authentication context's crypt object is returned as the raw body.
		return ok(request.attrs().get(OBAttrs.OB_CONTEXT).getAuthenticationContext().getContextCrypt().getPublicKey());
	}

	@OBAuthentication(authenticationMode=OBAuthenticationMode.ANY)
	public Result getMaintenanceLogs(Http.Request request) throws OBException {
		// ANY authentication mode; the body is whatever text the context manager's
		// maintenancePrint produces.
		return ok(obContextManager.maintenancePrint());
	}

	
}
