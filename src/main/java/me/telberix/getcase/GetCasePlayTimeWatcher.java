/*
 * Tracks, for each online player, how long they have played since their stored state was loaded
 * and when they may take their case. Joining only queues a fetch; the async worker later adds a
 * CasePlayerInfo to the map through addPlayerIfOnline. A timer every 20 ticks finds waiting
 * players past the configured duration and queues a storage insert. After that insert,
 * completePlayerReadyToGetCase marks their info ready and notifies them. Quitting drops the entry,
 * so a waiting player who rejoins starts timing again from zero.
 */
package me.telberix.getcase;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class GetCasePlayTimeWatcher implements Listener {

    /**
     * Parsed once from get_case_duration by Util.parseDuration and compared against each player's
     * play time.
     */
    private final Duration GET_CASE_DURATION;
    private final String MSG_NOTIFY_PLAYER;

    private final GetCase instance = GetCase.getInstance();

    /**
     * Holds only watched players; GetCaseCommand and the placeholder treat a missing entry as
     * nothing to show or give.
     */
    private final HashMap<Player, CasePlayerInfo> playerInfoMap = new HashMap<>();
    private final BukkitTask watcherTask;

    public GetCasePlayTimeWatcher(YamlConfiguration config) {
        GET_CASE_DURATION = Util.parseDuration(config.getString("get_case_duration"));
        MSG_NOTIFY_PLAYER = GetCase.translateColorCodes(config.getString("messages.notify_player"));

        // Delay 0 and period 20 ticks, roughly once a second at the normal 20 ticks per second.
        watcherTask = new ReadyGetCaseWatcher().runTaskTimer(GetCase.getInstance(), 0, 20);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The player is not in the map yet; the entry is added only once the worker has read their
        // state.
        instance.getAsyncDataWorker().scheduleFetchPlayerInfo(player);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        stopWatchingPlayer(event.getPlayer());
    }

    public boolean isWatching(Player player) {
        return playerInfoMap.containsKey(player);
    }

    public void addPlayerIfOnline(Player player, CasePlayerInfo casePlayerInfo) {
        // The fetch runs on the worker and may finish after the player has quit; skipping offline
        // players keeps a stale entry out of the map.
        if(player.isOnline()) {
            playerInfoMap.put(player, casePlayerInfo);
        }
    }

    private Duration getPlayTime(Player player) {
        return getPlayTime(playerInfoMap.get(player));
    }

    private Duration getPlayTime(CasePlayerInfo casePlayerInfo) {
        return Duration.between(casePlayerInfo.joinTime, Instant.now());
    }

    /**
     * Requires a watched player, because playerInfoMap.get returns null otherwise, so callers
     * check isWatching first. Example: with a 1 hour threshold, 59 minutes played gives false and
     * 60 minutes gives true, even before the timer has stored the ready state.
     */
    public boolean canGetCase(Player player) {
        CasePlayerInfo casePlayerInfo = playerInfoMap.get(player);

        if(casePlayerInfo.isGiven()) {
            return true;
        }

        Duration playTime = getPlayTime(casePlayerInfo);
        return playTime.compareTo(GET_CASE_DURATION) >= 0;
    }

    public Duration getTimeLeftToGetCase(Player player) {
        Duration playTime = getPlayTime(player);

        if(playTime == null) {
            return null;
        }

        // Threshold minus play time, e.g. 60 minutes minus 45 gives 15 minutes.
        return GET_CASE_DURATION.minus(playTime);
    }

    public void shutdown() {
        watcherTask.cancel();
    }

    public void stopWatchingPlayer(Player player) {
        playerInfoMap.remove(player);
    }

    public void completePlayerReadyToGetCase(Player player, CasePlayerInfo casePlayerInfo) {
        if(isWatching(player)) {
            // Changes the same object the map holds, so the timer stops scheduling this player
            // from now on.
            casePlayerInfo.setGiven();
            player.sendMessage(MSG_NOTIFY_PLAYER);
        }
    }

    private class ReadyGetCaseWatcher extends BukkitRunnable {

        @Override
        public void run() {
            // Only waiting entries past the threshold are queued; entries already ready are
            // skipped.
            playerInfoMap.forEach((player, casePlayerInfo) -> {
                if(
                        !casePlayerInfo.isGiven() &&
                        getPlayTime(casePlayerInfo).compareTo(GET_CASE_DURATION) >= 0
                ) {
                    GetCase.getInstance().getAsyncDataWorker().scheduleMakePlayerCanGetCase(player, casePlayerInfo);
                }
            });
        }
    }

    /**
     * joinTime doubles as the state: a timestamp means waiting and counting from that instant.
     */
    public static class CasePlayerInfo {

        // null means the player may already take the case
        private Instant joinTime;

        private CasePlayerInfo(Instant joinTime) {
            this.joinTime = joinTime;
        }

        /**
         * Timing starts when this is called on the worker after the fetch, not at the join event.
         */
        public static CasePlayerInfo newWaiting() {
            return new CasePlayerInfo(Instant.now());
        }

        public static CasePlayerInfo newCanGet() {
            return new CasePlayerInfo(null);
        }

        public boolean isGiven() {
            return joinTime == null;
        }

        /**
         * Private, but reachable from the enclosing GetCasePlayTimeWatcher; other classes can only
         * read the state.
         */
        private void setGiven() {
            joinTime = null;
        }
    }
}
