package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.users.OBUser;

public interface ITemplateLoader {

    /** Made on first use from the type's indexes or the template shipped for it; null for a type with neither. */
    Template loadDefaultIndexesGenericTemplateByType(String documentType);

    /** Stores the zones where the template's indexes are read for the buyer and third party; a zone without rectangle removes it. */
    void SetIndexZoneParamsForIndex(OBUser user, String templateID, ZoneIndexCustomization[] customizedZones, String buyerID, String thirdPartID)
            throws OBException;

    /** @return true when no template work remains for anyone */
    boolean forceProgressionToResetFromUser(String tokenUserID);

    void forceResetIndexUpdateLedger();

    DMSTypeBind addExtractorsFromDMSType(DMSType dmsType, DocumentType documentType);
}
