package com.drarotro.easycapture.core.actors.heavytask.interpret.command;

import com.drarotro.easycapture.core.model.bean.DocumentBean;

import java.util.List;

/**
 * The documents an interpretation produced, in their state after it.
 */
public class InterpretFinishedResponse {

    private final List<DocumentBean> documentBeans;

    public InterpretFinishedResponse(List<DocumentBean> documentBeans) {
        this.documentBeans = documentBeans;
    }

    public List<DocumentBean> getDocumentBeans() {
        return documentBeans;
    }
}
