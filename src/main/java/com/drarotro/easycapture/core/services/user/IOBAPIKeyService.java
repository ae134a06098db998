package com.drarotro.easycapture.core.services.user;

import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.users.OBAPIKey;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

public interface IOBAPIKeyService {

    /** Null when unknown or expired. */
    OBAPIKey getValidApiKey(String key);

    List<OBAPIKey> getAllAPIKey();

    /** Deletes the key only for its owner userID. */
    boolean deleteAPIKey(String id, String userID);

    /** @param expirationDate epoch milliseconds, null for never; an empty name or a past date throws OBException */
    OBAPIKey generateUserAPIKey(OBUser user, String name, Long expirationDate) throws OBException;
}
