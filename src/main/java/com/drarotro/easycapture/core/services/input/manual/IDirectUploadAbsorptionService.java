package com.drarotro.easycapture.core.services.input.manual;

import com.drarotro.easycapture.core.input.InputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;

import java.io.File;
import java.io.IOException;

public interface IDirectUploadAbsorptionService {

    /** Stores the file (then deletes it) and makes its document, in error when PDFBox can't open it, else handed to interpretation. */
    DocumentBean processFile(File file, InputWay inputWay, String fullFileName, boolean isHighPriority) throws IOException;
}
