package com.drarotro.easycapture.core.accounting.entries;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** An accounting entry of a document: balanced debit and credit lines. */
public class AccountEntry extends OBRecordableObject {

    private String documentBeanId;
    private String buyerId;
    private String uniqueValidationID;
    private String templateAEPartID;
    private String checksum;
    private String userLogin;
    private Date validationDate;
    private List<Line> lines = new ArrayList<>();

    public AccountEntry() {
    }

    public AccountEntry(AccountEntry pOther) {
        setId(pOther.getId());
        documentBeanId = pOther.documentBeanId;
        buyerId = pOther.buyerId;
        uniqueValidationID = pOther.uniqueValidationID;
        templateAEPartID = pOther.templateAEPartID;
        checksum = pOther.checksum;
        userLogin = pOther.userLogin;
        validationDate = pOther.validationDate;
        if (pOther.lines != null) {
            pOther.lines.forEach(l -> lines.add(new Line(l.account, l.label, l.amount, l.meaning, l.vat, l.section)));
        }
    }

    /** Drops the lines that carry no account or no amount. */
    public void cleanEntries() {
        if (lines == null) {
            lines = new ArrayList<>();
        }
        lines.removeIf(l -> l.account == null || l.account.isBlank() || l.amount == 0 || l.meaning == null);
    }

    public String computeChecksum() {
        StringBuilder sb = new StringBuilder();
        if (lines != null) {
            lines.forEach(l -> sb.append(l.account).append('|').append(l.meaning).append('|').append(Math.round(l.amount * 100)).append('|')
                    .append(l.section).append('|').append(l.vat).append(';'));
        }
        return Integer.toHexString(sb.toString().hashCode());
    }

    /** True for a new entry (never saved) or an entry whose lines changed since it was saved. */
    public boolean hasChecksumModification() {
        return checksum == null || !checksum.equals(computeChecksum());
    }

    public boolean balanced() {
        long total = 0;
        for (Line l : lines == null ? List.<Line>of() : lines) {
            total += (l.meaning == Meaning.DEBIT ? 1 : -1) * Math.round(l.amount * 100);
        }
        return total == 0;
    }

    /** Every line has an account and a direction, and debits equal credits. */
    public boolean complete() {
        return lines != null && !lines.isEmpty() && lines.stream().allMatch(l -> l.account != null && !l.account.isBlank() && l.meaning != null) && balanced();
    }

    public void selectVatAccountFromTemplateAccountEntries(TemplateAccountEntry.Part pPart) {
        if (pPart != null && pPart.getVatAccount() != null && lines != null) {
            lines.stream().filter(Line::isVat).forEach(l -> l.setAccount(pPart.getVatAccount()));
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
    public void setLines(List<Line> p) { lines = p; }

    public static class Line {
        private String account;
        private String label;
        private double amount;
        private Meaning meaning;
        private boolean vat;
        private String section;

        public Line() {
        }

        public Line(String pAccount, String pLabel, double pAmount, Meaning pMeaning, boolean pVat, String pSection) {
            account = pAccount;
            label = pLabel;
            amount = pAmount;
            meaning = pMeaning;
            vat = pVat;
            section = pSection;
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
