/*
 * Wrapper that carries one ATranscodValue in a public field, ignoring unknown JSON properties.
 */
package com.drarotro.easycapture.core.business.document.builder.transcoder;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TranscodTransport {

    public ATranscodValue transcodValue;
}
