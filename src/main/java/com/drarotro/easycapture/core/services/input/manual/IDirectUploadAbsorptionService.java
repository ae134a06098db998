package com.drarotro.easycapture.core.services.input.manual;

import com.drarotro.easycapture.core.input.InputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;

import java.io.File;
import java.io.IOException;

public interface IDirectUploadAbsorptionService {

    /** Stores then deletes the file; its document is in error when not a PDF, else interpreted. */
    DocumentBean processFile(File file, InputWay inputWay, String fullFileName, boolean isHighPriority) throws IOException;
}
