package com.drarotro.easycapture.core.business.document.builder.transcoder;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TranscodTransport {

    private ATranscodValue transcodValue;

    public ATranscodValue getTranscodValue() { return transcodValue; }
    public void setTranscodValue(ATranscodValue p) { transcodValue = p; }
}
