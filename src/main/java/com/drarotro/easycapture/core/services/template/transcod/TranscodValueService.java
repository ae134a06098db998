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
import java.util.stream.Collectors;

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

    /**
     * @return per level, from the source up to the template, the values of the extractor by source text
     */
    private List<Map<String, ATranscodValue>> levels(CONTEXT_SOURCE context, String idSource, String parentIDTemplate, String idExtractor) {
        List<String[]> chain = new ArrayList<>();
        if (context == CONTEXT_SOURCE.THIRDPART) {
            chain.add(new String[] { CONTEXT_SOURCE.THIRDPART.name(), idSource });
            ThirdPart thirdPart = thirdPartServiceFactory.create(hostContext).getThirdPartById(idSource);
            idSource = thirdPart == null ? null : thirdPart.getBuyerID();
            context = CONTEXT_SOURCE.BUYER;
        }
        if (context == CONTEXT_SOURCE.BUYER && idSource != null) {
            chain.add(new String[] { CONTEXT_SOURCE.BUYER.name(), idSource });
        }
        chain.add(new String[] { CONTEXT_SOURCE.TEMPLATE.name(), parentIDTemplate });
        List<Map<String, ATranscodValue>> levels = new ArrayList<>();
        for (String[] level : chain) {
            Map<String, ATranscodValue> bySource = new LinkedHashMap<>();
            values.find(and(eq("parentIDTemplate", parentIDTemplate), eq("idExtractor", idExtractor), eq("contextSource", level[0]), eq("idSource", level[1])))
                    .forEach(v -> bySource.putIfAbsent(v.getSource(), v));
            levels.add(bySource);
        }
        return levels;
    }

    private static Iterable<ATranscodValue> page(Map<String, ATranscodValue> found, int page, int limit) {
        return found.values().stream().sorted(Comparator.comparing(ATranscodValue::getSource, Comparator.nullsFirst(Comparator.naturalOrder())))
                .skip(limit > 0 ? (long) Math.max(page, 0) * limit : 0).limit(limit > 0 ? limit : Long.MAX_VALUE).collect(Collectors.toList());
    }

    @Override
    public Iterable<ATranscodValue> getTranscodValuesLoopSearch(CONTEXT_SOURCE context, String idSource, String parentIDTemplate, String idExtractor, int page,
            int limit) {
        Map<String, ATranscodValue> inForce = new LinkedHashMap<>();
        levels(context, idSource, parentIDTemplate, idExtractor).forEach(level -> level.forEach(inForce::putIfAbsent));
        return page(inForce, page, limit);
    }

    @Override
    public Iterable<ATranscodValue> getOverrridesLoopSearch(CONTEXT_SOURCE context, String idSource, String parentIDTemplate, String idExtractor, int page,
            int limit) {
        List<Map<String, ATranscodValue>> levels = levels(context, idSource, parentIDTemplate, idExtractor);
        Map<String, ATranscodValue> overrides = new LinkedHashMap<>();
        for (int i = 0; i < levels.size() - 1; i++) {
            List<Map<String, ATranscodValue>> above = levels.subList(i + 1, levels.size());
            levels.get(i).forEach((source, v) -> {
                if (above.stream().anyMatch(l -> l.containsKey(source))) {
                    overrides.putIfAbsent(source, v);
                }
            });
        }
        return page(overrides, page, limit);
    }

    @Override
    public ATranscodValue save(ATranscodValue value) {
        return values.save(value);
    }

    @Override
    public String transcode(String parentIDTemplate, String idExtractor, String buyerID, String thirdPartID, String text) {
        List<Map<String, ATranscodValue>> levels = thirdPartID != null ? levels(CONTEXT_SOURCE.THIRDPART, thirdPartID, parentIDTemplate, idExtractor)
                : levels(CONTEXT_SOURCE.BUYER, buyerID, parentIDTemplate, idExtractor);
        return levels.stream().map(l -> l.get(text)).filter(Objects::nonNull).map(ATranscodValue::getTarget).findFirst().orElse(text);
    }
}
