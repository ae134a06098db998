/*
 * Append-only history of a document's states, kept in insertion order.
 */
package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.ArrayList;
import java.util.List;

public class DocStatesManager {

    private List<DocStateStatus> docStateStatus = new ArrayList<>();

    public void addDocState(OBUser user, DocumentState state, long duration) {
        // A null user records a null login rather than failing. Each call appends a new entry
        // dated now.
        docStateStatus.add(new DocStateStatus(state, user != null ? user.getLogin() : null, duration));
    }

    public List<DocStateStatus> getDocStateStatus() { return docStateStatus; }
    public void setDocStateStatus(List<DocStateStatus> p) { docStateStatus = p; }
}
