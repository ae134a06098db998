package com.drarotro.easycapture.core.services.template.transcod;

import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue.CONTEXT_SOURCE;

public interface ITranscodValueService {

    /**
     * @return the values of the extractor in force for the source (a third party, a buyer or the template): its own, then those
     *         of the levels above it (third party, its buyer, the template) whose source text it does not define; sorted by
     *         source, page numbered from 0, all when limit is not positive
     */
    Iterable<ATranscodValue> getTranscodValuesLoopSearch(CONTEXT_SOURCE context, String idSource, String parentIDTemplate, String idExtractor, int page,
            int limit);

    /**
     * @return the values of the source and of the levels between it and the template that replace a value defined above them
     */
    Iterable<ATranscodValue> getOverrridesLoopSearch(CONTEXT_SOURCE context, String idSource, String parentIDTemplate, String idExtractor, int page,
            int limit);

    ATranscodValue save(ATranscodValue value);

    /**
     * @return the value in force for the text for the third party (else the buyer), or the text itself when none
     */
    String transcode(String parentIDTemplate, String idExtractor, String buyerID, String thirdPartID, String text);
}
