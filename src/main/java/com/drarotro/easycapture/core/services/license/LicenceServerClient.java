package com.drarotro.easycapture.core.services.license;

import com.drarotro.common.license.qlm.exception.QLMInvalidLicenceException;
import com.drarotro.common.license.qlm.exception.QLMInvalidSignatureException;
import com.drarotro.common.license.qlm.exception.QLMNetworkException;
import com.drarotro.common.license.qlm.exception.QLMParseException;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.fasterxml.jackson.databind.JsonNode;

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
import java.util.Base64;
import java.util.Date;

import play.libs.Json;

/**
 * Client of the licence server: POST /activation {activationKey, machineID} and POST /check {licenceKey, machineID}.
 * A granted licence comes back as {licenceKey, maxDocuments, birthDate, expirationDate, signature}, the dates in epoch
 * milliseconds; the signature (SHA256withRSA, base64) covers "licenceKey|machineID|maxDocuments|birthDate|expirationDate"
 * and is verified with the licence issuer's public key. Any status other than 200 is a refusal.
 */
public class LicenceServerClient {

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    private final String url;
    private final String issuerPublicKey;

    public LicenceServerClient(String url, String issuerPublicKey) {
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.issuerPublicKey = issuerPublicKey;
    }

    public LicenceInfo activate(String activationKey, String machineID)
            throws QLMInvalidLicenceException, QLMNetworkException, QLMInvalidSignatureException, QLMParseException {
        return post("/activation", Json.newObject().put("activationKey", activationKey).put("machineID", machineID), machineID);
    }

    public LicenceInfo check(String licenceKey, String machineID)
            throws QLMInvalidLicenceException, QLMNetworkException, QLMInvalidSignatureException, QLMParseException {
        return post("/check", Json.newObject().put("licenceKey", licenceKey).put("machineID", machineID), machineID);
    }

    private LicenceInfo post(String path, JsonNode body, String machineID)
            throws QLMInvalidLicenceException, QLMNetworkException, QLMInvalidSignatureException, QLMParseException {
        HttpResponse<String> response;
        try {
            response = HTTP.send(HttpRequest.newBuilder(URI.create(url + path)).timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (IOException | IllegalArgumentException e) {
            throw new QLMNetworkException("Licence server unreachable at " + url, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new QLMNetworkException("Interrupted while calling the licence server", e);
        }
        if (response.statusCode() != 200) {
            throw new QLMInvalidLicenceException("Licence refused (" + response.statusCode() + "): " + response.body(), null);
        }
        LicenceInfo licence = new LicenceInfo();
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
        verifySignature(licence, machineID);
        return licence;
    }

    private void verifySignature(LicenceInfo licence, String machineID) throws QLMInvalidSignatureException {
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
}
