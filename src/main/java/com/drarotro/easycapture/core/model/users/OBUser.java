/*
 * A user record stored through the MongoDB POJO codec, where BsonDiscriminator lets subclasses
 * such as DMSUser be read back as their own type. Page access comes from the rights list, and
 * buyer access comes from the allBuyers flag or the buyers list.
 */
package com.drarotro.easycapture.core.model.users;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import org.bson.codecs.pojo.annotations.BsonDiscriminator;

/**
 * A user of the context. A user reaches every buyer when allBuyers is set, else only the buyers listed in buyers.
 */
@BsonDiscriminator
public class OBUser extends OBRecordableObject {

    private String login;
    private String passwordHash;
    private String fullName;
    private List<PAGE_RIGHT> rights = new ArrayList<>();
    private List<String> buyers = new ArrayList<>();
    private boolean allBuyers;

    /**
     * False when rights is null or lacks the right, so a user with no rights reaches no page.
     */
    public boolean canAccessPage(PAGE_RIGHT right) {
        return rights != null && rights.contains(right);
    }

    /**
     * allBuyers wins over the list: when it is set, any id passes, even null; otherwise a null
     * list denies every buyer.
     */
    public boolean canAccessBuyer(String buyerId) {
        return allBuyers || (buyers != null && buyers.contains(buyerId));
    }

    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }

    /**
     * Keeps the hash out of Jackson output; the BSON codec that stores the user does not read this
     * annotation.
     */
    @JsonIgnore
    public String getPasswordHash() { return passwordHash; }
    public void setPasswordHash(String passwordHash) { this.passwordHash = passwordHash; }

    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }

    public List<PAGE_RIGHT> getRights() { return rights; }
    public void setRights(List<PAGE_RIGHT> rights) { this.rights = rights; }

    public List<String> getBuyers() { return buyers; }
    public void setBuyers(List<String> buyers) { this.buyers = buyers; }

    public boolean isAllBuyers() { return allBuyers; }
    public void setAllBuyers(boolean allBuyers) { this.allBuyers = allBuyers; }
}
