/*
 * Looks up transcoding values across three levels: a third party, its buyer and the template. Each
 * value maps a source to a target for one template and extractor, and is stored in MongoDB. The
 * levels method gathers them most specific first, resolving a third party's buyer through the
 * third-party service. search keeps one value per source, the most specific, then filters and
 * pages the result. transcode takes the first matching source straight from the level list.
 */
package com.drarotro.easycapture.core.services.template.transcod;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue.CONTEXT_SOURCE;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartService;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

public class TranscodValueService implements ITranscodValueService {

    private final MongoDAO<ATranscodValue> values;
    private final IThirdPartService thirdParts;

    @Inject
    public TranscodValueService(@Assisted HostContext hostContext, IThirdPartServiceFactory thirdPartServiceFactory) {
        thirdParts = thirdPartServiceFactory.create(hostContext);
        values = new MongoDAO<>(hostContext, "transcodValues", ATranscodValue.class) {
        };
    }

    /**
     * Returns this level's values followed by those of each level above it. A buyer or third-party
     * level with a null idSource contributes nothing but still recurses. A third party whose
     * record is not found skips the buyer level and goes straight to the template.
     */
    private List<ATranscodValue> levels(CONTEXT_SOURCE context, String idSource, String template, String extractor) {
        boolean top = context == CONTEXT_SOURCE.TEMPLATE;
        // The template level is keyed by the template ID itself in idSource.
        List<ATranscodValue> found = idSource == null && !top ? new ArrayList<>() : values.find(and(eq("parentIDTemplate", template),
                eq("idExtractor", extractor), eq("contextSource", context.name()), eq("idSource", top ? template : idSource))).into(new ArrayList<>());
        if (!top) {
            var thirdPart = context == CONTEXT_SOURCE.THIRDPART ? thirdParts.getThirdPartById(idSource) : null;
            found.addAll(levels(thirdPart != null ? CONTEXT_SOURCE.BUYER : CONTEXT_SOURCE.TEMPLATE, thirdPart == null ? null : thirdPart.getBuyerID(), template, extractor));
        }
        return found;
    }

    private List<ATranscodValue> search(boolean overridesOnly, CONTEXT_SOURCE context, String idSource, String template, String extractor, int page, int limit) {
        List<ATranscodValue> found = levels(context, idSource, template, extractor);
        // Null sources sort first. putIfAbsent keeps the first value seen per source, and levels
        // lists values most specific first.
        var inForce = new TreeMap<String, ATranscodValue>(Comparator.nullsFirst(Comparator.naturalOrder()));
        found.forEach(v -> inForce.putIfAbsent(v.getSource(), v));
        // An override is an in-force value whose source also appears under another context;
        // duplicates within the same level do not count. Paging skips page*limit in long
        // arithmetic and treats a negative page as 0, e.g. page 2 with limit 10 skips 20 and keeps
        // 10. A limit of 0 or below returns everything.
        return inForce.values().stream()
                .filter(v -> !overridesOnly || found.stream().anyMatch(o -> Objects.equals(o.getSource(), v.getSource()) && o.getContextSource() != v.getContextSource()))
                .skip(limit > 0 ? (long) Math.max(page, 0) * limit : 0).limit(limit > 0 ? limit : Long.MAX_VALUE).toList();
    }

    @Override
    public Iterable<ATranscodValue> getTranscodValuesLoopSearch(CONTEXT_SOURCE context, String idSource, String template, String extractor, int page, int limit) {
        return search(false, context, idSource, template, extractor, page, limit);
    }

    @Override
    public Iterable<ATranscodValue> getOverridesLoopSearch(CONTEXT_SOURCE context, String idSource, String template, String extractor, int page, int limit) {
        return search(true, context, idSource, template, extractor, page, limit);
    }

    @Override
    public String transcode(String template, String extractor, String buyerID, String thirdPartID, String text) {
        // With no third party the chain starts at the buyer. Example: the template maps EUR to
        // EURO and the buyer maps EUR to euro; the buyer entry comes first, so euro is returned.
        // Text with no match comes back unchanged.
        return levels(thirdPartID != null ? CONTEXT_SOURCE.THIRDPART : CONTEXT_SOURCE.BUYER, thirdPartID != null ? thirdPartID : buyerID, template, extractor)
                .stream().filter(v -> Objects.equals(v.getSource(), text)).map(ATranscodValue::getTarget).findFirst().orElse(text);
    }
}
