/*
 * Converts short strings such as "90m" into Durations, renders Durations as Russian text with
 * correct noun forms, and runs a callback on the Bukkit main thread. The parsing and formatting
 * methods are independent of each other. formatDuration splits the total seconds into fields and
 * hands each non-zero field to appendWordWithNumber, which picks the grammatical form from the
 * decimal digits.
 */
package me.telberix.getcase;

import java.time.Duration;
import java.time.format.DateTimeParseException;

import org.bukkit.Bukkit;

public class Util {

    /**
     * Seconds per unit, used to split a total second count into day, hour, minute and second
     * fields.
     */
    private static final long SECONDS_PER_MINUTE = 60, SECONDS_PER_HOUR = 3600, SECONDS_PER_DAY = 86400;

    /**
     * Parses {@link Duration} from string (e.g. 5m); units are seconds, minutes, hours and days
     *
     * @param str input string
     * @return parsed duration
     * @throws DateTimeParseException if the wrong duration is provided
     */
    public static Duration parseDuration(String str) {
        // The last character is the unit and everything before it is the number, so "1" fails as
        // an empty number and an empty string throws StringIndexOutOfBoundsException.
        int i = str.length() - 1;
        char unit = str.charAt(i);
        long value;
        try {
            value = Long.parseLong(str.substring(0, i));
        } catch (NumberFormatException ex) {
            throw new DateTimeParseException("Unable to parse Duration: wrong number format", str, 0, ex);
        }
        return switch (unit) {
            case 's' -> Duration.ofSeconds(value);
            case 'm' -> Duration.ofMinutes(value);
            case 'h' -> Duration.ofHours(value);
            case 'd' -> Duration.ofDays(value);
            default -> throw new DateTimeParseException("Unable to parse Duration: unknown time suffix", str, i);
        };
    }

    /**
     * Formats {@link Duration} readable for humans in Russian language
     * For instance: 5s -> 5 секунд, 10h 30m -> 10 часов 30 минут
     *
     * @param duration the duration to format
     * @return a formatted string
     */
    public static String formatDuration(Duration duration) {
        StringBuilder builder = new StringBuilder();
        // Nanoseconds are dropped, and a zero duration yields an empty string because every field
        // is skipped.
        long totalSeconds = duration.getSeconds();

        boolean paddingNeeded = false;
        long days = totalSeconds / SECONDS_PER_DAY;
        if (days != 0) {
            paddingNeeded = true;
            appendWordWithNumber(builder, Long.toString(days), "день", "дня", "дней");
        }
        // Example: 93784 seconds gives 1 day, 7384 / 3600 = 2 hours, 184 / 60 = 3 minutes and 4
        // seconds, so "1 день 2 часа 3 минуты 4 секунды".
        long hours = totalSeconds % SECONDS_PER_DAY / SECONDS_PER_HOUR;
        if (hours != 0) {
            if (paddingNeeded) {
                builder.append(" ");
            }
            paddingNeeded = true;
            appendWordWithNumber(builder, Long.toString(hours), "час", "часа", "часов");
        }
        long minutes = totalSeconds % SECONDS_PER_HOUR / SECONDS_PER_MINUTE;
        if (minutes != 0) {
            if (paddingNeeded) {
                builder.append(" ");
            }
            paddingNeeded = true;
            appendWordWithNumber(builder, Long.toString(minutes), "минута", "минуты", "минут");
        }
        long seconds = totalSeconds % SECONDS_PER_MINUTE;
        if (seconds != 0) {
            if (paddingNeeded) {
                builder.append(" ");
            }
            appendWordWithNumber(builder, Long.toString(seconds), "секунда", "секунды", "секунд");
        }
        return builder.toString();
    }

    private static void appendWordWithNumber(StringBuilder builder, String numStr, String nominative_singular, String genitive_singular, String genitive_plural) {
        int lastCharIndex = numStr.length() - 1;
        builder.append(numStr);
        builder.append(" ");
        // A tens digit of 1 (11 to 19, 111) always takes the plural form, so 12 gives "минут"
        // while 21 gives "минута".
        if (numStr.length() > 1 && numStr.charAt(lastCharIndex - 1) == '1') {
            builder.append(genitive_plural);
            return;
        }
        char c = numStr.charAt(lastCharIndex);
        switch (c) {
            case '1' -> builder.append(nominative_singular);
            case '2', '3', '4' -> builder.append(genitive_singular);
            default -> builder.append(genitive_plural);
        }
    }

    public static void syncCall(Action action) {
        GetCase main = GetCase.getInstance();
        // The returned Future is discarded, so the caller does not wait for the action to run.
        Bukkit.getScheduler().callSyncMethod(main, () -> {
            action.act();
            return null;
        });
    }

    /**
     * Lets syncCall take a no-result lambda, which the wrapper adapts to a Callable by returning
     * null.
     */
    public interface Action {
        void act();
    }
}
