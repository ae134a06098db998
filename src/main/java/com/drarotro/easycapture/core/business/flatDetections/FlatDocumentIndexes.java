/*
 * Holds a document's index list and compares two documents by it. formatIndexes must run on both
 * sides before sameIndexes, because the comparison reads only formattedValue.
 */
package com.drarotro.easycapture.core.business.flatDetections;

import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FlatDocumentIndexes {

    private List<AIndexInfo> indexes = new ArrayList<>();

    public void formatIndexes() {
        indexes.forEach(AIndexInfo::format);
    }

    /** Each formatted index of this one (identifier aside) has the same formatted value in the other; none matches nothing. */
    public boolean sameIndexes(FlatDocumentIndexes other) {
        // Example: with a type-IDENTIFIER index and an index whose formatted value is null,
        // neither is compared.
        var compared = indexes.stream().filter(i -> i.getType() != DocIndexType.IDENTIFIER && i.getFormattedValue() != null).toList();
        // The check is one-sided, since extra indexes in other are ignored. This {A:"10.00"}
        // against other {A:"10.00", B:"x"} gives true, and reversed gives false. Returns false for
        // a null other, or when there is nothing to compare.
        return other != null && !compared.isEmpty() && compared.stream().allMatch(i -> other.indexes.stream()
                .anyMatch(o -> Objects.equals(i.getId(), o.getId()) && i.getFormattedValue().equals(o.getFormattedValue())));
    }

    public List<AIndexInfo> getIndexes() { return indexes; }
    public void setIndexes(List<AIndexInfo> p) { indexes = p == null ? new ArrayList<>() : p; }
}
