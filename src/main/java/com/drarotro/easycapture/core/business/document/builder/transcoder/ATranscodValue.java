/*
 * Persistable record pairing a source text with its target, scoped by a context kind and its ID, a
 * parent template ID and an extractor ID. The class only stores these fields.
 */
package com.drarotro.easycapture.core.business.document.builder.transcoder;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

/** Replaces a text read by an extractor (source) by a target. */
public class ATranscodValue extends OBRecordableObject {

    public enum CONTEXT_SOURCE {
        TEMPLATE, BUYER, THIRDPART
    }

    /**
     * contextSource and idSource are set independently; nothing in this class checks that they
     * agree.
     */
    private CONTEXT_SOURCE contextSource;
    private String idSource;
    private String parentIDTemplate;
    private String idExtractor;
    private String source;
    private String target;

    public CONTEXT_SOURCE getContextSource() { return contextSource; }
    public void setContextSource(CONTEXT_SOURCE p) { contextSource = p; }
    public String getIdSource() { return idSource; }
    public void setIdSource(String p) { idSource = p; }
    public String getParentIDTemplate() { return parentIDTemplate; }
    public void setParentIDTemplate(String p) { parentIDTemplate = p; }
    public String getIdExtractor() { return idExtractor; }
    public void setIdExtractor(String p) { idExtractor = p; }
    public String getSource() { return source; }
    public void setSource(String p) { source = p; }
    public String getTarget() { return target; }
    public void setTarget(String p) { target = p; }
}
