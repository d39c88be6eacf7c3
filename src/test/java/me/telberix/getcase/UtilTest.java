/*
 * Checks that Util turns unit-suffixed text into a Duration and formats a Duration in Russian
 * words, picking the noun form from the number.
 */
package me.telberix.getcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import java.time.format.DateTimeParseException;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void parseDurationReadsEachUnitAndRejectsOthers() {
        assertEquals(Duration.ofSeconds(30), Util.parseDuration("30s"));
        assertEquals(Duration.ofMinutes(5), Util.parseDuration("5m"));
        assertEquals(Duration.ofHours(2), Util.parseDuration("2h"));
        assertEquals(Duration.ofDays(1), Util.parseDuration("1d"));
        // An unknown unit or a non-numeric amount throws DateTimeParseException.
        assertThrows(DateTimeParseException.class, () -> Util.parseDuration("5x"));
        assertThrows(DateTimeParseException.class, () -> Util.parseDuration("xm"));
    }

    @Test
    void formatDurationUsesRussianFormsForEachUnit() {
        assertEquals("1 секунда", Util.formatDuration(Duration.ofSeconds(1)));
        assertEquals("2 секунды", Util.formatDuration(Duration.ofSeconds(2)));
        assertEquals("5 секунд", Util.formatDuration(Duration.ofSeconds(5)));
        // 11 takes the same form as 5, not the form of 1, even though it ends in 1. 21 takes the
        // form of 1 again.
        assertEquals("11 секунд", Util.formatDuration(Duration.ofSeconds(11)));
        assertEquals("21 секунда", Util.formatDuration(Duration.ofSeconds(21)));
        // 93784 s = 86400 + 7200 + 180 + 4, so it prints 1 day, 2 hours, 3 minutes and 4 seconds.
        assertEquals("1 день 2 часа 3 минуты 4 секунды", Util.formatDuration(Duration.ofSeconds(93784)));
    }
}
