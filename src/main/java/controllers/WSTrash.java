/*
 * Play singleton controller with three bearer-token endpoints over the document trash: a filtered
 * listing, permanent deletion and restore. Each endpoint builds its service from a factory using
 * the host context in the request attributes, and passes the user from the attributes into every
 * service call. Listing goes through the document service, while deletion and restore go through
 * the document bean service.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.bean.DocumentInfoContainer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.USER_DISPLAY;
import com.drarotro.easycapture.core.services.document.IDocumentBeanService;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentServiceFactory;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

@SuppressWarnings("unused")
@Singleton
public class WSTrash extends Controller {

    /**
     * Builds the bean service that performs deletion and restore.
     */
    private final IDocumentBeanServiceFactory documentBeanServiceFactory;

    /**
     * Used only by the listing endpoint.
     */
    private final IDocumentServiceFactory documentServiceFactory;

    @Inject
    public WSTrash(final IDocumentBeanServiceFactory pIDocumentBeanServiceFactory, final IDocumentServiceFactory pIDocumentServiceFactory) {
        documentBeanServiceFactory = pIDocumentBeanServiceFactory;
        documentServiceFactory = pIDocumentServiceFactory;
    }

    /**
     * Get list of documents in trash, filtered
     *
     * @param limit         number of docs per page
     * @param page          pagination param (related to limit)
     * @param buyer         buyer filter
     * @param pDocumentType {@link com.drarotro.easycapture.core.model.bean.Document} type
     * @param state         {@link com.drarotro.easycapture.core.model.bean.Document}'s state
     * @param text          filter text to apply to document's fields
     * @return json containing {@link DocumentInfoContainer}
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result listFiltredDocumentsInTrash(final Http.Request request, final String limit, final String page, final String buyer, final String pDocumentType, final String state, final String text) {

        //
        // Get connected user
        //
        final OBUser user = request.attrs().getOptional(OBAttrs.USER).orElse(null);
        // limit and page go through Integer.parseInt, so "20" and "2" become ints while
        // non-numeric text throws NumberFormatException before any response is built; the user may
        // be null because it comes from an optional lookup.
        final DocumentInfoContainer res = documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getFilteredInvoiceDocs(user, Integer.parseInt(limit), Integer.parseInt(page), buyer, pDocumentType, state, USER_DISPLAY.CAPTURE, text, null, true);
        if (res != null) {
            return ok(Json.toJson(res));
        } else {
            return internalServerError("can't serve list of documents.");
        }
    }

    /**
     * Delete documents in trash permanently.
     * The body may hold a "documents" array of document ids; without documents the entire trash is emptied.
     *
     * @return http 200
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result deleteTrashDocument(final Http.Request request) {

        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        final OBUser user = request.attrs().get(OBAttrs.USER);
        // An empty list is what selects emptying the whole trash below.
        List<String> documents = Collections.emptyList();

        final JsonNode json = request.body().asJson();
        // A missing body or a missing "documents" field leaves the list empty, and so does an
        // empty array; each of these flushes the entire trash.
        if ((json != null) && (json.get("documents") != null)) {
            documents = Arrays.stream(Json.fromJson(json.get("documents"), String[].class)).collect(Collectors.toList());
        }

        final IDocumentBeanService documentBeanService = documentBeanServiceFactory.create(hostContext);
        if (documents.isEmpty()) {
            documentBeanService.flushTrash(user);
        } else {
           // Ids are deleted one call at a time in request order, so a duplicate id gets a
           // repeated delete call.
           documents.forEach(d -> documentBeanService.deleteDocument(d, user));
        }
        return ok("OK");
    }

    /**
     * Restore documents from trash
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result restoreDocumentsFromTrash(final Http.Request request) {

        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        final OBUser user = request.attrs().get(OBAttrs.USER);

        final JsonNode json = request.body().asJson();
        // Unlike deletion, restore requires the field and returns 400 without it; an empty array
        // still passes through to the service.
        if ((json == null) || (json.get("documents") == null)) {
            return badRequest("Missing parameter [documents]");
        }

        final List<String> documents = Arrays.stream(Json.fromJson(json.get("documents"), String[].class)).collect(Collectors.toList());
        final IDocumentBeanService beanService = documentBeanServiceFactory.create(hostContext);
        // The whole id list goes to the service in a single call, unlike deletion's per-id loop.
        beanService.restoreDocumentsFromTrash(documents, user);

        return ok("OK");
    }
}
