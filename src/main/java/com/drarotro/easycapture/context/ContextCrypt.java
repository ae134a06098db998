/*
 * Loads the first document of contextKeys, or, when the collection is empty, generates a 2048-bit
 * RSA pair and stores both halves in Base64. encrypt uses the public key and decrypt the private
 * one, both through apply, so decrypt only reads texts made with this pair's public key. Any
 * crypto or Base64 failure becomes an OBException.
 */
package com.drarotro.easycapture.context;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.bson.Document;

/**
 * The RSA key pair of a host context, made on first use and kept in the context's database so that
 * what it encrypted (e.g. DMS passwords) stays readable after a restart.
 * Clients encrypt with the PEM public key (PKCS#1 v1.5 padding); texts are exchanged in Base64.
 */
public class ContextCrypt {

    private final KeyPair keyPair;

    /**
     * Package-private; AuthenticationContext builds it and caches one per context.
     */
    ContextCrypt(MongoDatabase database) throws OBException {
        MongoCollection<Document> keys = database.getCollection("contextKeys");
        try {
            // Only the first stored document is read; any others are ignored.
            Document stored = keys.find().first();
            if (stored == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
                // The public key is stored in X.509 encoding and the private key in PKCS#8, the
                // same formats the else branch decodes.
                keys.insertOne(new Document("publicKey", encode(keyPair.getPublic().getEncoded()))
                        .append("privateKey", encode(keyPair.getPrivate().getEncoded())));
            } else {
                KeyFactory factory = KeyFactory.getInstance("RSA");
                keyPair = new KeyPair(
                        factory.generatePublic(new X509EncodedKeySpec(decode(stored.getString("publicKey")))),
                        factory.generatePrivate(new PKCS8EncodedKeySpec(decode(stored.getString("privateKey")))));
            }
        } catch (GeneralSecurityException e) {
            throw new OBException("Cannot make the context key pair", e);
        }
    }

    public String getPublicKey() {
        // The PEM body is the X.509 bytes in Base64, broken at 64 characters per line between the
        // header and footer lines.
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(UTF_8)).encodeToString(keyPair.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    public String encrypt(String text) throws OBException {
        return encode(apply(Cipher.ENCRYPT_MODE, text));
    }

    public String decrypt(String encrypted) throws OBException {
        return new String(apply(Cipher.DECRYPT_MODE, encrypted), UTF_8);
    }

    private byte[] apply(int mode, String input) throws OBException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            boolean encrypt = mode == Cipher.ENCRYPT_MODE;
            cipher.init(mode, encrypt ? keyPair.getPublic() : keyPair.getPrivate());
            // With a 2048-bit key and PKCS#1 v1.5 padding, one block holds at most 245 bytes, so
            // longer UTF-8 text fails and surfaces as an OBException.
            return cipher.doFinal(encrypt ? input.getBytes(UTF_8) : decode(input));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new OBException("Cannot use the context key", e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
