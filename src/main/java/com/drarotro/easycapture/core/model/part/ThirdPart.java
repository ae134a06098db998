/*
 * A third party tied to a buyer by buyerID, with the identifiers that find it in documents and the
 * account-entry templates attached to it. identifierRegex turns each identifier into a pattern,
 * and identifierExtractor gathers those patterns into one extractor. The three template methods
 * prune, extend or replace the template list by id, and the setters turn null lists into empty
 * ones.
 */
package com.drarotro.easycapture.core.model.part;

import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.extractor.obregex.AOBRegex;
import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.drarotro.easycapture.core.model.bean.DocIndexType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ThirdPart extends OBRecordableObject {

    private String buyerID;
    private String name;
    private List<String> identifiers = new ArrayList<>();
    private String templateID;
    private List<TemplateAccountEntry> templateAccountEntry = new ArrayList<>();
    private String defaultAccountTemplate;

    /** Spaces, dots and dashes between the identifier's characters are ignored. */
    public static AOBRegex identifierRegex(String identifier) {
        // Example: "FR 12-345" keeps FR12345, and the pattern joins F, R, 1, 2, 3, 4, 5 with
        // [\s.\-]*, so "FR 12.345" also matches; non-ASCII letters are dropped, and a null or
        // all-symbol identifier gives null.
        String chars = identifier == null ? "" : identifier.replaceAll("[^\\p{Alnum}]", "");
        // The lookarounds stop a match inside a longer alphanumeric run, so FR12345 is not found
        // in XFR123456.
        return chars.isEmpty() ? null : new AOBRegex("(?<!\\p{Alnum})" + String.join("[\\s.\\-]*", chars.split("")) + "(?!\\p{Alnum})");
    }

    public DocIndexExtractorImpl identifierExtractor() {
        // Identifiers that give no pattern are left out, so a third party with none gets an
        // extractor with an empty pattern list.
        return new DocIndexExtractorImpl("thirdPart", name, DocIndexType.IDENTIFIER, DocIndexExtractorImpl.LIMIT_POSITION.FIRST_MATCH,
                identifiers.stream().map(ThirdPart::identifierRegex).filter(Objects::nonNull).toList());
    }

    public void keepTemplateAccountEntry(List<TemplateAccountEntry> kept) {
        if (kept != null) {
            // Keeps only templates whose id is in kept, compared with Objects.equals; null changes
            // nothing, while an empty list removes every template.
            templateAccountEntry.removeIf(t -> kept.stream().noneMatch(k -> Objects.equals(k.getId(), t.getId())));
        }
    }

    public void addMissingTemplateAccountEntry(List<TemplateAccountEntry> entries) {
        if (entries != null) {
            // Adds only entries whose id is not yet present; entries pass one at a time, so a
            // second entry with the same id in the argument is skipped too.
            entries.stream().filter(e -> templateAccountEntry.stream().noneMatch(t -> Objects.equals(t.getId(), e.getId()))).forEach(templateAccountEntry::add);
        }
    }

    public void replaceOrAddTemplateAccountEntry(TemplateAccountEntry entry) {
        if (entry != null) {
            // Removing first puts the entry at the end and drops every earlier entry with its id,
            // duplicates included.
            templateAccountEntry.removeIf(t -> Objects.equals(t.getId(), entry.getId()));
            templateAccountEntry.add(entry);
        }
    }

    public void updateDefaultTemplate(String templateAccountEntryID) {
        defaultAccountTemplate = templateAccountEntryID;
    }

    public String getBuyerID() { return buyerID; }
    public void setBuyerID(String p) { buyerID = p; }
    public String getName() { return name; }
    public void setName(String p) { name = p; }
    public List<String> getIdentifiers() { return identifiers; }
    public void setIdentifiers(List<String> p) { identifiers = p == null ? new ArrayList<>() : p; }
    public String getTemplateID() { return templateID; }
    public void setTemplateID(String p) { templateID = p; }
    public List<TemplateAccountEntry> getTemplateAccountEntry() { return templateAccountEntry; }
    public void setTemplateAccountEntry(List<TemplateAccountEntry> p) { templateAccountEntry = p == null ? new ArrayList<>() : p; }
    public String getDefaultAccountTemplate() { return defaultAccountTemplate; }
    public void setDefaultAccountTemplate(String p) { defaultAccountTemplate = p; }
}
