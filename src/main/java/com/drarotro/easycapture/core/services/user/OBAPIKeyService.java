/*
 * Keeps API keys in the MongoDB apiKeys collection and handles lookup, listing, owner-checked
 * deletion and creation. A key is valid while its expiration date is absent or later than the
 * current time.
 */
package com.drarotro.easycapture.core.services.user;

import com.drarotro.easycapture.context.AuthenticationContext;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.users.OBAPIKey;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OBAPIKeyService implements IOBAPIKeyService {

    private final MongoDAO<OBAPIKey> apiKeyDAO;

    @Inject
    public OBAPIKeyService(@Assisted HostContext pHostContext) {
        apiKeyDAO = new MongoDAO<OBAPIKey>(pHostContext, "apiKeys", OBAPIKey.class) { };
    }

    @Override
    public OBAPIKey getValidApiKey(String key) {
        // not(lte) is used instead of gt because it also matches documents whose expirationDate is
        // null or missing, so keys that never expire are found.
        return apiKeyDAO.findOne(Filters.and(Filters.eq("key", key), Filters.not(Filters.lte("expirationDate", new Date()))));
    }

    @Override
    public List<OBAPIKey> getAllAPIKey() {
        return apiKeyDAO.getAll().into(new ArrayList<>());
    }

    @Override
    public boolean deleteAPIKey(String id, String userID) {
        OBAPIKey apiKey = apiKeyDAO.getById(id);
        // Because of short-circuit order, nothing is deleted unless the key exists and belongs to
        // userID; the result is then the DAO's delete outcome.
        return apiKey != null && apiKey.getUserID().equals(userID) && apiKeyDAO.delete(id);
    }

    @Override
    public OBAPIKey generateUserAPIKey(OBUser user, String name, Long expirationDate) throws OBException {
        Date now = new Date();
        // An expiration equal to the current millisecond is rejected too. The same now value
        // becomes the creation date.
        if (name == null || name.isBlank() || (expirationDate != null && expirationDate <= now.getTime())) {
            throw new OBException("An API key needs a name and an expiration date in the future");
        }
        OBAPIKey apiKey = new OBAPIKey();
        apiKey.setKey(AuthenticationContext.randomKey());
        apiKey.setName(name.trim());
        apiKey.setUserID(user.getIdString());
        apiKey.setCreationDate(now);
        apiKey.setExpirationDate(expirationDate == null ? null : new Date(expirationDate));
        return apiKeyDAO.save(apiKey);
    }
}
