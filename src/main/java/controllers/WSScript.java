/*
 * Play controller with two bearer-token JSON endpoints that run scripts through a script service.
 * For each request, the injected factory builds an IScriptService from the host context stored in
 * the request attributes. debugScript checks the body, picks the engine and the parameter type,
 * then evaluates the source asynchronously at high priority. evaluateScriptIndex checks its
 * required fields and hands them to the service's index evaluation. Failed checks return an
 * already-completed future holding a 400; a null service result becomes a 500, and any other
 * result is serialized to JSON with a 200.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.model.scripts.AccountEntryExportScriptParameters;
import com.drarotro.easycapture.core.model.scripts.DocumentExportScriptParameters;
import com.drarotro.easycapture.core.model.scripts.OBScriptedObj;
import com.drarotro.easycapture.core.model.scripts.ScriptIndexParameters;
import com.drarotro.easycapture.core.model.scripts.ScriptLabelParameters;
import com.drarotro.easycapture.core.model.scripts.ScriptParameters;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.scripting.IScriptService;
import com.drarotro.easycapture.core.services.scripting.IScriptServiceFactory;
import com.drarotro.easycapture.core.services.scripting.OBJSEngine;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

@SuppressWarnings("unused")
public class WSScript extends Controller {

	/**
	 * Holds no per-host state itself; each endpoint asks it for a service bound to that request's
	 * host context.
	 */
	private final IScriptServiceFactory scriptServiceFactory;

	@Inject
	public WSScript(IScriptServiceFactory pScriptServiceFactory) {
		scriptServiceFactory = pScriptServiceFactory;
	}

	/**
	 * Debug Javascript code.
	 * Request body :
	 * {
	 * "type" : String
	 * "idGateway" : List<String> (required with the GATEWAY engine)
	 * "script" : String
	 * "jsEngine" : OBJSEngine (optional, GATEWAY by default)
	 * }
	 * 
	 * @param request http request
	 * @return json containing result of Javascript evaluation
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public CompletionStage<Result> debugScript(final Http.Request request) {

		// Play returns null here when the body is not JSON, which the first check turns into a
		// 400.
		final JsonNode json = request.body().asJson();
		OBJSEngine engine;
		List<String> idGateway = Collections.emptyList();
		String script;
		String type;

		if (json == null) {
			return CompletableFuture.completedFuture(badRequest("Expecting Json data"));
		}

		// path() yields a missing node whose textValue is null, so an absent field, a non-string
		// value such as a number, and an empty string are all rejected here.
		if (Strings.isNullOrEmpty(json.path("script").textValue())) {
			return CompletableFuture.completedFuture(badRequest("Missing parameter [script]"));
		}

		if (Strings.isNullOrEmpty(json.path("type").textValue())) {
			return CompletableFuture.completedFuture(badRequest("Missing parameter [type]"));
		}

		// Only an absent field defaults to GATEWAY; any present value, including null or an empty
		// string, goes through valueOf, which matches the constant name exactly and
		// case-sensitively.
		if (json.get("jsEngine") == null || json.get("jsEngine").toString().isEmpty()) {
			engine = OBJSEngine.GATEWAY;
		} else {
			try {
				engine = OBJSEngine.valueOf(json.get("jsEngine").asText());
			} catch (IllegalArgumentException e) {
				return CompletableFuture.completedFuture(badRequest("Bad value for parameter jsEngine"));
			}
		}

		// Gateway ids are required only for the GATEWAY engine; isEmpty catches an empty array, so
		// other engines keep the empty list set above.
		if (engine == OBJSEngine.GATEWAY
				&& (json.get("idGateway") == null || json.get("idGateway").isNull() || json.get("idGateway").isEmpty())) {
			return CompletableFuture.completedFuture(badRequest("Missing parameter [idGateway]"));
		}

		if (engine == OBJSEngine.GATEWAY) {
			idGateway = Lists.newArrayList(Json.fromJson(json.get("idGateway"), String[].class));
			if (idGateway.size() < 1) {
				return CompletableFuture.completedFuture(badRequest("Empty parameter [idGateway]"));
			}
		}

		// Both fields are already known to be non-empty strings from the path() checks, so
		// textValue cannot return null here.
		type = json.get("type").textValue();

		script = json.get("script").textValue();

		final ScriptParameters parameters;

		// The type string chooses the parameter subclass, with case-sensitive matching:
		// "ScriptLabel" gives ScriptLabelParameters, and both export types get a fresh default
		// GeneralAccountingConfiguration. An unknown type returns 400 before any service is
		// created.
		switch (type) {
			case "ScriptIndex" -> parameters = new ScriptIndexParameters();
			case "ScriptLabel" -> parameters = new ScriptLabelParameters();
			case "ScriptExportAccountEntry" -> parameters = new AccountEntryExportScriptParameters(new GeneralAccountingConfiguration());
			case "ScriptExportDocument" -> parameters = new DocumentExportScriptParameters(new GeneralAccountingConfiguration());
			default -> {
				return CompletableFuture.completedFuture(badRequest("Bad value for parameter type"));
			}
		}

		final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

		final IScriptService scriptService = scriptServiceFactory.create(hostContext);

		// The requesting user is attached to the parameters before evaluation, so the script runs
		// with that user set.
		parameters.setUser(request.attrs().get(OBAttrs.USER));

		// The script is wrapped under the fixed name "Debug Script" with the gateway ids, which
		// are empty for non-gateway engines, and the chosen engine.
		return scriptService.evaluateSourceCode(new OBScriptedObj("Debug Script", script, idGateway, engine), parameters, HeavyTaskPriority.HIGH)
				.thenApply((jseResult) -> {
					if (jseResult != null) {
						return ok(Json.toJson(jseResult));
					} else
						return internalServerError();
				});
	}

	/**
	 * Evaluates an index script. It requires idUnit, parentTemplateID, indexID, indexes and
	 * documentBeanID, and treats buyerID and thirdPartID as optional.
	 */
	@OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
	public CompletionStage<Result> evaluateScriptIndex(final Http.Request request) {

		final JsonNode json = request.body().asJson();

		String thirdPartID;
		String buyerID;
		String parentTemplateID;
		String indexID;
		List<AIndexInfo> indexes;
		String documentBeanID;
		int idUnit;

		if (json == null) {
			return CompletableFuture.completedFuture(badRequest("Expecting Json data"));
		}

		// These checks only test presence: a JSON null prints as "null", which is not empty, so
		// only absent fields are rejected.
		if (json.get("idUnit") == null || json.get("idUnit").toString().isEmpty()) {
			return CompletableFuture.completedFuture(badRequest("Missing parameter [idUnit]"));
		}

		if (json.get("parentTemplateID") == null || json.get("parentTemplateID").toString().isEmpty()) {

			return CompletableFuture.completedFuture(badRequest("Missing parameter [parentTemplateID]"));
		}

		if (json.get("indexID") == null || json.get("indexID").toString().isEmpty()) {
			return CompletableFuture.completedFuture(badRequest("Missing parameter [indexID]"));

		}

		if (json.get("indexes") == null || json.get("indexes").toString().isEmpty()) {
			return CompletableFuture.completedFuture(badRequest("Missing parameter [indexes]"));
		}

		if (json.get("documentBeanID") == null || json.get("documentBeanID").toString().isEmpty()) {
			return CompletableFuture.completedFuture(badRequest("Missing parameter [documentBeanID]"));
		}

		// Jackson's asInt parses numeric text and falls back to 0, so "12" gives 12 and "abc"
		// gives 0.
		idUnit = json.get("idUnit").asInt();
		// textValue returns null for non-text nodes, so an id sent as a number reaches the service
		// as null.
		documentBeanID = json.get("documentBeanID").textValue();

		parentTemplateID = json.get("parentTemplateID").textValue();

		indexID = json.get("indexID").textValue();

		// Absent optional ids are passed to the service as null.
		buyerID = json.get("buyerID") == null || json.get("buyerID").toString().isEmpty() ? null : json.get("buyerID").textValue();
		thirdPartID = json.get("thirdPartID") == null || json.get("thirdPartID").toString().isEmpty() ? null : json.get("thirdPartID").textValue();
		// The indexes array is deserialized into AIndexInfo objects and copied into a mutable
		// list.
		indexes = Lists.newArrayList(Json.fromJson(json.get("indexes"), AIndexInfo[].class));

		final OBUser user = request.attrs().get(OBAttrs.USER);
		final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		final IScriptService scriptService = scriptServiceFactory.create(hostContext);

		return scriptService.evaluateScriptIndex(idUnit, buyerID, thirdPartID, parentTemplateID, indexID, indexes, documentBeanID, user)

				.thenApply(jse_result -> jse_result != null ? ok(Json.toJson(jse_result)) : internalServerError());

	}
}
