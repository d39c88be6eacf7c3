/*
 * Exposes the PlaceholderAPI placeholder %getcase_timeleft%, which shows a watched player either
 * the ready text or the time left. Both texts are read from config once at construction. Each
 * request reads live state from the shared watcher.
 */
package me.telberix.getcase;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class GetCaseTimePlaceholder extends PlaceholderExpansion {

    private final String LEFT_TIME_SCOREBOARD_STRING;
    private final String CAN_GET_CASE_SCOREBOARD_STRING;

    private final GetCasePlayTimeWatcher playTimeWatcher;

    public GetCaseTimePlaceholder(
            YamlConfiguration config,
            GetCasePlayTimeWatcher playTimeWatcher
    ) {
        LEFT_TIME_SCOREBOARD_STRING = GetCase.translateColorCodes(config.getString("left_time_scoreboard"));
        CAN_GET_CASE_SCOREBOARD_STRING = GetCase.translateColorCodes(config.getString("can_get_case_scoreboard"));
        this.playTimeWatcher = playTimeWatcher;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String getAuthor() {
        return "plugin-author";
    }

    @Override
    public String getIdentifier() {
        // Combined with the "timeleft" parameter checked below, this makes the placeholder
        // %getcase_timeleft%.
        return "getcase";
    }

    @Override
    public String getVersion() {
        return "0.1.0";
    }

    @Override
    public String onPlaceholderRequest(Player player, String value) {
        // Other parameters, requests without a player, and players not being watched all yield an
        // empty string.
        if(
                value.equals("timeleft") &&
                player != null &&
                playTimeWatcher.isWatching(player)
        ) {

            if(playTimeWatcher.canGetCase(player)) {
                return CAN_GET_CASE_SCOREBOARD_STRING;
            } else {
                String timeLeft = Util.formatDuration(playTimeWatcher.getTimeLeftToGetCase(player));
                // LEFT_TIME_SCOREBOARD_STRING's %s receives the formatted remaining time.
                return String.format(LEFT_TIME_SCOREBOARD_STRING, timeLeft);
            }

        }

        return "";
    }
}
