package com.drarotro.easycapture.context;

import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.nio.charset.StandardCharsets;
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

    private static final String CIPHER = "RSA/ECB/PKCS1Padding";

    private final KeyPair keyPair;

    ContextCrypt(MongoDatabase database) throws OBException {
        MongoCollection<Document> keys = database.getCollection("contextKeys");
        try {
            Document stored = keys.find().first();
            if (stored == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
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
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(keyPair.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    public String encrypt(String text) throws OBException {
        return encode(apply(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(String encrypted) throws OBException {
        try {
            return new String(apply(Cipher.DECRYPT_MODE, decode(encrypted)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new OBException("Encrypted text is not Base64", e);
        }
    }

    private byte[] apply(int mode, byte[] input) throws OBException {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(mode, mode == Cipher.ENCRYPT_MODE ? keyPair.getPublic() : keyPair.getPrivate());
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new OBException("Cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " with the context key", e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
