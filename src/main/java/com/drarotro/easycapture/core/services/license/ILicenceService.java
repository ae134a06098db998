package com.drarotro.easycapture.core.services.license;

import com.drarotro.common.license.qlm.exception.QLMInvalidSignatureException;
import com.drarotro.common.license.qlm.exception.QLMNetworkException;
import com.drarotro.common.license.qlm.exception.QLMParseException;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.users.OBUser;

public interface ILicenceService {

    /** Counts the document once against a valid licence's quota; false when none covers it. */
    boolean countBeanInLicence(DocumentBean bean);

    void checkLicences();

    void resetLicenceOnBirthDate();

    /** Null when none is stored. */
    LicencesInfo getLicencesInfo();

    /** Null when the licence server refuses the key. */
    LicenceInfo addNewLicence(String activationKey, OBUser user) throws QLMNetworkException, QLMInvalidSignatureException, QLMParseException;
}
