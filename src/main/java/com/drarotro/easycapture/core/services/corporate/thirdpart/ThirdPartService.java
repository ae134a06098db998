/*
 * Stores third parties in the thirdParts collection and picks the one that best matches a
 * document. Each of the buyer's third parties scores one point per identifier regex that finds
 * something on any page, and the highest score wins.
 */
package com.drarotro.easycapture.core.services.corporate.thirdpart;

import static com.mongodb.client.model.Filters.eq;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.business.document.builder.PageText;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

public class ThirdPartService implements IThirdPartService {

    private final MongoDAO<ThirdPart> thirdParts;

    @Inject
    public ThirdPartService(@Assisted HostContext hostContext) {
        thirdParts = new MongoDAO<>(hostContext, "thirdParts", ThirdPart.class) {
        };
    }

    @Override
    public ThirdPart getThirdPartById(String id) {
        return thirdParts.getById(id);
    }

    @Override
    public ThirdPart saveThirdPart(ThirdPart thirdPart) {
        return thirdParts.save(thirdPart);
    }

    @Override
    public ThirdPart detectThirdPart(String buyerID, List<PageText> pages) {
        ThirdPart best = null;
        // Starting at 0 means a third party with no matching regex is never chosen, and null is
        // returned if none matches.
        long bestCount = 0;
        for (ThirdPart t : thirdParts.find(eq("buyerID", buyerID))) {
            long count = t.identifierExtractor().getRegexes().stream().filter(r -> pages.stream().anyMatch(p -> !r.find(p.getText()).isEmpty())).count();
            // The strict comparison keeps the first of tied candidates; for example, scores 2, 3,
            // 3 pick the second one.
            if (count > bestCount) {
                best = t;
                bestCount = count;
            }
        }
        return best;
    }
}
