package com.drarotro.easycapture.core.workflow.interpretation.finder;

import com.drarotro.easycapture.core.business.document.builder.detector.OBDetectorManager;
import com.drarotro.easycapture.core.model.bean.DocumentBean;

import java.util.List;

public interface ISmartSplitter {

    /**
     * @return the pages (0-based) of each document the detectors would split the document into; none for a null document
     * @throws java.io.UncheckedIOException when the document's PDF can't be read
     */
    List<List<Integer>> getNewDocumentsFromSplit(DocumentBean bean, OBDetectorManager detectorManager);
}
