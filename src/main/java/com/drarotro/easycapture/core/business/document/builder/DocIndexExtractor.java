package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize(as = DocIndexExtractorImpl.class)
public interface DocIndexExtractor {

    String getId();

    DocIndexType getType();

    AIndexInfo extract(List<PageText> pages, Rectangle zone);
}
