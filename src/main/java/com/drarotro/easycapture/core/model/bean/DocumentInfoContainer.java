/*
 * Pairs a list of document summaries with a total count. The total is stored independently, so it
 * need not equal the list size.
 */
package com.drarotro.easycapture.core.model.bean;

import java.util.List;

public class DocumentInfoContainer {

    private final long total;
    private final List<DocumentInformation> documents;

    public DocumentInfoContainer(long total, List<DocumentInformation> documents) {
        this.total = total;
        this.documents = documents;
    }

    public long getTotal() { return total; }
    public List<DocumentInformation> getDocuments() { return documents; }
}
