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
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import play.libs.Json;

/**
 * Licences of a context, counting validated documents. Licence server protocol (licence.server.url): POST /activation
 * {activationKey, machineID} or POST /check {licenceKey, machineID}; a status other than 200 refuses, else the answer is
 * {licenceKey, maxDocuments, birthDate, expirationDate (epoch ms), signature}, signed (SHA256withRSA, base64) over
 * "licenceKey|machineID|maxDocuments|birthDate|expirationDate" with the issuer's key (licence.server.publicKey).
 */
public class LicenceService implements ILicenceService {

    private static final OBLogger logger = new OBLogger(LicenceService.class);
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final HostContext hostContext;
    private final MongoCollection<LicenceInfo> licences;
    private final String url;
    private final String issuerPublicKey;
    private final ILogServiceFactory logServiceFactory;
    private final IMessagesI18nFactory messagesI18nFactory;

    @Inject
    public LicenceService(@Assisted HostContext hostContext, OBConfiguration configuration, ILogServiceFactory logServiceFactory,
            IMessagesI18nFactory messagesI18nFactory) {
        this.hostContext = hostContext;
        this.licences = hostContext.getDatabase().getCollection("licences", LicenceInfo.class);
        this.url = configuration.getString("licence.server.url", "http://127.0.0.1:9200").replaceAll("/$", "");
        this.issuerPublicKey = configuration.getString("licence.server.publicKey", "");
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
                callServer("/check", "licenceKey", licence.getLicenceKey(), licence);
            } catch (QLMNetworkException e) {
                logger.warn(hostContext, e.getMessage());
                continue;
            } catch (QLMInvalidLicenceException | QLMInvalidSignatureException | QLMParseException e) {
                logger.warn(hostContext, licence.getLicenceKey() + ": " + e.getMessage());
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
    public LicenceInfo addNewLicence(String activationKey, OBUser user) throws QLMNetworkException, QLMInvalidSignatureException, QLMParseException {
        LicenceInfo licence = new LicenceInfo();
        try {
            callServer("/activation", "activationKey", activationKey, licence);
        } catch (QLMInvalidLicenceException e) {
            logger.warn(hostContext, e.getMessage());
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

    /** Fills the licence from the server's verified answer. */
    private void callServer(String path, String keyName, String key, LicenceInfo licence)
            throws QLMInvalidLicenceException, QLMNetworkException, QLMInvalidSignatureException, QLMParseException {
        String machineID = hostContext.getUidcomputer();
        HttpResponse<String> response;
        try {
            response = HTTP.send(HttpRequest.newBuilder(URI.create(url + path)).timeout(Duration.ofSeconds(30)).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(Json.newObject().put(keyName, key).put("machineID", machineID).toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new QLMNetworkException("Licence server unreachable at " + url, e);
        }
        if (response.statusCode() != 200) {
            throw new QLMInvalidLicenceException("Licence refused: " + response.statusCode() + " " + response.body(), null);
        }
        try {
            JsonNode json = Json.parse(response.body());
            licence.setLicenceKey(json.get("licenceKey").asText());
            licence.setMaxDocuments(json.get("maxDocuments").asLong());
            licence.setBirthDate(new Date(json.get("birthDate").asLong()));
            licence.setExpirationDate(new Date(json.get("expirationDate").asLong()));
            licence.setSignature(json.get("signature").asText());
        } catch (RuntimeException e) {
            throw new QLMParseException("Unreadable licence server answer: " + response.body(), e);
        }
        String signed = String.join("|", licence.getLicenceKey(), machineID, String.valueOf(licence.getMaxDocuments()),
                String.valueOf(licence.getBirthDate().getTime()), String.valueOf(licence.getExpirationDate().getTime()));
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(issuerPublicKey))));
            verifier.update(signed.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.getDecoder().decode(licence.getSignature()))) {
                return;
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new QLMInvalidSignatureException("Licence signature cannot be verified", e);
        }
        throw new QLMInvalidSignatureException("Licence signature does not match", null);
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
