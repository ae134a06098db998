/*
 * Member-less interface. Jackson deserializes any value declared with this type as
 * DocIndexExtractorImpl.
 */
package com.drarotro.easycapture.core.business.document.builder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = DocIndexExtractorImpl.class)
public interface DocIndexExtractor {
}
