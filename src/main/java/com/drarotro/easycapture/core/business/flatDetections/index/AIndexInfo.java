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
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The value of one index of a document (an extractor's output), with its normalised form.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AIndexInfo {

    private static final List<DateTimeFormatter> DATE_FORMATS = Stream.of("uuuu-MM-dd", "d/M/uuuu", "d-M-uuuu", "d.M.uuuu", "d/M/uu", "d.M.uu",
            "d MMMM uuuu", "d MMM uuuu", "MMMM d, uuuu", "MMMM d uuuu")
            .flatMap(p -> Stream.of(Locale.FRENCH, Locale.ENGLISH).map(l -> new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(p)
                    .toFormatter(l).withResolverStyle(ResolverStyle.STRICT)))
            .collect(Collectors.toList());
    private static final Map<String, String> CURRENCY_SYMBOLS = Map.of("€", "EUR", "$", "USD", "£", "GBP", "¥", "JPY", "CHF", "CHF");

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

    /**
     * Computes formattedValue from the text: ISO date, plain decimal amount, digits of a number, ISO currency code, trimmed text.
     * A text that does not read as its type gives a null formattedValue.
     */
    public void format() {
        String text = value == null || value.getText() == null ? null : value.getText().replaceAll("[\\s\\u00A0\\u202F]+", " ").trim();
        if (text == null || text.isEmpty() || type == null) {
            formattedValue = null;
            return;
        }
        switch (type) {
            case DATE:
                formattedValue = formatDate(text);
                break;
            case AMOUNT:
                formattedValue = formatAmount(text);
                break;
            case NUMBER:
                formattedValue = text.replaceAll("[^0-9]", "");
                break;
            case CURRENCY:
                formattedValue = CURRENCY_SYMBOLS.getOrDefault(text, text.toUpperCase(Locale.ROOT));
                break;
            default:
                formattedValue = text;
        }
    }

    /**
     * @return the date as yyyy-MM-dd, or null when it matches none of the known formats
     */
    public static String formatDate(String text) {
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

    /**
     * Reads "1 234,56", "1.234,56", "1,234.56", "1234.5", "-12,00 €" or "(12.00)": the last separator followed by one or two
     * digits is the decimal one; a single separator followed by three digits groups thousands.
     *
     * @return the amount with two decimals, or null when the text holds no number
     */
    public static String formatAmount(String text) {
        boolean negative = text.contains("-") || text.trim().startsWith("(");
        String s = text.replaceAll("[^0-9.,]", "");
        if (!s.matches(".*\\d.*")) {
            return null;
        }
        int last = Math.max(s.lastIndexOf(','), s.lastIndexOf('.'));
        String decimals = "";
        if (last >= 0) {
            String after = s.substring(last + 1);
            boolean single = s.indexOf(s.charAt(last)) == last && s.indexOf(s.charAt(last) == ',' ? '.' : ',') < 0;
            if (!(single && after.length() == 3)) {
                decimals = after;
                s = s.substring(0, last);
            }
        }
        BigDecimal amount = new BigDecimal(s.replaceAll("[.,]", "").isEmpty() ? "0" : s.replaceAll("[.,]", "") + (decimals.isEmpty() ? "" : "." + decimals));
        return (negative ? amount.negate() : amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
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
