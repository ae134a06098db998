package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.users.OBUser;

public interface ITemplateLoader {

    /**
     * @return the generic template of the document type (invoice when null), made on first use from the type's indexes or from
     *         the template shipped for it; null for a type with neither
     */
    Template loadDefaultIndexesGenericTemplateByType(String documentType);

    /**
     * Stores the zones where the indexes of the template are read for the buyer and third party (a zone without rectangle removes
     * the index's zone).
     */
    void SetIndexZoneParamsForIndex(OBUser user, String templateID, ZoneIndexCustomization[] customizedZones, String buyerID, String thirdPartID)
            throws OBException;

    /**
     * Resets the caller's template progression.
     *
     * @return true when no template work remains for anyone
     */
    boolean forceProgressionToResetFromUser(String tokenUserID);

    /** Resets the template progression of every caller. */
    void forceResetIndexUpdateLedger();

    /**
     * Adds to the document type one text index per metadata of the DMS type.
     *
     * @return the bind of each metadata to its index
     */
    DMSTypeBind addExtractorsFromDMSType(DMSType dmsType, DocumentType documentType);
}
