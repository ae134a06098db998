package com.drarotro.easycapture.core.services.license;

import com.drarotro.common.license.qlm.exception.QLMInvalidLicenceException;
import com.drarotro.common.license.qlm.exception.QLMInvalidSignatureException;
import com.drarotro.common.license.qlm.exception.QLMNetworkException;
import com.drarotro.common.license.qlm.exception.QLMParseException;
import com.drarotro.common.utils.OBConfiguration;
import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Licences of a context: activated and checked with the licence server, counting validated documents. */
public class LicenceService implements ILicenceService {

    private static final OBLogger logger = new OBLogger(LicenceService.class);

    private final HostContext hostContext;
    private final MongoCollection<LicenceInfo> licences;
    private final LicenceServerClient client;
    private final ILogServiceFactory logServiceFactory;
    private final IMessagesI18nFactory messagesI18nFactory;

    @Inject
    public LicenceService(@Assisted HostContext hostContext, OBConfiguration configuration, ILogServiceFactory logServiceFactory,
            IMessagesI18nFactory messagesI18nFactory) {
        this.hostContext = hostContext;
        this.licences = hostContext.getDatabase().getCollection("licences", LicenceInfo.class);
        this.client = new LicenceServerClient(configuration.getString("licence.server.url", "http://127.0.0.1:9200"),
                configuration.getString("licence.server.publicKey", ""));
        this.logServiceFactory = logServiceFactory;
        this.messagesI18nFactory = messagesI18nFactory;
    }

    @Override
    public boolean countBeanInLicence(DocumentBean bean) {
        if (Boolean.TRUE.equals(bean.getAlreadyInLicenceCount())) {
            return true;
        }
        for (LicenceInfo licence : licences.find(Filters.and(Filters.eq("valid", true), Filters.gt("expirationDate", new Date())))) {
            if (licences.findOneAndUpdate(Filters.and(Filters.eq("_id", licence.getId()), Filters.lt("countDocuments", licence.getMaxDocuments())),
                    Updates.inc("countDocuments", 1L)) != null) {
                bean.setAlreadyInLicenceCount(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public void checkLicences() {
        for (LicenceInfo licence : licences.find(Filters.eq("valid", true)).into(new ArrayList<>())) {
            try {
                LicenceInfo checked = client.check(licence.getLicenceKey(), hostContext.getUidcomputer());
                licence.setMaxDocuments(checked.getMaxDocuments());
                licence.setExpirationDate(checked.getExpirationDate());
                licence.setSignature(checked.getSignature());
            } catch (QLMNetworkException e) {
                logger.warn(hostContext, "Licence " + licence.getLicenceKey() + " not checked: " + e.getMessage());
                continue;
            } catch (QLMInvalidLicenceException | QLMInvalidSignatureException | QLMParseException e) {
                logger.warn(hostContext, "Licence " + licence.getLicenceKey() + " is no longer valid: " + e.getMessage());
                licence.setValid(false);
            }
            licence.setLastCheck(new Date());
            licences.replaceOne(Filters.eq("_id", licence.getId()), licence);
        }
    }

    @Override
    public void resetLicenceOnBirthDate() {
        LocalDate today = LocalDate.now();
        for (LicenceInfo licence : licences.find(Filters.ne("birthDate", null))) {
            LocalDate birth = toLocalDate(licence.getBirthDate());
            boolean anniversary = birth.isBefore(today) && birth.withYear(today.getYear()).equals(today);
            if (anniversary && (licence.getLastReset() == null || toLocalDate(licence.getLastReset()).isBefore(today))) {
                licences.updateOne(Filters.eq("_id", licence.getId()), Updates.combine(Updates.set("countDocuments", 0L), Updates.set("lastReset", new Date())));
            }
        }
    }

    @Override
    public LicencesInfo getLicencesInfo() {
        List<LicenceInfo> stored = licences.find().into(new ArrayList<>());
        return stored.isEmpty() ? null : new LicencesInfo(hostContext.getUidcomputer(), stored);
    }

    @Override
    public LicenceInfo addNewLicence(String activationKey, OBUser user)
            throws QLMInvalidLicenceException, QLMNetworkException, QLMInvalidSignatureException, QLMParseException {
        LicenceInfo licence;
        try {
            licence = client.activate(activationKey, hostContext.getUidcomputer());
        } catch (QLMInvalidLicenceException e) {
            logger.warn(hostContext, "Activation refused: " + e.getMessage());
            return null;
        }
        licence.setActivationKey(activationKey);
        licence.setAddedBy(user != null ? user.getLogin() : null);
        licence.setValid(true);
        licence.setLastCheck(new Date());
        licences.insertOne(licence);
        logServiceFactory.create(hostContext).sendAddLog(new Log(messagesI18nFactory.create(hostContext).getMessage("log.message.licence.add"),
                Log.ACTION.CREATE, Log.TOPIC.LICENCE, licence.getIdString(), licence.getAddedBy()));
        return licence;
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
