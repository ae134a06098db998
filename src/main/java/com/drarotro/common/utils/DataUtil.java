package com.drarotro.common.utils;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.GregorianCalendar;

public final class DataUtil {

    private DataUtil() {
    }

    /**
     * Parses a date sent in JSON: epoch milliseconds, an ISO date-time with offset, or an ISO date (start of day).
     *
     * @return the date, or null for an empty value
     */
    public static GregorianCalendar parseJsonDateParameter(String value) throws ParseException {
        if (value == null || value.isEmpty()) {
            return null;
        }
        GregorianCalendar calendar = new GregorianCalendar();
        try {
            if (value.matches("-?\\d+")) {
                calendar.setTimeInMillis(Long.parseLong(value));
            } else if (value.length() > 10) {
                calendar.setTimeInMillis(OffsetDateTime.parse(value).toInstant().toEpochMilli());
            } else {
                calendar.setTimeInMillis(LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
            }
        } catch (DateTimeParseException e) {
            throw new ParseException("Invalid date: " + value, e.getErrorIndex());
        }
        return calendar;
    }
}
