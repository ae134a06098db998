/*
 * Holds the accounting lines proposed for a document and the checks run on them. cleanEntries
 * drops unusable lines and complete tells whether the rest balance. computeChecksum, compared with
 * the stored checksum, tells whether the lines changed since that value was saved. A template
 * part's VAT account can be copied onto the VAT lines.
 */
package com.drarotro.easycapture.core.accounting.entries;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import play.libs.Json;

public class AccountEntry extends OBRecordableObject {

    private String documentBeanId, buyerId, uniqueValidationID, templateAEPartID, checksum, userLogin;
    private Date validationDate;
    private List<Line> lines = new ArrayList<>();

    public AccountEntry() {
    }

    public AccountEntry(AccountEntry other) {
        setId(other.getId());
        documentBeanId = other.documentBeanId;
        buyerId = other.buyerId;
        uniqueValidationID = other.uniqueValidationID;
        templateAEPartID = other.templateAEPartID;
        checksum = other.checksum;
        userLogin = other.userLogin;
        validationDate = other.validationDate;
        // Lines are copied through a JSON round trip, so the copy's lines are separate objects;
        // the Date and strings stay shared references.
        other.lines.forEach(l -> lines.add(Json.fromJson(Json.toJson(l), Line.class)));
    }

    public void cleanEntries() {
        // A line is kept only with a non-blank account, a non-null meaning and an amount other
        // than exactly 0.0.
        lines.removeIf(l -> !l.hasAccount() || l.amount == 0 || l.meaning == null);
    }

    public String computeChecksum() {
        StringBuilder sb = new StringBuilder();
        // Each line adds account|meaning|cents|section|vat, and the whole text is hashed with
        // String.hashCode into hex. Labels are left out, so relabelling never changes the value,
        // while line order does. Amounts go through cents, e.g. 10.5 becomes 1050.
        lines.forEach(l -> sb.append(l.account).append('|').append(l.meaning).append('|').append(Math.round(l.amount * 100)).append('|')
                .append(l.section).append('|').append(l.vat).append(';'));
        return Integer.toHexString(sb.toString().hashCode());
    }

    public boolean hasChecksumModification() {
        // True when no checksum was ever stored, or when the stored one differs from the lines'
        // current value.
        return checksum == null || !checksum.equals(computeChecksum());
    }

    public boolean complete() {
        // Debits count positive and credits negative, in cents. A debit of 120.00 against credits
        // of 100.00 and 20.00 gives 12000 - 10000 - 2000 = 0, so it balances. Zero-amount lines
        // pass if they have an account and a meaning.
        return !lines.isEmpty() && lines.stream().allMatch(l -> l.hasAccount() && l.meaning != null)
                && lines.stream().mapToLong(l -> (l.meaning == Meaning.DEBIT ? 1 : -1) * Math.round(l.amount * 100)).sum() == 0;
    }

    public void selectVatAccountFromTemplateAccountEntries(TemplateAccountEntry.Part part) {
        if (part != null && part.getVatAccount() != null) {
            lines.stream().filter(Line::isVat).forEach(l -> l.setAccount(part.getVatAccount()));
        }
    }

    public String getDocumentBeanId() { return documentBeanId; }
    public void setDocumentBeanId(String p) { documentBeanId = p; }
    public String getBuyerId() { return buyerId; }
    public void setBuyerId(String p) { buyerId = p; }
    public String getUniqueValidationID() { return uniqueValidationID; }
    public void setUniqueValidationID(String p) { uniqueValidationID = p; }
    public String getTemplateAEPartID() { return templateAEPartID; }
    public void setTemplateAEPartID(String p) { templateAEPartID = p; }
    public String getChecksum() { return checksum; }
    public void setChecksum(String p) { checksum = p; }
    public String getUserLogin() { return userLogin; }
    public void setUserLogin(String p) { userLogin = p; }
    public Date getValidationDate() { return validationDate; }
    public void setValidationDate(Date p) { validationDate = p; }
    public List<Line> getLines() { return lines; }
    /**
     * Null becomes an empty list, so the stream and forEach calls above never meet a null list.
     */
    public void setLines(List<Line> p) { lines = p == null ? new ArrayList<>() : p; }

    public static class Line {
        private String account, label, section;
        private double amount;
        private Meaning meaning;
        private boolean vat;

        public boolean hasAccount() {
            return account != null && !account.isBlank();
        }

        public String getAccount() { return account; }
        public void setAccount(String p) { account = p; }
        public String getLabel() { return label; }
        public void setLabel(String p) { label = p; }
        public double getAmount() { return amount; }
        public void setAmount(double p) { amount = p; }
        public Meaning getMeaning() { return meaning; }
        public void setMeaning(Meaning p) { meaning = p; }
        public boolean isVat() { return vat; }
        public void setVat(boolean p) { vat = p; }
        public String getSection() { return section; }
        public void setSection(String p) { section = p; }
    }
}
