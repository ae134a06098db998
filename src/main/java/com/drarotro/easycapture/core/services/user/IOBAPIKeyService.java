package com.drarotro.easycapture.core.services.user;

import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.users.OBAPIKey;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

public interface IOBAPIKeyService {

    /** The key while it exists and has not expired, else null. */
    OBAPIKey getValidApiKey(String key);

    List<OBAPIKey> getAllAPIKey();

    boolean deleteAPIKey(String id);

    /**
     * @param expirationDate epoch milliseconds, or null for a key that never expires
     * @throws OBException for an empty name or an expiration date in the past
     */
    OBAPIKey generateUserAPIKey(OBUser user, String name, Long expirationDate) throws OBException;
}
