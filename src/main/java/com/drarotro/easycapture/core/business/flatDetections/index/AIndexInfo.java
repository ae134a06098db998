/*
 * Holds one extracted index: its ID, name, type and raw value, plus formattedValue, which format
 * derives from the raw text by type. DATE becomes an ISO date, AMOUNT a two-decimal number, NUMBER
 * its digits only, and CURRENCY a code. Any other type keeps the whitespace-normalized text.
 * formatDate and formatAmount are static and return null when nothing usable is found.
 */
package com.drarotro.easycapture.core.business.flatDetections.index;

import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.docData.Value;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AIndexInfo {

    /**
     * Twenty case-insensitive, strictly resolved formatters: each pattern in French, then in
     * English, tried in that order with the first success winning. Example: "3/4/2024" fails
     * "uuuu-MM-dd" and then parses day-first as 2024-04-03.
     */
    private static final List<DateTimeFormatter> DATE_FORMATS = Stream.of("uuuu-MM-dd", "d/M/uuuu", "d-M-uuuu", "d.M.uuuu", "d/M/uu", "d.M.uu",
            "d MMMM uuuu", "d MMM uuuu", "MMMM d, uuuu", "MMMM d uuuu")
            .flatMap(p -> Stream.of(Locale.FRENCH, Locale.ENGLISH).map(l -> new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(p)
                    .toFormatter(l).withResolverStyle(ResolverStyle.STRICT)))
            .toList();
    /**
     * Used only when the whole text is exactly one symbol: "€" gives "EUR", while "12 €" stays as
     * "12 €" after upper-casing.
     */
    private static final Map<String, String> CURRENCY_SYMBOLS = Map.of("€", "EUR", "$", "USD", "£", "GBP", "¥", "JPY");

    private String id;
    private String name;
    private DocIndexType type;
    private Value value;
    private String formattedValue;

    public AIndexInfo() {
    }

    public AIndexInfo(String id, String name, DocIndexType type, Value value) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public void format() {
        // Non-breaking and narrow non-breaking spaces are listed explicitly, because Java's \s
        // does not match them by default.
        String text = value == null || value.getText() == null ? "" : value.getText().replaceAll("[\\s\\u00A0\\u202F]+", " ").trim();
        // An empty text or a null type gives null, as does a DATE that no format parses.
        formattedValue = text.isEmpty() || type == null ? null : switch (type) {
            case DATE -> formatDate(text);
            case AMOUNT -> formatAmount(text);
            // Example: "N° 12-34" becomes "1234"; a text without digits becomes "".
            case NUMBER -> text.replaceAll("[^0-9]", "");
            case CURRENCY -> CURRENCY_SYMBOLS.getOrDefault(text, text.toUpperCase(Locale.ROOT));
            default -> text;
        };
    }

    public static String formatDate(String text) {
        // Strips an ordinal suffix after the leading day: "1er janvier 2024" becomes "1 janvier
        // 2024" and then 2024-01-01 through the French "d MMMM uuuu".
        String clean = text.trim().replaceAll("\\s+", " ").replaceAll("(?i)^(\\d{1,2})(er|st|nd|rd|th) ", "$1 ");
        for (DateTimeFormatter f : DATE_FORMATS) {
            try {
                return LocalDate.parse(clean, f).toString();
            } catch (DateTimeParseException e) {
                // next format
            }
        }
        return null;
    }

    /** The last separator is the decimal one unless it is the only one and three digits follow it. */
    public static String formatAmount(String text) {
        // Example: "€ 1.234,56" becomes "1.234,56".
        String s = text.replaceAll("[^0-9.,]", "");
        if (!s.matches(".*\\d.*")) {
            return null;
        }
        // Example: in "1.234,56", last is 5 (the comma) and after is "56", so the digits "1234"
        // and the decimals "56" give "1234.56".
        int last = Math.max(s.lastIndexOf(','), s.lastIndexOf('.'));
        String after = s.substring(last + 1);
        // Example: "1,234" has one separator followed by three digits, so the result is 1234 and
        // "1234.00". A string with no separator (last < 0) is all integer digits.
        boolean thousands = last < 0 || after.length() == 3 && s.indexOf(s.charAt(last)) == last && s.indexOf(s.charAt(last) == ',' ? '.' : ',') < 0;
        String digits = (thousands ? s : s.substring(0, last)).replaceAll("[.,]", "");
        // Example: a trailing separator as in "12," leaves after empty and gives "12.00"; ",5" has
        // no integer digits and gives "0.50".
        BigDecimal amount = new BigDecimal((digits.isEmpty() ? "0" : digits) + (thousands || after.isEmpty() ? "" : "." + after));
        // Negative when the original text contains a minus anywhere or starts with "(": "(12,50)"
        // gives "-12.50". HALF_UP rounds to two decimals.
        return (text.contains("-") || text.trim().startsWith("(") ? amount.negate() : amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public String getId() { return id; }
    public void setId(String p) { id = p; }
    public String getName() { return name; }
    public void setName(String p) { name = p; }
    public DocIndexType getType() { return type; }
    public void setType(DocIndexType p) { type = p; }
    public Value getValue() { return value; }
    public void setValue(Value p) { value = p; }
    public String getFormattedValue() { return formattedValue; }
    public void setFormattedValue(String p) { formattedValue = p; }
}
