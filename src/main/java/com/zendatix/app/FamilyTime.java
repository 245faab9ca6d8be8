/*
 * Turns the server's times into labels for the screens, and binds the 24-hour time fields of the
 * schedule forms. clock reads a stored "HH:mm" time and timestamp an ISO-8601 server timestamp,
 * with or without an offset or zone (naive ones are UTC); both show short local forms and give
 * back any text they cannot parse unchanged. bind and value leave checking the format to callers.
 */
package com.zendatix.app;

import android.text.InputType;
import android.widget.EditText;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.TemporalAccessor;

final class FamilyTime {
    static String clock(String hhmm) {
        try { return LocalTime.parse(hhmm).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)); }
        catch (RuntimeException e) { return hhmm; }
    }

    static String timestamp(String serverTs) {
        Instant at = instant(serverTs);
        return at == null ? serverTs : at.atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT));
    }

    /**
     * Reads "2024-05-01T08:30:00Z", "...+02:00", "...[Europe/Paris]" or a naive
     * "2024-05-01 08:30:00.123456", which counts as UTC; null when the text is no such timestamp.
     */
    static Instant instant(String serverTs) {
        try {
            TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(
                    serverTs.trim().replace(' ', 'T'), ZonedDateTime::from, LocalDateTime::from);
            return parsed instanceof ZonedDateTime ? ((ZonedDateTime) parsed).toInstant()
                    : ((LocalDateTime) parsed).toInstant(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Shows a stored time such as "07:30:00" as "07:30"; JSON null (read as "null") shows blank.
     */
    static void bind(EditText field, String stored24h) {
        field.setHint("HH:mm");
        field.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        String shown = stored24h == null || "null".equals(stored24h) ? "" : stored24h.trim();
        try { shown = LocalTime.parse(shown).format(DateTimeFormatter.ofPattern("HH:mm")); }
        catch (RuntimeException ignored) { }
        field.setText(shown);
    }

    static String value(EditText field) { return field.getText().toString().trim(); }
}
