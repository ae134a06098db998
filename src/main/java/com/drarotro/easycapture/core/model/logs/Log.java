/*
 * Stores one audit entry: action, topic, target, user login, creation date, position in the chain
 * and two hashes. computeHash derives a digest of the entry's content, previousHash included; hash
 * and previousHash are plain fields the setters fill. Linking an entry therefore needs its id,
 * sequence and previousHash set before computeHash runs, and the result then passed to setHash;
 * anything set after hashing is not covered.
 */
package com.drarotro.easycapture.core.model.logs;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HexFormat;

/**
 * Audit log entry. Logs of a context form a chain: each one stores the hash of its own content
 * and the hash of the log stored before it, so that an altered or removed log breaks the chain.
 */
public class Log extends OBRecordableObject {

    public enum ACTION { CREATE, UPDATE, DELETE, VALIDATE, EXPORT, IMPORT }

    public enum TOPIC { DOCUMENTS, APPLICATION, CONFIGURATION, LICENCE, DATABASE }

    private String message;
    private ACTION action;
    private TOPIC topic;
    private String targetID;
    private String userLogin;
    private Date date;
    private long sequence;
    private String previousHash;
    private String hash;

    /**
     * Leaves date null, which computeHash hashes as the text null.
     */
    public Log() { }

    public Log(String message, ACTION action, TOPIC topic, String targetID, String userLogin) {
        this.message = message;
        this.action = action;
        this.topic = topic;
        this.targetID = targetID;
        this.userLogin = userLogin;
        this.date = new Date();
    }

    public String computeHash() {
        // Fields joined with | in a fixed order; nulls appear as the text null, both from "" +
        // null and from String.join. Changing the order, separator or field list changes every
        // hash, so new hashes would no longer match those already stored.
        String content = String.join("|", getIdString(), "" + sequence, "" + (date == null ? null : date.getTime()), "" + action, "" + topic,
                targetID, userLogin, message, previousHash);
        try {
            // SHA-256 over the UTF-8 bytes, written as 64 lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must supply SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public ACTION getAction() { return action; }
    public void setAction(ACTION action) { this.action = action; }
    public TOPIC getTopic() { return topic; }
    public void setTopic(TOPIC topic) { this.topic = topic; }
    public String getTargetID() { return targetID; }
    public void setTargetID(String targetID) { this.targetID = targetID; }
    public String getUserLogin() { return userLogin; }
    public void setUserLogin(String userLogin) { this.userLogin = userLogin; }
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public long getSequence() { return sequence; }
    public void setSequence(long sequence) { this.sequence = sequence; }
    public String getPreviousHash() { return previousHash; }
    public void setPreviousHash(String previousHash) { this.previousHash = previousHash; }
    public String getHash() { return hash; }
    public void setHash(String hash) { this.hash = hash; }
}
