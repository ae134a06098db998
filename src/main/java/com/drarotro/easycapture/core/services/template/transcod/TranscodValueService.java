package com.drarotro.easycapture.core.services.template.transcod;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue.CONTEXT_SOURCE;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TranscodValueService implements ITranscodValueService {

    private final HostContext hostContext;
    private final MongoDAO<ATranscodValue> values;
    private final IThirdPartServiceFactory thirdPartServiceFactory;

    @Inject
    public TranscodValueService(@Assisted HostContext hostContext, IThirdPartServiceFactory thirdPartServiceFactory) {
        this.hostContext = hostContext;
        this.thirdPartServiceFactory = thirdPartServiceFactory;
        values = new MongoDAO<>(hostContext, "transcodValues", ATranscodValue.class) {
        };
    }

    private List<ATranscodValue> levels(CONTEXT_SOURCE context, String idSource, String parentIDTemplate, String idExtractor) {
        List<ATranscodValue> found = new ArrayList<>();
        while (context != null) {
            if (idSource != null || context == CONTEXT_SOURCE.TEMPLATE) {
                values.find(and(eq("parentIDTemplate", parentIDTemplate), eq("idExtractor", idExtractor), eq("contextSource", context.name()),
                        eq("idSource", context == CONTEXT_SOURCE.TEMPLATE ? parentIDTemplate : idSource))).into(found);
            }
            if (context == CONTEXT_SOURCE.THIRDPART) {
                ThirdPart thirdPart = thirdPartServiceFactory.create(hostContext).getThirdPartById(idSource);
                idSource = thirdPart == null ? null : thirdPart.getBuyerID();
            }
            context = context == CONTEXT_SOURCE.THIRDPART ? CONTEXT_SOURCE.BUYER : context == CONTEXT_SOURCE.BUYER ? CONTEXT_SOURCE.TEMPLATE : null;
        }
        return found;
    }

    private List<ATranscodValue> search(boolean overridesOnly, CONTEXT_SOURCE context, String idSource, String parentIDTemplate, String idExtractor, int page,
            int limit) {
        List<ATranscodValue> found = levels(context, idSource, parentIDTemplate, idExtractor);
        Map<String, ATranscodValue> inForce = new LinkedHashMap<>();
        found.forEach(v -> inForce.putIfAbsent(v.getSource(), v));
        return inForce.values().stream()
                .filter(v -> !overridesOnly || found.stream().anyMatch(o -> Objects.equals(o.getSource(), v.getSource()) && o.getContextSource() != v.getContextSource()))
                .sorted(Comparator.comparing(ATranscodValue::getSource, Comparator.nullsFirst(Comparator.naturalOrder())))
                .skip(limit > 0 ? (long) Math.max(page, 0) * limit : 0).limit(limit > 0 ? limit : Long.MAX_VALUE).toList();
    }

    @Override
    public Iterable<ATranscodValue> getTranscodValuesLoopSearch(CONTEXT_SOURCE context, String idSource, String parentIDTemplate, String idExtractor, int page,
            int limit) {
        return search(false, context, idSource, parentIDTemplate, idExtractor, page, limit);
    }

    @Override
    public Iterable<ATranscodValue> getOverrridesLoopSearch(CONTEXT_SOURCE context, String idSource, String parentIDTemplate, String idExtractor, int page,
            int limit) {
        return search(true, context, idSource, parentIDTemplate, idExtractor, page, limit);
    }

    @Override
    public ATranscodValue save(ATranscodValue value) {
        return values.save(value);
    }

    @Override
    public String transcode(String parentIDTemplate, String idExtractor, String buyerID, String thirdPartID, String text) {
        return levels(thirdPartID != null ? CONTEXT_SOURCE.THIRDPART : CONTEXT_SOURCE.BUYER, thirdPartID != null ? thirdPartID : buyerID, parentIDTemplate,
                idExtractor).stream().filter(v -> Objects.equals(v.getSource(), text)).map(ATranscodValue::getTarget).findFirst().orElse(text);
    }
}
