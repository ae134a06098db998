/*
 * Exposes bearer-token-authenticated endpoints to read, delete and add a buyer's analytical
 * breakdown. Each endpoint takes the user and host context from request attributes, and the
 * context selects the breakdown service instance. A user who may not access the buyer gets the
 * same internal server error, "Buyer not found", as a buyer that does not exist.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AVentilateGrid;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.Section;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.section.GroupSectionDetails;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.IAnalyticalBreakDownServiceFactory;
import com.drarotro.easycapture.core.services.corporate.IBuyerService;
import com.drarotro.easycapture.core.services.corporate.IBuyerServiceFactory;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import models.request.OBObjectID;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

public class WSAnalyticalBreakdown extends Controller {

    private final IBuyerServiceFactory                 buyerServiceFactory;
    private final IAnalyticalBreakDownServiceFactory analyticalBreakDownServiceFactory;

    @Inject
    public WSAnalyticalBreakdown(IBuyerServiceFactory pBuyerServiceFactory,IAnalyticalBreakDownServiceFactory pAnalyticalBreakDownServiceFactory) {
        buyerServiceFactory = pBuyerServiceFactory;
        analyticalBreakDownServiceFactory = pAnalyticalBreakDownServiceFactory;
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getAnalyticalBreakdown(Http.Request request, OBObjectID buyerID) {
        final OBUser user = request.attrs().get(OBAttrs.USER);
        if ( user.canAccessBuyer(buyerID.getId()) == false) {
            return internalServerError("Buyer not found");
        }
        // The lookup runs only after the access check has passed.
        AAnalyticalBreakdown analyticalBreakdown = analyticalBreakDownServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAnalyticalBreakDownByBuyer(buyerID.getId());
        if (analyticalBreakdown != null) {
            return ok(Json.toJson(analyticalBreakdown));
        }
        // When no breakdown exists the response is still 200, with an empty body, not an error.
        return ok("");
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result removeBuyerAnalyticalBreakdown(Http.Request request, OBObjectID buyerID) {
        final OBUser user = request.attrs().get(OBAttrs.USER);
        if ( user.canAccessBuyer(buyerID.getId()) == false) {
            return internalServerError("Buyer not found");
        }
        // The response body is the number returned by the delete, written as text, for example
        // "2".
        return ok(Long.toString(analyticalBreakDownServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).deleteAnalyticalBreakDownForBuyer(buyerID.getId())));
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result addAnalyticalBreakdownPartToBuyer(Http.Request request, OBObjectID buyerID) {
        // asJson yields null when the body is not JSON, which leads to the bad request below.
        final JsonNode json = request.body().asJson();
        AVentilateGrid ventilatedGrid = null;
        Section[] section = null;
        String planName = null;
        String planCode = null;
        String ventilationClass = null;
        boolean mandatory = false;

        GroupSectionDetails groupSectionDetails = null;

        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            // Each part left out of the JSON stays null and is passed to the service as null.
            if (json.get("ventilateGrid") != null && !json.get("ventilateGrid").toString().isEmpty()) {
                ventilatedGrid = Json.fromJson(json.get("ventilateGrid"), AVentilateGrid.class);
            }
            if (json.get("groupSectionDetails") != null && !json.get("groupSectionDetails").toString().isEmpty()) {
                groupSectionDetails = Json.fromJson(json.get("groupSectionDetails"), GroupSectionDetails.class);
            }
            if (json.get("section") != null && !json.get("section").toString().isEmpty()) {
                section = Json.fromJson(json.get("section"), Section[].class);
            }
            // hasNonNull skips fields given as JSON null, and asText takes the field's text value.
            if (json.hasNonNull("planName") && !json.get("planName").toString().isEmpty()) {
                planName = json.get("planName").asText();
            }
            if (json.hasNonNull("planCode") && !json.get("planCode").toString().isEmpty()) {
                planCode = json.get("planCode").asText();
            }
            if (json.hasNonNull("ventilationClass") && !json.get("ventilationClass").toString().isEmpty()) {
                ventilationClass = json.get("ventilationClass").asText();
            }
            // asBoolean gives true for JSON true, the text "true" or a non-zero number. So
            // "mandatory": 1 gives true, while "yes" or an absent field leaves it false.
            if (json.get("mandatory") != null) {
                mandatory = json.get("mandatory").asBoolean();
            }
        }

        final OBUser user = request.attrs().get(OBAttrs.USER);
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        final IBuyerService buyerService = buyerServiceFactory.create(hostContext);
        // The buyer is fetched before the access check because both the access check and the
        // buyer's existence must pass for the add to run.
        Buyer buyer = buyerService.getBuyerByID(buyerID.getId());

        if ( user.canAccessBuyer(buyerID.getId()) && buyer != null) {
            analyticalBreakDownServiceFactory.create(hostContext).addAnalyticalBreakdownPartToBuyer(buyerID.getId(),ventilationClass, planName, planCode, mandatory, groupSectionDetails, section, ventilatedGrid);
            return ok("OK");
        }
        return internalServerError("Buyer not found");

    }

}
