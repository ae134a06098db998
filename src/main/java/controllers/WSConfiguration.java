/*
 * Reads and replaces the host configuration of the request's host context, with both actions
 * requiring the MANAGE_CONFIGURATION right. A configuration service is created per request from
 * the injected factory, and saving records the user who made the change.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.configuration.HostConfiguration;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;
import com.drarotro.easycapture.core.services.configuration.IHostConfigurationService;
import com.drarotro.easycapture.core.services.configuration.IHostConfigurationServiceFactory;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

public class WSConfiguration extends Controller {
	
	/*** Variables ****/
	
	private final IHostConfigurationServiceFactory hostConfigurationServiceFactory;
	
	/****** Constructors *******/
	
	@Inject
	public WSConfiguration(IHostConfigurationServiceFactory pHostConfigurationServiceFactory) {
		hostConfigurationServiceFactory = pHostConfigurationServiceFactory;
	}
	
	/*********** CONFIGURATION FUNCTION **********/
	
	@OBAuthentication(authenticationMode=OBAuthenticationMode.BEARER_TOKEN)
	public Result getHostConfiguration(Http.Request request) {

		HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
		// The service is created before the rights check, but it is used only when the user holds
		// MANAGE_CONFIGURATION; a missing user gets 401.
		IHostConfigurationService hostConfigurationService = hostConfigurationServiceFactory.create(hostContext);

		OBUser user = request.attrs().get(OBAttrs.USER);
		if(user != null && user.canAccessPage(PAGE_RIGHT.MANAGE_CONFIGURATION)) {

			HostConfiguration hostConf = hostConfigurationService.getHostConfiguration();
			// A null configuration from the service is reported as a 500 with a message.
			if(hostConf != null){
				return ok(Json.toJson(hostConf));
			} else {
				return internalServerError("No configuration found");
			}
		} else {
			return unauthorized("You don't have enough right to manage configuration");
		}
	}

	@OBAuthentication(authenticationMode=OBAuthenticationMode.BEARER_TOKEN)
	public Result editHostConfiguration(Http.Request request) {

		JsonNode json = request.body().asJson();

		if (json == null) {
			return badRequest("Expecting Json data");
		} else {

			// Input is validated before the user's rights, so a malformed request gets 400 even
			// from a caller who would get 401.
			if(json.get("configuration") == null || json.get("configuration").toString().isEmpty()) {
				return badRequest("Missing parameter [configuration]");
			}

			// The payload is mapped onto a HostConfiguration with Jackson before the rights check.
			HostConfiguration configuration = Json.fromJson(json.get("configuration"), HostConfiguration.class);
			HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

			OBUser user = request.attrs().get(OBAttrs.USER);
			if(user != null && user.canAccessPage(PAGE_RIGHT.MANAGE_CONFIGURATION)) {
				IHostConfigurationService hostConfigurationService = hostConfigurationServiceFactory.create(hostContext);

				// A payload that mapped to null is answered with a 500 instead of being saved; a
				// valid one is saved with the user.
				if(configuration != null){
					hostConfigurationService.save(configuration, user);
					return ok("Configuration saved");
				} else {
					return internalServerError("Impossible to save configuration");
				}
			} else {
				return unauthorized("You don't have enough right to manage configuration");
			}
		}
	}
			
}
