package com.drarotro.easycapture.core.services.license;

import com.drarotro.common.license.qlm.exception.QLMInvalidLicenceException;
import com.drarotro.common.license.qlm.exception.QLMInvalidSignatureException;
import com.drarotro.common.license.qlm.exception.QLMNetworkException;
import com.drarotro.common.license.qlm.exception.QLMParseException;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.users.OBUser;

public interface ILicenceService {

    /** Counts the document once against a valid licence; false when no valid licence covers it. */
    boolean countBeanInLicence(DocumentBean bean);

    /** Checks every stored licence with the licence server; a refused one is no longer valid. */
    void checkLicences();

    /** Resets the document counters of the licences whose anniversary is today. */
    void resetLicenceOnBirthDate();

    /** The stored licences, or null when none is stored. */
    LicencesInfo getLicencesInfo();

    /** Activates the key with the licence server; null when the server refuses it. */
    LicenceInfo addNewLicence(String activationKey, OBUser user)
            throws QLMInvalidLicenceException, QLMNetworkException, QLMInvalidSignatureException, QLMParseException;
}
