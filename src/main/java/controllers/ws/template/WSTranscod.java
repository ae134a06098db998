/*
 * Exposes two JSON endpoints, both requiring a bearer token, that return one page of transcoding
 * values for a template extractor. Each handler checks its four string parameters and turns the
 * context name into an ATranscodValue.CONTEXT_SOURCE. It then asks the injected factory for a
 * service built from the request's OB_CONTEXT attribute and serializes the returned values with
 * Play's Json. The two handlers differ only in the service method they call: ordinary values or
 * overrides.
 */
package controllers.ws.template;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.drarotro.easycapture.core.services.template.transcod.ITranscodValueService;
import com.drarotro.easycapture.core.services.template.transcod.ITranscodValueServiceFactory;

import controllers.authentication.OBAuthentication;
import controllers.authentication.OBAuthenticationMode;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

@Singleton
public class WSTranscod extends Controller {

    /**
     * Only state kept by this singleton controller; it is set once through injection and shared by
     * all requests.
     */
    private final ITranscodValueServiceFactory transcodValueServiceFactory;

    @Inject
    public WSTranscod(final ITranscodValueServiceFactory pTranscodValueServiceFactory) {
        transcodValueServiceFactory = pTranscodValueServiceFactory;
    }

    /**
     * All four strings must be non-null, or the response is 400 with no body; page and limit go to
     * the service unchanged.
     */
    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getTranscodValues(final Http.Request request, final String context, final String idSource, final String parentIDTemplate, final String idExtractor, final int page, final int limit) {

        if (parentIDTemplate != null && idExtractor != null && idSource != null && context != null) {
            // Enum.valueOf accepts only the exact constant name and throws
            // IllegalArgumentException for any other string, so that case does not lead to
            // badRequest.
            final ATranscodValue.CONTEXT_SOURCE contextSource = ATranscodValue.CONTEXT_SOURCE.valueOf(context);
            // The factory is called on each request with that request's OB_CONTEXT attribute, so
            // no per-request data is held in this controller.
            final ITranscodValueService transcodValueService = transcodValueServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            final Iterable<ATranscodValue> transcodValues = transcodValueService.getTranscodValuesLoopSearch(contextSource, idSource, parentIDTemplate, idExtractor, page, limit);
            // The Iterable is serialized as a JSON array with 200 status; an empty result gives an
            // empty array, not 400.
            return ok(Json.toJson(transcodValues));
        }
        return badRequest();
    }

    @OBAuthentication(authenticationMode = OBAuthenticationMode.BEARER_TOKEN)
    public Result getOverrideTranscodValues(final Http.Request request, final String context, final String idSource, final String parentIDTemplate, final String idExtractor, final int page, final int limit) {

        if (idSource != null && parentIDTemplate != null && idExtractor != null && context != null) {
            final ATranscodValue.CONTEXT_SOURCE contextSource = ATranscodValue.CONTEXT_SOURCE.valueOf(context);
            final ITranscodValueService transcodValueService = transcodValueServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            // Same steps as getTranscodValues, except that it fetches override values for the same
            // context, source, template and extractor.
            final Iterable<ATranscodValue> transcodValues = transcodValueService.getOverridesLoopSearch(contextSource, idSource, parentIDTemplate, idExtractor, page, limit);
            return ok(Json.toJson(transcodValues));
        }
        return badRequest();
    }
}
