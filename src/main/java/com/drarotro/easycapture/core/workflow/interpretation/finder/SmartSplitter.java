/*
 * Splits a stored document by passing the text of each of its pages, in order, to a detector
 * manager. It returns the nested integer lists that the manager produces.
 */
package com.drarotro.easycapture.core.workflow.interpretation.finder;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.business.document.builder.PageText;
import com.drarotro.easycapture.core.business.document.builder.detector.OBDetectorManager;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.services.document.IDocumentBeanService;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

public class SmartSplitter {

    private final IDocumentBeanService documents;

    @Inject
    public SmartSplitter(@Assisted HostContext hostContext, IDocumentBeanServiceFactory documentBeanServiceFactory) {
        documents = documentBeanServiceFactory.create(hostContext);
    }

    public List<List<Integer>> getNewDocumentsFromSplit(DocumentBean bean, OBDetectorManager detectorManager) {
        // A missing bean or detector manager yields an empty list rather than an exception.
        if (bean == null || detectorManager == null) {
            return List.of();
        }
        try {
            return detectorManager.split(PageText.read(documents, bean.getFileId()).stream().map(PageText::getText).toList());
        } catch (IOException e) {
            // An IOException from reading page text is rethrown unchecked, so callers need not
            // declare it.
            throw new UncheckedIOException(e);
        }
    }
}
