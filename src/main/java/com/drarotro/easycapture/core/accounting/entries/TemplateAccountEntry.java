/*
 * A named template of account entry parts for a buyer and a document type. Each part gives an
 * account, a VAT account and a meaning. AccountEntry keeps a part id and copies that part's VAT
 * account onto its VAT lines.
 */
package com.drarotro.easycapture.core.accounting.entries;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateAccountEntry {

    private String id, name, buyerId, documentType;
    private List<Part> parts = new ArrayList<>();

    public Part getTemplateAEPartsByID(String pId) {
        // A null id gives null. When several parts share the id, the first in list order wins, and
        // no match gives null.
        return pId == null ? null : parts.stream().filter(p -> pId.equals(p.id)).findFirst().orElse(null);
    }

    public String getId() { return id; }
    public void setId(String p) { id = p; }
    public String getName() { return name; }
    public void setName(String p) { name = p; }
    public String getBuyerId() { return buyerId; }
    public void setBuyerId(String p) { buyerId = p; }
    public String getDocumentType() { return documentType; }
    public void setDocumentType(String p) { documentType = p; }
    public List<Part> getParts() { return parts; }
    /**
     * Null becomes an empty list, so getTemplateAEPartsByID can always stream it.
     */
    public void setParts(List<Part> p) { parts = p == null ? new ArrayList<>() : p; }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Part {
        private String id, label, account, vatAccount;
        private Meaning meaning;

        public String getId() { return id; }
        public void setId(String p) { id = p; }
        public String getLabel() { return label; }
        public void setLabel(String p) { label = p; }
        public String getAccount() { return account; }
        public void setAccount(String p) { account = p; }
        public String getVatAccount() { return vatAccount; }
        public void setVatAccount(String p) { vatAccount = p; }
        public Meaning getMeaning() { return meaning; }
        public void setMeaning(Meaning p) { meaning = p; }
    }
}
