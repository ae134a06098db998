package com.drarotro.easycapture.core.services.template.transcod;

import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue.CONTEXT_SOURCE;

/** Levels: a third party, its buyer, the template. Lists are sorted by source, page from 0, all when limit is not positive. */
public interface ITranscodValueService {

    Iterable<ATranscodValue> getTranscodValuesLoopSearch(CONTEXT_SOURCE context, String idSource, String template, String extractor, int page, int limit);

    /** @return the values in force that replace a value defined above them */
    Iterable<ATranscodValue> getOverridesLoopSearch(CONTEXT_SOURCE context, String idSource, String template, String extractor, int page, int limit);

    String transcode(String template, String extractor, String buyerID, String thirdPartID, String text);
}
