/*
 * Keeps the licences of one host context in its "licences" collection and counts captured
 * documents against them. addNewLicence and checkLicences both go through callServer, which fills
 * a LicenceInfo from the server's answer and then checks its signature. countBeanInLicence
 * atomically takes one slot from the first valid, unexpired licence that has room.
 * resetLicenceOnBirthDate zeroes a licence's counter once a year, on the anniversary of its birth
 * date.
 */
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
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import play.libs.Json;

/**
 * Licences of a context, counting validated documents. Licence server protocol (licence.server.url): POST /activation
 * {activationKey, machineID} or POST /check {licenceKey, machineID}; a status other than 200 refuses, else the answer is
 * {licenceKey, maxDocuments, birthDate, expirationDate (epoch ms), signature}, signed (SHA256withRSA, base64) over
 * "licenceKey|machineID|maxDocuments|birthDate|expirationDate" with the issuer's key (licence.server.publicKey).
 */
public class LicenceService implements ILicenceService {

    private static final OBLogger logger = new OBLogger(LicenceService.class);
    /**
     * One HttpClient is shared by every instance, and each request sets its own 30 second timeout.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final HostContext hostContext;
    private final MongoCollection<LicenceInfo> licences;
    private final String url;
    private final String issuerPublicKey;
    private final ILogServiceFactory logServiceFactory;

    @Inject
    public LicenceService(@Assisted HostContext hostContext, OBConfiguration configuration, ILogServiceFactory logServiceFactory) {
        this.hostContext = hostContext;
        this.licences = hostContext.getDatabase().getCollection("licences", LicenceInfo.class);
        // A URL ending in "/" loses that slash, so appending "/check" gives a single slash.
        this.url = configuration.getString("licence.server.url", "http://127.0.0.1:9200").replaceAll("/$", "");
        this.issuerPublicKey = configuration.getString("licence.server.publicKey", "");
        this.logServiceFactory = logServiceFactory;
    }

    @Override
    public boolean countBeanInLicence(DocumentBean bean) {
        // A bean already counted answers true without taking another slot. The flag is set on the
        // bean object only and is not saved here.
        if (Boolean.TRUE.equals(bean.getAlreadyInLicenceCount())) {
            return true;
        }
        for (var licence : licences.find(Filters.and(Filters.eq("valid", true), Filters.gt("expirationDate", new Date())))) {
            // The check that countDocuments is below maxDocuments and the increment run as one
            // findOneAndUpdate, so concurrent calls cannot both take a licence's last slot. With
            // maxDocuments 100 and countDocuments 99, one call raises the count to 100 and the
            // next finds no match. A null answer means the licence is full, and the loop tries the
            // next licence.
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
        // The valid licences are read fully into a list before any replaceOne runs.
        for (var licence : licences.find(Filters.eq("valid", true)).into(new ArrayList<>())) {
            try {
                callServer("/check", "licenceKey", licence.getLicenceKey(), licence);
            } catch (QLMNetworkException e) {
                logger.warn(hostContext, e.getMessage());
                // An unreachable server skips the write below, so a network outage leaves the
                // licence as stored.
                continue;
            } catch (Exception e) {
                logger.warn(hostContext, licence.getLicenceKey() + ": " + e.getMessage());
                // A refusal, a bad signature or an unreadable answer marks the licence invalid.
                // Any fields that callServer had already filled are saved along with it.
                licence.setValid(false);
            }
            licences.replaceOne(Filters.eq("_id", licence.getId()), licence);
        }
    }

    @Override
    public void resetLicenceOnBirthDate() {
        var today = LocalDate.now();
        for (var licence : licences.find(Filters.ne("birthDate", null))) {
            var birth = toLocalDate(licence.getBirthDate());
            // A licence resets when its birth day lies before today, today has the same month and
            // day, and no reset has happened yet today, so a second run on the same day skips it.
            // withYear maps a leap-day birth date to the last day of February in other years.
            if (birth.isBefore(today) && birth.withYear(today.getYear()).equals(today)
                    && (licence.getLastReset() == null || toLocalDate(licence.getLastReset()).isBefore(today))) {
                licences.updateOne(Filters.eq("_id", licence.getId()), Updates.combine(Updates.set("countDocuments", 0L), Updates.set("lastReset", new Date())));
            }
        }
    }

    @Override
    public LicencesInfo getLicencesInfo() {
        var stored = licences.find().into(new ArrayList<>());
        // Null for an empty collection; otherwise every stored licence, valid or not, is returned
        // with this context's machine id.
        return stored.isEmpty() ? null : new LicencesInfo(hostContext.getUidcomputer(), stored);
    }

    @Override
    public LicenceInfo addNewLicence(String activationKey, OBUser user) throws QLMNetworkException, QLMInvalidSignatureException, QLMParseException {
        var licence = new LicenceInfo();
        try {
            // A non-200 refusal answers null. Network, signature and parse failures are thrown to
            // the caller, and in every failure nothing is inserted.
            callServer("/activation", "activationKey", activationKey, licence);
        } catch (QLMInvalidLicenceException e) {
            return null;
        }
        licence.setValid(true);
        licences.insertOne(licence);
        // A null user is logged with no login.
        logServiceFactory.create(hostContext).sendAddLog("log.message.licence.add", Log.ACTION.CREATE, Log.TOPIC.LICENCE, licence.getIdString(),
                user != null ? user.getLogin() : null);
        return licence;
    }

    /** Fills the licence from the server's verified answer. */
    private void callServer(String path, String keyName, String key, LicenceInfo licence)
            throws QLMInvalidLicenceException, QLMNetworkException, QLMInvalidSignatureException, QLMParseException {
        // The machine id is sent in the request and is also part of the signed text, so an answer
        // issued for another machine fails verification.
        var machineID = hostContext.getUidcomputer();
        HttpResponse<String> response;
        try {
            response = HTTP.send(HttpRequest.newBuilder(URI.create(url + path)).timeout(Duration.ofSeconds(30)).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(Json.newObject().put(keyName, key).put("machineID", machineID).toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            // Any send failure, including the timeout or an interrupted wait, becomes
            // QLMNetworkException.
            throw new QLMNetworkException("Licence server unreachable at " + url, e);
        }
        if (response.statusCode() != 200) {
            throw new QLMInvalidLicenceException("Licence refused: " + response.statusCode() + " " + response.body(), null);
        }
        try {
            // The fields are set on the licence before the signature is checked, so a failed check
            // still leaves them on the object that was passed in.
            var json = Json.parse(response.body());
            licence.setLicenceKey(json.get("licenceKey").asText());
            licence.setMaxDocuments(json.get("maxDocuments").asLong());
            licence.setBirthDate(new Date(json.get("birthDate").asLong()));
            licence.setExpirationDate(new Date(json.get("expirationDate").asLong()));
            var verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(issuerPublicKey))));
            // The signed text joins the fields with "|", with the dates in epoch milliseconds:
            // "K1|M1|500|1000|2000".
            verifier.update((licence.getLicenceKey() + "|" + machineID + "|" + licence.getMaxDocuments() + "|" + licence.getBirthDate().getTime()
                    + "|" + licence.getExpirationDate().getTime()).getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(json.path("signature").asText()))) {
                throw new SignatureException("Licence signature does not match");
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Bad base64, in the key or the signature, throws IllegalArgumentException, which this
            // earlier catch reports as a signature failure before the RuntimeException branch
            // below can take it.
            throw new QLMInvalidSignatureException(e.getMessage(), e);
        } catch (RuntimeException e) {
            // Missing fields and malformed JSON end here.
            throw new QLMParseException("Unreadable licence server answer: " + response.body(), e);
        }
    }

    private static LocalDate toLocalDate(Date date) {
        // Converts using the JVM's default time zone, so birth days and reset days follow the
        // server's local calendar.
        return LocalDate.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
}
