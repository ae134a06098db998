/*
 * Persisted licence record: its key, the dates of creation, expiry and last counter reset, the
 * yearly document quota, the running count and a validity flag. It holds no logic; nothing here
 * compares countDocuments with maxDocuments, resets the count or checks the dates.
 */
package com.drarotro.easycapture.core.model.licence;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

import java.util.Date;

/** A licence activated with the licence server: its quota of validated documents per year. */
public class LicenceInfo extends OBRecordableObject {

    private String licenceKey;
    private Date birthDate;
    private Date expirationDate;
    private Date lastReset;
    /**
     * Both counters are longs that stay 0 until set.
     */
    private long maxDocuments;
    private long countDocuments;
    private boolean valid;

    public String getLicenceKey() { return licenceKey; }
    public void setLicenceKey(String licenceKey) { this.licenceKey = licenceKey; }
    public Date getBirthDate() { return birthDate; }
    public void setBirthDate(Date birthDate) { this.birthDate = birthDate; }
    public Date getExpirationDate() { return expirationDate; }
    public void setExpirationDate(Date expirationDate) { this.expirationDate = expirationDate; }
    public Date getLastReset() { return lastReset; }
    public void setLastReset(Date lastReset) { this.lastReset = lastReset; }
    public long getMaxDocuments() { return maxDocuments; }
    public void setMaxDocuments(long maxDocuments) { this.maxDocuments = maxDocuments; }
    public long getCountDocuments() { return countDocuments; }
    public void setCountDocuments(long countDocuments) { this.countDocuments = countDocuments; }
    public boolean isValid() { return valid; }
    public void setValid(boolean valid) { this.valid = valid; }
}
