package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * Reads one index of a document.
 */
@JsonDeserialize(as = DocIndexExtractorImpl.class)
public interface DocIndexExtractor {

    String getId();

    DocIndexType getType();

    /**
     * @param zone the zone a user fixed for this index, or null
     * @return the index, its value null when nothing was found
     */
    AIndexInfo extract(List<PageText> pages, Rectangle zone);
}
