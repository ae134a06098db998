/*
 * Holds a list of document beans, stored by reference without copying and returned unchanged by
 * its getter.
 */
package com.drarotro.easycapture.core.actors.heavytask.interpret.command;

import com.drarotro.easycapture.core.model.bean.DocumentBean;

import java.util.List;

public class InterpretFinishedResponse {

    private final List<DocumentBean> documentBeans;

    public InterpretFinishedResponse(List<DocumentBean> documentBeans) {
        this.documentBeans = documentBeans;
    }

    public List<DocumentBean> getDocumentBeans() { return documentBeans; }
}
