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
        OBAPIKey apiKey = apiKeyDAO.findOne(Filters.eq("key", key));
        if (apiKey == null || (apiKey.getExpirationDate() != null && !apiKey.getExpirationDate().after(new Date()))) {
            return null;
        }
        return apiKey;
    }

    @Override
    public List<OBAPIKey> getAllAPIKey() {
        return apiKeyDAO.getAll().into(new ArrayList<>());
    }

    @Override
    public boolean deleteAPIKey(String id) {
        return apiKeyDAO.delete(id);
    }

    @Override
    public OBAPIKey generateUserAPIKey(OBUser user, String name, Long expirationDate) throws OBException {
        if (name == null || name.trim().isEmpty()) {
            throw new OBException("An API key needs a name");
        }
        Date now = new Date();
        if (expirationDate != null && expirationDate <= now.getTime()) {
            throw new OBException("The expiration date of an API key must be in the future");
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
